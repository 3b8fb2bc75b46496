/*
 * Holds the rules for personal word-list entries: which category labels are accepted, whether a
 * term lies in an edited stretch of text or appears in a text at all, and how a JSON entry gets
 * its default fields.
 */
package ai.welratec.typeless2;

import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class PersonalLexiconPolicy {
	public enum EntryCategory {
		MANUAL,
		LEARNED
	}

	static final int MAX_ENTRIES = 100;

	/**
	 * A category passes only if PersonalLexicon.safeCategory accepts it and generalLabel rejects
	 * it.
	 */
	public static boolean reviewedCategory(String category) {
		return PersonalLexicon.safeCategory(category) && !generalLabel(category);
	}

	/**
	 * Matches a label that contains the first phrase anywhere, or that equals one of the listed
	 * labels after trimming. Null is never general.
	 */
	public static boolean generalLabel(String category) {
		return category != null && (category.contains("一般詞語")
				|| Arrays.asList(
						"一般詞",
						"詞語",
						"常用詞",
						"英文單字",
						"輸入詞彙",
						"其他").contains(category.trim()));
	}

	public static boolean changedTerm(
			String before,
			String after,
			String term) {
		if (before == null || after == null || before.equals(after)) return false;
		int prefix = 0;
		int suffix = 0;
		int afterMax = after.length();
		int beforeMax = before.length();
		while (prefix < afterMax
				&& prefix < beforeMax
				&& before.charAt(prefix) == after.charAt(prefix)) prefix++;
		// Bounding the suffix by suffix + prefix keeps the two runs from overlapping when one
		// string extends the other.
		while (suffix + prefix < afterMax
				&& suffix + prefix < beforeMax
				&& before.charAt(beforeMax - suffix - 1) == after.charAt(afterMax - suffix - 1)) suffix++;
		int start = after.indexOf(term);
		while (start >= 0) {
			if (start < afterMax - suffix && start + term.length() > prefix) return true;
			start = after.indexOf(term, start + 1);
		}
		return false;
	}

	public static boolean containsTerm(String text, String term) {
		if (text == null || term == null || term.isEmpty()) return false;
		// Terms made only of code points that pass CharClassPredicate(1) use a plain substring
		// test.
		if (term.codePoints().allMatch(new CharClassPredicate(1))) {
			return text.contains(term);
		}
		// Other terms must not touch an ASCII letter, digit, underscore or apostrophe on either
		// side, and they match case-insensitively: cat is found in "Cat," but not in "category".
		return Pattern.compile(
						"(?<![A-Za-z0-9_'])" + Pattern.quote(term) + "(?![A-Za-z0-9_'])",
						Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE)
				.matcher(text)
				.find();
	}

	/**
	 * Fills only missing fields, so it can be run again safely. A legacy manual flag becomes
	 * entry_category only when none exists, and the flag is removed either way.
	 */
	public static void initialize(JSONObject entry, long now) throws JSONException {
		if (!entry.has("entry_category")) {
			EntryCategory category = entry.optBoolean("manual")
					? EntryCategory.MANUAL
					: EntryCategory.LEARNED;
			entry.put("entry_category", category.name());
		}
		entry.remove("manual");
		if (entry.optString("id").isEmpty()) entry.put("id", UUID.randomUUID().toString());
		if (!entry.has("created_at")) entry.put("created_at", now);
		if (!entry.has("last_used_at")) entry.put("last_used_at", JSONObject.NULL);
		if (!entry.has("use_count")) entry.put("use_count", 0);
	}

	public static void initializeLearned(JSONObject entry, long now) throws JSONException {
		initialize(entry, now);
		// Unlike initialize, this always overwrites last_used_at with now.
		entry.put("last_used_at", now);
	}

	public static boolean isManual(JSONObject entry) {
		// An entry without entry_category is not manual.
		return EntryCategory.MANUAL.name().equals(entry.optString("entry_category"));
	}
}
