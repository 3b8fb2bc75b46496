/*
 * Follows a span of text, at most 240 characters, through later edits to the editor around it.
 * begin binds the span to one place in an editor snapshot and saves up to 24 characters on each
 * side as context. observe then re-finds the span between those contexts in a fresh snapshot and
 * stores whatever lies there as currentText. If binding fails at begin, each observe retries it
 * until it succeeds; changed and latest then report the edited text.
 */
package ai.welratec.typeless2;

import android.view.inputmethod.InputConnection;

final class VoiceCorrectionTracker {
    static final int MAX_CHARS = 240;
    private static final int CONTEXT_CHARS = 24;

    public enum Observation {
        UNAVAILABLE,
        PRESENT,
        EMPTY,
        CLEARED
    }

    public static final class Window {
        final String text;
        final int offset;

        public Window(String text, int offset) {
            this.text = text;
            this.offset = offset;
        }
    }

    /**
     * original stays fixed; currentText starts equal to it and changes only on a PRESENT
     * observation.
     */
    final String original;
    public String currentText;
    public int anchor;
    public String leftContext;
    /**
     * Both stay null until locateWindow succeeds, which is what awaitingEditor tests.
     */
    public String rightContext;

    public VoiceCorrectionTracker(String original, int anchor) {
        this.original = original;
        this.currentText = original;
        this.anchor = anchor;
    }

    public static VoiceCorrectionTracker begin(InputConnection connection, int anchor,
            String original, int observedCursor) {
        return connection == null ? null
                : begin(EditorObservation.read(connection, observedCursor), anchor,
                original, observedCursor);
    }

    public Observation observe(InputConnection connection, int observedCursor) {
        return observe(EditorObservation.read(connection, observedCursor),
                observedCursor);
    }

    public static VoiceCorrectionTracker begin(EditorObservation observation, int anchor,
            String original, int observedCursor) {
        // Null, empty or over-long text gets no tracker; a failed locate still returns one, left
        // waiting for the editor.
        if (original == null || original.isEmpty() || original.length() > MAX_CHARS) {
            return null;
        }
        VoiceCorrectionTracker tracker = new VoiceCorrectionTracker(original, anchor);
        tracker.locateWindow(observation == null ? null
                : new Window(observation.text, observation.offset), observedCursor);
        return tracker;
    }

    public Observation observe(EditorObservation observation, int cursor) {
        Window window = observation == null ? null
                : new Window(observation.text, observation.offset);
        if (window == null) return Observation.UNAVAILABLE;
        if (awaitingEditor() && !locateWindow(window, cursor)) {
            return Observation.UNAVAILABLE;
        }
        if (window.text.isEmpty()) return Observation.CLEARED;

        int start;
        // An empty left context means the span began at the window's first character when it was
        // bound, so the stored anchor is used unchanged.
        if (leftContext.isEmpty()) {
            // Nothing precedes the tracked text; use the anchor directly.
            start = anchor - window.offset;
        } else {
            // Searches backward from a point past the expected spot, to allow for text inserted
            // before the span. For example, anchor 100, offset 80 and a 20-character context give
            // a limit of 72, capped at the text length.
            int offsetLimit = Math.max(0, Math.min(window.text.length(), anchor
                    - window.offset + leftContext.length() + 32));
            int left = window.text.lastIndexOf(leftContext, offsetLimit);
            if (left < 0) return Observation.UNAVAILABLE;
            start = left + leftContext.length();
        }
        if (start < 0 || start > window.text.length()) return Observation.UNAVAILABLE;
        int end = rightContext.isEmpty() ? window.text.length()
                : window.text.indexOf(rightContext, start);
        // An indexOf result of -1 also lands here, when the right context is gone.
        if (end < start || end - start > MAX_CHARS) {
            return Observation.UNAVAILABLE;
        }
        String current = window.text.substring(start, end);
        if (current.isEmpty()) return Observation.EMPTY;
        currentText = current;
        return Observation.PRESENT;
    }

    // Binds the saved cursor to an occurrence of the original text, then records
    // the anchor and the text on both sides of it.
    public final boolean locateWindow(Window window, int cursor) {
        if (window == null) return false;
        int start;
        if (anchor >= 0) {
            start = anchor - window.offset;
        } else {
            // With no anchor, the cursor is taken to sit just after the text: cursor 50, length 5
            // and offset 30 give start 15.
            start = cursor - original.length() - window.offset;
        }
        int end = start + original.length();
        if (start < 0 || end > window.text.length() || !window.text.regionMatches(start,
                original, 0, original.length())) {
            return false;
        }
        // A position derived from the cursor also needs the text to occur only once in the window.
        if (anchor < 0 && (window.text.indexOf(original) != start
                || window.text.indexOf(original, start + 1) >= 0)) {
            return false;
        }
        anchor = window.offset + start;
        leftContext = window.text.substring(Math.max(0, start - CONTEXT_CHARS), start);
        rightContext = window.text.substring(end, Math.min(window.text.length(),
                end + CONTEXT_CHARS));
        return true;
    }

    public boolean awaitingEditor() {
        return leftContext == null;
    }

    public boolean changed() {
        return !original.equals(currentText);
    }

    public String latest() {
        return currentText;
    }
}
