/*
 * Runnable bound to a SetupGuidePipActivity. It runs runPrimaryStep for kind 0 and
 * runSecondaryStep for any other kind, so either step can be scheduled with no arguments.
 */
package ai.welratec.typeless2;

public final class SetupGuideRunnable implements Runnable {
   public final int kind;
   public final SetupGuidePipActivity activity;

   public SetupGuideRunnable(SetupGuidePipActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0: {
            SetupGuidePipActivity.runPrimaryStep(this.activity);
            return;
         }
         default: {
            SetupGuidePipActivity.runSecondaryStep(this.activity);
         }
      }
   }
}
