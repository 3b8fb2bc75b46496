/*
 * Watches shared preferences and, only when the "level" key changes, posts a MultiTaskRunnable
 * built from the controller, the service and 14 through service.main; other keys are ignored.
 */
package ai.welratec.typeless2;

import android.content.SharedPreferences;

public final class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final LingxiController controller;
    public final VoiceImeService service;

    public PreferenceListener(LingxiController controller, VoiceImeService service) {
        this.controller = controller;
        this.service = service;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("level".equals(key)) {
            service.main.post(new MultiTaskRunnable(controller, service, 14));
        }
    }
}
