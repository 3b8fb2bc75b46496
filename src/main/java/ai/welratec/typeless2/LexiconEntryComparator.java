/*
 * Orders personal-lexicon items, with kind choosing the item type: kind 0 sorts readings by usage
 * count, and any other kind sorts entry ids by how recently each entry was used.
 */
package ai.welratec.typeless2;

import java.util.Comparator;

import org.json.JSONObject;

public final class LexiconEntryComparator implements Comparator {
  public final int                      kind;
  public final PersonalLexicon          lexicon;
  public LexiconEntryComparator(PersonalLexicon lexicon, int kind) {
    this.kind = kind;
    this.lexicon = lexicon;
  }
  @SuppressWarnings ("unchecked")
  @Override
  public final int compare(Object left, Object right) {
    switch (kind) {
    case 0:
      PersonalLexicon.PersonalReading leftReading = (PersonalLexicon.PersonalReading) left;
      PersonalLexicon.PersonalReading rightReading = (PersonalLexicon.PersonalReading) right;
      // The arguments are swapped to sort by descending count under "zh": if the left word counts
      // 3 and the right word 5, the result is positive and the right reading comes first.
      return Integer.compare(
          lexicon.count("zh", rightReading.word),
          lexicon.count("zh", leftReading.word)
      );
    default:
      String leftId = (String) left;
      String rightId = (String) right;
      JSONObject leftEntry = lexicon.entryDetails(leftId);
      JSONObject rightEntry = lexicon.entryDetails(rightId);
      // Ids sort by last_used_at descending, with a missing value read as 0, then by created_at
      // descending, then by the entries' own id strings ascending, so entries with equal times
      // still get a fixed order.
      int result = Long.compare(
          rightEntry.optLong("last_used_at", 0L), leftEntry.optLong("last_used_at", 0L)
      );
      if (result == 0)
        result = Long.compare(rightEntry.optLong("created_at"), leftEntry.optLong("created_at"));
      return result == 0 ? leftEntry.optString("id").compareTo(rightEntry.optString("id")) :
        result;
    }
  }
}
