/*
 * Preference change listener bound to one MainActivity: kind 0 sends each change to the profile
 * handler, and any other kind sends it to the voice review handler, with the preferences and
 * changed key passed through.
 */
package ai.welratec.typeless2;

import android.content.SharedPreferences;

public final class MainPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final int kind;
    public final MainActivity activity;
    public MainPreferenceListener(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (kind) {
            case 0:
                MainActivity.onProfilePreferenceChangedFor(activity, sharedPreferences, key);
                return;
            default:
                MainActivity.onVoiceReviewPreferenceChangedFor(activity, sharedPreferences, key);
                return;
        }
    }
}
