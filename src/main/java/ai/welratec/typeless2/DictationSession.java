/*
 * Runs one dictation at a time as a state machine driven from the main thread. The record button
 * moves IDLE to STARTING to RECORDING, then to STOPPING on a stop press or to READY when capture
 * ends by itself, then to TRANSCRIBING and back to IDLE. Capture runs on a single-thread worker,
 * upload preparation and trial provisioning on a cached pool, and the remote request on a second
 * single-thread worker. Each of them posts its result back through host.postMain, where the host
 * epoch, the input connection and the identity of recorder or networkCall are checked again. This
 * drops results from a cancelled or replaced session. Every state change goes through transition,
 * which logs rejected moves.
 */
package ai.welratec.typeless2;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.inputmethod.InputConnection;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;

/**
 * Coordinates the voice input lifecycle: microphone capture, optional streaming upload,
 * final remote transcription, callback delivery, cancellation, and resource cleanup.
 */
final class DictationSession {
    public enum State { IDLE, STARTING, RECORDING, STOPPING, READY, TRANSCRIBING }

    /**
     * Listener for session events; the private notify helpers deliver on the main thread, while
     * the static deliver and commit helpers call it on the current thread.
     */
    public interface Callbacks {
        void onState(State state);
        void onLevel(float level);
        void onError(String message);
        void onTranscript(String transcript, long requestEpoch, InputConnection connection,
                          TranscriptionClient.Call call, String fieldNamespace, String source);
    }

    private final VoiceImeService host;
    private final Callbacks callbacks;
    private final BiConsumer<String, String> diagnostics;
    /**
     * One capture at a time; close shuts it down, after which execute throws
     * RejectedExecutionException.
     */
    final ExecutorService captureWorker = Executors.newSingleThreadExecutor();
    final ExecutorService transcriptionWorker = Executors.newSingleThreadExecutor();
    /**
     * Cached pool so private trial provisioning and upload preparation do not wait behind each
     * other.
     */
    final ExecutorService preparationWorker = Executors.newCachedThreadPool();
    /**
     * Identity of the live recorder; posted capture results compare against it to discard stale
     * ones.
     */
    PcmRecorder recorder;
    RecordingPreparation uploadStream;
    /**
     * Identity of the in-flight request; only a result from this exact call is accepted.
     */
    TranscriptionClient.Call networkCall;
    /**
     * WAV kept while in READY until a second button press sends it.
     */
    byte[] pendingWav;
    State state = State.IDLE;
    long recordingStartedAt;
    /**
     * elapsedRealtime of the stop press; zero means unknown, and transcribe consumes it.
     */
    private long stoppedAt;
    /**
     * String resource id of the recording-limit notice, or 0 when none applies.
     */
    private int stopNotice;

    public DictationSession(VoiceImeService host, Callbacks callbacks) {
        this(host, callbacks,
                (category, message) -> RecognitionDiagnostics.record(host, category, message));
    }

    public DictationSession(
            VoiceImeService host,
            Callbacks callbacks,
            BiConsumer<String, String> diagnostics
    ) {
        this.host = host;
        this.callbacks = callbacks;
        this.diagnostics = diagnostics;
    }

    /**
     * shutdownNow interrupts running tasks; later submissions are rejected and turn into
     * host.cancelWork.
     */
    public void close() {
        captureWorker.shutdownNow();
        transcriptionWorker.shutdownNow();
        preparationWorker.shutdownNow();
    }

    /** Stops a running recording, transcribes a ready one, or starts a new one. */
    public void handleRecordButton() {
        host.cancelPendingSpace();
        // Presses for a field that is no longer current are ignored.
        if (!host.isCurrent(host.epoch, host.activeConnection)) return;
        if (!SpeechSettings.available(host)) { host.openSettings(); return; }
        if (state == State.RECORDING) {
            // Stopping only signals the recorder; the capture task then posts its result, sees
            // STOPPING and starts transcription.
            if (transition(State.RECORDING, State.STOPPING)) {
                stoppedAt = SystemClock.elapsedRealtime();
                host.main.removeCallbacks(host.ticker);
                host.setStatus(remoteWaiting(uploadStream));
                if (recorder != null) recorder.stop();
                notifyState(state);
            }
        } else if (state == State.READY && pendingWav != null) {
            // Ownership of the WAV and preparation is taken before transcribing so a repeated
            // press cannot send them twice.
            byte[] wav = pendingWav;
            pendingWav = null;
            RecordingPreparation preparation = uploadStream;
            uploadStream = null;
            transcribe(wav, host.epoch, host.activeConnection, preparation);
        } else if (state == State.IDLE) startRecording();
    }

    public void startRecording() {
        // Clears a limit notice left over from the previous session.
        stopNotice = 0;
        host.finishTextComposition();
        if (!ServiceConsent.accepted(host)) { host.openSettings(); return; }
        host.resetEnglish();
        host.reviews.finishCommittedUse();
        host.textEdit.cancelAiEdit();
        if (!host.isCurrent(host.epoch, host.activeConnection)) return;
        if (PrivateTrial.enabled()) {
            // Keep private activation off the IME thread.
            long epoch = host.epoch;
            InputConnection connection = host.activeConnection;
            preparationWorker.execute(() -> {
                try {
                    PrivateTrial.ensureProvisioned(host);
                    host.postMain(() -> {
                        if (host.isCurrent(epoch, connection)) startRecordingProvisioned();
                    });
                } catch (Exception e) {
                    // The status text is read on the worker, and only shown if the same field is
                    // still current.
                    String status = PrivateTrial.status(host);
                    host.postMain(() -> {
                        if (host.isCurrent(epoch, connection)) host.setStatus(status);
                    });
                }
            });
        } else startRecordingProvisioned();
    }

    public void startRecordingProvisioned() {
        if (!SpeechSettings.available(host)) {
            host.setStatus(host.getString(R.string.ime_voice_not_configured));
            return;
        }
        // The permission is only checked, not requested; without it the session stays IDLE and
        // shows a status.
        if (host.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            host.setStatus(host.getString(R.string.ime_permission_required));
            return;
        }
        captureRecording();
    }

    public void captureRecording() {
        if (!host.isCurrent(host.epoch, host.activeConnection)) return;
        host.finishManualComposition();
        RecognitionDiagnostics.record(host, "RECORD_START", "language=auto");
        host.clearPreview();
        // Only IDLE may move to STARTING, so a call in any other state stops here after logging
        // the rejection.
        if (!transition(state, State.STARTING)) return;
        if (host.audioWaveform != null) host.audioWaveform.reset();
        host.clearPredictions();
        host.renderCandidates();
        host.setStatus(host.getString(R.string.ime_status_starting_mic));
        notifyState(state);
        // Snapshot used by worker callbacks to detect that the field changed while recording.
        long epoch = host.epoch;
        InputConnection connection = host.activeConnection;
        RecordingPreparation preparation = new RecordingPreparation();
        String fieldNamespace = host.speechFieldId;
        InputConnection speechEditor = host.currentSpeechEditor(connection);
        boolean liveUpload = SpeechSettings.liveSelfHostedUpload(host);
        // Vocabulary is only needed when audio is uploaded while recording.
        List<String> vocabularyWords =
                liveUpload
                        ? host.dictationVocabulary()
                        : Collections.emptyList();
        // Recorder and preparation are published before submission so cancel can reach them even
        // before the worker runs.
        uploadStream = preparation;
        PcmRecorder activeRecorder = new PcmRecorder();
        recorder = activeRecorder;
        try {
            captureWorker.execute(captureTask(activeRecorder, preparation, speechEditor,
                    fieldNamespace, liveUpload, vocabularyWords, epoch, connection));
        } catch (RejectedExecutionException ignored) {
            // Submission fails only after close; the host then cancels its pending work.
            host.cancelWork();
        }
    }

    static void runCaptureWorker(DictationSession session, PcmRecorder activeRecorder, RecordingPreparation preparation,
            InputConnection speechEditor, String fieldNamespace, boolean liveUpload,
            List<String> vocabularyWords, long epoch, InputConnection connection) {
        session.captureTask(activeRecorder, preparation, speechEditor, fieldNamespace,
                liveUpload, vocabularyWords, epoch, connection).run();
    }

    /** The capture worker's task: records until stopped, then hands the recording to the main thread. */
    private Runnable captureTask(PcmRecorder activeRecorder, RecordingPreparation preparation,
            InputConnection speechEditor, String fieldNamespace, boolean liveUpload,
            List<String> vocabularyWords, long epoch, InputConnection connection) {
        return () -> {
            try {
                // capture blocks until the recording ends; the first callback runs once the
                // microphone starts, and the second runs for each PCM chunk.
                PcmRecorder.Result result =
                        activeRecorder.capture(() -> startPreparation(activeRecorder, preparation,
                                speechEditor, fieldNamespace, liveUpload, vocabularyWords, epoch,
                                connection), (pcm, length) -> {
                            if (preparation != null) {
                                preparation.offer(pcm, length);
                            }
                            // The level is computed on the worker and shown only while this
                            // recorder is still recording for the same field.
                            float level =
                                    AudioWaveformView.levelFromPcm(pcm, length);
                            host.postMain(() -> {
                                if (!host.isCurrent(epoch, connection)
                                        || recorder != activeRecorder
                                        || state != State.RECORDING
                                        || host.audioWaveform == null) return;
                                notifyLevel(level);
                            });
                        });
                host.postMain(() -> {
                    // A result from a replaced recorder or another field cancels its own upload
                    // preparation and is otherwise dropped.
                    if (!host.isCurrent(epoch, connection)
                            || recorder != activeRecorder) {
                        if (preparation != null) preparation.cancel();
                        return;
                    }
                    // Cleared before recordingStopped so later presses no longer treat this
                    // recorder as live.
                    recorder = null;
                    recordingStopped(result);
                    host.main.removeCallbacks(host.ticker);
                    if (host.timerView != null) {
                        host.timerView.setText(VoiceImeService.formatDuration(
                                result.durationMs / 1000L));
                    }
                    // STOPPING comes from a stop press, or from recordingStopped when the limit
                    // was hit, so a limited recording is sent at once; a capture that ends by
                    // itself in RECORDING waits as READY.
                    if (state == State.STOPPING) {
                        uploadStream = null;
                        transcribe(result.wav, epoch, connection, preparation);
                    } else {
                        pendingWav = result.wav;
                        if (transition(state, State.READY)) {
                            host.setStatus(
                                    host.getString(R.string.ime_recording_ready));
                            notifyState(state);
                        }
                    }
                });
            } catch (Exception e) {
                // The upload is abandoned; the main-thread handler decides whether the error still
                // concerns the live recorder.
                if (preparation != null) preparation.cancel();
                // Record the exception type only.
                String data = "type="
                        + e.getClass().getSimpleName();
                RecognitionDiagnostics.record(
                        host,
                        "RECORD_ERROR",
                        data);
                host.postMain(() -> handleCaptureError(
                        epoch,
                        connection,
                        activeRecorder,
                        e));
            }
        };
    }

    static void startPreparation(DictationSession session, PcmRecorder activeRecorder, RecordingPreparation preparation,
            InputConnection speechEditor, String fieldNamespace, boolean liveUpload,
            List<String> vocabularyWords, long epoch, InputConnection connection) {
        session.startPreparation(activeRecorder, preparation, speechEditor, fieldNamespace,
                liveUpload, vocabularyWords, epoch, connection);
    }

    /** Runs once the microphone records: opens the upload preparation and reports the start. */
    private void startPreparation(PcmRecorder activeRecorder, RecordingPreparation preparation,
            InputConnection speechEditor, String fieldNamespace, boolean liveUpload,
            List<String> vocabularyWords, long epoch, InputConnection connection) {
        // The preparation starts on the cached pool with the editor, field namespace and
        // vocabulary captured when recording began.
        preparation.start(
                preparationWorker,
                host.getApplicationContext(),
                speechEditor,
                fieldNamespace,
                liveUpload,
                vocabularyWords);
        host.postMain(() -> handleRecordingStarted(epoch, connection,
                activeRecorder, liveUpload));
    }

    static void handleRecordingStarted(DictationSession session, long epoch,
            InputConnection connection, PcmRecorder activeRecorder, boolean liveUpload) {
        session.handleRecordingStarted(epoch, connection, activeRecorder, liveUpload);
    }

    private void handleRecordingStarted(long epoch, InputConnection connection,
            PcmRecorder activeRecorder, boolean liveUpload) {
        // Start signals from a stale recorder or another field do nothing.
        if (!host.isCurrent(epoch, connection)
                || recorder != activeRecorder) return;
        // Only STARTING becomes RECORDING; the start time is set here, and the ticker begins
        // updating the timer.
        if (state == State.STARTING
                && transition(state, State.RECORDING)) {
            recordingStartedAt = SystemClock.elapsedRealtime();
            host.setStatus(!liveUpload
                    ? host.getString(R.string.ime_status_recording)
                    : host.getString(R.string.ime_status_recording_upload));
            notifyState(state);
            host.ticker.run();
        }
    }

    public void recordingStopped(PcmRecorder.Result result) {
        // For example, a result with reachedLimit gives R.string.ime_recording_limit and moves
        // RECORDING to STOPPING; otherwise stopNotice becomes 0 and the state is untouched.
        stopNotice = stopNoticeResource(result);
        if (stopNotice != 0 && state == State.RECORDING) transition(State.RECORDING, State.STOPPING);
        if (stopNotice != 0) host.setStatus(host.getString(stopNotice));
    }

    public static int stopNoticeResource(PcmRecorder.Result result) {
        return result.reachedLimit ? R.string.ime_recording_limit : 0;
    }

    public void transcribe(byte[] wav, long epoch, InputConnection connection) {
        transcribe(wav, epoch, connection, null);
    }

    public void transcribe(byte[] wav, long epoch, InputConnection connection, RecordingPreparation preparation) {
        // A stale field or missing speech configuration abandons the attempt and cancels the
        // upload preparation.
        if (!host.isCurrent(epoch, connection) || !SpeechSettings.available(host)) {
            if (preparation != null) preparation.cancel();
            return;
        }
        uploadStream = preparation;
        String fieldNamespace = host.speechFieldId;
        RecognitionDiagnostics.record(
                host,
                "TRANSCRIBE_START",
                "wavBytes=" + wav.length);
        host.finishManualComposition();
        List<String> vocabularyWords = host.dictationVocabulary();
        host.clearPredictions();
        host.renderCandidates();
        // TRANSCRIBING can be entered from IDLE, STOPPING or READY; from any other state the
        // request is dropped after logging.
        if (!transition(state, State.TRANSCRIBING)) return;
        host.setStatus(withRecordingNotice(remoteWaiting(preparation)));
        notifyState(state);
        TranscriptionClient.Call call = new TranscriptionClient.Call();
        // Published before the worker runs so cancel and the result handlers can match this call.
        networkCall = call;
        // Remote progress updates are posted to the main thread and shown only while this call is
        // still transcribing.
        call.onRemoteStatus(status -> host.postMain(() ->
                handleRemoteStatus(
                        epoch,
                        connection,
                        call,
                        status)));
        // Time the final request from the moment recording was stopped, if known.
        long submitted = stoppedAt > 0 ? stoppedAt : SystemClock.elapsedRealtime();
        stoppedAt = 0;
        try {
            transcriptionWorker.execute(() -> {
            try {
                // Blocks the transcription worker until the preparation yields its upload stream;
                // without a preparation the WAV alone is sent with empty context.
                AudioUploadStream input = preparation == null ? null : preparation.await();
                String context = preparation == null ? "" : preparation.context();
                String remote = call.execute(
                        host.getApplicationContext(),
                        wav,
                        fieldNamespace,
                        input,
                        vocabularyWords,
                        context);
                RecognitionDiagnostics.record(host, "REMOTE_OK", "");
                RecognitionDiagnostics.record(
                        host,
                        "TRANSCRIBE_DONE",
                        "source=remote,chars=" + (remote == null ? 0 : remote.length()));
                // Success and failure both return to the main thread, where the call identity is
                // checked again.
                host.postMain(() -> handleFinalTranscript(
                        epoch,
                        connection,
                        call,
                        submitted,
                        remote,
                        fieldNamespace));
            } catch (Exception e) {
                // Record the exception class only.
                String data = "type="
                        + e.getClass().getSimpleName();
                RecognitionDiagnostics.record(
                        host,
                        "TRANSCRIBE_ERROR",
                        data);
                host.postMain(() -> handleTranscribeFailure(
                        epoch,
                        connection,
                        call,
                        e));
            }
        });

        } catch (RejectedExecutionException ignored) {
            host.cancelWork();
        }
    }

    /** Accepts only the exact command that is still waiting for this service. */
    public void acceptTranscript(
            String transcript,
            long epoch,
            InputConnection connection,
            TranscriptionClient.Call call,
            String fieldNamespace,
            String source) {
        // Transcripts for another field, from a superseded call, or arriving after configuration
        // was removed are discarded.
        if (!host.isCurrent(epoch, connection)
                || networkCall != call
                || !SpeechSettings.available(host)) return;
        // The review is submitted before the state change, and networkCall is cleared even if the
        // transition to IDLE is then rejected.
        host.submitVoiceReview();
        networkCall = null;
        if (!transition(state, State.IDLE)) return;
        onMain(() -> callbacks.onTranscript(
                transcript,
                epoch,
                connection,
                call,
                fieldNamespace,
                source));
    }

    private void handleCaptureError(long epoch, InputConnection connection, PcmRecorder capturedRecorder, Exception e) {
        // Errors from a replaced recorder are ignored; otherwise the session returns to IDLE and
        // stops the ticker.
        if (!host.isCurrent(epoch, connection) || recorder != capturedRecorder) return;
        recorder = null;
        if (!transition(state, State.IDLE)) return;
        host.main.removeCallbacks(host.ticker); String message = e.getMessage();
        // Uses the exception message when there is one, else the generic capture-failure text.
        notifyError(message == null ? host.getString(R.string.ime_audio_capture_failed) : message); notifyState(state);
    }

    private void handleTranscribeFailure(long epoch, InputConnection connection, TranscriptionClient.Call call, Exception e) {
        // Failures from a superseded call are ignored so they cannot reset a newer session.
        if (!host.isCurrent(epoch, connection) || networkCall != call) return;
        networkCall = null;
        if (!transition(state, State.IDLE)) return;
        // Only IOException messages reach the user; any other failure, or one without a message,
        // shows the generic retry text.
        host.clearPreview(); notifyError(e instanceof IOException && e.getMessage() != null ? e.getMessage() : host.getString(R.string.ime_transcription_retry_later));
        notifyState(state);
    }

    /** Cancels capture and the current network transcription immediately. */
    public void cancel() {
        // Every live resource is cancelled and released; the move to IDLE always succeeds because
        // IDLE is reachable from any state, and no state callback is sent.
        stopNotice = 0; if (recorder != null) recorder.cancel(); recorder = null;
        if (uploadStream != null) uploadStream.cancel(); uploadStream = null;
        if (networkCall != null) networkCall.cancel(); networkCall = null;
        pendingWav = null; transition(state, State.IDLE);
    }

    private void notifyError(String message) { onMain(() -> callbacks.onError(message)); }

    private void notifyLevel(float level) { onMain(() -> callbacks.onLevel(level)); }

    private void notifyState(State target) { onMain(() -> callbacks.onState(target)); }

    /**
     * These static helpers call the listener directly on the caller's thread, without onMain.
     */
    static void deliverState(DictationSession session, State state) { session.callbacks.onState(state); }

    static void deliverError(DictationSession session, String message) { session.callbacks.onError(message); }

    static void commitTranscription(DictationSession session, String transcript, long epoch,
            InputConnection connection, TranscriptionClient.Call call, String fieldNamespace, String source) {
        session.callbacks.onTranscript(transcript, epoch, connection, call, fieldNamespace, source);
    }

    static void handleFinalTranscript(DictationSession session, long epoch, InputConnection connection,
            TranscriptionClient.Call call, long submittedAtMs, String result, String fieldNamespace) {
        session.handleFinalTranscript(epoch, connection, call, submittedAtMs, result, fieldNamespace);
    }

    static void showStatus(DictationSession session, long epoch, InputConnection connection, String text) {
        // Shows the text only while the given epoch and connection are still current.
        if (session.host.isCurrent(epoch, connection)) session.host.setStatus(text);
    }

    private void onMain(Runnable action) {
        // Runs inline on the main thread, otherwise posts, so listener calls always happen on the
        // main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else host.postMain(action);
    }

    private void handleRemoteStatus(long epoch, InputConnection connection, TranscriptionClient.Call call, RemoteSpeechStatus status) {
        // Progress for a stale field, another call, a finished transcription or a removed
        // configuration is dropped.
        if (!host.isCurrent(epoch, connection)
                || networkCall != call
                || state != State.TRANSCRIBING
                || !SpeechSettings.available(host)) return;
        host.setStatus(withRecordingNotice(status.label(
                new CandidateOffsetResolver(
                        host,
                        CandidateOffsetResolver.KIND_RESOURCES))));
    }

    private void handleFinalTranscript(
            long epoch,
            InputConnection connection,
            TranscriptionClient.Call call,
            long submittedAtMs,
            String result,
            String fieldNamespace) {
        // Timing is recorded only for the live call, measured from submission (normally the stop
        // press) to arrival.
        if (host.isCurrent(epoch, connection) && networkCall == call) {
            host.reviews.dictationTiming(
                    "final",
                    SystemClock.elapsedRealtime() - submittedAtMs);
        }
        // The fixed source label marks this transcript as coming from the remote request;
        // acceptTranscript repeats the staleness checks.
        acceptTranscript(
                result,
                epoch,
                connection,
                call,
                fieldNamespace,
                "\u9060\u7aef");
    }

    // Status shown while waiting for the remote transcript.
    private String remoteWaiting(RecordingPreparation preparation) {
        // Without a preparation the status assumes the RELAY route with empty fields; otherwise
        // the preparation supplies its own waiting status.
        RemoteSpeechStatus status =
                preparation == null
                        ? new RemoteSpeechStatus().update(
                        SpeechEndpoints.Route.RELAY,
                        new RemoteSpeechStatus.Fields(null))
                        : preparation.waitingStatus();
        return status.label(new CandidateOffsetResolver(
                host,
                CandidateOffsetResolver.KIND_RESOURCES));
    }

    /** Keeps recording-limit information visible until cancellation or a later session. */
    public String withRecordingNotice(String status) {
        if (stopNotice == 0) return status;
        // For example, status "A" with notice "B" becomes "A；B", while a status that already
        // contains "B" is returned unchanged, so repeated remote updates do not stack the notice.
        String notice = host.getString(stopNotice); return status.contains(notice) ? status : status + "；" + notice;
    }

    // Any state may return to IDLE; other moves follow the recording lifecycle.
    public static boolean allows(State from, State to) {
        // For example, RECORDING to READY or STOPPING is allowed, but STARTING to TRANSCRIBING is
        // not; TRANSCRIBING can only go to IDLE.
        if (to == State.IDLE) return true;
        switch (from) {
            case IDLE: return to == State.STARTING || to == State.TRANSCRIBING;
            case STARTING: return to == State.RECORDING;
            case RECORDING: return to == State.STOPPING || to == State.READY;
            case STOPPING:
            case READY: return to == State.TRANSCRIBING;
            default: return false;
        }
    }

    public boolean transition(State from, State to) {
        // Succeeds only when the current state equals from; callers that pass state itself
        // therefore test only whether the move is allowed.
        if (state == from && allows(from, to)) { state = to; return true; }
        // A throwing diagnostics sink is ignored so logging cannot abort the caller's state
        // handling.
        try {
            diagnostics.accept(
                    "DICTATION_TRANSITION_REJECTED",
                    "current=" + state + ",from=" + from + ",to=" + to);
        } catch (RuntimeException ignored) {
        }
        return false;
    }

}
