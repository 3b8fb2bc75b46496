/*
 * Popup menu dismiss listener that forwards the dismissed menu. Kind 0 sends it to
 * KeyGridBuilder.clearSymbolPopup and any other kind sends it to
 * VoiceImeService.symbolWidthMenuDismissed. owner must be the matching type.
 */
package ai.welratec.typeless2;

import android.widget.PopupMenu;

public final class PopupDismissListener implements PopupMenu.OnDismissListener {
   public final int kind;
   public final Object owner;

   public PopupDismissListener(int kind, Object owner) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void onDismiss(PopupMenu menu) {
      switch (this.kind) {
         case 0: {
            KeyGridBuilder.clearSymbolPopup((KeyGridBuilder)this.owner, menu);
            return;
         }
         default: {
            VoiceImeService.symbolWidthMenuDismissed((VoiceImeService)this.owner, menu);
         }
      }
   }
}
