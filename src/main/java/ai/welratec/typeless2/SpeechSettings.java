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

    /**
     * Clamped on read too, so any stored value reads within 80–180; the default 100 gives a scale
     * of 1.0.
     */
    public static int keyTextScalePercent(Context context) {
        return Math.max(MIN_KEY_TEXT_SCALE,
                Math.min(MAX_KEY_TEXT_SCALE,
                        preferences(context).getInt(KEY_TEXT_SCALE_PREFERENCE, 100)));
    }

    public static float keyTextScale(Context context) {
        return keyTextScalePercent(context) / 100f;
    }

    public static void setKeyTextScalePercent(Context context, int percent) {
        int clamped = Math.max(MIN_KEY_TEXT_SCALE, Math.min(MAX_KEY_TEXT_SCALE, percent));
        // Skips the write when the clamped value already matches; apply() saves asynchronously.
        if (clamped != keyTextScalePercent(context)) {
            preferences(context).edit().putInt(KEY_TEXT_SCALE_PREFERENCE, clamped).apply();
        }
    }

    public static void setShowStatusLine(Context context, boolean value) {
        preferences(context).edit().putBoolean(SHOW_STATUS_LINE, value).apply();
    }

    /**
     * Always true, so available() and liveSelfHostedUpload() always return true.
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
