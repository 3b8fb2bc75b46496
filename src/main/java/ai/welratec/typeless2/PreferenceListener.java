package ai.welratec.typeless2;

import android.content.SharedPreferences;

public final class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final LingxiController controller;
    public final VoiceImeService service;

    public PreferenceListener(LingxiController lingxiController, VoiceImeService voiceImeService) {
        this.controller = lingxiController;
        this.service = voiceImeService;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        // Only the "level" key is acted on. The update is posted to the service's main handler and
        // does not run on the caller's thread.
        if ("level".equals(str)) {
            VoiceImeService voiceImeService = this.service;
            voiceImeService.main.post(new MultiTaskRunnable(controller, voiceImeService, 14));
        }
    }
}
