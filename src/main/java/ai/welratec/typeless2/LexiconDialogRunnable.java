/*
 * Runnable that applies one lexicon change for a single word through LexiconDialogs. Kind 0 adds
 * the word, kind 1 edits it, and any other value removes it. The dialogs object, lexicon and word
 * are fixed at construction, so the change can be queued and run later with no arguments.
 */
package ai.welratec.typeless2;

public final class LexiconDialogRunnable implements Runnable {
   public final int kind;
   public final LexiconDialogs dialogs;
   public final PersonalLexicon lexicon;
   public final String word;

   public LexiconDialogRunnable(LexiconDialogs dialogs, PersonalLexicon lexicon, String word, int kind) {
      this.kind = kind;
      this.dialogs = dialogs;
      this.lexicon = lexicon;
      this.word = word;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0: {
            LexiconDialogs.applyWordAddition(this.dialogs, this.lexicon, this.word);
            return;
         }
         case 1: {
            LexiconDialogs.applyWordEdit(this.dialogs, this.lexicon, this.word);
            return;
         }
         default: {
            LexiconDialogs.applyWordRemoval(this.dialogs, this.lexicon, this.word);
            return;
         }
      }
   }
}
