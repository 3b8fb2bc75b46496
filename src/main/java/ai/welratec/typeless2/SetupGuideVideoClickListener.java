/*
 * Click listener for SetupGuideVideoActivity. Kind 0 calls closeGuide and any other kind calls
 * restartVideo; each call gets the activity and the clicked view.
 */
package ai.welratec.typeless2;

import android.view.View;

public final class SetupGuideVideoClickListener implements View.OnClickListener {
   public final int kind;
   public final SetupGuideVideoActivity activity;

   public SetupGuideVideoClickListener(SetupGuideVideoActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      switch (this.kind) {
         case 0: {
            SetupGuideVideoActivity.closeGuide(this.activity, view);
            return;
         }
         default: {
            SetupGuideVideoActivity.restartVideo(this.activity, view);
         }
      }
   }
}
