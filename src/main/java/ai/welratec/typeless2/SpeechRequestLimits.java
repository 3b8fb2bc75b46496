/*
 * Caps request sizes in bytes or characters. encode() returns a text's UTF-8 bytes or throws
 * Exceeded, an IOException whose message gives the limit in KB.
 */
package ai.welratec.typeless2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class SpeechRequestLimits {
    static final int DICTATION_TEXT_BYTES = 81920;
    static final int EDIT_BYTES = 40960;
    static final int AI_INSTRUCTION_CHARS = 600;

    public static byte[] encode(String text, int limit) throws Exceeded {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > limit) throw new Exceeded(limit);
        return bytes;
    }

    public static final class Exceeded extends IOException {
        public Exceeded(int limit) {
            // Integer division rounds down, so 81920 shows as 80 KB.
            super("請求資料超過 " + (limit / 1024) + " KB，請縮短文字或欄位前文後再試。");
        }
    }
}
