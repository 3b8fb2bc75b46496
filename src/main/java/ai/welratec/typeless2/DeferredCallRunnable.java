/*
 * Packages one of ten deferred calls as a Runnable, with kind choosing the call and target cast to
 * its receiver. Kinds 0 to 8 each map to one operation, and any other kind treats target as a
 * LinearLayout and asks it to apply insets again.
 */
package ai.welratec.typeless2;

import android.widget.LinearLayout;

public final class DeferredCallRunnable implements Runnable {
  public final int    kind;
  public final Object target;
  public DeferredCallRunnable(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }
  @Override
  public final void run() {
    switch (kind) {
    case 0:
      ((AudioUploadStream) target).cancel();
      break;
    case 1:
      CandidateBarController.scrollToSelectedSegment((CandidateBarController) target);
      break;
    case 2:
      DebugPage.disableDebug((DebugPage) target);
      break;
    case 3:
      ((LingxiController) target).releaseModelIfPressured();
      break;
    case 4:
      ((Network.Request) target).cancel();
      break;
    case 5:
      PcmRecorder.runStopGuard((PcmRecorder) target);
      break;
    case 6:
      PersonalLexicon db = (PersonalLexicon) target;
      try {
        db.prepareChineseIndex();
      } finally {
        // Cleared in finally so the scheduled flag drops even when preparing the index throws.
        db.indexScheduled.set(false);
      }
      break;
    case 7:
      ((ScaleObserver) target).owner.refreshSpinner();
      break;
    case 8:
      SetupSystemDialogActivity.refreshState((SetupSystemDialogActivity) target);
      break;
    default:
      ((LinearLayout) target).requestApplyInsets();
      break;
    }
  }
}
