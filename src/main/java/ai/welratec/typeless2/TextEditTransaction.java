package ai.welratec.typeless2;

import android.view.inputmethod.InputConnection;

/**
 * The one-level undo record of an AI or speech edit in one field. Every change re-reads the editor
 * and is refused when the text it expects is no longer there. Undoing records the inverse, so a
 * second undo redoes the edit.
 */
final class TextEditTransaction {
    /** Document range [start, end) and the text it held when captured. */
    static final class Target {
        final int start, end;
        final String text;

        Target(int start, int end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }

    /** UNVERIFIED: the edit was sent, but the editor could not be read back to confirm it. */
    enum Outcome { APPLIED, REJECTED, UNVERIFIED }

    private String field;
    /** The edited text as it now stands in the editor, and the text that undo puts back. */
    private Target edited;
    private String previous;

    boolean canUndo() { return edited != null; }

    /** True while the recorded edit still stands in the same field. */
    boolean canUndo(InputConnection ic, String field, int selStart, int selEnd) {
        return edited != null && field.equals(this.field)
                && edited.text.equals(read(ic, edited.start, edited.end, selStart, selEnd));
    }

    void clear() {
        field = null;
        edited = null;
        previous = null;
    }

    Outcome undo(InputConnection ic, String field, int selStart, int selEnd) {
        if (edited == null || !field.equals(this.field)) return Outcome.REJECTED;
        return apply(ic, field, edited, previous, selStart, selEnd);
    }

    /** Replaces the target's text when the editor still holds it there, and records the inverse. */
    Outcome apply(InputConnection ic, String field, Target target, String text, int selStart,
                  int selEnd) {
        if (ic == null || target == null || text == null
                || !target.text.equals(read(ic, target.start, target.end, selStart, selEnd))) {
            return Outcome.REJECTED;
        }
        try {
            ic.beginBatchEdit();
            try {
                ic.finishComposingText();
                ic.setSelection(target.start, target.end);
                if (!ic.commitText(text, 1)) return Outcome.REJECTED;
            } finally {
                ic.endBatchEdit();
            }
        } catch (RuntimeException failure) {
            return Outcome.REJECTED;
        }
        int end = target.start + text.length();
        String landed = read(ic, target.start, end, end, end);
        remember(ic, field, target, text, end);
        return text.equals(landed) ? Outcome.APPLIED : Outcome.UNVERIFIED;
    }

    void remember(InputConnection ic, String field, Target target, String newText, int selEnd) {
        remember(ic, field, target, newText, selEnd, target == null ? null : target.text);
    }

    /** Records that newText replaced sourceText at the target's start; a null target clears. */
    void remember(InputConnection ic, String field, Target target, String newText, int selEnd,
                  String sourceText) {
        if (target == null || newText == null || sourceText == null || target.start < 0) {
            clear();
            return;
        }
        this.field = field;
        edited = new Target(target.start, target.start + newText.length(), newText);
        previous = sourceText;
    }

    /** The range of the segment as last seen, when the editor still holds it unchanged. */
    static Target capture(InputConnection ic, String field, int selStart, int selEnd,
                          LastSpeechSegment segment) {
        LastSpeechSegment.Range range = segment == null ? null : segment.cachedRange();
        if (range == null) return null;
        Target target = captureRange(ic, field, range.start, range.end, selStart, selEnd);
        return target != null && target.text.equals(range.text) ? target : null;
    }

    /** The range and its current text, or null when the editor cannot be read there. */
    static Target captureRange(InputConnection ic, String field, int start, int end, int selStart,
                               int selEnd) {
        String text = read(ic, start, end, selStart, selEnd);
        return text == null ? null : new Target(start, end, text);
    }

    private static String read(InputConnection ic, int start, int end, int selStart, int selEnd) {
        if (ic == null || start < 0 || end < start) return null;
        LastSpeechSegment.Window window = LastSpeechSegment.readWindow(ic,
                selStart < 0 || selEnd < 0 ? -1 : Math.min(selStart, selEnd));
        if (window == null) return null;
        int local = start - window.offset;
        if (local < 0 || end - window.offset > window.text.length()) return null;
        return window.text.substring(local, end - window.offset);
    }
}
