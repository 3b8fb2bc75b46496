package ai.welratec.typeless2;

import android.view.MotionEvent;
import android.view.View;

/**
 * Kinds 0 and 1 need a CandidateBarController owner, for segment and candidate touches. Other
 * kinds need a KeyGridBuilder.
 */
public final class CandidateTouchListener implements View.OnTouchListener {
   public final int kind;
   public final Object owner;

   public CandidateTouchListener(int kind, Object owner) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final boolean onTouch(View view, MotionEvent event) {
      // The handler's result decides whether the touch event is consumed.
      boolean handled;
      switch (this.kind) {
         case 0: {
            handled = CandidateBarController.onSegmentTouch((CandidateBarController)this.owner, view, event);
            return handled;
         }
         case 1: {
            handled = CandidateBarController.onCandidateTouch((CandidateBarController)this.owner, view, event);
            return handled;
         }
         default: {
            handled = KeyGridBuilder.handleSymbolTouch((KeyGridBuilder)this.owner, view, event);
            return handled;
         }
      }
   }
}
