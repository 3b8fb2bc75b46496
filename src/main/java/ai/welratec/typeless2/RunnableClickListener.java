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
   * Mode 1 runs the action and ignores the view. Mode 0 and every other mode pass the view along
   * to their handler.
   */
  @Override
  public void onClick(View view) {
    switch (mode) {
      case 0:
        CandidateBarController.runOnClick(action, view);
        break;
      case 1:
        action.run();
        break;
      default:
        VoiceImeService.runPanelHeaderClick(action, view);
        break;
    }
  }
}
