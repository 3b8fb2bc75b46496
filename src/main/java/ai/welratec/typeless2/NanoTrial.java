/*
 * Runs a fixed trial of an on-device language model and records the outcome as a JSON report. run
 * submits perform to a single worker thread, which gets an Engine from the Factory, reads its
 * status, optionally downloads the model, reads the model name, and for RUN cleans up each sample
 * sentence and checks that protected tokens survive. Progress and the final Result are posted back
 * to the main thread. A generation counter shared by run, cancel and close makes callbacks from
 * cancelled or superseded runs drop themselves, and busy blocks a second run until completion or
 * cancel.
 */
package ai.welratec.typeless2;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.genai.common.DownloadCallback;
import com.google.mlkit.genai.common.GenAiException;
import com.google.mlkit.genai.prompt.Candidate;
import com.google.mlkit.genai.prompt.GenerateContentRequest;
import com.google.mlkit.genai.prompt.GenerateContentResponse;
import com.google.mlkit.genai.prompt.Generation;
import com.google.mlkit.genai.prompt.TextPart;
import com.google.mlkit.genai.prompt.java.GenerativeModelFutures;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

final class NanoTrial implements AutoCloseable {
  /**
   * perform walks this array and PROTECTED with the same index, so both must keep the same length
   * and order.
   */
  static final String[] SAMPLES = {
    "嗯那個請提醒王楷珩明天下午3:30開會地點是台北不要改成線上",
    "我沒有同意取消訂單AB-1208金額是NT$3,250.50請先用LINE問林怡君不要寄出",
    "請跟Anna說明天用Google Meet討論TingKey v2.4不是今天不要翻成英文"
  };
  /**
   * Literal substrings that must appear unchanged in the output for the sample at the same index.
   * The check is a plain contains, so it proves presence only, not meaning.
   */
  private static final String[][] PROTECTED = {
    {"王楷珩", "3:30", "台北", "不要"},
    {"沒有", "AB-1208", "NT$3,250.50", "LINE", "林怡君", "不要"},
    {"Anna", "Google Meet", "TingKey", "v2.4", "不是", "不要"}
  };
  /**
   * CHECK stops after status and model name, DOWNLOAD also downloads when the status is
   * downloadable, and RUN also runs inference on every sample.
   */
  enum Action { CHECK, DOWNLOAD, RUN }
  interface Progress { void update(String message); }
  /**
   * status returns the integer codes that statusName maps, with 1 as downloadable and 3 as
   * available.
   */
  interface Engine extends AutoCloseable {
    int status() throws Exception;
    String modelName() throws Exception;
    void download(Progress progress) throws Exception;
    Reply generate(String prompt) throws Exception;
    /**
     * The default ignores the token limit and falls back to the single-argument form.
     */
    default Reply generate(String prompt, int maxOutputTokens) throws Exception {
      return generate(prompt);
    }
    default void cancel() {}
    @Override void close();
  }
  interface Factory { Engine create(); }
  /**
   * finishReason is null when no candidate came back; perform counts only 0 as a normal stop.
   */
  static final class Reply {
    final String text;
    final Integer finishReason;
    Reply(String text, Integer finishReason) {
      this.text = text;
      this.finishReason = finishReason;
    }
  }

  interface Listener {
    void progress(String message);
    void complete(Result result);
  }

  /**
   * report is serialized in the constructor, so later edits to the JSONObject are not reflected.
   */
  static final class Result {
    final int status;
    final String summary;
    final String report;
    Result(int status, String summary, JSONObject report) {
      this.status = status;
      this.summary = summary;
      this.report = report.toString();
    }
  }

  private final Context context;
  private final Factory factory;
  /**
   * Posting through this handler puts every listener callback on the main thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread means at most one perform runs at a time.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private Future<?> task;
  /**
   * Each run captures the incremented value; posted callbacks compare against it and do nothing
   * once cancel or a newer run has changed it.
   */
  private volatile int generation;
  private boolean busy;
  private volatile boolean closed;

  NanoTrial(Context context) {
    this(context, NanoTrial::createEngine);
  }

  NanoTrial(Context context, Factory factory) {
    this.context = context.getApplicationContext();
    this.factory = factory;
  }

  static Engine createEngine() {
    return new SdkEngine();
  }

  /**
   * Returns false and does nothing when closed or when an earlier run has neither completed nor
   * been cancelled.
   */
  boolean run(Action action, String scenario, Listener listener) {
    if (closed || busy) return false;
    busy = true;
    int run = ++generation;
    task = worker.submit(() -> {
      Result result = perform(action, scenario, factory, message ->
        main.post(() -> {
          if (!closed && generation == run) listener.progress(message);
        })
      );
      main.post(() -> {
        // A stale callback leaves busy alone, because cancel or the newer run has already set it.
        if (closed || generation != run) return;
        busy = false;
        // The pip prefix is tested first because it also starts with "ime:": "ime:pip:a" gives
        // ime_pip, "ime:a" gives ime, anything else gives app. Only the latest report per key is
        // kept.
        String key = scenario.startsWith("ime:pip:") ? "ime_pip" : scenario.startsWith("ime:") ? "ime" : "app";
        context.getSharedPreferences("nano_trial", Context.MODE_PRIVATE)
          .edit().putString(key, result.report).apply();
        listener.complete(result);
      });
    });
    return true;
  }

  void cancel() {
    // Bumping generation first turns any callbacks already posted by the interrupted task into
    // no-ops.
    generation++;
    Future<?> current = task;
    // cancel(true) interrupts the worker; a blocking future wait then throws InterruptedException,
    // and perform checks the interrupt flag between samples.
    if (current != null) current.cancel(true);
    task = null;
    busy = false;
  }

  @Override public void close() {
    // closed is set before cancel so callbacks already queued see it; shutdownNow then interrupts
    // the worker and rejects later submissions.
    closed = true;
    cancel();
    worker.shutdownNow();
  }

  /**
   * The scenario argument is used directly as the preference key, so callers pass ime_pip, ime or
   * app. The result is placeholder text, two-space-indented JSON, or an error text when the stored
   * value does not parse.
   */
  static String storedReport(Context context, String scenario) {
    String value = context.getSharedPreferences("nano_trial", Context.MODE_PRIVATE)
      .getString(scenario, "");
    if (value.isEmpty()) return "尚未測試";
    try {
      return new JSONObject(value).toString(2);
    } catch (Exception ignored) {
      return "紀錄無法讀取，請重新測試。";
    }
  }

  /**
   * phase names the step in progress so a failure can record failed_phase; status starts at -1, so
   * a failure before the first status read reports UNKNOWN(-1).
   */
  static Result perform(Action action, String scenario, Factory factory, Progress progress) {
    JSONObject report = new JSONObject();
    JSONArray cases = new JSONArray();
    long started = SystemClock.elapsedRealtime();
    int status = -1;
    String phase = "check_status";
    try {
      ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
      // Fills the importance of this process, recording whether it was in the foreground or
      // background when the trial began.
      ActivityManager.getMyMemoryState(process);
      report.put("scenario", scenario)
        .put("action", action.name())
        .put("version", "0.9.67")
        .put("pip_visible_at_start", NanoPipActivity.isVisible())
        .put("process_importance", process.importance)
        .put("device", Build.MANUFACTURER + " " + Build.MODEL)
        .put("android_api", Build.VERSION.SDK_INT)
        .put("timestamp_ms", System.currentTimeMillis())
        .put("sdk", "genai-prompt:1.0.0-beta4")
        .put("input", "fixed_synthetic_fixtures_v1")
        .put("cloud_fallback", false)
        .put("cases", cases);
      // try-with-resources closes the engine on every return and before the catch block runs.
      try (Engine engine = factory.create()) {
        progress.update("正在檢查 Gemini Nano 支援狀態…");
        status = engine.status();
        report.put("feature_status", statusName(status));
        // 1 = downloadable
        if (action == Action.DOWNLOAD && status == 1) {
          phase = "download";
          engine.download(progress);
          status = engine.status();
          report.put("feature_status", statusName(status));
        }
        // 3 = available
        if (status != 3) {
          return finish(report, status, statusMessage(status), started);
        }
        phase = "model_name";
        // A model-name failure is only recorded, but interruption and cancellation are rethrown so
        // cancel still stops the trial.
        try {
          report.put("base_model", engine.modelName());
        } catch (InterruptedException | CancellationException e) {
          throw e;
        } catch (Exception e) {
          report.put("base_model_error", errorMessage(e));
        }
        if (action != Action.RUN) {
          return finish(report, status, "模型已備妥，尚未執行繁中與鍵盤測試。", started);
        }
        phase = "inference";
        boolean allComplete = true;
        for (int index = 0; index < SAMPLES.length; index++) {
          // Catches a cancel that arrived while the previous generate call finished without seeing
          // the interrupt.
          if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
          progress.update("正在本機整理例句 " + (index + 1) + " / " + SAMPLES.length + "…");
          long caseStarted = SystemClock.elapsedRealtime();
          Reply reply = engine.generate(prompt(SAMPLES[index]));
          String output = reply.text == null ? "" : reply.text;
          // finish reason 0 means the model stopped normally
          boolean complete = !output.trim().isEmpty()
            && Integer.valueOf(0).equals(reply.finishReason);
          // One blank output or a non-zero or null finish reason makes allComplete false for the
          // whole run.
          allComplete &= complete;
          JSONArray missing = new JSONArray();
          for (String token : PROTECTED[index]) if (!output.contains(token)) missing.put(token);
          cases.put(new JSONObject()
            .put("input", SAMPLES[index])
            .put("output", output)
            .put("elapsed_ms", SystemClock.elapsedRealtime() - caseStarted)
            .put("finish_reason", reply.finishReason == null ? JSONObject.NULL : reply.finishReason)
            .put("complete", complete)
            .put("missing_literal_tokens", missing));
        }
        report.put("inference_complete", allComplete)
          .put("quality_review", "人工確認繁中、語意、否定詞；字面保留檢查不代表品質通過");
        return finish(report, status,
          allComplete ? "已收到 3 組本機結果；請比對原文與整理結果。"
            : "已收到結果，但含空白或未完整生成；請查看紀錄。",
          started);
      }
    } catch (Exception | LinkageError error) {
      // Catching LinkageError turns SDK classes missing at runtime into a report instead of an
      // uncaught error on the worker; unwrap strips the ExecutionException layers from future.get.
      Throwable cause = unwrap(error);
      // JSON errors here are ignored so that finish still runs and a Result is returned.
      try {
        report.put("failed_phase", phase)
          .put("error", errorMessage(cause))
          .put("error_type", cause.getClass().getSimpleName());
        if (cause instanceof GenAiException) {
          report.put("error_code", ((GenAiException) cause).getErrorCode());
        }
      } catch (Exception ignored) {
      }
      return finish(report, status, errorMessage(cause), started);
    }
  }

  /**
   * Adds the summary, total elapsed time and end-of-run pip visibility, ignoring JSON errors so a
   * Result is always built.
   */
  private static Result finish(JSONObject report, int status, String summary, long started) {
    try {
      report.put("summary", summary)
        .put("elapsed_ms", SystemClock.elapsedRealtime() - started)
        .put("pip_visible_at_end", NanoPipActivity.isVisible());
    } catch (Exception ignored) {
    }
    return new Result(status, summary, report);
  }

  /**
   * The sample goes after the instructions, wrapped in dictation tags on their own lines.
   */
  static String prompt(String transcript) {
    return "請將以下聽寫整理成自然的繁體中文。只補標點、刪除無意義語助詞；不要增加資訊或翻譯。"
      + "人名、數字、金額、代碼、英文大小寫必須原樣保留，不得改變時間、否定語意或是否同意。"
      + "只輸出整理後的句子。\n<dictation>\n"
      + transcript
      + "\n</dictation>";
  }

  static String statusName(int status) {
    switch (status) {
      case 3:
        return "AVAILABLE";
      case 1:
        return "DOWNLOADABLE";
      case 2:
        return "DOWNLOADING";
      case 0:
        return "UNAVAILABLE";
      default:
        return "UNKNOWN(" + status + ")";
    }
  }

  static String statusMessage(int status) {
    switch (status) {
      case 3:
        return "模型已備妥，可開始測試。";
      case 1:
        return "可下載模型。請在 TingKey 設定頁按「下載模型」。";
      case 2:
        return "AICore 正在下載模型，完成後請重新檢查。";
      case 0:
        return "目前無法使用 Prompt API：裝置不支援或 AICore 尚未取得支援設定。";
      default:
        return "尚未取得可用狀態，請查看紀錄後再試。";
    }
  }

  /**
   * Unwraps only while the cause is non-null:
   * ExecutionException(ExecutionException(GenAiException)) yields the GenAiException, while an
   * ExecutionException with no cause is returned as is.
   */
  private static Throwable unwrap(Throwable error) {
    Throwable cause = error;
    while (cause instanceof ExecutionException && cause.getCause() != null) cause = cause.getCause();
    return cause;
  }

  /**
   * For GenAiException a prefix is chosen by error code, then the code in brackets and up to 600
   * characters of the message; code 9 with message "x" gives the busy prefix + " [9] x". Other
   * throwables get their simple class name and message.
   */
  static String errorMessage(Throwable throwable) {
    Throwable cause = unwrap(throwable);
    if (cause instanceof InterruptedException || cause instanceof CancellationException) return "測試已取消。";
    if (cause instanceof TimeoutException) return "AICore 回應逾時，請稍後手動重試。";
    if (cause instanceof GenAiException) {
      int code = ((GenAiException) cause).getErrorCode();
      String prefix;
      switch (code) {
        case -101:
        case 16:
        case 8:
          prefix = "此裝置目前無法使用 Prompt API。";
          break;
        case 9:
          prefix = "模型忙碌，請稍後重試。";
          break;
        case 27:
        case 30:
          prefix = code == 27
            ? "已達本機用量限制，請稍後再試。"
            : "背景呼叫被系統拒絕，這次鍵盤情境無法使用。";
          break;
        case 604:
          prefix = "需要更新系統或 AICore。";
          break;
        case 501:
          prefix = "手機可用空間不足，模型未準備完成。";
          break;
        default:
          prefix = "本機模型呼叫失敗。";
      }
      return prefix + " [" + code + "] " + bounded(cause.getMessage());
    }
    return "本機測試未完成：" + cause.getClass().getSimpleName() + " " + bounded(cause.getMessage());
  }

  private static String bounded(String value) {
    return value == null ? "" : value.substring(0, Math.min(600, value.length()));
  }

  private static final class SdkEngine implements Engine {
    /**
     * The client is obtained at construction, so Factory.create already touches the SDK.
     */
    private final GenerativeModelFutures model =
      GenerativeModelFutures.from(Generation.INSTANCE.getClient());
    /**
     * Once set it stays set: every later await cancels its future at once and throws
     * CancellationException.
     */
    private volatile boolean cancelled;
    /**
     * The future currently being awaited, kept so cancel from another thread can cancel it.
     */
    private volatile ListenableFuture<?> pending;

    @Override public int status() throws Exception {
      // Each SDK call gets its own timeout: 30 s for status, 15 s for the name, 600 s for download
      // and 90 s for generation.
      return await(model.checkStatus(), 30).intValue();
    }

    @Override public String modelName() throws Exception {
      return await(model.getBaseModelName(), 15);
    }

    @Override public void download(Progress progress) throws Exception {
      // A failure reported only through the callback is stored and rethrown after the download
      // future completes.
      AtomicReference<GenAiException> failure = new AtomicReference<>();
      await(model.download(new DownloadCallback() {
        @Override public void onDownloadStarted(long bytes) {
          // Bytes are divided by 1,048,576 and truncated, so 157,286,400 bytes shows as 150 MB.
          progress.update("正在準備模型下載（" + bytes / 1_048_576 + " MB）…");
        }
        @Override public void onDownloadProgress(long downloaded) {
          progress.update("模型已下載 " + downloaded / 1_048_576 + " MB…");
        }
        @Override public void onDownloadFailed(GenAiException error) {
          failure.set(error);
        }
      }), 600);
      if (failure.get() != null) throw failure.get();
    }

    @Override public Reply generate(String prompt) throws Exception {
      return generate(prompt, 512);
    }

    @Override public Reply generate(String prompt, int maxOutputTokens) throws Exception {
      GenerateContentRequest.Builder request =
        new GenerateContentRequest.Builder(new TextPart(prompt));
      request.setTemperature(0.2f);
      request.setMaxOutputTokens(maxOutputTokens);
      GenerateContentResponse response = await(model.generateContent(request.build()), 90);
      // No candidates gives blank text and a null finish reason, which perform counts as
      // incomplete.
      if (response.getCandidates().isEmpty()) return new Reply("", null);
      Candidate candidate = response.getCandidates().get(0);
      return new Reply(candidate.getText(), candidate.getFinishReason());
    }

    @Override public void cancel() {
      cancelled = true;
      ListenableFuture<?> active = pending;
      if (active != null) active.cancel(true);
    }

    @Override public void close() {
      cancel();
      model.getGenerativeModel().close();
    }

    private <T> T await(ListenableFuture<T> future, long seconds) throws Exception {
      // pending is published before the cancelled check, so a concurrent cancel either sees this
      // future or has already set the flag.
      pending = future;
      try {
        if (cancelled) {
          future.cancel(true);
          throw new CancellationException();
        }
        return future.get(seconds, TimeUnit.SECONDS);
      } catch (InterruptedException | TimeoutException error) {
        // Cancelling on timeout or interrupt stops the underlying work instead of leaving it
        // running.
        future.cancel(true);
        throw error;
      } finally {
        // Clears pending only if it still holds this future, so a newer one is not lost.
        if (pending == future) pending = null;
      }
    }
  }
}
