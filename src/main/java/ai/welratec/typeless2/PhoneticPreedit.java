/*
 * Lays out composing text for zhuyin input. Each raw syllable not covered by a user-selected
 * segment is shown as its zhuyin, and each selected segment is shown as its converted text. format
 * builds the displayed text, a parallel string of conversions and a Unit list that maps every
 * displayed piece back to its conversion. project later uses those units to replace the part of an
 * editor selection that overlaps the displayed text with the converted characters.
 */
package ai.welratec.typeless2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class PhoneticPreedit {
	/**
	 * Separates neighbouring zhuyin units. It belongs to no Unit, and containsPhonetic counts it
	 * as phonetic.
	 */
	static final String SYLLABLE_SPACE = "\u2004";

	/**
	 * start and end are UTF-16 offsets into text. For a phonetic unit, converted is at most one
	 * character; otherwise it is the whole segment text.
	 */
	public static final class Unit {
		final String displayed;
		final String converted;
		final int start;
		final int end;
		final boolean phonetic;

		public Unit(
				String displayed,
				String converted,
				int start,
				boolean phonetic) {
			this.displayed = displayed;
			this.converted = converted;
			this.start = start;
			end = start + displayed.length();
			this.phonetic = phonetic;
		}
	}

	/**
	 * Covers syllables from start up to, but not including, end.
	 */
	public static final class Part {
		final String text;
		final int start;
		final int end;
		final boolean selected;

		public Part(String text, int start, int end, boolean selected) {
			this.text = text;
			this.start = start;
			this.end = end;
			this.selected = selected;
		}
	}

	final List<Unit> units;
	final String text;
	final String conversion;

	public PhoneticPreedit(
			ArrayList<Unit> units,
			String text,
			String conversion) {
		this.units = Collections.unmodifiableList(units);
		this.text = text;
		this.conversion = conversion;
	}

	public static PhoneticPreedit of(BopomofoEngine.Snapshot snapshot) {
		ArrayList<Part> parts = new ArrayList<>();
		for (BopomofoEngine.Segment segment : snapshot.segments) {
			parts.add(new Part(
					segment.text,
					segment.syllableStart,
					segment.syllableEnd,
					segment.fromUserSelection));
		}
		return format(snapshot.rawSyllables, parts);
	}

	public static PhoneticPreedit format(
			List<String> rawSyllables,
			List<Part> parts) {
		ArrayList<Unit> units = new ArrayList<>();
		StringBuilder displayed = new StringBuilder();
		StringBuilder converted = new StringBuilder();
		int syllable = 0;
		boolean previousWasPhonetic = false;
		while (syllable < rawSyllables.size()) {
			Part part = null;
			for (Part item : parts) {
				// When parts overlap, the first one covering the syllable wins.
				if (item.start <= syllable && item.end > syllable) {
					part = item;
					break;
				}
			}
			boolean phonetic = part == null || !part.selected;
			String displayedUnit;
			String convertedUnit;
			if (phonetic) {
				// The first-tone mark U+02C9 is dropped from the display.
				displayedUnit = CandidateBarController.rawZhuyin(rawSyllables.get(syllable))
						.replace("\u02c9", "");
				if (part == null) {
					convertedUnit = "";
				} else {
					int count = part.text.codePointCount(0, part.text.length());
					int offset = syllable - part.start;
					// The offset-th code point of the segment text is this syllable's conversion;
					// a segment with fewer characters than syllables leaves the rest empty.
					if (offset < count) {
						int start = part.text.offsetByCodePoints(0, offset);
						int end = part.text.offsetByCodePoints(start, 1);
						convertedUnit = part.text.substring(start, end);
					} else {
						convertedUnit = "";
					}
				}
				syllable++;
			} else {
				displayedUnit = part.text;
				convertedUnit = part.text;
				// A selected segment is emitted once and jumps to its end. The max guarantees the
				// loop advances at least one syllable.
				syllable = Math.max(syllable + 1, part.end);
			}
			// An empty piece is skipped and leaves previousWasPhonetic unchanged.
			if (displayedUnit.isEmpty()) continue;
			// A space goes only between two zhuyin units, and it is appended before start is
			// recorded, so no unit includes it. For example, a selected segment over syllables 0
			// to 2 with text length 2, followed by a zhuyin syllable, gives units starting at 0
			// and 2 with no space between them.
			if (previousWasPhonetic && phonetic) {
				displayed.append(SYLLABLE_SPACE);
			}
			units.add(new Unit(displayedUnit, convertedUnit, displayed.length(), phonetic));
			displayed.append(displayedUnit);
			converted.append(convertedUnit);
			previousWasPhonetic = phonetic;
		}
		return new PhoneticPreedit(units, displayed.toString(), converted.toString());
	}

	public static boolean containsPhonetic(String text) {
		if (text == null) return false;
		for (int index = 0; index < text.length(); index++) {
			char value = text.charAt(index);
			// Bopomofo is U+3100 to U+312F, and Bopomofo Extended is U+31A0 to U+31BF.
			if (value == SYLLABLE_SPACE.charAt(0)
					|| (value >= '\u3100' && value <= '\u312f')
					|| (value >= '\u31a0' && value <= '\u31bf')) {
				return true;
			}
		}
		return false;
	}

	/**
	 * value is the editor text from selectionStart to selectionEnd, and committed is where text
	 * starts in the editor. Any inconsistent input returns value unchanged.
	 */
	public String project(
			String value,
			int selectionStart,
			int selectionEnd,
			int committed) {
		if (committed < 0
				|| selectionStart < 0
				|| selectionEnd < selectionStart
				|| value.length() != selectionEnd - selectionStart) {
			return value;
		}
		int start = Math.max(selectionStart, committed);
		int end = Math.min(selectionEnd, committed + text.length());
		if (start >= end) return value;
		int phoneticStart = start - committed;
		int phoneticEnd = end - committed;
		int visibleStart = start - selectionStart;
		int visibleEnd = end - selectionStart;
		// If the overlap no longer shows this preedit's text, the editor has changed, so value is
		// kept as it is.
		if (!value.substring(visibleStart, visibleEnd)
				.equals(text.substring(phoneticStart, phoneticEnd))) {
			return value;
		}
		StringBuilder result = new StringBuilder(value.substring(0, visibleStart));
		for (Unit unit : units) {
			if (unit.start >= phoneticEnd || unit.end <= phoneticStart) continue;
			// A zhuyin unit gives its whole conversion even when only partly selected, and
			// syllable spaces vanish. With committed 10, text of length 7 holding units 0–3 and
			// 4–7, and a selection from 8 to 15, the overlap is displayed 0 to 5. The result keeps
			// value's first 2 characters, then both conversions, with nothing after.
			if (unit.phonetic) {
				result.append(unit.converted);
			} else {
				// A selected segment contributes only the overlapped slice of its displayed text.
				int partStart = Math.max(0, phoneticStart - unit.start);
				int partEnd = Math.min(unit.displayed.length(), phoneticEnd - unit.start);
				result.append(unit.displayed, partStart, partEnd);
			}
		}
		result.append(value.substring(visibleEnd));
		return result.toString();
	}
}
