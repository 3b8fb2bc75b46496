/*
 * Tracks a span of dictated text that an input method commits into an editor, so later partial
 * results can be appended to it or the whole span rewritten while the user may also be typing.
 * begin commits the first text at the editor's selection and records its absolute range, a copy of
 * the extracted text and short anchors on either side. Before each live or revise call, inspect
 * diffs fresh extracted text against that copy to shift the range and to flag user edits. Once
 * edited, only appends at the range's end are made, keeping the user's own cursor, and every
 * successful write ends in refresh, which retakes the copy.
 */
package ai.welratec.typeless2;

import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

final class LiveSpeechDraft {
    private InputConnection connection;
    /**
     * Absolute editor positions of the draft, end exclusive; inspect shifts them when text before
     * or inside the draft changes.
     */
    private int start;
    private int end;
    private String displayed;
    /**
     * Extracted text as last seen and the absolute offset of its first character; null when no
     * copy holding the draft could be taken, which leaves edits undetectable by diffing.
     */
    private String snapshot;
    private int snapshotOffset;
    /**
     * Up to 24 characters just before and after the region the first commit replaced, taken before
     * it; tailMatches uses them to confirm the cursor sits at the draft's end when extracted text
     * can't.
     */
    private final String beforeAnchor;
    private final String afterAnchor;
    /**
     * Set once the text differs from the copy or userTouched is called; it never clears, and from
     * then on revise refuses and live only appends.
     */
    private boolean edited;
    /**
     * Whether start and end are trusted to locate the draft; cleared on failed reads or writes,
     * set again by refresh or inspect when the draft is found in place.
     */
    private boolean usable;

    /**
     * The end argument is the end of the replaced selection and only cuts the old text; the
     * draft's own end is start plus the text's length. When the post-commit read fails, the copy
     * is rebuilt by splicing the text into the pre-commit extract: an extract at offset 100 with
     * selection 110 to 115 gives localStart 10 and localEnd 15, so characters 10 to 14 are swapped
     * for displayed.
     */
    private LiveSpeechDraft(InputConnection connection, int start, int end,
                            String displayed, ExtractedText beforeCommit, ExtractedText afterCommit) {
        this.connection = connection;
        this.start = start;
        this.end = start + displayed.length();
        this.displayed = displayed;
        int localStart = Math.max(
                0, Math.min(beforeCommit.text.length(), start - beforeCommit.startOffset));
        int localEnd = Math.max(localStart, Math.min(
                beforeCommit.text.length(), end - beforeCommit.startOffset));
        snapshot = afterCommit != null ? afterCommit.text.toString() :
                beforeCommit.text.subSequence(0, localStart).toString() + displayed
                        + beforeCommit.text.subSequence(localEnd, beforeCommit.text.length());
        snapshotOffset = afterCommit != null ? afterCommit.startOffset : beforeCommit.startOffset;
        beforeAnchor = beforeCommit.text.subSequence(
                Math.max(0, localStart - 24), localStart).toString();
        afterAnchor = beforeCommit.text.subSequence(
                localEnd, Math.min(beforeCommit.text.length(), localEnd + 24)).toString();
        usable = afterCommit != null && matches(afterCommit);
    }

    /**
     * Returns null without committing when there is no connection, no text, no readable extract or
     * no valid position, and also when the editor refuses the commit.
     */
    static LiveSpeechDraft begin(
            InputConnection connection, int fallbackStart, int fallbackEnd, String text) {
        if (connection == null || text == null || text.isEmpty()) return null;
        ExtractedText beforeCommit = read(connection);
        if (beforeCommit == null) return null;
        // A negative selection in the extract means the editor did not report one, so the caller's
        // positions are used. The extract's selection counts from its startOffset.
        boolean hasSelection = beforeCommit.selectionStart >= 0 && beforeCommit.selectionEnd >= 0;
        int selectionStart = hasSelection ? beforeCommit.startOffset + beforeCommit.selectionStart : fallbackStart;
        int selectionEnd = hasSelection ? beforeCommit.startOffset + beforeCommit.selectionEnd : fallbackEnd;
        if (selectionStart < 0 || selectionEnd < 0) return null;
        int start = Math.min(selectionStart, selectionEnd);
        int end = Math.max(selectionStart, selectionEnd);
        // commitText replaces the current selection, so the recorded range begins at the
        // selection's lower end.
        if (!connection.commitText(text, 1)) return null;
        ExtractedText afterCommit = read(connection);
        return new LiveSpeechDraft(connection, start, end, text, beforeCommit, afterCommit);
    }

    boolean isEdited() { return edited; }

    boolean isUsable() { return usable; }

    int end() { return end; }

    int start() { return start; }

    String displayed() { return displayed; }

    /**
     * A null connection is ignored, keeping the current one.
     */
    void rebind(InputConnection next) { if (next != null) connection = next; }

    void userTouched() { edited = true; }

    /**
     * After a user edit appending needs a trusted range; an untouched draft may still append by
     * checking the cursor's surroundings. Returns false when nothing was written.
     */
    boolean live(String full, String delta) {
        inspect();
        if (edited) return usable && appendEdited(delta);
        return appendUntouched(delta);
    }

    /**
     * The range-based replace is tried first; if it fails without finding an edit, replaceTail
     * retries by deleting back from the cursor. The second edited check covers replace having just
     * flagged an edit.
     */
    boolean revise(String full) {
        inspect();
        if (edited) return false;
        if (usable && replace(full)) return true;
        return !edited && replaceTail(full);
    }

    /**
     * An extract no longer holding the draft means a user edit if a copy existed, otherwise just
     * an untrusted range; when no extract can be read, the anchor check alone decides. The cursor
     * is moved to end once if that check fails.
     */
    private boolean appendUntouched(String delta) {
        if (delta == null || delta.isEmpty()) return true;
        ExtractedText extracted = read(connection);
        if (extracted != null && !matches(extracted)) {
            if (snapshot != null) edited = true;
            else usable = false;
            return false;
        }
        if (!tailMatches()) {
            connection.setSelection(end, end);
            if (!tailMatches()) {
                usable = false;
                return false;
            }
        }
        if (!connection.commitText(delta, 1)) {
            usable = false;
            return false;
        }
        end += delta.length();
        displayed += delta;
        refresh();
        return true;
    }

    /**
     * Inside one batch edit, moves the cursor to the draft's end, commits delta, then puts the
     * user's selection back; with end 10 and delta "ab", a cursor at 3 stays at 3 and one at 12
     * moves to 14.
     */
    private boolean appendEdited(String delta) {
        if (delta == null || delta.isEmpty()) return true;
        ExtractedText extracted = read(connection);
        if (extracted == null || !containsEnd(extracted)) {
            usable = false;
            return false;
        }
        int selectionStart = extracted.startOffset + extracted.selectionStart;
        int selectionEnd = extracted.startOffset + extracted.selectionEnd;
        connection.beginBatchEdit();
        try {
            if (!connection.setSelection(end, end) || !connection.commitText(delta, 1)) {
                usable = false;
                return false;
            }
            int oldEnd = end;
            end += delta.length();
            // If the user's cursor was at the old end, it stays after the new text, where
            // commitText leaves it. Other positions at or after the old end move with the text.
            if (selectionStart != oldEnd || selectionEnd != oldEnd) {
                connection.setSelection(
                        selectionStart >= oldEnd ? selectionStart + delta.length() : selectionStart,
                        selectionEnd >= oldEnd ? selectionEnd + delta.length() : selectionEnd);
            }
        } finally {
            connection.endBatchEdit();
        }
        displayed += delta;
        refresh();
        return true;
    }

    /**
     * The selection is re-read and compared to displayed before committing, so text that moved
     * between the first read and the selection is not overwritten. Returns true with no write when
     * full already equals displayed.
     */
    private boolean replace(String full) {
        if (full == null || full.isEmpty()) return false;
        ExtractedText extracted = read(connection);
        if (extracted == null) {
            usable = false;
            return false;
        }
        if (!matches(extracted)) {
            edited = true;
            return false;
        }
        if (full.equals(displayed)) return true;
        int backupStart = extracted.startOffset + extracted.selectionStart;
        int backupEnd = extracted.startOffset + extracted.selectionEnd;
        connection.beginBatchEdit();
        try {
            if (!connection.setSelection(start, end)) {
                usable = false;
                return false;
            }
            CharSequence selected = connection.getSelectedText(0);
            ExtractedText rereadSelection = read(connection);
            if (rereadSelection == null || !matches(rereadSelection)
                    || rereadSelection.startOffset + rereadSelection.selectionStart != start
                    || rereadSelection.startOffset + rereadSelection.selectionEnd != end
                    || (selected != null && !displayed.contentEquals(selected))) {
                // Restore the user's original cursor rather than selecting old draft text.
                connection.setSelection(backupStart, backupEnd);
                usable = false;
                return false;
            }
            if (!connection.commitText(full, 1)) {
                usable = false;
                return false;
            }
        } finally {
            connection.endBatchEdit();
        }
        displayed = full;
        end = start + full.length();
        refresh();
        return true;
    }

    /**
     * Works from the cursor: after placing it at end and confirming the anchors, it deletes
     * displayed's length backward and commits full. Failure here leaves usable unchanged.
     */
    private boolean replaceTail(String full) {
        if (full == null || full.isEmpty()) return false;
        ExtractedText extracted = read(connection);
        if (extracted != null && !matches(extracted) && snapshot != null) {
            edited = true;
            return false;
        }
        if (full.equals(displayed)) return true;
        connection.setSelection(end, end);
        if (!tailMatches()) return false;
        connection.beginBatchEdit();
        try {
            if (!connection.deleteSurroundingText(displayed.length(), 0)) return false;
            if (!connection.commitText(full, 1)) {
                connection.commitText(displayed, 1); // restore the insertion we just deleted
                return false;
            }
        } finally {
            connection.endBatchEdit();
        }
        displayed = full;
        end = start + full.length();
        refresh();
        return true;
    }

    /**
     * True only when there is no selection, the text before the cursor ends with the before-anchor
     * plus displayed, and the text after starts with the after-anchor; an empty after-anchor skips
     * the last check.
     */
    private boolean tailMatches() {
        int wanted = beforeAnchor.length() + displayed.length();
        CharSequence before = connection.getTextBeforeCursor(wanted, 0);
        if (before == null || before.length() < wanted
                || !before.toString().endsWith(beforeAnchor + displayed)) {
            return false;
        }
        CharSequence selected = connection.getSelectedText(0);
        if (selected != null && selected.length() > 0) return false;
        if (afterAnchor.isEmpty()) return true;
        CharSequence after = connection.getTextAfterCursor(afterAnchor.length(), 0);
        return after != null && after.toString().startsWith(afterAnchor);
    }

    /**
     * Finds the one changed span by trimming the common prefix and suffix of the copy and the
     * current extract. With copy "ab12cd" at offset 0, draft 2 to 4 and text "xab12cd", prefix is
     * 0, suffix 6 and delta 1, so the range becomes 3 to 5. A moved extract offset makes positions
     * incomparable, so the range is dropped.
     */
    private void inspect() {
        if (edited) return;
        ExtractedText extracted = read(connection);
        if (extracted == null) {
            usable = false;
            return;
        }
        if (snapshot == null) {
            if (matches(extracted)) {
                snapshot = extracted.text.toString();
                snapshotOffset = extracted.startOffset;
                usable = true;
            }
            return;
        }
        if (extracted.startOffset != snapshotOffset) {
            usable = false;
            return;
        }
        String text = extracted.text.toString();
        if (text.equals(snapshot)) return;
        int prefix = 0;
        int limit = Math.min(snapshot.length(), text.length());
        while (prefix < limit && snapshot.charAt(prefix) == text.charAt(prefix)) prefix++;
        int suffix = 0;
        // The suffix may not reach into the common prefix, so repeated characters are not counted
        // twice.
        int suffixLimit = Math.min(snapshot.length() - prefix, text.length() - prefix);
        while (suffix < suffixLimit && snapshot.charAt(snapshot.length() - suffix - 1)
                == text.charAt(text.length() - suffix - 1)) suffix++;
        int oldChangeEnd = snapshot.length() - suffix + snapshotOffset;
        int newChangeEnd = text.length() - suffix + snapshotOffset;
        int delta = newChangeEnd - oldChangeEnd;
        int changeStart = prefix + snapshotOffset;
        if (oldChangeEnd <= start) {
            start += delta;
            end += delta;
        } else if (changeStart < end || (changeStart == end && delta > 0)) {
            // An edit inside the draft, or an insertion at its end, moves only the end.
            end += delta;
        }
        if (end < start || !containsEnd(extracted)) usable = false;
        edited = true;
        snapshot = text;
    }

    /**
     * Converts absolute positions to extract-relative ones and requires displayed exactly there.
     */
    private boolean matches(ExtractedText extracted) {
        int stringStart = start - extracted.startOffset;
        int stringEnd = end - extracted.startOffset;
        return stringStart >= 0 && stringEnd <= extracted.text.length()
                && stringStart <= stringEnd
                && displayed.contentEquals(extracted.text.subSequence(stringStart, stringEnd));
    }

    /**
     * Checks only that end falls within the extract, its last position included, not what text is
     * there.
     */
    private boolean containsEnd(ExtractedText extracted) {
        int stringEnd = end - extracted.startOffset;
        return stringEnd >= 0 && stringEnd <= extracted.text.length();
    }

    /**
     * If the draft isn't found, the copy is dropped, so the next inspect can restore trust only by
     * a match.
     */
    private void refresh() {
        ExtractedText extracted = read(connection);
        if (extracted != null && matches(extracted)) {
            snapshot = extracted.text.toString();
            snapshotOffset = extracted.startOffset;
            usable = true;
        } else {
            snapshot = null;
            usable = false;
        }
    }

    /**
     * A reply without text counts as no reply, so callers only check for null.
     */
    private static ExtractedText read(InputConnection connection) {
        ExtractedTextRequest request = new ExtractedTextRequest();
        request.hintMaxChars = 8192;
        request.hintMaxLines = 100;
        ExtractedText extracted = connection.getExtractedText(request, 0);
        return extracted != null && extracted.text != null ? extracted : null;
    }
}
