/*
 * Asks Android's on-device speech service which models exist for a language, or asks it to
 * download one, and reports each step to a Listener as status text plus an in-progress flag. Each
 * request passes ready() on the main thread. begin() then closes any earlier recognizer and
 * creates a new one, which it stores in active, and a timeout is scheduled. Callbacks and the
 * timeout act only while active still holds their own recognizer, so a newer request or close()
 * makes older ones go quiet. finish() cancels the timeout, clears both fields and destroys the
 * recognizer.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.ModelDownloadListener;
import android.speech.RecognitionListener;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.List;

final class OnDeviceModelManager {
    /**
     * Receives the status text and whether the operation is still running; a false flag marks the
     * last message of that operation.
     */
    interface Listener { void update(String text, boolean inProgress); }

    private final Context context;
    /**
     * Timeouts are posted to the main looper, the same thread that runs the recognizer callbacks
     * (main executor), so active and timeout are only touched on one thread and need no locking.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Recognizer of the single request in flight, or null when idle; every callback compares
     * against it to detect that it has been superseded.
     */
    private SpeechRecognizer active;
    private Runnable timeout;

    /**
     * Keeps the application context rather than the Context passed in, so the manager does not
     * hold on to the caller's own Context.
     */
    OnDeviceModelManager(Context context) { this.context = context.getApplicationContext(); }

    /**
     * Reports installed, pending and downloadable on-device languages, and remembers which tag the
     * service matched for the requested one, giving up after 20 seconds.
     */
    void check(String language, Listener listener) {
        if (!ready(language, listener)) return;
        final SpeechRecognizer recognizer;
        try {
            recognizer = begin();
        } catch (RuntimeException error) { failed("MODEL_CHECK_START_ERROR", error, listener); return; }
        listener.update("正在向 Android 查詢 " + language + " 本地模型…", true);
        RecognitionDiagnostics.record(context, "MODEL_CHECK_START", "language=" + language);
        scheduleTimeout(recognizer, listener, 20_000);
        try {
        recognizer.checkRecognitionSupport(intent(language), context.getMainExecutor(),
                new RecognitionSupportCallback() {
                    @Override public void onSupportResult(RecognitionSupport support) {
                        if (active != recognizer) return;
                        String appliedLanguage = OnDeviceLanguageTags.choose(language,
                                support.getInstalledOnDeviceLanguages(), support.getPendingOnDeviceLanguages(),
                                support.getSupportedOnDeviceLanguages());
                        // download() later passes its language through
                        // OnDeviceLanguageTags.resolved before building its request.
                        OnDeviceLanguageTags.remember(context, language, appliedLanguage);
                        String installed = languages(support.getInstalledOnDeviceLanguages());
                        String pending = languages(support.getPendingOnDeviceLanguages());
                        String downloadable = languages(support.getSupportedOnDeviceLanguages());
                        RecognitionDiagnostics.record(context, "MODEL_SUPPORT",
                                "language=" + language + ",selected=" + appliedLanguage + ",installed=" + installed
                                        + ",pending=" + pending + ",downloadable=" + downloadable);
                        // Releasing before notifying matters: if the listener starts a new
                        // request, finish(recognizer) afterwards would see a different active
                        // recognizer and leave this one undestroyed.
                        finish(recognizer);
                        listener.update("服務使用的語言標籤：" + appliedLanguage + "\n已安裝：" + installed
                                + "\n待下載：" + pending + "\n可下載：" + downloadable
                                + "\n若此語言尚未安裝，可點下方下載；模型狀態不保證錄音傳入方式相容。",
                                false);
                    }
                    @Override public void onError(int error) {
                        if (active != recognizer) return;
                        RecognitionDiagnostics.record(context, "MODEL_CHECK_ERROR",
                                "language=" + language + ",code=" + error);
                        finish(recognizer);
                        // A service that cannot list models gets a softer message, since a
                        // download may still work.
                        listener.update(error == SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT
                                ? "此辨識服務不提供模型清單；仍可點下載試試。" : "無法查詢本地模型（錯誤 " + error + "）。",
                                false);
                    }
                });
        } catch (RuntimeException error) {
            // Also cancels the 20-second timeout, which would otherwise fire a second final
            // message.
            finish(recognizer); failed("MODEL_CHECK_START_ERROR", error, listener);
        }
    }

    /**
     * Requests a model download for the resolved language tag, with a three-minute (180_000 ms)
     * limit.
     */
    void download(String language, Listener listener) {
        if (!ready(language, listener)) return;
        language = OnDeviceLanguageTags.resolved(context, language);
        final SpeechRecognizer recognizer;
        try {
            recognizer = begin();
        } catch (RuntimeException error) { failed("MODEL_DOWNLOAD_START_ERROR", error, listener); return; }
        listener.update("已請 Android 準備 " + language + " 本地模型；若出現系統提示，請依提示操作。", true);
        RecognitionDiagnostics.record(context, "MODEL_DOWNLOAD_START", "language=" + language);
        scheduleTimeout(recognizer, listener, 180_000);
        Intent request = intent(language);
        try {
        // From API 34 the download can report progress and an outcome; the early return leaves the
        // recognizer active until one of those callbacks or the timeout ends it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            downloadWithListener(recognizer, request, language, listener);
            return;
        }
        recognizer.triggerModelDownload(request);
        // The plain request gives no outcome, so the recognizer is released at once and the user
        // is told to check later.
        finish(recognizer);
        listener.update("已向系統要求下載；稍後點「檢查本地語言模型」確認。", false);
        } catch (RuntimeException error) {
            finish(recognizer); failed("MODEL_DOWNLOAD_START_ERROR", error, listener);
        }
    }

    private void downloadWithListener(SpeechRecognizer recognizer, Intent request,
            String language, Listener listener) {
        recognizer.triggerModelDownload(request, context.getMainExecutor(), new ModelDownloadListener() {
            @Override public void onProgress(int completed) {
                // Progress does not reset the timeout, so a download still reporting progress
                // after 180 seconds ends with the timeout message.
                if (active == recognizer) listener.update("本地模型下載中：" + completed + "%", true);
            }
            @Override public void onSuccess() {
                if (active != recognizer) return;
                RecognitionDiagnostics.record(context, "MODEL_DOWNLOAD_SUCCESS", "language=" + language);
                finish(recognizer);
                listener.update("系統回報本地模型已可使用；請再試一次本地錄音。", false);
            }
            @Override public void onScheduled() {
                if (active != recognizer) return;
                RecognitionDiagnostics.record(context, "MODEL_DOWNLOAD_SCHEDULED", "language=" + language);
                finish(recognizer);
                listener.update("系統已安排下載，但尚未完成；稍後再點檢查。", false);
            }
            @Override public void onError(int error) {
                if (active != recognizer) return;
                RecognitionDiagnostics.record(context, "MODEL_DOWNLOAD_ERROR", "language=" + language
                        + ",code=" + error);
                // The service cannot report download progress; fall back to a plain download request
                if (error == SpeechRecognizer.ERROR_CANNOT_LISTEN_TO_DOWNLOAD_EVENTS) {
                    // If this plain request also throws, the exception is dropped and the generic
                    // error message below is shown.
                    try {
                        recognizer.triggerModelDownload(request); finish(recognizer);
                        listener.update("此服務不回報下載進度；已向系統要求下載，稍後點檢查。", false);
                        return;
                    } catch (RuntimeException ignored) { }
                }
                finish(recognizer);
                listener.update("系統未能下載本地模型（錯誤 " + error + "）；目前仍可用遠端辨識。", false);
            }
        });
    }

    /**
     * Throws when called off the main thread, because the shared fields are unsynchronized;
     * returns false, after a final update, when no on-device service exists or no language is
     * chosen.
     */
    private boolean ready(String language, Listener listener) {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Model checks must run on the main thread");
        if (!OnDeviceRecognizer.available(context)) {
            listener.update("這台裝置目前沒有 Android 公開的本地辨識服務。", false);
            return false;
        }
        if (language == null || language.isEmpty()) {
            listener.update("請先把「辨識語言」從自動改成中文或其他指定語言，再檢查模型。", false);
            return false;
        }
        return true;
    }

    /**
     * close() first keeps at most one recognizer alive. If creation throws, active has already
     * been cleared, so nothing stale remains.
     */
    private SpeechRecognizer begin() {
        close(); SpeechRecognizer recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
        // A recognizer gets a listener whose callbacks all do nothing, since only model queries
        // are made.
        recognizer.setRecognitionListener(new EmptyListener()); active = recognizer; return recognizer;
    }

    /**
     * The lambda's active check makes a timeout that fires after its request finished, or after a
     * newer request began, do nothing.
     */
    private void scheduleTimeout(SpeechRecognizer recognizer, Listener listener, long delay) {
        timeout = () -> {
            if (active != recognizer) return;
            RecognitionDiagnostics.record(context, "MODEL_REQUEST_TIMEOUT", "");
            finish(recognizer);
            listener.update("系統暫時沒有回覆；可稍後再檢查，遠端辨識仍可使用。", false);
        };
        main.postDelayed(timeout, delay);
    }

    /**
     * Ignores a recognizer that is no longer active, so a late callback cannot cancel or destroy a
     * newer request and repeated calls are harmless.
     */
    private void finish(SpeechRecognizer recognizer) {
        if (active != recognizer) return;
        if (timeout != null) main.removeCallbacks(timeout);
        timeout = null; active = null; recognizer.destroy();
    }

    /**
     * Abandons the current request without telling its listener.
     */
    void close() { if (active != null) finish(active); }

    /**
     * Only the exception's class name is logged, not its message.
     */
    private void failed(String event, RuntimeException error, Listener listener) {
        RecognitionDiagnostics.record(context, event, "type=" + error.getClass().getSimpleName());
        listener.update("Android 本地模型服務暫時無法啟動；遠端辨識仍可使用。", false);
    }

    /**
     * Free-form model with offline preferred, used for both the support query and the download.
     */
    private static Intent intent(String language) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        return intent;
    }

    /**
     * Joins the tags and caps them at 350 characters; a 400-character join becomes its first 350
     * plus an ellipsis, and null or empty yields a fixed placeholder.
     */
    private static String languages(List<String> values) {
        if (values == null || values.isEmpty()) return "無";
        String joined = String.join(", ", values);
        return joined.length() > 350 ? joined.substring(0, 350) + "…" : joined;
    }

    private static final class EmptyListener implements RecognitionListener {
        @Override public void onReadyForSpeech(Bundle params) { }
        @Override public void onBeginningOfSpeech() { }
        @Override public void onRmsChanged(float rmsdB) { }
        @Override public void onBufferReceived(byte[] buffer) { }
        @Override public void onEndOfSpeech() { }
        @Override public void onError(int error) { }
        @Override public void onResults(Bundle results) { }
        @Override public void onPartialResults(Bundle partialResults) { }
        @Override public void onEvent(int eventType, Bundle params) { }
    }
}
