package ai.welratec.typeless2;

import android.view.View;

/** Adapter wiring a void action to an {@link View.OnClickListener} click. */
public final class RunnableClickListener implements View.OnClickListener {

  public final int mode;

  public final Runnable action;

  public RunnableClickListener(Runnable action, int mode) {
    this.mode = mode;
    this.action = action;
  }

  /**
   * Modes 0 and 1 run the action and ignore the view. Every other mode passes the view along to
   * its handler.
   */
  @Override
  public void onClick(View view) {
    switch (mode) {
      case 0:
        action.run();
        break;
      case 1:
        action.run();
        break;
      default:
        VoiceImeService.closePanelHeader(action, view);
        break;
    }
  }
}
