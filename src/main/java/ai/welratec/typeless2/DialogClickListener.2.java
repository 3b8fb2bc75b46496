package ai.welratec.typeless2;

import android.content.DialogInterface;

/**
 * Forwards a dialog button click to ProfilePage. Kind 0 clears the profile; any other kind
 * disables it.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
   public final int kind;
   public final ProfilePage page;

   public DialogClickListener(ProfilePage page, int kind) {
      this.kind = kind;
      this.page = page;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch (this.kind) {
         case 0: {
            ProfilePage.clearProfile(this.page, dialog, which);
            return;
         }
         default: {
            ProfilePage.disableProfile(this.page, dialog, which);
            return;
         }
      }
   }
}
