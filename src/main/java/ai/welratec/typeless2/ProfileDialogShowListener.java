package ai.welratec.typeless2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Captures the expected version, store and editor when the dialog is built. The save handler is
 * bound only once the dialog is shown.
 */
public final class ProfileDialogShowListener implements DialogInterface.OnShowListener {
  public final ProfilePage   page;
  public final AlertDialog   dialog;
  public final ProfileStore  store;
  public final long          expectedVersion;
  public final EditText      editor;
  public ProfileDialogShowListener(long expectedVersion, ProfilePage
      page, ProfileStore store, AlertDialog dialog, EditText editor) {
    this.page = page;
    this.dialog = dialog;
    this.store = store;
    this.expectedVersion = expectedVersion;
    this.editor = editor;
  }
  @Override
  public final void onShow(DialogInterface dialogInterface) {
    // Both the stored dialog and the shown DialogInterface are passed on.
    ProfilePage.bindSaveListener(page, dialog, store, expectedVersion, editor, dialogInterface);
  }
}
