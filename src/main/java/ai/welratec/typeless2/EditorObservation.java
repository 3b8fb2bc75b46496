/*
 * Captures a window of editor text together with the absolute editor offset of its first
 * character, read through an InputConnection. read first asks for the full extracted text with
 * monitoring, under a token kept per connection. If that throws or returns nothing usable, the
 * connection goes into a shared weakly keyed unsupported map, and later reads fall back to bounded
 * text around a cursor that the caller supplies. update merges incremental extracted-text reports
 * into an earlier observation, and typedWindow cuts a context slice around a typed range.
 */
package ai.welratec.typeless2;

import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

final class EditorObservation {
    /**
     * Weak keys let connections that are no longer referenced drop out; all access goes through
     * the two synchronized token methods.
     */
    public static final WeakHashMap<InputConnection, Integer> tokens = new WeakHashMap<>();
    /**
     * The counter is incremented before use, so the first token handed out is 21,580.
     */
    public static int nextToken = 21_579;
    /**
     * Wrapped in a synchronized map because read touches it without holding the class lock that
     * guards tokens.
     */
    public static final Map<InputConnection, Boolean> unsupportedConnections =
            Collections.synchronizedMap(new WeakHashMap<>());

    final String text;
    /**
     * Absolute editor position of text.charAt(0); the fallback path sets it to snapshotCursor
     * minus the length of the text before the cursor.
     */
    final int offset;

    public EditorObservation(String text, int offset) {
        this.text = text;
        this.offset = offset;
    }

    public static EditorObservation read(InputConnection connection) {
        // Passing -1 disables the unsupported-editor fallback, so connections already marked
        // unsupported yield null.
        return read(connection, -1);
    }

    public static EditorObservation read(InputConnection connection, int snapshotCursor) {
        // Editors that throw or return incomplete extracted text are marked unsupported.
        if (connection == null) return null;
        if (Boolean.TRUE.equals(unsupportedConnections.get(connection))) {
            // Unsupported editors fall back to bounded text around the cursor, only when the
            // caller supplies the cursor offset.
            if (snapshotCursor < 0) return null;
            try {
                CharSequence before = connection.getTextBeforeCursor(512, 0);
                CharSequence selected = connection.getSelectedText(0);
                CharSequence after = connection.getTextAfterCursor(512, 0);
                // The before-text must fit at or before the cursor, otherwise the computed offset
                // would be negative; e.g. cursor 300 with 300 characters returned gives offset 0.
                if (before == null || after == null || before.length() > snapshotCursor) return null;
                String fragment = before.toString() + (selected == null ? "" : selected) + after;
                // Example: snapshotCursor 1000 and 512 characters before it give an offset of 488.
                return new EditorObservation(fragment, snapshotCursor - before.length());
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        try {
            ExtractedTextRequest request = new ExtractedTextRequest();
            request.token = monitorToken(connection);
            // These are hints only, and an editor may return more text, which is why extracted
            // caps it at 65,536 characters.
            request.hintMaxChars = 2_400;
            request.hintMaxLines = 12;
            EditorObservation observation = extracted(
                    connection.getExtractedText(request, InputConnection.GET_EXTRACTED_TEXT_MONITOR));
            if (observation != null) return observation;
        } catch (RuntimeException ignored) {
        }
        // A single failure marks the connection unsupported.
        unsupportedConnections.put(connection, Boolean.TRUE);
        return null;
    }

    public static EditorObservation extracted(ExtractedText extracted) {
        // Partial reports (partial offsets of 0 or more) cannot stand alone as whole text, so they
        // are rejected here and handled by update instead.
        if (extracted == null || extracted.text == null || extracted.text.length() > 65_536
                || extracted.startOffset < 0 || extracted.partialStartOffset >= 0
                || extracted.partialEndOffset >= 0) return null;
        return new EditorObservation(extracted.text.toString(), extracted.startOffset);
    }

    // Reuses one monitor token per connection.
    public static synchronized int monitorToken(InputConnection connection) {
        Integer token = tokens.get(connection);
        if (token == null) {
            token = ++nextToken;
            tokens.put(connection, token);
        }
        return token;
    }

    /**
     * Replaces the stored token, so reports tagged with the old token no longer match
     * monitorToken.
     */
    public static synchronized int renewMonitorToken(InputConnection connection) {
        tokens.put(connection, ++nextToken);
        return nextToken;
    }

    // Applies a partial replacement to the cached whole-text window.
    public static EditorObservation update(EditorObservation previous, ExtractedText extracted) {
        EditorObservation whole = extracted(extracted);
        if (whole != null) return whole;
        // A report without text leaves the earlier window unchanged.
        if (extracted == null || extracted.text == null) return previous;
        if (previous == null || extracted.partialStartOffset < 0 || extracted.partialEndOffset < extracted.partialStartOffset) return null;
        // Converts absolute offsets to window-relative ones; e.g. offset 100, 50 characters,
        // partial range 110..115 with text "abc" replaces characters 10..15, leaving 48
        // characters.
        int start = extracted.partialStartOffset - previous.offset;
        int end = extracted.partialEndOffset - previous.offset;
        // A range reaching outside the cached window cannot be merged because the surrounding text
        // is unknown.
        if (start < 0 || end > previous.text.length()) return null;
        String replaced = previous.text.substring(0, start) + extracted.text + previous.text.substring(end);
        return replaced.length() > 65_536 ? null : new EditorObservation(replaced, previous.offset);
    }

    public String typedWindow(int typedStart, int typedEnd) {
        // The typed segment with a small context margin on each side.
        int start = Math.max(0, typedStart - offset);
        int end = Math.max(start, typedEnd - offset);
        start = Math.max(0, Math.min(text.length(), start));
        end = Math.max(start, Math.min(text.length(), end));
        int contextStart = Math.max(0, start - 180);
        int contextEnd = Math.min(text.length(), end + 60);
        return text.substring(contextStart, contextEnd);
    }
}
