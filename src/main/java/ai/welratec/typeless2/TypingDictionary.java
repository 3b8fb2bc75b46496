/*
 * Finds typing corrections whose reading is not listed for their corrected text in bundled
 * lexicons. unknown looks up each Pair's after text in a bounded cache of readings, filling
 * missing words by scanning three chewing asset files, then compares readings with matches.
 */
package ai.welratec.typeless2;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

final class TypingDictionary {
    /**
     * Insertion-ordered map from word to every reading found; unknown trims it to 512 entries
     * under the class lock.
     */
    public static final LinkedHashMap<String, List<String>> entries = new LinkedHashMap<>();

    public TypingDictionary() {
    }

    /**
     * Readings are split only at commas that follow ':' and a digit 0-5. A part matches when
     * equal, or when a's ends in ":0" and b's has the same text before the colon, so 0 in a
     * accepts any digit in b: "ma:0" matches "ma:3", not the reverse.
     */
    public static boolean matches(String a, String b) {
        String[] parsedA = a.split("(?<=:[0-5]),");
        String[] parsedB = b.split("(?<=:[0-5]),");
        if (parsedA.length != parsedB.length) return false;
        for (int i = 0; i < parsedA.length; i++) {
            int colon = parsedA[i].lastIndexOf(':');
            if (colon < 1) return false;
            if (!parsedA[i].equals(parsedB[i])
                    && (!parsedA[i].endsWith(":0") || !parsedB[i].startsWith(
                    parsedA[i].substring(0, colon) + ":"))) return false;
        }
        return true;
    }

    public static synchronized List<TypingCorrectionBuffer.Pair> unknown(
            Context context, List<TypingCorrectionBuffer.Pair> candidates)
            throws IOException {
        LinkedHashMap<String, List<String>> missing = new LinkedHashMap<>();
        // Words already cached, even with no readings, are not rescanned.
        for (TypingCorrectionBuffer.Pair candidate : candidates)
            if (!entries.containsKey(candidate.after))
                missing.put(candidate.after, new ArrayList<>());
        if (!missing.isEmpty()) {
            String[] files = {"mcbopomofo_lexicon.tsv",
                    "phonetic_lexicon.tsv", "conversational_unigrams.tsv"};
            for (String file : files)
                try (BufferedReader reader =
                             new BufferedReader(new InputStreamReader(
                                     context.getAssets().open("chewing/" + file),
                                     StandardCharsets.UTF_8))) {
                    String line;
                    // The text before the first tab is the word and the text after the last tab is
                    // the reading; lines without a second tab are skipped.
                    while ((line = reader.readLine()) != null) {
                        int firstTab = line.indexOf('\t');
                        if (firstTab < 1) continue;
                        List<String> readings = missing.get(line.substring(0, firstTab));
                        int lastTab = line.lastIndexOf('\t');
                        if (readings != null && lastTab > firstTab)
                            readings.add(line.substring(lastTab + 1));
                    }
                }
            // Words found in no file are cached with an empty list, so their candidates always
            // count as unknown.
            entries.putAll(missing);
        }
        // The copy is taken before trimming, so every candidate's word can still be looked up
        // below even if trimming evicts it.
        LinkedHashMap<String, List<String>> returned = new LinkedHashMap<>(entries);
        // Evicts the earliest inserted keys; lookups never refresh an entry's position.
        while (entries.size() > 512)
            entries.remove(entries.keySet().iterator().next());
        ArrayList<TypingCorrectionBuffer.Pair> unknown = new ArrayList<>();
        for (TypingCorrectionBuffer.Pair candidate : candidates) {
            boolean known = false;
            for (String reading : returned.get(candidate.after))
                if (matches(candidate.reading, reading)) {
                    known = true;
                    break;
                }
            if (!known) unknown.add(candidate);
        }
        return unknown;
    }
}
