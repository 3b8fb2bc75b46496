/*
 * Runs Android's on-device speech recognizer over 16 kHz, 16-bit mono PCM fed through a pipe, and
 * makes a waiting worker thread block until a single text result or failure message is settled.
 * Audio comes either streamed, via beginStreaming on the main thread, repeated offer calls,
 * finishInput and then awaitStreaming off the main thread, or as a whole WAV array passed to
 * recognize off the main thread. Recognizer setup, listener callbacks and teardown run on the main
 * looper, and a daemon feeder thread writes audio into the pipe's write end. The first call to
 * complete fixes the outcome and opens the latch the waiter sleeps on, and release tears down the
 * recognizer, feeder and pipe.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The latch opens once and completed never resets, so an instance serves one recognition; a later
 * wait on the same object returns at once with the outcome already settled.
 */
final class OnDeviceRecognizer {
    /**
     * When this many chunks are pending, offer fails and ends the whole recognition as too slow
     * instead of blocking the producer.
     */
    private static final int MAX_QUEUED_CHUNKS = 128;
    /**
     * The feeder compares by identity against this sentinel, so only finishInput can end its loop;
     * chunks from offer are always fresh copies.
     */
    private static final byte[] END_OF_AUDIO = new byte[0];

    /**
     * The recognizer and its listener are driven from the main thread, so the other threads post
     * teardown and delayed finishing here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CountDownLatch finished = new CountDownLatch(1);
    /**
     * Guards complete so that result and failure are written only by the first caller, before the
     * latch opens.
     */
    private final AtomicBoolean completed = new AtomicBoolean();
    private final ArrayBlockingQueue<byte[]> audioQueue =
            new ArrayBlockingQueue<>(MAX_QUEUED_CHUNKS);
    private Context appContext;
    private SpeechRecognizer recognizer;
    private ParcelFileDescriptor source;
    private ParcelFileDescriptor sink;
    private Thread feederThread;
    /**
     * These flags and counters are volatile because the producer, the feeder, the main thread and
     * the waiting thread all read them.
     */
    private volatile boolean streaming;
    private volatile boolean cancelled;
    private volatile boolean feedClosed;
    private volatile boolean inputClosed;
    private volatile int offeredBytes;
    private volatile long audioDurationMs;
    /**
     * Used only in listener callbacks and in tasks posted to the main thread, so they are plain
     * fields.
     */
    private OnDeviceTranscriptSelection transcript;
    private ArrayList<String> finalCandidates;
    private boolean finalAfterFeed;
    private boolean finalBeforeStop;
    private boolean segmentSessionEnded;
    private boolean sessionEndedBeforeFeed;

    /**
     * Stays empty until complete runs; a blank result makes awaitResult throw the failure message
     * instead.
     */
    private volatile String result = "";
    private volatile String failure = "本地端辨識沒有回傳文字。";

    OnDeviceRecognizer() {}

    /**
     * Reuses an already created recognizer, so start skips creation and logs prepared=true;
     * release still destroys it at the end.
     */
    OnDeviceRecognizer(SpeechRecognizer prepared) {
        recognizer = prepared;
    }

    /**
     * On-device availability can only be queried from API 33 onward, and any runtime exception
     * from the platform query counts as unavailable.
     */
    static boolean available(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        try {
            return SpeechRecognizer.isOnDeviceRecognitionAvailable(context);
        } catch (RuntimeException e) {
            return false;
        }
    }

    static boolean selectable(Context context) {
        return available(context);
    }

    /**
     * Must run on the main thread. Setting streaming before start makes start skip the WAV
     * duration and makes the feeder read from the queue, with wavBytes passed as null.
     */
    void beginStreaming(Context context, String language, String micVariant) {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException(
                "Recognition must start on the main thread");
        streaming = true;
        appContext = context.getApplicationContext();
        start(appContext, null, language, micVariant);
    }

    /**
     * Silently drops input that is empty, late, cancelled or already settled. Each chunk is copied
     * so the caller may reuse its buffer. A full queue settles a too-slow failure and posts
     * release to the main thread, where the recognizer lives.
     */
    void offer(byte[] samples, int length) {
        if (!streaming || length <= 0 || inputClosed || cancelled
                || completed.get()) return;
        byte[] owned = Arrays.copyOf(samples, length);
        if (!audioQueue.offer(owned)) {
            RecognitionDiagnostics.record(appContext, "LOCAL_AUDIO_QUEUE_OVERFLOW",
                    "queuedChunks=" + audioQueue.size());
            complete("", "本地端音訊處理速度不足。");
            main.post(this::release);
            return;
        }
        // Counts only chunks actually queued, so the duration computed at finishInput reflects
        // what the feeder will write.
        offeredBytes += length;
    }

    /**
     * A second call does nothing. With 32000 bytes per second, 64000 offered bytes give a duration
     * of 2000 ms.
     */
    void finishInput() {
        if (!streaming || inputClosed) return;
        inputClosed = true;
        // 16 kHz, 16-bit mono PCM: 32000 bytes per second.
        audioDurationMs = ((long) offeredBytes) * 1000L / 32000L;
        // Queuing the sentinel lets the feeder leave its loop and close the pipe. If the queue is
        // full here, the run fails as too slow, because the feeder could never see the end.
        if (!completed.get() && !audioQueue.offer(END_OF_AUDIO)) {
            RecognitionDiagnostics.record(appContext,
                    "LOCAL_AUDIO_QUEUE_OVERFLOW",
                    "atStop=true,queuedChunks=" + audioQueue.size());
            complete("", "本地端音訊處理速度不足。");
            main.post(this::release);
        }
    }

    /**
     * Requires finishInput to have run first; in streaming mode awaitResult waits a flat 20 s
     * whatever the duration.
     */
    String awaitStreaming() throws IOException {
        if (!streaming || !inputClosed) {
            throw new IllegalStateException("Audio input is still open");
        }
        return awaitResult(appContext, audioDurationMs);
    }

    /**
     * Blocks the calling thread, so it refuses the main thread. The array is taken as a 44-byte
     * header followed by PCM, so 44 bytes or fewer hold no samples; 320044 bytes give 10000 ms.
     */
    String recognize(Context context, byte[] wavBytes, String language,
            String micVariant) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException(
                "On-device recognition must wait off the main thread");
        if (wavBytes == null || wavBytes.length <= 44) {
            throw new IOException("沒有可辨識的錄音。");
        }
        if (cancelled) throw new IOException("已取消。");
        appContext = context.getApplicationContext();
        // Setup must happen on the main thread, so it is posted there while this thread goes on to
        // wait.
        main.post(() -> start(appContext, wavBytes, language, micVariant));
        long durationMs = ((long) wavBytes.length - 44L) * 1000L / 32000L;
        return awaitResult(appContext, durationMs);
    }

    /**
     * Batch timeout is the duration plus 30 s, capped at 240 s: 10 s of audio waits 40 s, and 300
     * s of audio waits only 240 s.
     */
    private String awaitResult(Context context, long durationMs)
            throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException(
                "On-device recognition must wait off the main thread");
        long timeout = streaming ? 20_000L
                : Math.min(240_000L, Math.max(20_000L, durationMs + 30_000L));
        try {
            // On timeout the run is settled with a timeout message and teardown is posted, so a
            // late recognizer callback finds it already completed.
            if (!finished.await(timeout, TimeUnit.MILLISECONDS)) {
                failure = "本地端辨識逾時。";
                RecognitionDiagnostics.record(context, "LOCAL_TIMEOUT",
                        "afterMs=" + timeout);
                complete("", failure);
                main.post(this::release);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            main.post(this::release);
            throw new IOException("已取消。", e);
        }
        // Cancellation is reported even if text had already arrived, because cancelled is checked
        // before result.
        if (cancelled) throw new IOException("已取消。");
        // An empty or whitespace-only result is turned into an exception carrying the settled
        // failure message.
        if (result.trim().isEmpty()) throw new IOException(failure);
        return result;
    }

    /**
     * Callable from any thread: it settles a cancellation outcome first, then releases directly on
     * the main thread or posts release there.
     */
    void cancel() {
        cancelled = true;
        complete("", "已取消。");
        if (Looper.myLooper() == Looper.getMainLooper()) {
            release();
        } else {
            main.post(this::release);
        }
    }

    /**
     * Runs on the main thread. Any IOException or RuntimeException during setup settles a start
     * failure and releases what was already built.
     */
    private void start(Context context, byte[] wavBytes, String language,
            String micVariant) {
        if (cancelled) return;
        try {
            if (!available(context)) {
                throw new IOException("沒有可用的裝置端辨識服務。");
            }
            // An empty tag leaves EXTRA_LANGUAGE out of the intent and is logged as auto.
            String languageTag = OnDeviceLanguageTags.resolved(context,
                    languageTag(language, micVariant));
            // Batch mode needs the duration here, because the listener's 6-second wait rule and
            // the transcript choice read audioDurationMs.
            if (!streaming) {
                audioDurationMs = ((long) wavBytes.length - 44L) * 1000L / 32000L;
            }
            boolean prepared = recognizer != null;
            long startedAt = SystemClock.elapsedRealtime();
            RecognitionDiagnostics.record(context, "LOCAL_START",
                    "language=" + (languageTag.isEmpty() ? "auto" : languageTag)
                    + ",mode=" + (streaming ? "stream" : "batch")
                    + ",segmented=true,prepared=" + prepared);
            // pipe[0] is the read end handed to the recognizer as its audio source; pipe[1] is the
            // write end the feeder fills.
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            source = pipe[0];
            sink = pipe[1];
            if (recognizer == null) {
                recognizer = SpeechRecognizer
                        .createOnDeviceSpeechRecognizer(context);
            }
            // A fresh selection per start collects the partial and segment results that
            // finishTranscript later chooses from.
            transcript = new OnDeviceTranscriptSelection();
            recognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onReadyForSpeech(Bundle params) {
                    RecognitionDiagnostics.record(context, "LOCAL_READY",
                            "elapsedMs="
                            + (SystemClock.elapsedRealtime() - startedAt));
                }

                @Override
                public void onBeginningOfSpeech() {
                    RecognitionDiagnostics.record(context,
                            "LOCAL_SPEECH_BEGIN", "");
                }

                @Override
                public void onRmsChanged(float rmsdB) {
                }

                @Override
                public void onBufferReceived(byte[] buffer) {
                }

                @Override
                public void onEndOfSpeech() {
                    RecognitionDiagnostics.record(context, "LOCAL_SPEECH_END",
                            "");
                }

                // An error settles a failure that includes the platform error code, unless the run
                // is already settled, and then tears down from the callback.
                @Override
                public void onError(int error) {
                    RecognitionDiagnostics.record(context, "LOCAL_ERROR",
                            "code=" + error + ",language="
                            + (languageTag.isEmpty() ? "auto" : languageTag));
                    complete("", "本地端辨識失敗（" + error + "）。");
                    release();
                }

                @Override
                public void onResults(Bundle results) {
                    // In streaming mode the final candidates are only stored: finalBeforeStop
                    // marks results that came before finishInput, and results after the feed
                    // closed are finished 350 ms later so trailing segments can still arrive. In
                    // batch mode an empty final for audio of 6 s or more with no segments waits
                    // 800 ms for late segments.
                    ArrayList<String> finalResults = results == null ? null
                            : results.getStringArrayList(
                            SpeechRecognizer.RESULTS_RECOGNITION);
                    String finalText = OnDeviceTranscriptSelection
                            .firstNonBlank(finalResults);
                    RecognitionDiagnostics.record(context, "LOCAL_RESULT",
                            "hasText=" + !finalText.isEmpty()
                            + ",candidateCount="
                            + (finalResults == null ? 0 : finalResults.size())
                            + ",beforeFeedEnd=" + !feedClosed
                            + ",elapsedMs="
                            + (SystemClock.elapsedRealtime() - startedAt));
                    if (streaming) {
                        finalCandidates = finalResults == null ? null
                                : new ArrayList<>(finalResults);
                        if (!inputClosed) finalBeforeStop = true;
                        if (feedClosed) {
                            finalAfterFeed = true;
                            main.postDelayed(() -> finishTranscript(context,
                                    transcript, finalCandidates, audioDurationMs),
                                    350L);
                        }
                        return;
                    }
                    if (finalText.isEmpty() && audioDurationMs >= 6_000L
                            && transcript.segmentCount() == 0) {
                        RecognitionDiagnostics.record(context,
                                "LOCAL_WAIT_SEGMENTS",
                                "durationMs=" + audioDurationMs);
                        main.postDelayed(() -> finishTranscript(context,
                                transcript, finalResults, audioDurationMs), 800L);
                        return;
                    }
                    finishTranscript(context, transcript, finalResults,
                            audioDurationMs);
                }

                @Override
                public void onPartialResults(Bundle results) {
                    ArrayList<String> partials = results == null ? null
                            : results.getStringArrayList(
                            SpeechRecognizer.RESULTS_RECOGNITION);
                    String text = OnDeviceTranscriptSelection
                            .firstNonBlank(partials);
                    // Each partial update is recorded so a transcript can be recovered from
                    // partials when no final or segment text arrives.
                    transcript.acceptPartial(partials);
                    RecognitionDiagnostics.record(context, "LOCAL_PARTIAL",
                            "hasText=" + !text.isEmpty()
                            + ",chars=" + text.length());
                }

                @Override
                public void onSegmentResults(Bundle results) {
                    ArrayList<String> segments = results == null ? null
                            : results.getStringArrayList(
                            SpeechRecognizer.RESULTS_RECOGNITION);
                    String segment = OnDeviceTranscriptSelection
                            .firstNonBlank(segments);
                    // Segment results accumulate; segmentCount drives both the early-end rule and
                    // the batch wait rule.
                    transcript.acceptSegment(segments);
                    RecognitionDiagnostics.record(context, "LOCAL_SEGMENT",
                            "hasText=" + !segment.isEmpty()
                            + ",chars=" + segment.length()
                            + ",count=" + transcript.segmentCount());
                }

                // In streaming mode an end before the feeder closed is only flagged; the feeder's
                // finally then schedules finishTranscript, which reports an early end. In batch
                // mode the transcript is built with no final results, only from segments and
                // partials.
                @Override
                public void onEndOfSegmentedSession() {
                    RecognitionDiagnostics.record(context, "LOCAL_SEGMENTED_END",
                            "count=" + transcript.segmentCount()
                            + ",beforeFeedEnd=" + !feedClosed);
                    if (streaming) {
                        segmentSessionEnded = true;
                        if (!feedClosed) {
                            sessionEndedBeforeFeed = true;
                            return;
                        }
                        finishTranscript(context, transcript, finalCandidates,
                                audioDurationMs);
                        return;
                    }
                    finishTranscript(context, transcript, null, audioDurationMs);
                }

                @Override
                public void onEvent(int eventType, Bundle params) {
                }
            });
            // Channel count, encoding and sample rate must match the 32000 bytes-per-second figure
            // used for durations. The segmented-session extra names the audio-source extra, so
            // results arrive as segments ending with onEndOfSegmentedSession.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            if (!languageTag.isEmpty()) {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag);
            }
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, source);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT,
                    1);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING,
                    AudioFormat.ENCODING_PCM_16BIT);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE,
                    16000);
            intent.putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION,
                    RecognizerIntent.EXTRA_AUDIO_SOURCE);
            // The feeder starts only after startListening, so the recognizer already holds the
            // read end when writes begin.
            recognizer.startListening(intent);
            feederThread = new Thread(() -> feedAudio(context, wavBytes),
                    "TingKey-OnDevice-Audio");
            // As a daemon thread, a feeder blocked on the queue or pipe does not keep the JVM
            // alive.
            feederThread.setDaemon(true);
            feederThread.start();
        } catch (IOException | RuntimeException e) {
            RecognitionDiagnostics.record(context, "LOCAL_START_ERROR",
                    "type=" + e.getClass().getSimpleName());
            complete("", "本地端辨識服務無法啟動。");
            release();
        }
    }

    /**
     * Closing the auto-close stream closes the write end, which signals end of audio to the
     * recognizer. take blocks until a chunk arrives; release's interrupt turns that into an
     * InterruptedException. Batch mode skips the 44-byte header.
     */
    private void feedAudio(Context context, byte[] wavBytes) {
        try (ParcelFileDescriptor.AutoCloseOutputStream output =
                new ParcelFileDescriptor.AutoCloseOutputStream(sink)) {
            int written;
            if (streaming) {
                written = 0;
                while (true) {
                    byte[] chunk = audioQueue.take();
                    if (chunk == END_OF_AUDIO) break;
                    output.write(chunk);
                    written += chunk.length;
                }
            } else {
                output.write(wavBytes, 44, wavBytes.length - 44);
                written = wavBytes.length - 44;
            }
            // Half a second of trailing silence after the audio.
            output.write(new byte[16000]);
            RecognitionDiagnostics.record(context, "LOCAL_AUDIO_FEED_DONE",
                    "pcmBytes=" + written + ",mode="
                    + (streaming ? "stream" : "batch"));
        } catch (IOException | InterruptedException e) {
            RecognitionDiagnostics.record(context, "LOCAL_AUDIO_FEED_CLOSED",
                    "afterResult=" + completed.get()
                    + ",type=" + e.getClass().getSimpleName());
            if (!completed.get()) complete("", "本地端無法讀取錄音。");
        } finally {
            // In streaming mode the follow-up runs on the main thread: with a segmented end or
            // stored final candidates it finishes after 350 ms, otherwise it waits 4 s for results
            // and then fails.
            feedClosed = true;
            if (streaming) {
                main.post(() -> {
                    if (completed.get()) return;
                    if (segmentSessionEnded || finalCandidates != null) {
                        main.postDelayed(() -> finishTranscript(context,
                                transcript, finalCandidates, audioDurationMs),
                                350L);
                        return;
                    }
                    main.postDelayed(() -> {
                        if (completed.get()) return;
                        RecognitionDiagnostics.record(context,
                                "LOCAL_RESULT_WAIT_TIMEOUT", "afterMs=4000");
                        complete("", "本地端沒有回傳完整辨識結果。");
                        release();
                    }, 4_000L);
                });
            }
        }
    }

    /**
     * Duplicate scheduled calls are harmless because the first one settles and later ones return
     * at the completed check.
     */
    private void finishTranscript(Context context,
            OnDeviceTranscriptSelection selection,
            ArrayList<String> finalResults, long durationMs) {
        if (completed.get()) return;
        // Streaming counts as ended too early when the segmented session ended before the feed
        // closed, or when a final result came before finishInput, none came after the feed closed,
        // and no segments exist.
        if (streaming && (sessionEndedBeforeFeed || (finalBeforeStop
                && !finalAfterFeed && selection.segmentCount() == 0))) {
            RecognitionDiagnostics.record(context, "LOCAL_STREAM_EARLY_END",
                    "segments=" + selection.segmentCount()
                    + ",resultBeforeStop=" + finalBeforeStop);
            complete("", "本地端在錄音結束前停止辨識；已改用遠端保全內容。");
            release();
            return;
        }
        // The selection decides whether segments, partials or the final results supply the text;
        // the source is logged when recovery was needed.
        OnDeviceTranscriptSelection.Choice choice = selection.choose(finalResults);
        if (choice.fromSegments) {
            RecognitionDiagnostics.record(context, "LOCAL_SEGMENTS_RECOVERED",
                    "chars=" + choice.text.length()
                    + ",segments=" + choice.segmentCount
                    + ",trailingPartialChars="
                    + selection.trailingPartialChars());
        } else if (choice.fromPartial) {
            RecognitionDiagnostics.record(context, "LOCAL_PARTIAL_RECOVERED",
                    "chars=" + choice.text.length()
                    + ",updates=" + choice.nonEmptyPartialCount);
        }
        // A text chosen by partialOnlyTooLong for this duration is rejected rather than returned.
        if (choice.partialOnlyTooLong(durationMs)) {
            RecognitionDiagnostics.record(context, "LOCAL_LONG_PARTIAL_REJECTED",
                    "durationMs=" + durationMs
                    + ",chars=" + choice.text.length());
            complete("", "較長錄音缺少逐段辨識結果；已改用遠端保全內容。");
            release();
            return;
        }
        // The chosen text may be empty, in which case awaitResult throws this no-text message.
        complete(choice.text, "本地端沒有辨識到文字。");
        release();
    }

    /**
     * compareAndSet makes the first caller win; a null text is stored as empty so awaitResult can
     * trim it.
     */
    private void complete(String text, String message) {
        if (!completed.compareAndSet(false, true)) return;
        result = text == null ? "" : text;
        failure = message;
        finished.countDown();
    }

    /**
     * Must run on the main thread. Interrupting the feeder unblocks its queue wait, and closing
     * both pipe ends makes a blocked write fail. Nulling each field makes repeated calls do
     * nothing further.
     */
    private void release() {
        Thread thread = feederThread;
        if (thread != null) thread.interrupt();
        if (recognizer != null) {
            try {
                recognizer.cancel();
            } catch (RuntimeException ignored) {
            }
            recognizer.destroy();
            recognizer = null;
        }
        if (source != null) {
            try {
                source.close();
            } catch (IOException ignored) {
            }
            source = null;
        }
        if (sink != null) {
            try {
                sink.close();
            } catch (IOException ignored) {
            }
            sink = null;
        }
    }

    /**
     * zh maps to zh-TW only when micVariant is traditional, otherwise zh-CN. A null or unlisted
     * code returns an empty tag, so no language is requested.
     */
    static String languageTag(String language, String micVariant) {
        if (language == null) return "";
        switch (language) {
            case "zh": return "traditional".equals(micVariant) ? "zh-TW" : "zh-CN";
            case "yue": return "yue-HK";
            case "en": return "en-US";
            case "ja": return "ja-JP";
            case "ko": return "ko-KR";
            case "fil": return "fil-PH";
            case "vi": return "vi-VN";
            case "id": return "id-ID";
            case "th": return "th-TH";
            case "pt": return "pt-PT";
            case "ar": return "ar-SA";
            case "hi": return "hi-IN";
            case "nl": return "nl-NL";
            case "ms": return "ms-MY";
            case "sv": return "sv-SE";
            default: return "";
        }
    }
}
