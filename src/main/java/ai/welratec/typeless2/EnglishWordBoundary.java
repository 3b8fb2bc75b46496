package ai.welratec.typeless2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Pure helpers for one append-only English token. */
final class EnglishWordBoundary {

    public static boolean acceptsSource(boolean fixed, boolean replacement,
            boolean alreadySwitched, boolean recentCandidateWasConsumed) {
        // Requires a fixed or replacement source, and neither a prior switch nor a consumed recent
        // candidate.
        return !recentCandidateWasConsumed && !alreadySwitched && (fixed || replacement);
    }

    /** Keeps candidate order, dropping empty entries, duplicates and repeats of the original text. */
    public static List<String> alternatives(
            String original, List<String> candidates, int maximum) {
        ArrayList<String> result = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (String candidate : candidates) {
            // The original comparison ignores case, but seen does not, so "Hello" and "HELLO" may
            // both remain.
            if (candidate == null || candidate.isEmpty()
                    || candidate.equalsIgnoreCase(original)
                    || !seen.add(candidate)) continue;
            // The check runs before adding, so a maximum of 0 returns an empty list.
            if (result.size() == maximum) break;
            result.add(candidate);
        }
        return result;
    }

    /** Appends one letter or apostrophe to the current word, or returns empty. */
    public static String append(String word, int englishStart, int startOffset, String raw) {
        if (raw==null || raw.length()!=1) return "";
        // An offset that does not follow the current word starts a new word.
        if ((englishStart >= 0 || startOffset >= 0)
                && (englishStart < 0 || startOffset != englishStart + word.length())) word = "";
        char value = raw.charAt(0);
        boolean letter = value>='a'&&value<='z'||value>='A'&&value<='Z';
        // Only ASCII letters count. An apostrophe is accepted only inside a word, never first.
        boolean apostrophe = value=='\''&&!word.isEmpty();
        return letter || apostrophe ? word + raw : "";
    }
}
