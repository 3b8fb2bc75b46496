/*
 * Click listener; the caller passes kind. Kind 0 dismisses the PopupWindow held in owner, and any
 * other value forwards the click to KeyGridBuilder.onAiButtonClick. The caller must pair each kind
 * with the right owner type, or the cast throws.
 */
package ai.welratec.typeless2;

import android.view.View;
import android.widget.PopupWindow;

public final class CandidatePopupClickListener implements View.OnClickListener {
   public final int kind;
   public final Object owner;

   public CandidatePopupClickListener(int kind, Object owner) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void onClick(View view) {
      switch (this.kind) {
         case 0: {
            ((PopupWindow)this.owner).dismiss();
            return;
         }
         default: {
            KeyGridBuilder.onAiButtonClick((KeyGridBuilder)this.owner, view);
         }
      }
   }
}
