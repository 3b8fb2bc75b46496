/*
 * Tracks text committed at one caret position and reports which candidate lexicon words appear in
 * it, each occurrence once. commit appends text and searches with finalSentence false, while
 * finish searches with it true and then resets. Matches are deduplicated through matchKeys entries
 * made of the candidate, a newline and the start offset, which stay valid while text only grows at
 * its end.
 */
package ai.welratec.typeless2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

final class TypedLexiconUsage {
    public final HashSet<String> matchKeys = new HashSet<>();
    public String text = "";
    public int caretIndex = -1;

    public static boolean isWordChar(char value) {
        return value >= 'a' && value <= 'z' || value >= 'A' && value <= 'Z'
                || value >= '0' && value <= '9' || value == '_' || value == '\'';
    }

    /**
     * A Latin match needs a non-word character or a text edge on both sides; while typing, one
     * touching the end of text is held back because the word may continue, and finalSentence
     * accepts it. Example: text "cat" with candidate "cat" matches only in finish.
     */
    public final ArrayList<String> find(List<String> candidates, boolean finalSentence) {
        ArrayList<String> matched = new ArrayList<>();
        String lower = text.toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            String targetLower = candidate.toLowerCase(Locale.ROOT);
            // Candidates whose code points all pass CharClassPredicate(2) match anywhere, with no
            // boundary check.
            boolean han = candidate.codePoints()
                    .allMatch(new CharClassPredicate(2));
            int search = lower.indexOf(targetLower);
            while (search >= 0) {
                int end = search + targetLower.length();
                boolean wordBoundary = finalSentence || end != text.length();
                boolean separated = (search <= 0 || !isWordChar(text.charAt(search - 1)))
                        && (end >= text.length() || !isWordChar(text.charAt(end)));
                if ((han || wordBoundary && separated)
                        && matchKeys.add(candidate + "\n" + search))
                    matched.add(candidate);
                // Searching again from search + 1 also finds overlapping occurrences.
                search = lower.indexOf(targetLower, search + 1);
            }
        }
        // Beyond 256 chars only the last 64 are kept and stored offsets shift down by the cut,
        // dropping keys for earlier matches. Example: 300 chars cuts 236, so offset 250 becomes
        // 14.
        if (text.length() > 256) {
            int removedLength = text.length() - 64;
            HashSet<String> nextKeys = new HashSet<>();
            for (String key : matchKeys) {
                // lastIndexOf finds the separator even when a candidate itself contains a newline.
                int offsetStart = key.lastIndexOf('\n') + 1;
                int rawIndex = Integer.parseInt(key.substring(offsetStart));
                if (rawIndex >= removedLength)
                    nextKeys.add(key.substring(0, offsetStart)
                            + (rawIndex - removedLength));
            }
            matchKeys.clear();
            matchKeys.addAll(nextKeys);
            text = text.substring(removedLength);
        }
        return matched;
    }

    public List<String> commit(String committed, int newCaretIndex,
                       List<String> candidates) {
        // A caret that moved to another position starts a fresh sentence; a negative index on
        // either side means unknown and never resets.
        if (newCaretIndex >= 0 && caretIndex >= 0
                && newCaretIndex != caretIndex)
            reset();
        text = text + committed;
        // The caret is assumed to advance by the committed length; -1 keeps it unknown.
        caretIndex = newCaretIndex < 0 ? -1 : newCaretIndex + committed.length();
        return find(candidates, false);
    }

    public List<String> finish(List<String> candidates) {
        ArrayList<String> matched = find(candidates, true);
        reset();
        return matched;
    }

    public void reset() {
        text = "";
        caretIndex = -1;
        matchKeys.clear();
    }
}
