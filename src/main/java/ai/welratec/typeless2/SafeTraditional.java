package ai.welratec.typeless2;

import com.github.houbb.opencc4j.util.ZhTwConverterUtil;

/**
 * Converts Simplified Chinese to Taiwan Traditional Chinese with the OpenCC tables of opencc4j.
 * Never fails: null gives "", and any conversion error keeps the text as it is.
 */
final class SafeTraditional {
    private SafeTraditional() {
    }

    static String convert(String text) {
        if (text == null || text.isEmpty()) return "";
        try {
            String converted = ZhTwConverterUtil.toTraditional(text);
            return converted == null ? text : converted;
        } catch (RuntimeException | LinkageError error) {
            return text;
        }
    }
}
