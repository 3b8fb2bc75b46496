package ai.welratec.typeless2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Captures the dialog's fields and values and hands them all to LexiconDialogs.onEditDialogShown
 * when the dialog appears.
 */
public final class LexiconDialogShowListener implements DialogInterface.OnShowListener {
   public final LexiconDialogs dialogs;
   public final AlertDialog dialog;
   public final EditText wordField;
   public final EditText readingField;
   public final EditText noteField;
   public final EditText extraField;
   public final String word;
   public final EditText hintField;
   public final PersonalLexicon lexicon;
   public final boolean flag;
   public final String reading;

   /**
    * Argument order differs from field order. Hint comes after extra, input and source are the
    * word and reading strings, and enabled is stored as flag.
    */
   public LexiconDialogShowListener(LexiconDialogs holder, PersonalLexicon storage, AlertDialog target, EditText word, EditText reading, EditText note, EditText extra, EditText hint, String input, String source, boolean enabled) {
      this.dialogs = holder;
      this.dialog = target;
      this.wordField = word;
      this.readingField = reading;
      this.noteField = note;
      this.extraField = extra;
      this.word = input;
      this.hintField = hint;
      this.lexicon = storage;
      this.flag = enabled;
      this.reading = source;
   }

   @Override
   public final void onShow(DialogInterface shownDialog) {
      boolean enabled = this.flag;
      String source = this.reading;
      // Passes both the stored AlertDialog and the DialogInterface that was shown.
      LexiconDialogs.onEditDialogShown(this.dialogs, this.dialog, this.wordField, this.readingField, this.noteField, this.extraField, this.word, this.hintField, this.lexicon, enabled, source, shownDialog);
   }
}
