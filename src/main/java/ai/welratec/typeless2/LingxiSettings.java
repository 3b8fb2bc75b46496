/*
 * Reads and writes the rerank level in a private preferences file and maps memory trim levels to
 * pressure. The level comes from LingxiLevel.restore, using the stored level, the legacy enabled
 * switch and the rules version. setLevel stores the current version and deletes the switch, and
 * migrate rewrites old data once through the same path.
 */
package ai.welratec.typeless2;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;

final class LingxiSettings {
    static final String RULES_KEY = "level_rules_version";

    public LingxiSettings() {
    }

    public static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("lingxi_local_v1", Context.MODE_PRIVATE);
    }

    public static LingxiLevel level(Context context) {
        var preferences = preferences(context);
        // With no stored data the switch defaults to true, so a fresh install reads BALANCED.
        return LingxiLevel.restore(
                preferences.getString("level", null),
                preferences.getBoolean("enabled", true),
                preferences.getInt(RULES_KEY, 0));
    }

    public static boolean enabled(Context context) {
        return level(context).enabled();
    }

    public static void setLevel(Context context, LingxiLevel value) {
        preferences(context).edit()
                .putString("level", value.id)
                .putInt(RULES_KEY, LingxiLevel.RULES_VERSION)
                .remove("enabled")
                .apply();
    }

    public static boolean permitted(EditorInfo info) {
        return PersonalLexicon.permitsUse(info);
    }

    public static void migrate(Context context) {
        var preferences = preferences(context);
        // For example, a legacy store with enabled false and no level is rewritten as OFF at
        // version 2, and later calls return here.
        if (preferences.getInt(RULES_KEY, 0) >= LingxiLevel.RULES_VERSION && preferences.contains("level"))
            return;
        setLevel(context, level(context));
    }

    public static boolean memoryPressure(int level) {
        // TRIM_MEMORY_RUNNING_MODERATE and TRIM_MEMORY_UI_HIDDEN do not count as pressure.
        return level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                || level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND;
    }
}
