/*
 * Click listener for SetupGuidePipActivity. Kind 0 forwards the click to onPrimaryButtonClick and
 * any other kind to onSecondaryButtonClick; each helper gets the activity and the clicked view.
 */
package ai.welratec.typeless2;

import android.view.View;

public final class SetupGuideClickListener implements View.OnClickListener {
   public final int kind;
   public final SetupGuidePipActivity activity;

   public SetupGuideClickListener(SetupGuidePipActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      switch (this.kind) {
         case 0: {
            SetupGuidePipActivity.onPrimaryButtonClick(this.activity, view);
            return;
         }
         default: {
            SetupGuidePipActivity.onSecondaryButtonClick(this.activity, view);
         }
      }
   }
}
