package ai.welratec.typeless2;

import android.content.Context;
import android.view.HapticFeedbackConstants;
import android.view.View;

/** Key vibration: a setting that is on by default, and the haptic tap it allows. */
final class KeyboardFeedback {
    private static final String KEY_VIBRATION = "key_vibration";

    private KeyboardFeedback() {}

    static boolean isEnabled(Context context) {
        return SpeechSettings.preferences(context).getBoolean(KEY_VIBRATION, true);
    }

    static void setEnabled(Context context, boolean enabled) {
        SpeechSettings.preferences(context).edit().putBoolean(KEY_VIBRATION, enabled).apply();
    }

    static void perform(View view) {
        if (isEnabled(view.getContext())) {
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }
    }
}
