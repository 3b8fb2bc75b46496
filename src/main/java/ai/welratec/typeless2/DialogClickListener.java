/*
 * Serves as the click listener for profile dialogs and for the raw-text copy control, with kind
 * fixed by the constructor used. Kind 0 saves profile edits, kind 1 copies raw text through
 * TextEditController, and kinds 2 and 3 answer dialog buttons. The generic fields hold different
 * objects per kind, so each handler casts them back to the types its constructor stored.
 */
package ai.welratec.typeless2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

public final class DialogClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
  /**
   * Kinds 0 and 1 are handled by view clicks; kinds 2 and 3 are handled by dialog button clicks.
   */
  public final int               kind;
  public final Object            owner;
  /**
   * Holds the id given for kind 0 and the controller epoch for kind 1; it is 0 for kinds 2 and 3.
   */
  public final long              id;
  /**
   * Holds a ProfileStore for kind 0 and an InputConnection for kind 1; it is null for kinds 2 and
   * 3.
   */
  public final Object            store;
  public final Object            input;
  /**
   * Typed as KeyEvent.Callback so it can hold either an AlertDialog (kind 0) or a TextView (kind
   * 1); both implement that interface.
   */
  public final KeyEvent.Callback view;
  public DialogClickListener(
      long id,
      ProfilePage profilePage,
      ProfileStore profileStore,
      AlertDialog alertDialog,
      EditText editText
  ) {this.kind = 0;
    this.owner = profilePage;
    this.store = profileStore;
    this.id = id;
    this.input = editText;
    this.view = alertDialog;
  }
  public DialogClickListener(TextEditController controller, long epoch,
                      InputConnection inputConnection, String rawText, TextView note) {
    this.kind = 1;
    this.owner = controller;
    this.id = epoch;
    this.store = inputConnection;
    this.input = rawText;
    this.view = note;
  }
  /**
   * Forwards a dialog button click to ProfilePage. Kind 0 clears the profile; any other kind
   * disables it (kept as kinds 2 and 3).
   */
  public DialogClickListener(ProfilePage page, int kind) {
    this.kind = kind == 0 ? 2 : 3;
    this.owner = page;
    this.id = 0L;
    this.store = null;
    this.input = null;
    this.view = null;
  }
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    if (kind == 2) {
      ProfilePage.clearProfile((ProfilePage) owner, dialog, which);
    } else {
      ProfilePage.disableProfile((ProfilePage) owner, dialog, which);
    }
  }
  @Override
  public final void onClick(View clickedView) {
    switch (kind) {
    case 0:
      ProfilePage.onSaveClicked(
          (ProfilePage) owner,
          (ProfileStore) store,
          id,
          (EditText) input,
          (AlertDialog) view,
          clickedView
      );
      break;
    // Passes the epoch, input connection, raw text and note view back to TextEditController,
    // together with the clicked view.
    default:
      TextEditController.onRawCopyClicked(
          (TextEditController) owner,
          id,
          (InputConnection) store,
          (String) input,
          (TextView) view,
          clickedView
      );
      break;
    }
  }
}
