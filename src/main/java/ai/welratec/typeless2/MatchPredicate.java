/*
 * Matches items against a stored string, with kind choosing the item type and the rule. Kinds 0,
 * 3, 4 and 5 compare strings ignoring case, kind 1 compares a message field exactly, kind 2 needs
 * a blocked or demoted phrase, and any other kind needs a corrected Bopomofo candidate.
 */
package ai.welratec.typeless2;

import java.util.function.Predicate;

public final class MatchPredicate implements Predicate {
  public final int    kind;
  public final String value;
  public MatchPredicate(String value, int kind) {
    this.kind = kind;
    this.value = value;
  }
  @SuppressWarnings ("unchecked")
  @Override
  public final boolean test(Object item) {
    boolean result;
    switch (kind) {
    case 0:
      // A null value never matches, since equalsIgnoreCase returns false for null.
      result = ((String) item).equalsIgnoreCase(value);
      break;
    case 1:
      TypingCorrectionBuffer.Message m = (TypingCorrectionBuffer.Message) item;
      result = m.field.equals(value);
      break;
    case 2:
      UserPhraseModel.Phrase p = (UserPhraseModel.Phrase) item;
      // The word must match exactly and the phrase must also be blocked or demoted; a phrase whose
      // word matches but that has neither flag fails.
      result = p.word.equals(value) && (p.blocked || p.demoted);
      break;
    case 3:
      result = ((String) item).equalsIgnoreCase(value);
      break;
    case 4:
      result = ((String) item).equalsIgnoreCase(value);
      break;
    case 5:
      result = ((String) item).equalsIgnoreCase(value);
      break;
    default:
      BopomofoEngine.Candidate c = (BopomofoEngine.Candidate) item;
      result = c.text.equals(value) && c.edgeClass == BopomofoEngine.EdgeClass.CORRECTED;
      break;
    }
    return result;
  }
}
