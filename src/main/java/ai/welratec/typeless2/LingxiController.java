/*
 * Coordinates an asynchronous rerank of the Bopomofo composition with the input method's commits.
 * Each engine state change cancels the previous Work, asks the engine for a native task, and hands
 * a new Work to a single background thread; its result arrives through Work.done. applyResult and
 * rerankSnapshot use a result only while isCurrent still holds. Commit paths (defer, beforeCommit,
 * finishInput) either queue behind the result or block on it, and record the wait. Lifecycle calls
 * (hidden, hostSelectionChanged, close) cancel the current Work, and close also schedules a model
 * release on the worker.
 */
package ai.welratec.typeless2;

import android.os.SystemClock;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class LingxiController {
    public final PreferenceListener preferenceListener;
    final LingxiTimings keyTimings = new LingxiTimings();
    public final LingxiCommitQueue commitQueue;
    final LingxiHistory history;
    public final VoiceImeService ime;
    /**
     * One thread with an unbounded queue: tasks run one at a time in submission order, and a
     * queued task that has not started can be dropped by clearing the queue.
     */
    public final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>());
    Model model = new SpeechBackendFactory();
    public Work current;
    /**
     * Incremented before use, so the first Work gets sequence 1.
     */
    public long sequenceCounter;
    public boolean applyingRerank;
    public String lastAbandonKey = "";
    public volatile boolean memoryLow;
    public volatile boolean modelLoaded;
    double lastCaptureMs;
    public boolean permittedAtSnapshot;
    long lastKeyStarted;
    public boolean closed;

    public LingxiController(VoiceImeService ime) {
        this.ime = ime;
        LingxiSettings.migrate(ime);
        history = new LingxiHistory(ime);
        commitQueue = new LingxiCommitQueue(ime.main::post);
        preferenceListener = new PreferenceListener(this, ime);
        LingxiSettings.preferences(ime).registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    public void freeze() {
        ime.candidates.segmentInteraction = true;
    }

    public void hidden() {
        cancel("field_closed");
        ime.keys.rerankContext = "";
    }

    public void lowMemory() {
        memoryLow = true;
        // Only schedules work while the engine exists and the controller is open, because execute
        // after shutdown is rejected by the executor.
        if (ime.bopomofo != null && !closed)
            worker.execute(new DeferredCallRunnable(3, this));
    }

    public void releaseModelIfPressured() {
        // Both flags are reset, so one low-memory signal releases the native model at most once.
        if (memoryLow) {
            LingxiNative.releaseModel();
            modelLoaded = false;
            memoryLow = false;
        }
    }

    public void close() {
        // Set first so permitted() fails and lowMemory stops scheduling before teardown.
        closed = true;
        cancel("service_destroyed");
        LingxiSettings.preferences(ime).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        // Tasks that are queued but not yet started are dropped. The release task added next still
        // runs, because shutdown lets tasks that were already submitted finish.
        worker.getQueue().clear();
        if (ime.bopomofo != null)
            worker.execute(new ModelReleaseTask(0));
        worker.shutdown();
    }

    public void hostSelectionChanged() {
        // Pending and queued commits are discarded along with the current Work.
        commitQueue.cancel();
        cancel("host_selection");
    }

    public void finishInput() {
        boolean endingHostComposition = ime.textComposition;
        // An active host composition is finished on its own, and the checks and rerank below are
        // skipped.
        if (endingHostComposition) {
            ime.finishTextComposition();
            return;
        }
        boolean sourceValid = permittedAtSnapshot
                && ime.composingConnection != null
                && !ime.composingText.isEmpty();
        if (sourceValid) {
            ExtractedTextRequest request = new ExtractedTextRequest();
            request.hintMaxChars = 2400;
            request.hintMaxLines = 20;
            ExtractedText extracted = ime.composingConnection.getExtractedText(request, 0);
            // A negative partialStartOffset marks a full text snapshot rather than a partial
            // change, so offsets into it can be used.
            if (extracted != null && extracted.text != null && extracted.partialStartOffset < 0) {
                // Converts the absolute origin to an index into the extracted text. For example,
                // origin 120, startOffset 100 and composing text of length 2 give start 20 and end
                // 22. A negative start means the composition lies before the extracted window and
                // is not checked.
                int start = ime.compositionOrigin - extracted.startOffset;
                int end = start + ime.composingText.length();
                // The editor no longer shows the composing text where it was placed.
                if (start >= 0 && (end > extracted.text.length()
                        || !extracted.text.subSequence(start, end).toString().equals(ime.composingText))) {
                    // Drops the Work and the local composition state and resets the engine, so
                    // nothing is committed onto text the editor removed.
                    cancel("composition_removed_by_editor");
                    ime.composingConnection = null;
                    ime.composingText = "";
                    ime.compositionOrigin = -1;
                    if (ime.bopomofo != null)
                        ime.bopomofoSnapshot = ime.bopomofo.reset();
                }
            }
        }
        // Pending commits run first, blocking until their awaited result is done.
        commitQueue.finishPending();
        if (!LingxiSettings.enabled(ime) || ime.bopomofo == null || ime.composingConnection == null
                || ime.composingText.isEmpty())
            return;
        Work work = current;
        // Blocks until the live Work finishes and merges its result through rerankSnapshot. The
        // time spent waiting goes to the commit-wait histogram.
        if (work != null && !work.cancelled && !work.applied) {
            long started = SystemClock.elapsedRealtimeNanos();
            try {
                rerankSnapshot(work, work.done.join());
            } catch (CompletionException | CancellationException ignored) {
            }
            history.commitWait((SystemClock.elapsedRealtimeNanos() - started) / 1_000_000d);
        }
        // Confirms the displayed composition only when there is no Work or the Work still matches
        // the field; a stale Work skips confirmation.
        if (permittedAtSnapshot && (work == null || isCurrent(work)))
            ime.keys.finishLifecycleComposition(ime.bopomofo.confirmDisplayed());
    }

    public boolean defer(boolean candidateLifecycle, Runnable followUp) {
        Work work = current;
        // The commit waits only for a live Work during a candidate commit while reranking is
        // permitted; otherwise wait is null and the queue commits at once.
        CompletableFuture<LingxiNative.Result> wait = candidateLifecycle && work != null && !work.cancelled
                && !work.applied
                && permitted() ? work.done : null;
        long started = SystemClock.elapsedRealtimeNanos();
        Runnable commit = new DispatchTask(this, candidateLifecycle, work, wait, started);
        return commitQueue.defer(wait, commit, followUp);
    }

    public void onEngineState(BopomofoEngine.Snapshot snapshot) {
        // Snapshots produced by applyResult itself are ignored, so they neither cancel the Work
        // being applied nor count as key latency.
        if (applyingRerank)
            return;
        // Measures the time from the last key start to this state once, then clears the mark so
        // the next snapshot is not counted again.
        if (lastKeyStarted > 0) {
            keyTimings.add((SystemClock.elapsedRealtimeNanos() - lastKeyStarted) / 1_000_000d);
            lastKeyStarted = 0;
        }
        // Any change makes the previous Work stale, even when this snapshot starts no new one.
        cancel("composition_changed");
        // Recorded before the empty-input return, so finishInput sees the permission of the latest
        // snapshot.
        permittedAtSnapshot = permitted();
        if (snapshot.rawInput.isEmpty())
            return;
        if (!permitted()) {
            recordAbandoned(!LingxiSettings.enabled(ime) ? "switch_off" : "excluded_field_or_mode");
            return;
        }
        if (snapshot.segments.isEmpty()) {
            recordAbandoned("no_full_path");
            return;
        }
        long captureStarted = SystemClock.elapsedRealtimeNanos();
        long task = ime.bopomofo.createRerankTask();
        lastCaptureMs = (SystemClock.elapsedRealtimeNanos() - captureStarted) / 1_000_000d;
        // A zero handle means the engine produced no task to rerank.
        if (task == 0) {
            recordAbandoned("model_limits_or_fixed_path");
            return;
        }
        // Clearing the key lets the next abandon be recorded even when its reason repeats the
        // previous one.
        lastAbandonKey = "";
        Work work = current = new Work(task, ime.epoch, ++sequenceCounter, snapshot.rawInput, snapshot.composing,
                ime.keys.rerankContext, ime.activeConnection, LingxiSettings.level(ime));
        // Drops any older Work still waiting in the queue; a task that is already running
        // continues.
        worker.getQueue().clear();
        worker.execute(new MultiTaskRunnable(this, work, 13));
    }

    public boolean waitingForCommit() {
        return commitQueue.waiting();
    }

    public boolean ready() {
        var work = current;
        // Also true once the future has failed or been cancelled, because isDone covers both
        // cases.
        return work == null || work.done.isDone();
    }

    public void cancel(String reason) {
        Work work = current;
        // current is cleared before the Work is closed, so isCurrent fails for that Work at once.
        current = null;
        if (work != null) {
            work.cancelled = true;
            work.context = "";
            LingxiNative.close(work.task);
            // cancel(false) completes the future by cancellation without interrupting the worker;
            // later joins on it throw CancellationException.
            work.done.cancel(false);
        }
    }

    public boolean isCurrent(Work work) {
        // The Work must still be current and not cancelled, in the same epoch and connection, with
        // the engine holding the same raw input. Its composing text must match the snapshot unless
        // the rerank was already applied, which changes that text.
        return work == current && !work.cancelled && ime.epoch == work.epoch
                && ime.activeConnection == work.connection
                && ime.bopomofoSnapshot != null && ime.bopomofoSnapshot.rawInput.equals(work.raw)
                && (ime.bopomofoSnapshot.composing.equals(work.engine) || work.applied);
    }

    public boolean permitted() {
        return !closed && LingxiSettings.enabled(ime) && ime.canEdit() && !ime.passwordField
                && ime.keyboardMode == VoiceImeService.KeyboardMode.BOPOMOFO
                && LingxiSettings.permitted(ime.getCurrentInputEditorInfo());
    }

    public void applyResult(Work work, LingxiNative.Result result, boolean forceCandidateUpdate) {
        // A forced update, as from beforeCommit, skips the permission, level and open-candidate
        // checks. An unforced update is dropped if the level changed after the Work began.
        if (!isCurrent(work) || !forceCandidateUpdate && !permitted()
                || !forceCandidateUpdate && work.level != LingxiSettings.level(ime))
            return;
        if (!forceCandidateUpdate && (ime.candidates.segmentInteraction || ime.candidates.candidatesExpanded
                || ime.candidates.candidateMenu != null))
            return;
        BopomofoEngine.Snapshot snapshot = rerankSnapshot(work, result);
        if (snapshot == null)
            return;
        // The selection is captured before applyBopomofo and restored after it for forced updates,
        // but only when start is not negative.
        int start = ime.candidates.selectedStart;
        int end = ime.candidates.selectedEnd;
        applyingRerank = true;
        // try/finally keeps the guard from sticking if applyBopomofo throws.
        try {
            ime.keys.applyBopomofo(snapshot, false);
        } finally {
            applyingRerank = false;
        }
        if (forceCandidateUpdate && start >= 0) {
            ime.candidates.selectedStart = start;
            ime.candidates.selectedEnd = end;
        }
    }

    public BopomofoEngine.Snapshot rerankSnapshot(Work work, LingxiNative.Result result) {
        if (!isCurrent(work) || work.applied)
            return null;
        // Marked applied before the status check, so a failed or empty result still consumes the
        // Work and later calls return null.
        work.applied = true;
        // An index of 0 is treated as having nothing to apply.
        if (!"ok".equals(result.status) || result.index == 0)
            return null;
        var snapshot = ime.bopomofo.applyRerank(work.task);
        // An unchanged composition is not logged as an override.
        if (snapshot.composing.equals(work.engine))
            return null;
        history.override(result.before, result.after, result.milliseconds, work.level);
        return snapshot;
    }

    public void beforeCommit() {
        var work = current;
        // There is nothing to wait for when the Work is gone, already settled, or reranking is no
        // longer permitted.
        if (work == null || work.cancelled || work.applied || !permitted())
            return;
        long started = SystemClock.elapsedRealtimeNanos();
        try {
            applyResult(work, work.done.join(), true);
        } catch (CompletionException | CancellationException ignored) {
        }
        history.commitWait((SystemClock.elapsedRealtimeNanos() - started) / 1_000_000d);
    }

    // Records each abandon reason once per level until it changes.
    public void recordAbandoned(String reason) {
        // For example, reason no_full_path at the balanced level gives the key
        // balanced:no_full_path.
        String key = LingxiSettings.level(ime).id + ":" + reason;
        if (!key.equals(lastAbandonKey)) {
            history.abandoned(reason, 0d, LingxiSettings.level(ime));
            lastAbandonKey = key;
        }
    }

    public static final class Work {
        final String raw;
        final long task;
        final long epoch;
        final long sequence;
        final String engine;
        String context;
        final InputConnection connection;
        final LingxiLevel level;
        /**
         * Carries the model result for this Work; cancel cancels it.
         */
        final CompletableFuture<LingxiNative.Result> done = new CompletableFuture<>();
        /**
         * Milliseconds since boot, unlike the nanosecond timings the controller uses elsewhere.
         */
        final long started;
        /**
         * Volatile, so a write on one thread is visible to readers on other threads.
         */
        volatile boolean applied;
        volatile boolean cancelled;

        public Work(long task, long epoch, long sequence, String raw, String engine, String context,
                InputConnection connection, LingxiLevel level) {
            this.task = task;
            this.epoch = epoch;
            this.sequence = sequence;
            this.raw = raw;
            this.engine = engine;
            this.context = context;
            this.connection = connection;
            this.level = level;
            started = SystemClock.elapsedRealtime();
        }
    }

    public interface Model {
        /**
         * Same shape as LingxiNative.run: a native task handle, the context text and a level.
         */
        LingxiNative.Result run(long task, String context, LingxiLevel level);
    }
}
