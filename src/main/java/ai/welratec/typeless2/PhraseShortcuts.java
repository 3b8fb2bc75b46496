/*
 * Stores user phrase shortcuts, each a short trigger word mapped to expansion text, in a private
 * SharedPreferences file under keys made of "p:" plus the trigger. The static validators gate
 * every read and write, so stored values that fail them are skipped by triggers() and expansion()
 * rather than returned.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class PhraseShortcuts {
    private static final String STORE = "phrase_shortcuts_v1";
    private static final int MAX_ENTRIES = 80;
    private final SharedPreferences preferences;

    PhraseShortcuts(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    static boolean validTrigger(String value) {
        // Requires a letter followed by 1 to 23 letters, digits, underscores or hyphens, so 2 to
        // 24 characters in all; "a" alone fails.
        return value != null && value.matches("[A-Za-z][A-Za-z0-9_-]{1,23}");
    }

    static boolean validExpansion(String value) {
        return value != null
                && !value.trim().isEmpty()
                && value.length() <= 400
                && value.chars().noneMatch(ch -> ch == 13 || ch < 32 && ch != 10)
                && value.indexOf('\0') < 0;
    }

    List<String> triggers() {
        ArrayList<String> values = new ArrayList<>();
        for (String key : preferences.getAll().keySet()) {
            // Ignores keys without the prefix and keys whose trigger no longer validates.
            if (key.startsWith("p:") && validTrigger(key.substring(2))) {
                values.add(key.substring(2));
            }
        }
        Collections.sort(values, String.CASE_INSENSITIVE_ORDER);
        return values;
    }

    String expansion(String trigger) {
        if (!validTrigger(trigger)) {
            return null;
        }
        String value = preferences.getString("p:" + trigger, null);
        return validExpansion(value) ? value : null;
    }

    boolean put(String trigger, String expansion) {
        // Replacing an existing trigger is allowed even at the 80-entry cap; only new triggers
        // count against it.
        boolean updating = preferences.contains("p:" + trigger);
        if (!validTrigger(trigger) || !validExpansion(expansion) || !updating && triggers().size() >= MAX_ENTRIES) {
            return false;
        }
        // commit writes synchronously and reports whether the write succeeded.
        return preferences.edit().putString("p:" + trigger, expansion).commit();
    }

    boolean remove(String trigger) {
        return validTrigger(trigger) && preferences.edit().remove("p:" + trigger).commit();
    }
}
