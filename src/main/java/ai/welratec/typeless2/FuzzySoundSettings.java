/*
 * Reads and writes one boolean in the private fuzzy_sound preferences file. Reads return true
 * until a value has been stored.
 */
package ai.welratec.typeless2;

import android.content.Context;

/** Stored on/off switch for fuzzy sound matching; on by default. */
final class FuzzySoundSettings {
    private static final String PREFS="fuzzy_sound";
    private static final String ENABLED="enabled";

    public static boolean enabled(Context context){
        return context.getSharedPreferences(PREFS,Context.MODE_PRIVATE).getBoolean(ENABLED,true);
    }

    public static void setEnabled(Context context,boolean value){
        // apply() writes to disk in the background, but a later enabled() call already sees the
        // new value.
        context.getSharedPreferences(PREFS,Context.MODE_PRIVATE).edit().putBoolean(ENABLED,value).apply();
    }
}
