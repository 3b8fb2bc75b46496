/*
 * Turns an English phrase candidate into a double key. The key is a log-scaled corpus frequency,
 * less a prefix adjustment, plus an optional personal-lexicon boost, and the total is negated.
 */
package ai.welratec.typeless2;

import java.util.function.ToDoubleFunction;

public final class PhraseScorer implements ToDoubleFunction<String> {
    public final EnglishSuggestions suggestions;
    public final String prefix;
    public final PersonalLexicon lexicon;
    public final boolean useLexicon;

    public PhraseScorer(EnglishSuggestions suggestions, String prefix,
            PersonalLexicon lexicon, boolean useLexicon) {
        this.suggestions = suggestions;
        this.prefix = prefix;
        this.lexicon = lexicon;
        this.useLexicon = useLexicon;
    }

    @Override
    public final double applyAsDouble(String phrase) {
        // Phrases missing from the table count as 100000, so their base is log10 = 5; clamping to
        // at least 1 keeps the logarithm at zero or above.
        long frequency = suggestions.frequencies.getOrDefault(phrase, 100_000L);
        double score = Math.log10(Math.max(1L, frequency));
        // A phrase extending the prefix by 5 characters subtracts 0.6, and the amount is capped at
        // 2.0; an exact match subtracts 0; a phrase not starting with the prefix subtracts 1.3.
        double prefixBoost = phrase.startsWith(prefix)
                ? Math.min(2.0, (phrase.length() - prefix.length()) * 0.12) : 1.3;
        score = score - prefixBoost + (useLexicon ? lexicon.boost("en", phrase) : 0.0);
        return -score;
    }
}
