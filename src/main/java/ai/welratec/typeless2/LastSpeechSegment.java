package ai.welratec.typeless2;

import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

/** Tracks the editor range of the most recent streamed-speech insertion. The segment keeps an
 *  editor snapshot and locates its current content within that observed window. */
final class LastSpeechSegment {
    /** Upper bound on the characters read from the editor on each side of the cursor. */
    private static final int MAX_CHARS = 81_920;

    /**
     * Document range [start, end) of the segment. Before anchoring, a negative start means the
     * start is unknown.
     */
    public int start;
    public int end;
    public boolean active;
    /** The exact streamed target. Non-null only until we observe it in the editor. */
    public String pendingText;
    /** The editor slice containing the segment. */
    public String cachedText;
    /** Document index of cachedText.charAt(0). */
    public int windowOffset;

    public LastSpeechSegment() {}

    /** A snapshot of editor text beginning at document index {@code offset}. The complete flags
     *  tell whether the snapshot is known to reach the start or the end of the document. */
    public static final class Window {
        final String text;
        final int offset;
        final boolean completeStart;
        final boolean completeEnd;

        public Window(String text, int offset, boolean completeStart, boolean completeEnd) {
            this.text = text;
            this.offset = offset;
            this.completeStart = completeStart;
            this.completeEnd = completeEnd;
        }
    }

    public static Window readWindow(InputConnection ic, int cursor) {
        if (ic == null) return null;
        try {
            ExtractedTextRequest request = new ExtractedTextRequest();
            request.hintMaxChars = MAX_CHARS + 1;
            ExtractedText extracted = ic.getExtractedText(request, 0);
            if (extracted != null && extracted.text != null
                    && extracted.text.length() <= MAX_CHARS + 1
                    && extracted.partialStartOffset < 0 && extracted.partialEndOffset < 0) {
                // Prefer the extracted text; the text around the cursor below is a fallback.
                return new Window(extracted.text.toString(), extracted.startOffset,
                        extracted.startOffset == 0 && extracted.partialStartOffset < 0,
                        extracted.text.length() <= MAX_CHARS);
            }
        } catch (RuntimeException ignored) {}

        // The fallback needs a cursor to place the window in the document.
        if (cursor < 0) return null;
        try {
            // Asking for one character over the cap lets a shorter result prove that the document
            // edge was reached.
            CharSequence before = ic.getTextBeforeCursor(MAX_CHARS + 1, 0);
            CharSequence selected = ic.getSelectedText(0);
            CharSequence after = ic.getTextAfterCursor(MAX_CHARS + 1, 0);
            if (before == null || after == null) return null;
            String text = before.toString() + (selected == null ? "" : selected) + after;
            // The offset is where the text before the cursor begins, so cursor 10 with 10
            // characters before gives offset 0.
            return new Window(text, cursor - before.length(),
                    before.length() < MAX_CHARS + 1 && cursor == before.length(),
                    after.length() < MAX_CHARS + 1);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static LastSpeechSegment begin(InputConnection ic, int startCursor, String text, int cursor) {
        if (ic == null || text == null || text.isEmpty()) return null;
        LastSpeechSegment segment = new LastSpeechSegment();
        segment.active = true;
        segment.start = startCursor;
        segment.pendingText = text;
        // A negative start defers anchoring to current(), where the match must then be unique.
        if (startCursor >= 0) segment.anchorToWindow(readWindow(ic, cursor), cursor);
        return segment;
    }

    public boolean awaitingEditor() { return pendingText != null; }

    public final boolean anchorToWindow(Window window, int cursor) {
        if (window == null) return false;
        int local = start >= 0 ? start - window.offset
                : cursor - pendingText.length() - window.offset;
        if (local < 0 || local + pendingText.length() > window.text.length()
                || !window.text.regionMatches(local, pendingText, 0, pendingText.length())) {
            return false;
        }
        // Without a known start, a duplicate of the text would make anchoring ambiguous.
        if (start < 0) {
            int first = window.text.indexOf(pendingText);
            // The first check catches an earlier copy, and the search from local + 1 catches a
            // later or overlapping one.
            if (first != local
                    || window.text.indexOf(pendingText, local + 1) >= 0) {
                return false;
            }
        }
        int localEnd = local + pendingText.length();
        // A match touching a truncated edge of the window may be only part of the text.
        if ((local == 0 && !window.completeStart)
                || (localEnd == window.text.length() && !window.completeEnd)) {
            return false;
        }
        cachedText = window.text;
        windowOffset = window.offset;
        start = local + windowOffset;
        end = localEnd + windowOffset;
        pendingText = null;
        return true;
    }

    /** The document range {@code [start, end)} of the segment and its text. */
    public static final class Range {
        final int start;
        final int end;
        final String text;

        public Range(int start, int end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }

    /** The range as seen in the last cached snapshot, without reading the editor. */
    public Range cachedRange() {
        // While pendingText is null, cachedText was set by anchorToWindow.
        if (!active || pendingText != null || cachedText == null) return null;
        int localStart = start - windowOffset;
        int localEnd = end - windowOffset;
        if (localStart < 0 || localEnd <= localStart || localEnd > cachedText.length()) return null;
        return new Range(start, end, cachedText.substring(localStart, localEnd));
    }

    /** Re-reads the editor and shifts the range by edits made before it. Windows at another
     *  offset, or ones cut off at the range's edges, are not trusted. */
    public Range current(InputConnection ic, int cursor) {
        if (!active) return null;
        Window window = readWindow(ic, cursor);
        // Anchoring is retried on each read until the streamed text is seen. After it succeeds,
        // cachedText equals window.text and windowOffset equals window.offset.
        if (pendingText != null && !anchorToWindow(window, cursor)) return null;
        // The diff compares characters by index, so it only holds when both snapshots begin at the
        // same document offset.
        if (window == null || window.offset != windowOffset) return null;
        if (!cachedText.equals(window.text)) {
            String latest = window.text;
            int prefix = 0;
            while (prefix < cachedText.length() && prefix < latest.length()
                    && cachedText.charAt(prefix) == latest.charAt(prefix)) prefix++;
            int suffix = 0;
            // Bounding by the length minus prefix keeps the suffix from reusing prefix characters.
            // For cached "abcXdef" and latest "abcYYdef" the prefix is 3 and the suffix is 3, so
            // the changed span is cached [3,4) and delta is +1.
            while (suffix < cachedText.length() - prefix
                    && suffix < latest.length() - prefix
                    && cachedText.charAt(cachedText.length() - suffix - 1)
                        == latest.charAt(latest.length() - suffix - 1)) suffix++;
            int diffStart = windowOffset + prefix;
            int diffEnd = windowOffset + cachedText.length() - suffix;
            int delta = latest.length() - cachedText.length();
            // An edit ending at or before start, including an insertion exactly at start, shifts
            // the whole range. An edit starting at or after end leaves the range alone, so text
            // typed right after the segment is not absorbed.
            if (diffEnd <= start) {
                start += delta;
                end += delta;
            } else if (diffStart < end) {
                // An edit inside the segment resizes it; one crossing its bounds ends tracking.
                if (diffStart < start || diffEnd > end) {
                    // Once inactive, every later call returns null.
                    active = false;
                    return null;
                }
                end += delta;
            }
            cachedText = latest;
        }
        int localStart = start - windowOffset;
        int localEnd = end - windowOffset;
        if (localStart < 0 || localEnd > window.text.length() || localEnd <= localStart
                || (localStart == 0 && !window.completeStart)
                || (localEnd == window.text.length() && !window.completeEnd)) return null;
        return new Range(start, end, window.text.substring(localStart, localEnd));
    }
}
