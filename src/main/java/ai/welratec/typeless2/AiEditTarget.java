/*
 * Captures what an AI edit should act on in the focused field: the selected text, the current
 * composing text, or only the cursor. It also records absolute offsets and the composition
 * generation current at capture time. capture() reads the selection through getSelectedText and
 * then getExtractedText, and choose() picks the kind. withText() later swaps in a replacement but
 * keeps sourceText, so sameSelection() still compares targets by their originally captured text
 * and range.
 */
package ai.welratec.typeless2;

import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

final class AiEditTarget {
    final String text;
    /**
     * Text as captured; text may later hold a replacement from withText while this keeps the
     * original.
     */
    final String sourceText;
    final AiEditTarget.Kind kind;
    /**
     * Absolute offsets in the field, or -1 when no trustworthy position is known.
     */
    final int start;
    final int end;
    final long compositionGeneration;

    public enum Kind {
        SELECTION,
        COMPOSING,
        RANGE,
        CURSOR
    }

    public AiEditTarget(AiEditTarget.Kind kind, String text, int start, int end, long generation) {
        this(kind, text, text, start, end, generation);
    }

    public AiEditTarget(AiEditTarget.Kind kind, String text, String sourceText, int start, int end, long generation) {
        this.kind = kind;
        this.text = text;
        this.sourceText = sourceText;
        this.start = start;
        this.end = end;
        this.compositionGeneration = generation;
    }

    public static boolean available(boolean hasText, boolean hasRange, boolean hasSelection) {
        return hasText || hasRange || hasSelection;
    }

    /**
     * Neither connection call is required to succeed; each RuntimeException is swallowed, so
     * capture falls back on the caller's selection values. knownRange needs a non-empty range, so
     * a bare cursor such as 4..4 does not count.
     */
    public static AiEditTarget capture(InputConnection connection, int selectionStart, int selectionEnd, String composingText, int compositionOrigin, long compositionGeneration) {
        int start = Math.min(selectionStart, selectionEnd);
        int end = Math.max(selectionStart, selectionEnd);
        boolean knownRange = start >= 0 && end > start;
        String knownText = null;

        try {
            CharSequence selected = connection.getSelectedText(0);
            if (selected != null && selected.length() > 0) {
                knownText = selected.toString();
            }
        } catch (RuntimeException ignored) {
        }

        try {
            ExtractedTextRequest request = new ExtractedTextRequest();
            request.hintMaxChars = 81921;
            ExtractedText extracted = connection.getExtractedText(request, 0);
            if (extracted != null && extracted.startOffset >= 0 && extracted.selectionStart >= 0 && extracted.selectionEnd >= 0) {
                int localStart = Math.min(extracted.selectionStart, extracted.selectionEnd);
                int localEnd = Math.max(extracted.selectionStart, extracted.selectionEnd);
                // Extracted offsets are relative to startOffset. Example: a caller range 3..3, no
                // selected text, startOffset 100 and a local selection 5..9 give start 105 and end
                // 109. An empty extracted cursor replaces the caller's values only when no range
                // or text is known yet.
                if (localEnd > localStart || (!knownRange && knownText == null)) {
                    start = extracted.startOffset + localStart;
                    end = extracted.startOffset + localEnd;
                }

                knownRange |= localEnd > localStart;
                // Negative partial offsets mark a full snapshot rather than a partial change, so
                // the local indexes can be used on extracted.text directly.
                if (knownText == null && localEnd > localStart && extracted.text != null && extracted.partialStartOffset < 0 && extracted.partialEndOffset < 0 && localEnd <= extracted.text.length()) {
                    knownText = extracted.text.subSequence(localStart, localEnd).toString();
                }
            }
        } catch (RuntimeException ignored) {
        }

        // Any selection, even a range without text, wins over a composition; with neither, the
        // result is CURSOR. capture never returns RANGE.
        Kind kind = choose(knownText != null || knownRange, !composingText.isEmpty());
        if (kind == Kind.SELECTION) {
            // Offsets that disagree with the text are dropped. Example: text "abc" with range
            // 10..12 has length 3 against a span of 2, so both offsets become -1.
            if (knownText != null && (start < 0 || knownText.length() != end - start)) {
                start = -1;
                end = -1;
            }

            return new AiEditTarget(kind, knownText != null ? knownText : "", start, end, compositionGeneration);
        } else if (kind == Kind.COMPOSING) {
            // The end is origin plus length. Example: origin 7 and "hello" give 7..12; an unknown
            // origin gives -1..-1.
            return new AiEditTarget(kind, composingText, compositionOrigin, compositionOrigin >= 0 ? compositionOrigin + composingText.length() : -1, compositionGeneration);
        } else {
            return new AiEditTarget(kind, "", start, end, compositionGeneration);
        }
    }

    public static Kind choose(boolean hasText, boolean hasRange) {
        if (hasText) return Kind.SELECTION;
        return hasRange ? Kind.COMPOSING : Kind.CURSOR;
    }

    /**
     * Always false.
     */
    public static boolean insertAtCursorWhenNoTarget() {
        return false;
    }

    /**
     * Compares sourceText rather than text, so a target changed by withText still matches its own
     * capture. Both the receiver's text and its start must be known. The argument must not be
     * null.
     */
    public boolean sameSelection(AiEditTarget other) {
        return this.kind == Kind.SELECTION && other.kind == this.kind && !this.text.isEmpty() && this.start >= 0 && this.start == other.start && this.end == other.end && this.sourceText.equals(other.sourceText);
    }

    public AiEditTarget withText(String replacement) {
        return new AiEditTarget(this.kind, replacement, this.sourceText, this.start, this.end, this.compositionGeneration);
    }
}
