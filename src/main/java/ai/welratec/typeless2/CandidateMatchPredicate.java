/*
 * Stream filter that tests one item against a text and target fixed at construction, with kind
 * choosing the rule. Kinds 0 and 1 match a bopomofo engine candidate's text and reading against a
 * reading row, and kind 1 also requires the EXACT edge class. The user-phrase constructor selects
 * an identity test against the phrase the model stores under the text.
 */
package ai.welratec.typeless2;

import java.util.function.Predicate;

public final class CandidateMatchPredicate implements Predicate {
    public final int kind;
    public final String text;
    public final Object target;
    public CandidateMatchPredicate(String text, BopomofoEngine.ReadingRow readingRow, int kind) { this.kind = kind; this.text = text; this.target = readingRow; }
    /**
     * Always kind 2, so test falls through to the default branch.
     */
    public CandidateMatchPredicate(UserPhraseModel userPhraseModel, String text) { this.kind = 2; this.target = userPhraseModel; this.text = text; }

    @Override
    public final boolean test(Object item) {
        switch (kind) {
            case 0:
                BopomofoEngine.ReadingRow readingRow = (BopomofoEngine.ReadingRow)target;
                BopomofoEngine.Candidate candidate = (BopomofoEngine.Candidate)item;
                if (!candidate.text.equals(this.text) || !candidate.reading.equals(readingRow.reading)) {
                    return false;
                }
                return true;
            case 1:
                BopomofoEngine.ReadingRow exactRow = (BopomofoEngine.ReadingRow)target;
                BopomofoEngine.Candidate exactCandidate = (BopomofoEngine.Candidate)item;
                if (!exactCandidate.text.equals(this.text) || !exactCandidate.reading.equals(exactRow.reading) || exactCandidate.edgeClass != BopomofoEngine.EdgeClass.EXACT) {
                    return false;
                }
                return true;
            default:
                UserPhraseModel userPhraseModel = (UserPhraseModel)target;
                // Compares references, not equals: true for every phrase other than the exact
                // instance stored under text.
                return ((UserPhraseModel.Phrase)item) != userPhraseModel.phrases.get(this.text);
        }
    }
}
