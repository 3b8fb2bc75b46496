/*
 * Keeps one on-device SpeechRecognizer warm for a given language and script, so a later dictation
 * can reuse it instead of creating a new one. prepare creates the recognizer, posts a 20-second
 * timeout and asks the engine to check recognition support; the support callback records the
 * resolved language tag and marks the recognizer ready. take hands a ready recognizer to the
 * caller and forgets it, while close destroys whatever is held. The timeout and both support
 * callbacks compare their recognizer against the current active one, so results from a replaced
 * recognizer are ignored.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

final class OnDeviceRecognizerWarmup {
  /**
   * Upper bound for the support check: if neither support callback arrives within 20 000 ms, the
   * warm recognizer is destroyed.
   */
  private static final long SUPPORT_TIMEOUT_MS = 20_000;

  private final Context context;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * The recognizer this object owns until take hands it out or close destroys it. It is also the
   * identity that stale callbacks compare against.
   */
  private SpeechRecognizer active;
  private Runnable timeout;
  private String language = "";
  private String script = "";
  /**
   * Set only by markReady after a support callback; take refuses the recognizer while this is
   * false.
   */
  private boolean ready;
  private long startedAt;

  OnDeviceRecognizerWarmup(Context context) {
    // The application context is kept so that the held context lives as long as the warm
    // recognizer.
    this.context = context.getApplicationContext();
  }

  void prepare(String inputLanguage, String inputScript) {
    requireMainThread();
    // When on-device recognition is not selectable, any warm recognizer is dropped rather than
    // kept.
    if (!OnDeviceRecognizer.selectable(context)) {
      close();
      return;
    }
    // Null becomes "" so the equality checks here and in isReadyFor treat null and empty alike.
    String nextLanguage = inputLanguage == null ? "" : inputLanguage;
    String nextScript = inputScript == null ? "" : inputScript;
    // A repeat call for the same pair is a no-op even while support is still pending, so the check
    // is not restarted.
    if (active != null && language.equals(nextLanguage) && script.equals(nextScript)) return;
    close();
    language = nextLanguage;
    script = nextScript;
    // requestedLanguage is kept for the support callback, while languageTag, resolved from it
    // through OnDeviceLanguageTags, is what the check's intent carries.
    String requestedLanguage = OnDeviceRecognizer.languageTag(nextLanguage, nextScript);
    String languageTag = OnDeviceLanguageTags.resolved(context, requestedLanguage);
    try {
      SpeechRecognizer recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
      // Assigned before the timeout and the callback exist, so their identity checks see this
      // recognizer.
      active = recognizer;
      // The support check never starts listening, so a listener that ignores every event is
      // enough.
      recognizer.setRecognitionListener(new EmptyListener());
      startedAt = SystemClock.elapsedRealtime();
      RecognitionDiagnostics.record(context, "LOCAL_PREPARE_START", "language=" + (languageTag.isEmpty() ? "auto" : languageTag));
      timeout = () -> {
        // Does nothing once the recognizer has been replaced, taken or marked ready.
        if (active == recognizer && !ready) {
          RecognitionDiagnostics.record(context, "LOCAL_PREPARE_TIMEOUT", "");
          close();
        }
      };
      main.postDelayed(timeout, SUPPORT_TIMEOUT_MS);
      Intent recognition = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      recognition.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      recognition.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
      // An empty tag leaves EXTRA_LANGUAGE unset and is logged as "auto".
      if (!languageTag.isEmpty()) {
        recognition.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag);
      }
      // Callbacks run on the main executor, so they touch fields on the same thread as prepare,
      // take and close.
      recognizer.checkRecognitionSupport(recognition, context.getMainExecutor(), new RecognitionSupportCallback() {
        @Override public void onSupportResult(RecognitionSupport support) {
          if (active != recognizer) return;
          // For an explicit language, a tag is chosen from the engine's installed, pending and
          // supported lists and remembered under the requested tag.
          if (!requestedLanguage.isEmpty()) {
            String resolved = OnDeviceLanguageTags.choose(
                requestedLanguage,
                support.getInstalledOnDeviceLanguages(),
                support.getPendingOnDeviceLanguages(),
                support.getSupportedOnDeviceLanguages()
            );
            OnDeviceLanguageTags.remember(context, requestedLanguage, resolved);
          }
          markReady(recognizer, "support_ok");
        }

        @Override public void onError(int error) {
          if (active != recognizer) return;
          // A support error still marks the recognizer ready: only the check failed, and the
          // recognizer can still be reused.
          markReady(recognizer, "support_error_" + error);
        }
      });
    } catch (RuntimeException e) {
      // Framework failures while creating or checking are logged by exception type only, and the
      // partial state is torn down.
      RecognitionDiagnostics.record(context, "LOCAL_PREPARE_ERROR", "type=" + e.getClass().getSimpleName());
      close();
    }
  }

  /**
   * Returns the recognizer only if it is ready for exactly this language and script. Otherwise it
   * destroys it and returns null, so the caller must create its own. On success, ownership passes
   * to the caller, who must destroy it.
   */
  SpeechRecognizer take(String requestedLanguage, String requestedScript) {
    requireMainThread();
    if (!isReadyFor(requestedLanguage, requestedScript)) {
      close();
      return null;
    }
    SpeechRecognizer recognizer = active;
    active = null;
    // Removes the pending timeout so it cannot run after the handoff.
    clearTimeout();
    ready = false;
    RecognitionDiagnostics.record(context, "LOCAL_PREPARE_REUSED", "");
    return recognizer;
  }

  boolean isReadyFor(String requestedLanguage, String requestedScript) {
    return active != null
        && ready
        && language.equals(requestedLanguage == null ? "" : requestedLanguage)
        && script.equals(requestedScript == null ? "" : requestedScript);
  }

  void close() {
    requireMainThread();
    clearTimeout();
    SpeechRecognizer recognizer = active;
    active = null;
    ready = false;
    language = "";
    script = "";
    // Destroyed only after the fields are cleared, so nothing here still refers to a destroyed
    // recognizer.
    if (recognizer != null) recognizer.destroy();
  }

  private void markReady(SpeechRecognizer recognizer, String status) {
    if (active != recognizer) return;
    clearTimeout();
    ready = true;
    // The elapsed time is measured from startedAt, which prepare set just before the check began.
    long elapsed = SystemClock.elapsedRealtime() - startedAt;
    RecognitionDiagnostics.record(context, "LOCAL_PREPARE_READY", "status=" + status + ",elapsedMs=" + elapsed);
  }

  private void clearTimeout() {
    if (timeout != null) main.removeCallbacks(timeout);
    timeout = null;
  }

  /**
   * The fields are not synchronized. prepare, take and close call this check so that they all run
   * on the main looper.
   */
  private static void requireMainThread() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("On-device recognition must be prepared on the main thread");
    }
  }

  private static final class EmptyListener implements RecognitionListener {
    @Override public void onReadyForSpeech(Bundle params) {}
    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(float rmsdB) {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() {}
    @Override public void onError(int error) {}
    @Override public void onResults(Bundle results) {}
    @Override public void onPartialResults(Bundle partialResults) {}
    @Override public void onEvent(int eventType, Bundle params) {}
  }
}
