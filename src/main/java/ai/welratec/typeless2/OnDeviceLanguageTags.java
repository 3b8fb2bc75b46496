/*
 * Maps a user-chosen language tag to the tag an on-device recognizer accepts, and remembers that
 * choice per selection in private shared preferences. zh-TW and zh-CN also match their
 * script-qualified forms; any other tag matches only itself, ignoring case. choose looks in the
 * supported list, then the default list, then the fallback list, returning the candidate's own
 * spelling or the selection unchanged.
 */
package ai.welratec.typeless2;

import android.content.Context;

import java.util.List;

final class OnDeviceLanguageTags {
    private static final String PREFS = "on_device_language_tags";

    private OnDeviceLanguageTags() {}

    /**
     * A stored value is returned only while it is still an alias of the selection; a null or empty
     * selection yields "".
     */
    static String resolved(Context context, String selected) {
        if (selected == null || selected.isEmpty()) return "";
        String stored = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("tag:" + selected, selected);
        return allowed(selected, stored) ? stored : selected;
    }

    static String choose(
            String selected,
            List<String> supported,
            List<String> defaultTags,
            List<String> fallbackTags
    ) {
        String resolved = match(selected, supported);
        if (resolved == null) resolved = match(selected, defaultTags);
        if (resolved == null) resolved = match(selected, fallbackTags);
        return resolved != null ? resolved : selected;
    }

    /**
     * Aliases are tried in order, so "zh-TW" against ["cmn-Hant-TW", "zh-tw"] yields "zh-tw": the
     * earlier alias wins over list order.
     */
    private static String match(String selected, List<String> candidates) {
        if (candidates == null) return null;
        for (String alias : aliases(selected)) {
            for (String candidate : candidates) {
                if (alias.equalsIgnoreCase(candidate)) return candidate;
            }
        }
        return null;
    }

    /**
     * Only an alias of the selection is stored, under "tag:" plus the selection; commit writes
     * synchronously.
     */
    static void remember(Context context, String selected, String actual) {
        if (!allowed(selected, actual)) return;
        context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("tag:" + selected, actual)
                .commit();
    }

    private static boolean allowed(String selected, String actual) {
        if (actual == null) return false;
        for (String alias : aliases(selected)) {
            if (alias.equalsIgnoreCase(actual)) return true;
        }
        return false;
    }

    private static String[] aliases(String selected) {
        if ("zh-TW".equalsIgnoreCase(selected)) {
            return new String[]{"zh-TW", "zh-Hant-TW", "cmn-Hant-TW"};
        }
        if ("zh-CN".equalsIgnoreCase(selected)) {
            return new String[]{"zh-CN", "zh-Hans-CN", "cmn-Hans-CN"};
        }
        return new String[]{selected};
    }
}
