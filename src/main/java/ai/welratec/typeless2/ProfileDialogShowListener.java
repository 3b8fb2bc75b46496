package ai.welratec.typeless2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Captures the profile id, store and name field when the dialog is built. The save handler is
 * bound only once the dialog is shown.
 */
public final class ProfileDialogShowListener implements DialogInterface.OnShowListener {
  public final ProfilePage   page;
  public final AlertDialog   dialog;
  public final ProfileStore  store;
  public final long          profileId;
  public final EditText      nameInput;
  public ProfileDialogShowListener(long profileId, ProfilePage
      page, ProfileStore store, AlertDialog dialog, EditText nameInput) {
    this.page = page;
    this.dialog = dialog;
    this.store = store;
    this.profileId = profileId;
    this.nameInput = nameInput;
  }
  @Override
  public final void onShow(DialogInterface dialogInterface) {
    // Both the stored dialog and the shown DialogInterface are passed on.
    ProfilePage.bindSaveListener(page, dialog, store, profileId, nameInput, dialogInterface);
  }
}
