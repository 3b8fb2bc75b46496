/*
 * Radio group listener that passes a checked change to KeyboardSettingsPage. Kind 0 calls
 * onAppearanceChanged and any other kind calls onLingxiLevelChanged. Each call gets the page, the
 * group and the id that is now checked.
 */
package ai.welratec.typeless2;

import android.widget.RadioGroup;

public final class KeyboardSettingsCheckListener implements RadioGroup.OnCheckedChangeListener {
   public final int kind;
   public final KeyboardSettingsPage page;

   public KeyboardSettingsCheckListener(KeyboardSettingsPage page, int kind) {
      this.kind = kind;
      this.page = page;
   }

   @Override
   public final void onCheckedChanged(RadioGroup group, int id) {
      switch (this.kind) {
         case 0: {
            KeyboardSettingsPage.onAppearanceChanged(this.page, group, id);
            return;
         }
         default: {
            KeyboardSettingsPage.onLingxiLevelChanged(this.page, group, id);
         }
      }
   }
}
