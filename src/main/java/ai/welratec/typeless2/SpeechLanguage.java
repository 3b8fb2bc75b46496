/*
 * Fixed language settings for speech: automatic input detection, Traditional Chinese output, and
 * the instruction texts for input and output handling.
 */
package ai.welratec.typeless2;

final class SpeechLanguage {
    // Input language is detected automatically; output is Traditional Chinese.
    static final String OUTPUT = "zh-Hant";
    static final String SCRIPT = "traditional";
    static final String ON_DEVICE_TAG = "";
    static final String INPUT = "auto";
    static final String AUDIO_INPUT_INSTRUCTION =
            "自動辨識說話語言，保留夾雜的外文專名。";
    static final String INPUT_INSTRUCTION =
            "自動辨識語言，保留中英夾雜。";
    static final String OUTPUT_INSTRUCTION =
            "直接輸出臺灣繁體中文；"
                    + "英文人名、品牌與技術詞保留原文。";
}
