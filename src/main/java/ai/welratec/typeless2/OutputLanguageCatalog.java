/*
 * Builds the list of output languages the app offers and answers lookups against it. The list is
 * read once from a bundled JSON asset and cached. entries() loads and memoizes the list under the
 * class lock, and isValid, label, instruction and sortedForPhone all go through it, so the first
 * call fixes the list for the rest of the process whatever Context later calls pass. instruction
 * turns a code into a prompt sentence and falls back to label for codes without fixed text.
 * sortedForPhone reorders a copy so the device language comes first.
 */
package ai.welratec.typeless2;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class OutputLanguageCatalog {
    /**
     * One selectable language: code is the stored identifier, name is the English name used for
     * sorting and locale matching, and label is the display text.
     */
    static final class Entry {
        final String code;
        final String name;
        final String label;

        Entry(String code, String name, String label) {
            this.code = code;
            this.name = name;
            this.label = label;
        }

        @Override
        public String toString() {
            // Shows the text once when label and name match, otherwise as "label · name".
            return label.equals(name) ? label : label + " · " + name;
        }
    }

    /**
     * Set by the first entries() call and never cleared, so later calls return the same
     * unmodifiable list.
     */
    private static List<Entry> cached;

    private OutputLanguageCatalog() {
    }

    synchronized static List<Entry> entries(Context context) {
        if (cached != null) {
            return cached;
        }
        ArrayList<Entry> entries = new ArrayList<>();
        // The "original" entry is always first, whether or not the asset loads.
        entries.add(new Entry("original", "As recognized", "依原音語言"));
        try (InputStream input = context.getAssets().open("output-languages.json");
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // Expects an object whose "languages" array holds items with string "code", "name" and
            // "label"; bad JSON or a missing key throws into the fallback below.
            JSONArray values = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("languages");
            for (int index = 0; index < values.length(); index++) {
                JSONObject value = values.getJSONObject(index);
                entries.add(new Entry(value.getString("code"), value.getString("name"), value.getString("label")));
            }
        } catch (Exception ignored) {
            // Any failure, including a missing asset, appends these three; entries parsed before
            // the failure stay in the list ahead of them.
            entries.add(new Entry("zh-Hant", "Traditional Chinese", "繁體中文"));
            entries.add(new Entry("zh-Hans", "Simplified Chinese", "簡體中文"));
            entries.add(new Entry("en", "English", "英文"));
        }
        // The unmodifiable wrapper stops callers from changing the shared cached list.
        return cached = Collections.unmodifiableList(entries);
    }

    static boolean isValid(Context context, String code) {
        for (Entry entry : entries(context)) {
            // A null code never matches, so it is reported as invalid.
            if (entry.code.equals(code)) {
                return true;
            }
        }
        return false;
    }

    static String label(Context context, String code) {
        for (Entry entry : entries(context)) {
            if (entry.code.equals(code)) {
                return entry.label;
            }
        }
        // An unknown code falls back to the same label the built-in Traditional Chinese entry
        // uses.
        return "繁體中文";
    }

    static String instruction(Context context, String code) {
        if ("original".equals(code)) {
            return "沿用辨識結果的語言，不主動翻譯。";
        }
        if ("zh-Hant".equals(code)) {
            return "直接輸出臺灣繁體中文；英文人名、品牌與技術詞保留原文。";
        }
        if ("zh-Hans".equals(code)) {
            return "直接輸出簡體中文；英文人名、品牌與技術詞保留原文。";
        }
        // Codes without fixed text get a generic sentence built around their label, so an unknown
        // code produces the Traditional Chinese wording.
        return "聽寫校訂時，直接以" + label(context, code) + "輸出整段；人名、品牌、數字和網址保持準確。";
    }

    static List<Entry> sortedForPhone(Context context) {
        // Sorts a copy so the cached list keeps its load order.
        ArrayList<Entry> sorted = new ArrayList<>(entries(context));
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        if (locale == null) {
            locale = Locale.getDefault();
        }
        // Chinese locales map to a script code: a Hant script or country TW, HK or MO gives
        // "zh-Hant", and any other Chinese locale gives "zh-Hans". Other languages use their bare
        // code, for example "ja" for a Japanese phone.
        String preferred = "zh".equals(locale.getLanguage())
                ? ("Hant".equalsIgnoreCase(locale.getScript()) || "TW".equalsIgnoreCase(locale.getCountry())
                || "HK".equalsIgnoreCase(locale.getCountry()) || "MO".equalsIgnoreCase(locale.getCountry())
                ? "zh-Hant" : "zh-Hans")
                : locale.getLanguage();
        // The English display name lets an entry match by name when its code differs from the
        // locale's code, for example "Japanese".
        String english = locale.getDisplayLanguage(Locale.ENGLISH);
        Collections.sort(sorted, (left, right) -> {
            int ranking = Integer.compare(rank(left, preferred, english), rank(right, preferred, english));
            // Equal ranks fall back to the English name, so all unlisted languages at rank 100
            // come out alphabetically.
            return ranking == 0 ? left.name.compareToIgnoreCase(right.name) : ranking;
        });
        return sorted;
    }

    // The phone's own language sorts first, then a fixed order, then everything else.
    private static int rank(Entry entry, String preferred, String english) {
        // Rank -1 is below every fixed slot, so on a Japanese phone "ja" moves ahead of zh-Hant.
        if (entry.code.equals(preferred) || entry.name.equalsIgnoreCase(english)) {
            return -1;
        }
        // The cases are not in rank order; by value the sequence is zh-Hant, zh-Hans, en, fr, es,
        // de, pt, ar, hi, ru, ja, ko, vi, th, id, ms, fil, yue, then "original" at 18.
        switch (entry.code) {
            case "zh-Hant":
                return 0;
            case "zh-Hans":
                return 1;
            case "en":
                return 2;
            case "ja":
                return 10;
            case "ko":
                return 11;
            case "de":
                return 5;
            case "fr":
                return 3;
            case "pt":
                return 6;
            case "ru":
                return 9;
            case "ar":
                return 7;
            case "hi":
                return 8;
            case "es":
                return 4;
            case "ms":
                return 15;
            case "vi":
                return 12;
            case "id":
                return 14;
            case "th":
                return 13;
            case "fil":
                return 16;
            case "yue":
                return 17;
            case "original":
                return 18;
            default:
                return 100;
        }
    }
}
