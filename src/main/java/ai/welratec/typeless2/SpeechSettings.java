/*
 * Reads and writes the speech preferences in one private preferences file opened through the
 * application context, so any Context gives the same values. Getters supply defaults and repair
 * stored values: the key text scale is clamped to 80–180 percent, and an unknown language reads as
 * auto. Writes use apply(), except setNanoEnabled, which uses commit() to report success.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.content.SharedPreferences;

final class SpeechSettings {
    static final String SHOW_STATUS_LINE = "show_status_line";
    static final String KEY_TEXT_SCALE_PREFERENCE = "key_text_scale_percent";
    static final int MIN_KEY_TEXT_SCALE = 80;
    static final int MAX_KEY_TEXT_SCALE = 180;

    public static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("speech_preferences", Context.MODE_PRIVATE);
    }

    public static boolean showStatusLine(Context context) {
        return preferences(context).getBoolean(SHOW_STATUS_LINE, false);
    }

    public static int keyTextScalePercent(Context context) {
        // Clamps the stored value too, so a stored 200 reads as 180; the default is 100.
        return Math.max(MIN_KEY_TEXT_SCALE,
                Math.min(MAX_KEY_TEXT_SCALE,
                        preferences(context).getInt(KEY_TEXT_SCALE_PREFERENCE, 100)));
    }

    public static float keyTextScale(Context context) {
        // For example, 125 percent gives a factor of 1.25.
        return keyTextScalePercent(context) / 100f;
    }

    public static void setKeyTextScalePercent(Context context, int percent) {
        int clamped = Math.max(MIN_KEY_TEXT_SCALE, Math.min(MAX_KEY_TEXT_SCALE, percent));
        // Compares against the clamped current value, so nothing is written when the effective
        // value is unchanged; a stored 200 stays in place when 180 is set.
        if (clamped != keyTextScalePercent(context)) {
            preferences(context).edit().putInt(KEY_TEXT_SCALE_PREFERENCE, clamped).apply();
        }
    }

    public static void setShowStatusLine(Context context, boolean value) {
        preferences(context).edit().putBoolean(SHOW_STATUS_LINE, value).apply();
    }

    /**
     * LANGUAGES and LANGUAGE_LABELS are parallel arrays: the same index gives a code and its
     * label.
     */
    static final String[] LANGUAGES = {"auto", "zh-TW", "en"};
    static final String[] LANGUAGE_LABELS = {"自動", "中文（台灣）", "英文"};
    static final String DEFAULT_EDITOR_PROMPT = "1. 刪除語助詞、重複與口誤，保留原意、語氣與專有名詞。\n"
            + "2. 依語意補上標點符號，中文使用全形標點。\n"
            + "3. 只修正明顯的同音錯字，不增刪內容。";

    public static String editorPrompt(Context context) {
        return preferences(context).getString("editor_prompt", DEFAULT_EDITOR_PROMPT);
    }

    public static String nanoEditorPrompt(Context context) {
        // Defaults to the current editor prompt, so until a Nano prompt is saved it follows
        // editor_prompt.
        return preferences(context).getString("nano_editor_prompt", editorPrompt(context));
    }

    /** An OutputLanguageCatalog code; "original" keeps the spoken language. */
    public static String outputLanguage(Context context) {
        return preferences(context).getString("output_language", "original");
    }

    public static String language(Context context) {
        String language = preferences(context).getString("language", "auto");
        // A stored code not in LANGUAGES, such as "fr", reads as auto.
        return index(language, LANGUAGES) < 0 ? "auto" : language;
    }

    public static int index(String value, String[] values) {
        // Calls equals on the array element, so a null value simply returns -1.
        for (int i = 0; i < values.length; i++) if (values[i].equals(value)) return i;
        return -1;
    }

    /** Bumps a counter so preference listeners learn that stored credentials changed. */
    public static void credentialsChanged(Context context) {
        SharedPreferences preferences = preferences(context);
        // The revision starts at 0, so the first change stores 1.
        preferences.edit().putLong("credentials_revision", preferences.getLong("credentials_revision", 0) + 1).apply();
    }

    public static boolean nanoEnabled(Context context) {
        return preferences(context).getBoolean("gemini_nano_editor", false);
    }

    /** commit(), so the caller learns whether the write succeeded. */
    public static boolean setNanoEnabled(Context context, boolean enabled) {
        return preferences(context).edit().putBoolean("gemini_nano_editor", enabled).commit();
    }

    /**
     * Returns true in every case, so available and liveSelfHostedUpload also always return true.
     */
    public static boolean hasSelfHostedKey() {
        return true;
    }

    public static boolean available(Context context) {
        if (!hasSelfHostedKey()) return false;
        return true;
    }

    public static boolean liveSelfHostedUpload(Context context) {
        return hasSelfHostedKey();
    }
}
