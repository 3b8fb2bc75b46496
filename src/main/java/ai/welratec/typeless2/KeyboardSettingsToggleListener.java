/*
 * Switch listener for the keyboard settings page; kind picks which handler gets the button and its
 * new checked state. Kind 0 calls onStatusLineChanged, 1 calls onKeyboardFeedbackChanged and 2
 * calls onFuzzySoundChanged.
 */
package ai.welratec.typeless2;

import android.widget.CompoundButton;

public final class KeyboardSettingsToggleListener implements CompoundButton.OnCheckedChangeListener {
   public final int kind;
   public final KeyboardSettingsPage page;

   public KeyboardSettingsToggleListener(KeyboardSettingsPage page, int kind) {
      this.kind = kind;
      this.page = page;
   }

   @Override
   public final void onCheckedChanged(CompoundButton button, boolean checked) {
      switch (this.kind) {
         case 0: {
            KeyboardSettingsPage.onStatusLineChanged(this.page, button, checked);
            return;
         }
         case 1: {
            KeyboardSettingsPage.onKeyboardFeedbackChanged(this.page, button, checked);
            return;
         }
         case 2: {
            KeyboardSettingsPage.onFuzzySoundChanged(this.page, button, checked);
            return;
         }
         // Every other value, including negative ones and values above 2, goes to the bigram
         // handler.
         default: {
            KeyboardSettingsPage.onBigramChanged(this.page, button, checked);
         }
      }
   }
}
