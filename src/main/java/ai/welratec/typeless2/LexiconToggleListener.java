/*
 * Switch listener for lexicon settings. Kind 0 forwards the lexicon, the button and its checked
 * state to LexiconDialogs.onPrimarySwitchChanged, and any other kind forwards them to
 * onSecondarySwitchChanged.
 */
package ai.welratec.typeless2;

import android.widget.CompoundButton;

public final class LexiconToggleListener implements CompoundButton.OnCheckedChangeListener {
   public final int kind;
   public final PersonalLexicon lexicon;

   public LexiconToggleListener(PersonalLexicon lexicon, int kind) {
      this.kind = kind;
      this.lexicon = lexicon;
   }

   @Override
   public final void onCheckedChanged(CompoundButton button, boolean checked) {
      switch (this.kind) {
         case 0: {
            LexiconDialogs.onPrimarySwitchChanged(this.lexicon, button, checked);
            return;
         }
         default: {
            LexiconDialogs.onSecondarySwitchChanged(this.lexicon, button, checked);
         }
      }
   }
}
