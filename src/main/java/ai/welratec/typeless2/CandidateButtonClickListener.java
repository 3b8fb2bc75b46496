/*
 * Click listener that sends its CandidateBarController back to the readings view. Both switch
 * branches call backToReadings, so the stored kind does not change what a click does.
 */
package ai.welratec.typeless2;

import android.view.View;

public final class CandidateButtonClickListener implements View.OnClickListener {
   public final int kind;
   public final CandidateBarController controller;

   public CandidateButtonClickListener(CandidateBarController controller, int kind) {
      this.kind = kind;
      this.controller = controller;
   }

   @Override
   public final void onClick(View view) {
      switch (this.kind) {
         case 0: {
            this.controller.backToReadings();
            return;
         }
         default: {
            this.controller.backToReadings();
         }
      }
   }
}
