/*
 * Combines fixed built-in rewrite templates with user-defined ones, each mapping a short name to
 * an instruction. Custom templates are stored in a private SharedPreferences file under "t:" plus
 * the name. all() lists the built-ins first in their fixed order, then the customs sorted by key.
 * put refuses built-in names and caps new customs at 12.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

final class RewriteTemplates {
    private static final String STORE = "rewrite_templates_v1";
    private final SharedPreferences preferences;

    RewriteTemplates(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    static Map<String, String> builtIn() {
        // LinkedHashMap keeps insertion order, and a fresh map on each call lets all() add to it
        // without touching later results.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("工作郵件",
                "整理成簡潔禮貌的工作郵件正文；保留全部事實，不自行增加稱呼、署名、承諾或截止日。");
        values.put("會議重點",
                "把內容整理成有條理的會議重點；只列出原文確實提到的決定、待辦和時間。");
        values.put("簡短訊息",
                "整理成適合即時訊息的短句；保留重要事實與語氣，不新增資訊。");
        return values;
    }

    static boolean validName(String value) {
        // Allows at most 16 characters and no control characters at all, including newline.
        return value != null
                && !value.trim().isEmpty()
                && value.length() <= 16
                && !value.chars().anyMatch(Character::isISOControl);
    }

    static boolean validInstruction(String value) {
        // Instructions may span lines; newline is the only control character allowed.
        return value != null
                && !value.trim().isEmpty()
                && value.length() <= 400
                && !value.chars().anyMatch(ch -> ch != '\n' && Character.isISOControl(ch));
    }

    Map<String, String> custom() {
        Map<String, String> values = new LinkedHashMap<>();
        preferences.getAll().keySet().stream()
                .filter(key -> key.startsWith("t:"))
                .sorted()
                .forEach(key -> {
                    String name = key.substring(2);
                    String stored = preferences.getString(key, null);
                    if (validName(name) && validInstruction(stored)) {
                        values.put(name, stored);
                    }
                });
        return values;
    }

    Map<String, String> all() {
        Map<String, String> all = builtIn();
        // Custom templates are appended after the built-ins in the same ordered map.
        all.putAll(custom());
        return all;
    }

    boolean put(String name, String instruction) {
        if (!validName(name) || !validInstruction(instruction) || builtIn().containsKey(name)) {
            return false;
        }
        boolean updating = preferences.contains("t:" + name);
        // Updating an existing name bypasses the limit; a new name is refused once 12 valid
        // customs exist.
        if (!updating && custom().size() >= 12) {
            return false;
        }
        return preferences.edit().putString("t:" + name, instruction).commit();
    }

    boolean remove(String name) {
        // Built-in names pass validName but are never stored, so removing one leaves them in
        // all().
        return validName(name) && preferences.edit().remove("t:" + name).commit();
    }
}
