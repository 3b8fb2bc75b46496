/*
 * Dialog show listener that holds every field view and setting of a lexicon word dialog. Once the
 * dialog is shown, it passes them, together with the shown DialogInterface, to
 * LexiconDialogs.onEditDialogShown. Because the call happens in onShow, that helper runs only
 * after the dialog is on screen.
 */
package ai.welratec.typeless2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class LexiconDialogShowListener implements DialogInterface.OnShowListener {
   public final LexiconDialogs dialogs;
   public final AlertDialog dialog;
   public final EditText wordField;
   public final EditText categoryField;
   public final EditText usageField;
   public final EditText mistakesField;
   public final String language;
   public final EditText readingField;
   public final PersonalLexicon lexicon;
   /**
    * adding and oldWord are not read here; they are passed unchanged to onEditDialogShown.
    */
   public final boolean adding;
   public final String oldWord;

   /**
    * Argument order differs from field order.
    */
   public LexiconDialogShowListener(LexiconDialogs dialogs, PersonalLexicon lexicon, AlertDialog dialog, EditText wordField, EditText categoryField, EditText usageField, EditText mistakesField, EditText readingField, String language, String oldWord, boolean adding) {
      this.dialogs = dialogs;
      this.dialog = dialog;
      this.wordField = wordField;
      this.categoryField = categoryField;
      this.usageField = usageField;
      this.mistakesField = mistakesField;
      this.language = language;
      this.readingField = readingField;
      this.lexicon = lexicon;
      this.adding = adding;
      this.oldWord = oldWord;
   }

   @Override
   public final void onShow(DialogInterface shownDialog) {
      // The helper's argument order differs from the constructor's: language comes before
      // readingField, lexicon comes after it, and shownDialog is last.
      LexiconDialogs.onEditDialogShown(this.dialogs, this.dialog, this.wordField, this.categoryField, this.usageField, this.mistakesField, this.language, this.readingField, this.lexicon, this.adding, this.oldWord, shownDialog);
   }
}
