/*
 * Builds the identifiers and caret context attached to speech requests. snapshot reads the focused
 * field's text through an InputConnection and passes the text on each side of the selection to
 * caretJson, which packs both sides into a small JSON object. It tries extracted text first and
 * falls back to reading before and after the cursor. deviceId and fieldId both hash their inputs
 * with sha256Hex, so callers get a 64-character lowercase hex string instead of the raw install id
 * or field details. deviceId keeps a random UUID in private preferences and creates it on first
 * use.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONObject;

final class SpeechContextStore {
    /**
     * Serves both as the extraction hint and as the character count for the cursor reads. It
     * reuses the dictation byte limit as a count of characters.
     */
    static final int READ_HINT_CHARS = SpeechRequestLimits.DICTATION_TEXT_BYTES;

    public static String snapshot(InputConnection connection, String fieldId) {
        // Without a connection or a non-empty field id nothing is read, and the result is the
        // empty string, which is also what caretJson gives for an empty field.
        if (connection == null || fieldId == null || fieldId.isEmpty()) return "";
        try {
            ExtractedTextRequest request = new ExtractedTextRequest();
            request.hintMaxChars = READ_HINT_CHARS;
            ExtractedText extracted =
                    connection.getExtractedText(request, 0);
            // Extracted text is used when it is non-empty, or when it is empty and starts at
            // offset 0, which is taken as an empty field. An empty window at a later offset falls
            // through to the cursor reads.
            if (extracted != null && extracted.text != null
                    && (!extracted.text.toString().isEmpty() || extracted.startOffset == 0)) {
                String text = extracted.text.toString();
                // Selection offsets count from the start of the extracted text, whatever its
                // startOffset. A negative value puts the caret at the end.
                int start = extracted.selectionStart < 0
                        ? text.length()
                        : Math.max(0, Math.min(text.length(),
                        extracted.selectionStart));
                // End is clamped to at least start, so a reversed selection collapses to the
                // caret. For example, text "abcdef" with selectionStart 2 and selectionEnd 4 gives
                // before "ab" and after "ef", and the selected "cd" is dropped.
                int end = extracted.selectionEnd < 0
                        ? start
                        : Math.max(start, Math.min(text.length(),
                        extracted.selectionEnd));
                return caretJson(text.substring(0, start), text.substring(end));
            }
        } catch (RuntimeException ignoredFieldError) {
            // Fall back to reading the text around the cursor.
        }
        // Reached when extraction threw, returned null, or returned an empty window that did not
        // start at offset 0.
        try {
            CharSequence left = connection.getTextBeforeCursor(READ_HINT_CHARS, 0);
            CharSequence right = connection.getTextAfterCursor(READ_HINT_CHARS, 0);
            String before = left == null ? "" : left.toString();
            String after = right == null ? "" : right.toString();
            return caretJson(before, after);
        } catch (RuntimeException ignoredFieldError) {
            // If the cursor reads also throw, the snapshot is empty instead of failing the
            // request.
            return "";
        }
    }

    public static String deviceId(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences("speech_device_identity", Context.MODE_PRIVATE);
        String install = preferences.getString("install_id", "");
        try {
            // An empty or malformed stored value fails this parse and is replaced by a fresh
            // random UUID.
            UUID.fromString(install);
        } catch (RuntimeException invalid) {
            install = UUID.randomUUID().toString();
            // commit() is used so that a failed write throws, instead of handing out an id that
            // would change on the next call.
            if (!preferences.edit().putString("install_id", install).commit()) {
                throw new IllegalStateException("Could not save speech device identity");
            }
        }
        // The device id changes with each session generation.
        return sha256Hex(install + ":" + AuthStore.sessionGeneration(context));
    }

    /**
     * Returns "" when the editor or its package name is missing. Package, numeric field id, field
     * name and the caller's generation are joined with newlines and hashed, so changing any of
     * them changes the id; for example, generation 3 instead of 2 gives a different hash.
     */
    public static String fieldId(EditorInfo editor, long fieldGeneration) {
        if (editor == null || editor.packageName == null || editor.packageName.isEmpty()) return "";
        String name = editor.fieldName == null ? "" : editor.fieldName;
        String source = editor.packageName + "\n" + editor.fieldId + "\n" + name + "\n" + fieldGeneration;
        return sha256Hex(source);
    }

    public static String sha256Hex(String value) {
        try {
            // Any digest failure surfaces as an IllegalStateException.
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            char[] text = new char[bytes.length * 2];
            final char[] digits = "0123456789abcdef".toCharArray();
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xff turns the signed byte into the range 0..255 before it is split
                // into high and low nibbles; for example, byte -1 becomes 255 and is written as
                // "ff".
                int item = bytes[i] & 0xff;
                text[i * 2] = digits[item >>> 4];
                text[i * 2 + 1] = digits[item & 15];
            }
            return new String(text);
        } catch (Exception error) { throw new IllegalStateException("Could not derive speech scope", error); }
    }

    public static String caretJson(String before, String after) {
        // When both sides are empty the result is "". Otherwise JSONObject.quote escapes quotes,
        // backslashes and control characters, so a double quote in the text is written with a
        // backslash before it.
        if (before.isEmpty() && after.isEmpty()) return "";
        return "{\"kind\":\"caret-v1\",\"before\":" + JSONObject.quote(before)
                + ",\"after\":" + JSONObject.quote(after) + "}";
    }
}
