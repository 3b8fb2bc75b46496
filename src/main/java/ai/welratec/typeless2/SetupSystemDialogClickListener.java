/*
 * Click listener for SetupSystemDialogActivity. Kind 0 forwards the click to onPrimaryButtonClick
 * and any other kind to onSecondaryButtonClick; each static helper gets the activity and the
 * clicked view.
 */
package ai.welratec.typeless2;

import android.view.View;

public final class SetupSystemDialogClickListener implements View.OnClickListener {
   public final int kind;
   public final SetupSystemDialogActivity activity;

   public SetupSystemDialogClickListener(SetupSystemDialogActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      switch (this.kind) {
         case 0: {
            SetupSystemDialogActivity.onPrimaryButtonClick(this.activity, view);
            return;
         }
         default: {
            SetupSystemDialogActivity.onSecondaryButtonClick(this.activity, view);
         }
      }
   }
}
