package ai.welratec.typeless2;

/**
 * Applies a lexicon change: kind 0 adds the word, 1 edits it, and any other value removes it.
 */
public final class LexiconDialogRunnable implements Runnable {
   public final int kind;
   public final LexiconDialogs dialogs;
   public final PersonalLexicon lexicon;
   public final String word;

   /**
    * The last argument, code, becomes the kind.
    */
   public LexiconDialogRunnable(LexiconDialogs holder, PersonalLexicon storage, String value, int code) {
      this.kind = code;
      this.dialogs = holder;
      this.lexicon = storage;
      this.word = value;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0: {
            PersonalLexicon lexicon = this.lexicon;
            String word = this.word;
            LexiconDialogs.applyWordAddition(this.dialogs, lexicon, word);
            return;
         }
         case 1: {
            PersonalLexicon lexicon = this.lexicon;
            String word = this.word;
            LexiconDialogs.applyWordEdit(this.dialogs, lexicon, word);
            return;
         }
         default: {
            PersonalLexicon lexicon = this.lexicon;
            String word = this.word;
            LexiconDialogs.applyWordRemoval(this.dialogs, lexicon, word);
            return;
         }
      }
   }
}
