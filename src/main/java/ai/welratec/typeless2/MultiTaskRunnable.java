/*
 * Carries one of twenty deferred calls as a Runnable: kind picks the call, and target and arg are
 * cast to the receiver and argument that call expects. Most kinds delegate to a method of the
 * target's class, and a few do their work inline. Kind 13 runs the on-device model for a queued
 * work item, kind 14 reacts to a level change, and kind 17 forces a fallback on a pending HTTP
 * call.
 */
package ai.welratec.typeless2;

import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import okhttp3.Call;

public final class MultiTaskRunnable implements Runnable {
  public final int                    kind;
  public final Object                 arg;
  public final Object                 target;
  /**
   * Callers must pass the receiver (target) first.
   */
  public MultiTaskRunnable(Object target, Object arg, int kind) {
    this.kind = kind;
    this.arg = arg;
    this.target = target;
  }
  @Override
  public final void run() {
    switch (kind) {
    case 0: {
      AiInstructionPanel panel = (AiInstructionPanel) target;
      VoiceImeService ime = panel.host;
      ime.clearManualComposition();
      ime.resetEnglish();
      panel.input.setText((String) arg);
      EditText input = panel.input;
      // Puts the caret after the inserted text; for "fix grammar" the selection becomes 11.
      input.setSelection(input.length());
      break;
    }
    case 1: {
      EditText field = (EditText) target;
      VoiceImeService service = (VoiceImeService) arg;
      // Acts only while this field is still the input of the open instruction panel; otherwise the
      // selection update is skipped.
      if (service.textEdit.instructionPanel != null && service.textEdit.instructionPanel.input == field) {
        // Passes the service's stored local selection first, then the field's current selection
        // and composing span; getComposingSpanStart and getComposingSpanEnd return -1 when no text
        // is composing.
        service.updateTypingSelection(service.localSelectionStart, service.localSelectionEnd,
            field.getSelectionStart(), field.getSelectionEnd(),
            BaseInputConnection.getComposingSpanStart(field.getText()),
            BaseInputConnection.getComposingSpanEnd(field.getText())
        );
      }
      break;
    }
    case 2:
      DebugPage.clearHistory((DebugPage) target, (LingxiHistory) arg);
      break;
    case 3:
      DictationSession.deliverState((DictationSession) target, (DictationSession.State) arg);
      break;
    case 4:
      DictationSession.deliverError((DictationSession) target, (String) arg);
      break;
    case 5:
      EnglishSuggestionController.acceptSuggestions(
          (EnglishSuggestionController) target, (EnglishSuggestions) arg
      );
      break;
    case 6:
      EnglishSuggestionController.runOnMain(
          (EnglishSuggestionController) target, (Runnable) arg
      );
      break;
    case 7: {
      ImePopupMenu menu = (ImePopupMenu) target;
      MenuItem item = (MenuItem) arg;
      // Runs the item's action by its id with no flags, then closes the popup.
      menu.getMenu().performIdentifierAction(item.getItemId(), 0);
      menu.dismiss();
      break;
    }
    case 8:
      ((KeyGridBuilder) target).changeMode((VoiceImeService.KeyboardMode) arg);
      break;
    case 9:
      KeyboardSettingsPage.resetKeySize((KeyboardSettingsPage) target, (SeekBar) arg);
      break;
    case 10:
      LexiconDialogs.showLexicon((LexiconDialogs) target, (PersonalLexicon) arg);
      break;
    case 11:
      LexiconDialogs.updateLabel((LexiconDialogs) target, (TextView) arg);
      break;
    case 12:
      // The task runs only if it is still the queue's pending task, compared by identity; a task
      // that has been replaced does nothing.
      if (((LingxiCommitQueue) target).pendingTask == (ActionRunnable) arg) (
          (ActionRunnable) arg
      ).run();
      break;
    case 13:
      // Runs the model for this work item and always releases the task state afterwards.
      LingxiController.Work work = (LingxiController.Work) arg;
      try {
        if (!work.cancelled) {
          // The model is warmed once per controller; the flag stops later work items from
          // preparing the assets again.
          if (!((LingxiController) target).modelLoaded) {
            LingxiNative.warm(
                LingxiAssets.prepare(((LingxiController) target).ime)
            );
            ((LingxiController) target).modelLoaded = true;
          }
          // Checked again after warming, so work cancelled while the model loaded does not run.
          if (!work.cancelled) {
            LingxiNative.Result result = ((LingxiController) target).model.run(work.task,
                work.context, work.level
            );
            // The context is cleared as soon as the run returns; finally clears it again on paths
            // that never reach this line.
            work.context = "";
            ((LingxiController) target).history.duration(result.milliseconds);
            // A status other than "ok" is logged as abandoned unless the work was cancelled, but
            // the result is still completed and posted.
            if (!"ok".equals(result.status) && !work.cancelled) {
              ((LingxiController) target).history.abandoned(
                  result.status, result.milliseconds, work.level
              );
            }
            // Completes work.done before posting an ActionRunnable of kind 2 with the result to
            // the main handler.
            work.done.complete(result);
            ((LingxiController) target).ime.main.post(
                new ActionRunnable((LingxiController) target, work, result, 2)
            );
          }
        }
      } catch (Exception | LinkageError | OutOfMemoryError e) {
        // LinkageError and OutOfMemoryError are caught as well, so a failing native library or a
        // failed allocation completes work.done exceptionally instead of leaving it pending.
        work.done.completeExceptionally(e);
        // The elapsed time is measured from work.started on the elapsed-realtime clock; an
        // OutOfMemoryError raised while recording it is swallowed.
        if (!work.cancelled) try {
          ((LingxiController) target).history.abandoned(
              "model_load_or_run_exception",
              SystemClock.elapsedRealtime() - work.started,
              work.level
          );
        } catch (OutOfMemoryError ignored) {
        }
      } finally {
        work.context = "";
        // Cancelled work has its native task closed here, whichever path led to finally.
        if (work.cancelled) {
          LingxiNative.close(work.task);
          work.done.cancel(false);
        }
        ((LingxiController) target).releaseModelIfPressured();
      }
      break;
    case 14:
      // Does nothing while the commit queue is waiting.
      if (!((LingxiController) target).commitQueue.waiting()) {
        ((LingxiController) target).cancel("level_changed");
        // When the feature is now off, the rerank context is cleared and the switch is logged as
        // abandoned with zero duration at level OFF.
        if (!LingxiSettings.enabled((VoiceImeService) arg)) {
          ((VoiceImeService) arg).keys.rerankContext = "";
          ((LingxiController) target).history.abandoned("switch_off", 0.0, LingxiLevel.OFF);
        }
        // Re-applies a snapshot with the rerank cleared only when Bopomofo is loaded, no text
        // composition is active and there is composing text.
        if ((((VoiceImeService) arg).bopomofo != null) &&
          !((VoiceImeService) arg).textComposition && !((VoiceImeService) arg
          ).composingText.isEmpty()) {
          BopomofoEngine.Snapshot cleared = ((VoiceImeService) arg).bopomofo.clearRerank();
          ((LingxiController) target).applyingRerank = true;
          // applyingRerank stays true only while the cleared snapshot is applied, and finally
          // resets it even if applying throws.
          try {
            ((VoiceImeService) arg).keys.applyBopomofo(cleared, false);
          } finally {
            ((LingxiController) target).applyingRerank = false;
          }
          ((LingxiController) target).onEngineState(cleared);
        }
      }
      break;
    case 15:
      OnboardingPage.applyRecognitionState(
          (OnboardingPage) target, (String) arg
      );
      break;
    case 16:
      ProfilePage.acceptServiceConsent((ProfilePage) target, (CheckBox) arg);
      break;
    case 17:
      SpeechEndpoints.Acceptance acceptance = (SpeechEndpoints.Acceptance) target;
      Call call = (Call) arg;
      // Locking the acceptance makes the timeoutTask check and the forceFallback write one step
      // for any other code that locks the same object.
      synchronized (acceptance) {
        // Cancels only while a timeout task is set; with none, the call is left alone.
        if (acceptance.timeoutTask != null) {
          acceptance.forceFallback = true;
          call.cancel();
        }
      }
      break;
    case 18:
      VoiceImeService.refreshGeometry((VoiceImeService) target, (View
      ) arg);
      break;
    default:
      VoiceImeService.bopomofoLoaded((VoiceImeService) target, (BopomofoEngine) arg);
      break;
    }
  }
}
