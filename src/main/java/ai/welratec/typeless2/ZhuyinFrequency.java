/*
 * Tracks how often each Han character or multi-character phrase is chosen for a typed key
 * sequence, stores the counts in SharedPreferences, and ranks the most-used ones as suggestions.
 * The constructor loads the stored entries, and prepare builds the set of valid single-syllable
 * key strings from a bundled reading table. record bumps an entry's count and recency stamp, then
 * evicts the least recent entry when the store grows too large. favorites merges matching entries
 * and returns the top four. Until prepare succeeds, the syllable set is empty, so record stores
 * only phrases.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ZhuyinFrequency {
    /**
     * When record pushes the map past this size, it evicts one least-recently-stamped entry.
     */
    private static final int MAX_CHOICES = 512;
    /**
     * These are the keys that can start a syllable in favorites. Space and the tone keys 3, 4, 6
     * and 7, which safeRaw accepts, are left out.
     */
    private static final String BASE_KEYS = "1qaz2wsxedcrfv5tgbyhnujm8ik,9ol.0p;/-";
    private static final String STORE = "zhuyin_character_frequency_v1";
    private final Context application;
    private final SharedPreferences prefs;
    private final Map<String, Choice> choices = new HashMap<>();
    /**
     * prepare replaces this set whole, so unlocked readers see either the empty set or a complete
     * one.
     */
    private volatile Set<String> syllables = Collections.emptySet();
    /**
     * A persisted counter. Each record stamps its entry with the next value, which orders entries
     * by recency without using clock time.
     */
    private long sequence;

    /**
     * Holds the number of selections and the sequence stamp of the latest one.
     */
    private static final class Choice {
        int count;
        long last;

        Choice(int count, long last) {
            this.count = count;
            this.last = last;
        }
    }

    ZhuyinFrequency(Context context) {
        application = context.getApplicationContext();
        prefs = application.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        sequence = prefs.getLong("sequence", 0L);
        // Stored values have the form "count:last".
        for (var entry : prefs.getAll().entrySet()) {
            // Keys starting with "c:" hold a single character as raw plus a decimal code point,
            // and "p:" keys hold raw plus phrase text. Other keys, such as "sequence", are
            // skipped.
            if ((entry.getKey().startsWith("c:") || entry.getKey().startsWith("p:"))
                    && entry.getValue() instanceof String value) {
                // With a split limit of 2, "3:17" gives count 3 and last 17. Malformed, unparsable
                // or non-positive values are dropped.
                var parts = value.split(":", 2);
                if (parts.length != 2)
                    continue;
                try {
                    var count = Integer.parseInt(parts[0]);
                    var last = Long.parseLong(parts[1]);
                    if (count > 0 && last > 0)
                        choices.put(entry.getKey(), new Choice(count, last));
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }

    void prepare() {
        var result = new HashSet<String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                application.getAssets().open("chewing/bopomofo_char_readings.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                var tab = line.indexOf('\t');
                if (tab < 0)
                    continue;
                for (var reading : line.substring(tab + 1).split("\\|")) {
                    var colon = reading.lastIndexOf(':');
                    // Accepts only a nonempty syllable followed by exactly one tone character. For
                    // example, "x:2" adds both "x" and "x6".
                    if (colon < 1 || colon + 2 != reading.length())
                        continue;
                    var syllable = reading.substring(0, colon);
                    result.add(syllable);
                    // Tone numbers map to the keys typed for them: 1 is space, 2-5 are 6, 3, 4, 7.
                    switch (reading.charAt(colon + 1)) {
                        case '2' -> result.add(syllable + "6");
                        case '3' -> result.add(syllable + "3");
                        case '4' -> result.add(syllable + "4");
                        case '5' -> result.add(syllable + "7");
                        case '1' -> result.add(syllable + " ");
                    }
                }
            }
        } catch (IOException ignored) {
            // On a read failure the previous set stays in place.
            return;
        }
        syllables = result;
    }

    boolean isSingleSyllable(String raw) {
        return raw != null && syllables.contains(raw);
    }

    synchronized void record(String raw, String text) {
        // A single-character entry needs raw to be a known syllable and text to be one Han code
        // point. Anything else must pass as a phrase: safe raw and 2 to 8 Han code points.
        var character = isSingleSyllable(raw) && singleHan(text);
        if (!character && (!safeRaw(raw) || !phraseHan(text)))
            return;
        var key = character ? key(raw, text) : "p:" + raw + ":" + text;
        var choice = choices.get(key);
        if (choice == null) {
            choice = new Choice(0, 0);
            choices.put(key, choice);
        }
        // The count is capped at one million so repeated increments cannot overflow.
        choice.count = Math.min(1_000_000, choice.count + 1);
        choice.last = ++sequence;
        var editor = prefs.edit().putString(key, choice.count + ":" + choice.last)
                .putLong("sequence", sequence);
        // The scan removes the smallest stamp. The entry just recorded holds the highest stamp, so
        // it is never the one removed.
        if (choices.size() > MAX_CHOICES) {
            String oldest = null;
            var last = Long.MAX_VALUE;
            for (var entry : choices.entrySet()) {
                if (entry.getValue().last < last) {
                    last = entry.getValue().last;
                    oldest = entry.getKey();
                }
            }
            if (oldest != null) {
                choices.remove(oldest);
                editor.remove(oldest);
            }
        }
        editor.apply();
    }

    synchronized List<String> favorites(String raw) {
        // A lone base key lists every character entry whose raw starts with it. Phrases still need
        // an exact raw match.
        var composing = raw != null && raw.length() == 1 && BASE_KEYS.indexOf(raw.charAt(0)) >= 0;
        if (!composing && !safeRaw(raw))
            return Collections.emptyList();
        var totals = new HashMap<String, Choice>();
        for (var entry : choices.entrySet()) {
            var key = entry.getKey();
            var colon = key.lastIndexOf(':');
            var phrase = key.startsWith("p:");
            // colon <= 2 rejects keys with an empty raw. lastIndexOf is enough because raw, code
            // points and Han text contain no colon.
            if ((!phrase && !key.startsWith("c:")) || colon <= 2)
                continue;
            var entryRaw = key.substring(2, colon);
            if (phrase ? !entryRaw.equals(raw) : composing ? !entryRaw.startsWith(raw) : !entryRaw.equals(raw))
                continue;
            String text;
            try {
                // A bad number throws NumberFormatException, and an invalid code point from
                // toChars throws IllegalArgumentException. Both are subclasses of
                // IllegalArgumentException, so either one skips the entry.
                text = phrase ? key.substring(colon + 1)
                        : new String(Character.toChars(Integer.parseInt(key.substring(colon + 1))));
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            if (phrase ? !phraseHan(text) : !singleHan(text))
                continue;
            // The same text reached through different raws is merged. Raw "a1" (count 2, last 5)
            // and raw "a2" (count 3, last 9) give count 5, last 9.
            var merged = totals.get(text);
            if (merged == null) {
                merged = new Choice(0, 0);
                totals.put(text, merged);
            }
            merged.count += entry.getValue().count;
            merged.last = Math.max(merged.last, entry.getValue().last);
        }
        var ranked = new ArrayList<>(totals.entrySet());
        // Sorts by higher count first, with ties going to the more recent stamp.
        ranked.sort(Comparator
                .comparingInt((Map.Entry<String, Choice> entry) -> entry.getValue().count).reversed()
                .thenComparing(entry -> entry.getValue().last, Comparator.reverseOrder()));
        var result = new ArrayList<String>();
        for (var entry : ranked) {
            result.add(entry.getKey());
            if (result.size() == 4)
                break;
        }
        return result;
    }

    private static String key(String raw, String text) {
        // Stores the first code point in decimal, so code point 20320 gives "c:" + raw + ":20320".
        return "c:" + raw + ":" + text.codePointAt(0);
    }

    private static boolean safeRaw(String raw) {
        // Raw must have 1 to 48 characters, each a base, space or tone key.
        if (raw == null || raw.isEmpty() || raw.length() > 48)
            return false;
        for (var i = 0; i < raw.length(); i++) {
            if ("1qaz2wsxedcrfv5tgbyhnujm8ik,9ol.0p;/- 3467".indexOf(raw.charAt(i)) < 0)
                return false;
        }
        return true;
    }

    private static boolean phraseHan(String text) {
        // Rejects fewer than 2 or more than 8 code points. Every code point must be in the Han
        // script.
        if (text == null || text.codePointCount(0, text.length()) < 2
                || text.codePointCount(0, text.length()) > 8)
            return false;
        for (var i = 0; i < text.length(); ) {
            var code = text.codePointAt(i);
            if (Character.UnicodeScript.of(code) != Character.UnicodeScript.HAN)
                return false;
            i += Character.charCount(code);
        }
        return true;
    }

    private static boolean singleHan(String text) {
        return text != null && text.codePointCount(0, text.length()) == 1
                && Character.UnicodeScript.of(text.codePointAt(0)) == Character.UnicodeScript.HAN;
    }
}
