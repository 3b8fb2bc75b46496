/*
 * Turns a KeyGridBuilder action into a View click listener. Kind 0 routes the stored action and
 * the clicked view through runManualAction, and any other kind routes them through
 * runBottomAction.
 */
package ai.welratec.typeless2;

import android.view.View;

public final class KeyGridClickListener implements View.OnClickListener {
  public final int               kind;
  public final KeyGridBuilder    builder;
  public final Runnable          action;
  public KeyGridClickListener(KeyGridBuilder builder, Runnable action, int kind) {
    this.kind = kind;
    this.builder = builder;
    this.action = action;
  }
  @Override
  public final void onClick(View view) {
    switch (kind) {
    case 0:
      KeyGridBuilder.runManualAction(builder, action, view);
      break;
    default:
      KeyGridBuilder.runBottomAction(builder, action, view);
      break;
    }
  }
}
