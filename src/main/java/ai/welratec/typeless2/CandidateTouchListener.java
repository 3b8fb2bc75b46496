/*
 * Touch listener with three routes, chosen by kind. Kind 0 goes to
 * CandidateBarController.onSegmentTouch, kind 1 to onCandidateTouch, and any other value to
 * KeyGridBuilder.handleSymbolTouch. Each handler's boolean is returned as the onTouch result,
 * which tells Android whether the event was consumed.
 */
package ai.welratec.typeless2;

import android.view.MotionEvent;
import android.view.View;

public final class CandidateTouchListener implements View.OnTouchListener {
   public final int kind;
   public final Object owner;

   public CandidateTouchListener(int kind, Object owner) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final boolean onTouch(View view, MotionEvent event) {
      switch (this.kind) {
         case 0: {
            return CandidateBarController.onSegmentTouch((CandidateBarController)this.owner, view, event);
         }
         case 1: {
            return CandidateBarController.onCandidateTouch((CandidateBarController)this.owner, view, event);
         }
         default: {
            return KeyGridBuilder.handleSymbolTouch((KeyGridBuilder)this.owner, view, event);
         }
      }
   }
}
