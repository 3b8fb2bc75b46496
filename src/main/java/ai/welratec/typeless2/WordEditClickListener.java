/*
 * Click listener for the word edit dialog that captures the dialog, its EditText fields, the
 * lexicon, the original word and key, and whether the entry is new. On click it passes all of
 * them, plus the clicked view, to the static LexiconDialogs.handleWordEditClick. It holds the
 * EditText views rather than their text, so the handler reads whatever the fields contain at the
 * moment of the click.
 */
package ai.welratec.typeless2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/** Hands a click on the word edit dialog, together with its fields, to {@link LexiconDialogs}. */
public final class WordEditClickListener implements View.OnClickListener {

  public final LexiconDialogs dialogs;

  public final EditText wordField;

  public final EditText readingField;

  public final EditText categoryField;

  public final EditText notesField;

  public final String originalWord;

  public final EditText sourceField;

  public final PersonalLexicon lexicon;

  public final boolean isNew;

  public final String originalKey;

  public final AlertDialog dialog;

  public WordEditClickListener(LexiconDialogs dialogs, PersonalLexicon lexicon, AlertDialog dialog,
      EditText wordField, EditText readingField, EditText categoryField, EditText notesField,
      EditText sourceField, String originalWord, String originalKey, boolean isNew) {
    this.dialogs = dialogs;
    this.wordField = wordField;
    this.readingField = readingField;
    this.categoryField = categoryField;
    this.notesField = notesField;
    this.originalWord = originalWord;
    this.sourceField = sourceField;
    this.lexicon = lexicon;
    this.isNew = isNew;
    this.originalKey = originalKey;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view) {
    // The argument order here differs from the constructor's and must match handleWordEditClick's
    // parameter list. Several arguments share the EditText or String type, so a swapped pair would
    // still compile but edit the wrong values.
    LexiconDialogs.handleWordEditClick(dialogs, wordField, readingField, categoryField, notesField,
        originalWord, sourceField, lexicon, isNew, originalKey, dialog, view);
  }
}
