/*
 * Adapts SharedPreferences change callbacks to VoiceImeService. Each instance is bound to one
 * service and a kind code at construction. It forwards the changed preferences object and key,
 * unchanged, to one of four static handlers on that service.
 */
package ai.welratec.typeless2;

import android.content.SharedPreferences;

/** Routes preference changes to the VoiceImeService handler chosen by index. */
public final class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * 0 service epoch, 1 session generation, 2 display preference. Every other value goes to
     * voiceReviewMessageChanged.
     */
    public final int kind;
    public final VoiceImeService service;

    public PrefsChangeListener(VoiceImeService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Kind 0 goes to the consent handler, 1 to the auth handler and 2 to the speech handler;
        // every other value, negatives included, falls through to the voice review handler.
        switch (kind) {
        case 0:
            VoiceImeService.consentPreferenceChanged(service, sharedPreferences, key);
            break;
        case 1:
            VoiceImeService.authPreferenceChanged(service, sharedPreferences, key);
            break;
        case 2:
            VoiceImeService.speechPreferenceChanged(service, sharedPreferences, key);
            break;
        default:
            VoiceImeService.voiceReviewMessageChanged(service, sharedPreferences, key);
            break;
        }
    }
}
