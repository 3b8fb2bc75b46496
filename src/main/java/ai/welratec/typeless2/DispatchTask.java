/*
 * Packs one of two deferred callbacks into a Runnable: the constructor used sets kind, and run
 * casts the shared fields back to that constructor's types. Kind 0 passes everything to
 * DictationSession.handleRecordingStarted; kind 1 records the elapsed wait and applies a finished
 * work result to its controller.
 */
package ai.welratec.typeless2;

import android.os.SystemClock;
import android.view.inputmethod.InputConnection;

import java.util.concurrent.CompletableFuture;

/** Runnable that dispatches on kind to one of two deferred callbacks. */
public final class DispatchTask implements Runnable {
  // 0: dictation session callback, 1: Lingxi controller callback
  public final int kind;
  public final Object owner;
  public final long startNanos;
  /**
   * Holds an InputConnection for kind 0 and a LingxiController.Work for kind 1, while target holds
   * a PcmRecorder or a CompletableFuture.
   */
  public final Object work;
  public final Object target;
  public final boolean flag;

  public DispatchTask(DictationSession owner, long startNanos, InputConnection work, PcmRecorder target, boolean flag) {
    kind = 0;
    this.owner = owner;
    this.startNanos = startNanos;
    this.work = work;
    this.target = target;
    this.flag = flag;
  }

  public DispatchTask(LingxiController owner, boolean flag, LingxiController.Work work, CompletableFuture target,
      long startNanos) {
    kind = 1;
    this.owner = owner;
    this.flag = flag;
    this.work = work;
    this.target = target;
    this.startNanos = startNanos;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        DictationSession.handleRecordingStarted(
            (DictationSession) owner, startNanos, (InputConnection) work, (PcmRecorder) target, flag);
        break;
      default:
        LingxiController controller = (LingxiController) owner;
        LingxiController.Work w = (LingxiController.Work) work;
        CompletableFuture future = (CompletableFuture) target;
        if (!flag || w == null) break;
        if (future != null) {
          // Dividing elapsed nanoseconds by 1,000,000 gives milliseconds, so 2,500,000 ns records
          // 2.5.
          controller.history.commitWait((SystemClock.elapsedRealtimeNanos() - startNanos) / 1_000_000.0);
        }
        // Only a normally completed future gets past this check, so the join below returns at once
        // without throwing.
        if (!w.done.isDone() || w.done.isCompletedExceptionally() || w.done.isCancelled()) break;
        controller.applyResult(w, w.done.join(), true);
        break;
    }
  }
}
