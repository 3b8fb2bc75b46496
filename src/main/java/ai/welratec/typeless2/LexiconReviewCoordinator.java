/*
 * Coordinates what the input method learns from typing, voice dictation and Chinese candidate
 * choices. Host supplies the live editor state. readObservation turns that state into
 * EditorObservation snapshots, reusing one for 250 ms. observeTypingSnapshot feeds those snapshots
 * into TypingCorrectionBuffer, and processTypingMessages then sends pending correction messages
 * one at a time on the single lexiconWorker thread. Voice edits are tracked by
 * VoiceCorrectionTracker and Chinese choices by chineseChoices and typedSentence; both are turned
 * into submissions and dispatched after an idle delay or when the text is cleared. Worker results
 * come back through postMain, which drops them once the host is destroyed. Field state must be
 * opened by startTypingField and closed by finishTypingField or closeTypingSnapshots.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Owns IME-level learning/review lifecycle.
 */
final class LexiconReviewCoordinator {
    /**
     * Callbacks into the input method service, polled for editor state on every observation. The
     * default hasUnfinishedComposition treats any non-empty composing text as unfinished, and
     * onTypingLexiconChanged falls back to onLexiconChanged unless overridden.
     */
    public interface Host {
        boolean destroyed();
        boolean active();
        boolean canEdit();
        EditorInfo editorInfo();
        String composingText();
        InputConnection connection();
        int selectionStart();
        int selectionEnd();
        long epoch();
        void publishStatus(String message);
        void onLexiconChanged();
        EnglishSuggestions dictionary();
        default boolean hasUnfinishedComposition() {
            return !composingText().isEmpty();
        }
        default void onTypingMessageComplete() {}
        default void onTypingReviewChanged(boolean hasPending) {}
        default void onTypingObservation(EditorObservation observation, boolean externalEdit) {}
        default void onTypingLexiconChanged() { onLexiconChanged(); }
    }
    /**
     * Immutable snapshot built on the main thread and read on lexiconWorker. learningGeneration
     * pins the lexicon generation at creation, so dispatchVoiceReview and runVoiceReview can tell
     * whether the lexicon was cleared in between. A negative profileGeneration means no profile
     * upload is sent.
     */
    public static final class VoiceReviewSubmission {
        final String original;
        final String sentence;
        final PersonalLexicon lexicon;
        final long learningGeneration;
        final long profileGeneration;
        public VoiceReviewSubmission(
                String original,
                String sentence,
                PersonalLexicon lexicon,
                long profileGeneration
        ) {
            this.original = original;
            this.sentence = sentence;
            this.lexicon = lexicon;
            // Without a lexicon the submission carries only the profile upload.
            learningGeneration = lexicon == null ? -1L : lexicon.generation();
            this.profileGeneration = profileGeneration;
        }
    }
    /**
     * Same generation pinning as VoiceReviewSubmission. Within this class, dispatchChineseReview
     * reads only sentence and profileGeneration, so a submission with a negative profileGeneration
     * sends nothing.
     */
    public static final class ChineseReviewSubmission {
        final String sentence;
        final List<LexiconReviewClient.Event> events;
        final PersonalLexicon lexicon;
        final EnglishSuggestions dictionary;
        final long learningGeneration;
        final long profileGeneration;
        public ChineseReviewSubmission(
                String sentence,
                List<LexiconReviewClient.Event> events,
                PersonalLexicon lexicon,
                EnglishSuggestions dictionary,
                long profileGeneration
        ) {
            this.sentence = sentence;
            this.events = events;
            this.lexicon = lexicon;
            this.dictionary = dictionary;
            learningGeneration = lexicon == null ? -1L : lexicon.generation();
            this.profileGeneration = profileGeneration;
        }
    }
    /**
     * Delay after the last voice edit before voiceReviewIdle runs submitVoiceReview; each new
     * change restarts it.
     */
    private static final long VOICE_REVIEW_IDLE_MS = 180_000L;
    /**
     * Idle delay after the last Chinese choice or typed edit before chineseReviewIdle submits the
     * sentence.
     */
    private static final long CHINESE_REVIEW_IDLE_MS = 180_000L;
    /**
     * Maximum age of the first collected choice. A choice arriving more than 300000 ms after the
     * first one clears the batch before it is added.
     */
    private static final long CHINESE_REVIEW_WINDOW_MS = 300_000L;
    private final Context context;
    private final Handler main;
    private final PersonalLexicon personal;
    private final Host host;
    /**
     * Accumulates committed words between flushes. recordCommittedUse and finishCommittedUse turn
     * its output into personal.recordUses calls.
     */
    private final TypedLexiconUsage typedUsage = new TypedLexiconUsage();
    /**
     * Recent candidate choices, at most 24. recordChineseChoice drops the oldest when full, and
     * clearChineseReview empties the list after each take.
     */
    final List<LexiconReviewClient.Event> chineseChoices = new ArrayList<>();
    /**
     * A single thread, so typing and voice reviews run strictly one after another in submission
     * order. It shares typingCorrections and personal with the main thread.
     */
    final ExecutorService lexiconWorker = Executors.newSingleThreadExecutor();
    final TypedSentenceTracker typedSentence = new TypedSentenceTracker();
    /**
     * Main-thread flag that allows one typing review at a time. processTypingMessages sets it, and
     * it is cleared by finishTypingReview, posted from the worker's finally block, or when the
     * executor rejects the task.
     */
    private boolean typingReviewInFlight;
    final TypingCorrectionBuffer typingCorrections;
    /**
     * Buffer key of the open field, or empty when typing is not being collected; canCollectTyping
     * treats an empty key as collection being off.
     */
    private String typingField = "";
    /**
     * Identifies the current extracted-text monitor; onExtractedUpdate ignores updates with any
     * other token. It is reset to 0 whenever a field is opened or closed, until a read succeeds.
     */
    private int typingMonitorToken;
    /**
     * Last snapshot that was not phonetic; finishTypingField falls back to it when the closing
     * editor can no longer be read.
     */
    private EditorObservation finalTypingObservation;
    /**
     * Together with manualDelete, this marks a snapshot taken within 750 ms of a backward edit as
     * manual activity in observeTypingSnapshot.
     */
    private long lastTypingInputAt;
    private boolean manualDelete;
    /**
     * Uptime of the last accepted extracted update. selectionCheck compares it with the time it
     * was scheduled, to skip a reread that an update has already superseded.
     */
    private long extractedAt;
    /**
     * Label handed to the buffer when a message completes. selectionCheck switches it to the
     * reread label only for the duration of its own observation.
     */
    private String completionPath = "cleared while open";
    /**
     * Base that EditorObservation.update applies each extracted-text delta to. It is replaced by
     * every fresh read in readObservation.
     */
    private EditorObservation extractedTypingObservation;
    /**
     * Result cached by readObservation. It is reused while the connection is unchanged and less
     * than 250 ms have passed.
     */
    EditorObservation editorObservation;
    VoiceCorrectionTracker voiceCorrection;
    /**
     * Held as a field so removeCallbacks can cancel the same instance that was posted.
     */
    final Runnable typedObserver = this::observeEditor;
    /**
     * Cache key for readObservation. Setting observedConnection to null or lastObservationAt to 0
     * forces the next call to read the editor again.
     */
    InputConnection observedConnection;
    int observedSelectionStart;
    int observedSelectionEnd;
    long lastObservationAt;
    /**
     * Ensures the voice-edit notice is published at most once per correction;
     * waitForVoiceReplacement also sets it.
     */
    boolean voiceCorrectionNoticed;
    /**
     * Set once the corrected text became EMPTY. After that, a CLEARED observation waits instead of
     * submitting, and takeVoiceReview refuses to build a submission.
     */
    boolean voiceCorrectionEditInProgress;
    /**
     * Whether the selection was a range at the last non-empty typed window. It is passed on as an
     * external-edit hint.
     */
    boolean typedSelectionWasRange;
    /**
     * While true, readObservation returns null and the observers stop. It is set by
     * pauseForHostSelection or when a field opens with a range selection, and cleared by
     * resumeForInput.
     */
    boolean hostSelectionPaused;
    /**
     * Profile store generations captured when a sentence or voice correction begins; -1 means
     * profile upload was not allowed at that moment.
     */
    long typedProfileGeneration = -1L;
    long voiceProfileGeneration = -1L;
    /**
     * Uptime of the first choice in the current batch, or 0 when the batch is empty.
     */
    long chineseFirstChoiceAt;
    final Runnable chineseReviewIdle = this::submitChineseReview;
    final Runnable voiceReviewIdle = this::submitVoiceReview;
    /**
     * Every create is paired with a done call, either in a finally block or on the rejection path,
     * so no request stays registered.
     */
    final ReviewRequests reviewRequests = new ReviewRequests();

    /**
     * Uses the buffer returned by TypingCorrectionStore.get(context).
     */
    public LexiconReviewCoordinator(Context context, Handler main, PersonalLexicon personal, Host host) {
        this(
                context,
                main,
                personal,
                host,
                TypingCorrectionStore.get(context)
        );
    }

    /**
     * Stores its collaborators only; nothing is observed until startTypingField is called.
     */
    public LexiconReviewCoordinator(
            Context context,
            Handler main,
            PersonalLexicon personal,
            Host host,
            TypingCorrectionBuffer typingCorrections
    ) {
        this.context = context;
        this.main = main;
        this.personal = personal;
        this.host = host;
        this.typingCorrections = typingCorrections;
    }

    /**
     * Closes the field after one last editor read.
     */
    public void finishTypingField() {
        finishTypingField(true);
    }

    /**
     * Flushes usage counts and cancels any debounced save. When collecting, it feeds one final
     * snapshot to the buffer, preferring a fresh read and falling back to finalTypingObservation.
     * It then hides the field's buffer state, resets all field state, saves and reschedules
     * hidden-field review. With readEditor false no snapshot is observed, because snapshot stays
     * null and the fallback is skipped.
     */
    private void finishTypingField(boolean readEditor) {
        finishCommittedUse();
        main.removeCallbacks(typingSave);
        if (canCollectTyping()) {
            EditorObservation snapshot = null;
            if (readEditor && host.connection() != null) {
                try {
                    // Zeroing the timestamp makes now - 0 >= 250 true, so readObservation bypasses
                    // its cache.
                    lastObservationAt = 0L;
                    snapshot = readObservation();
                } catch (RuntimeException ignored) {
                    // A closing editor can already be invalid; retain the last cached snapshot.
                }
            }
            if (readEditor && snapshot == null) {
                snapshot = finalTypingObservation;
            }
            if (snapshot != null) {
                observeTypingSnapshot(snapshot);
            }
        }
        // hide needs the key of a field that was actually open; the key is cleared right after.
        if (!typingField.isEmpty()) {
            typingCorrections.hide(typingField);
        }
        typingField = "";
        typingMonitorToken = 0;
        finalTypingObservation = null;
        extractedTypingObservation = null;
        // Saved even when nothing was collected, so the hide and any completed state are
        // persisted.
        typingCorrections.save();
        scheduleHiddenTyping();
    }

    public void startTypingField(EditorInfo info) {
        startTypingField(info, false);
    }

    public void startTypingField(EditorInfo info, boolean preserveExistingSelection) {
        startTypingField(info, preserveExistingSelection, false);
    }

    /**
     * Pauses observation when the field opens with a range selection, or keeps an existing pause
     * when preserveExistingSelection is true. For example, initialSelStart 3 and initialSelEnd 7
     * pause; 5 and 5 do not; -1 never does.
     */
    public void startTypingField(EditorInfo info, boolean preserveExistingSelection, boolean restartObserver) {
        hostSelectionPaused = preserveExistingSelection && hostSelectionPaused
                || info != null && info.initialSelStart >= 0 && info.initialSelStart != info.initialSelEnd;
        // Field state is reset before the permission check, so a field that forbids learning
        // leaves typingField empty and collection off.
        typingField = "";
        typingMonitorToken = 0;
        finalTypingObservation = null;
        extractedTypingObservation = null;
        if (personal == null || !personal.enabled() || !PersonalLexicon.permitsLearning(info)) {
            return;
        }
        // The same four editor properties build the key in beforeTypingField and dictationTiming,
        // so all three address the same buffer entry.
        typingField = TypingCorrectionBuffer.fieldKey(
                info.packageName,
                info.fieldId,
                info.fieldName,
                info.hintText == null ? null : info.hintText.toString()
        );
        manualDelete = false;
        // Lets a restarted observer read the editor immediately, even within 250 ms on the same
        // connection.
        if (restartObserver) {
            lastObservationAt = 0L;
            observedConnection = null;
        }
        // While paused this returns null, so the token and snapshots stay unset and the buffer is
        // not opened, although typingField is already set.
        EditorObservation snapshot = readObservation();
        if (snapshot != null) {
            typingMonitorToken = EditorObservation.monitorToken(host.connection());
            finalTypingObservation = snapshot;
            extractedTypingObservation = snapshot;
        }
        if (snapshot != null) {
            typingCorrections.open(
                    typingField,
                    snapshot.text,
                    snapshot.offset,
                    preserveExistingSelection
            );
        }
        // After opening, any fields whose hide delay has passed are completed, persisted and
        // queued for review.
        typingCorrections.completeHiddenFields();
        typingCorrections.save();
        processTypingMessages();
        scheduleHiddenTyping();
        changedTypingUi();
    }

    /**
     * All four conditions are rechecked on every call, because the host's editorInfo can change
     * while typingField is still set.
     */
    private boolean canCollectTyping() {
        return personal != null && personal.enabled() && !typingField.isEmpty()
                && PersonalLexicon.permitsLearning(host.editorInfo());
    }

    private void changedTypingUi() {
        host.onTypingReviewChanged(false);
    }

    /**
     * Drops the callback once the host is destroyed, so a delayed retry cannot touch a torn-down
     * service.
     */
    private void runMainDelayed(Runnable callback) {
        if (!host.destroyed()) {
            callback.run();
        }
    }

    private void publishVoiceStaleNotice() {
        host.publishStatus(context.getString(R.string.ime_text_234));
    }

    private void reviewHiddenFields() {
        reviewHiddenTypingFields();
    }

    /**
     * Every postMain callback passes through here, so worker results arriving after teardown are
     * discarded.
     */
    private void runMainGuarded(Runnable callback) {
        if (!host.destroyed()) {
            callback.run();
        }
    }

    /**
     * Runs on the main thread after each typing worker task. A new message is started only when
     * the worker marked the attempt retryable; otherwise the next trigger, such as a snapshot
     * change, starts it.
     */
    private void finishTypingReview(boolean scheduleNext) {
        typingReviewInFlight = false;
        if (scheduleNext) {
            processTypingMessages();
        }
    }

    /**
     * Notifies a lexicon change only when something was learned, always refreshes the review UI,
     * and publishes the maintenance status when it is not empty.
     */
    private void finishTypingLexicon(boolean learned, String status) {
        if (learned) {
            host.onTypingLexiconChanged();
        }
        host.onTypingReviewChanged(false);
        if (!status.isEmpty()) {
            host.publishStatus(status);
        }
    }

    private void refreshTypingReview() {
        host.onTypingReviewChanged(false);
    }
    private void notifyTypingReviewActive() {
        host.onTypingReviewChanged(true);
    }
    private void publishVoiceQueuedNotice() {
        host.publishStatus(context.getString(R.string.ime_text_233));
    }
    private void publishVoiceFailedNotice() {
        host.publishStatus(context.getString(R.string.ime_text_237));
    }

    /**
     * Runs on lexiconWorker. It queries the voice review, rechecks that the lexicon is still
     * enabled and at the pinned generation, applies removals and edits, then proposes each
     * permitted word. It rebuilds the Chinese index if anything changed and posts one status. Any
     * exception, including one from request.check, posts the failure notice, and the request is
     * always released.
     */
    private void runVoiceReview(
            VoiceReviewSubmission submission,
            Network.Request request
    ) {
        postMain(this::publishVoiceQueuedNotice);
        try {
            LexiconReviewClient.ReviewResult review = LexiconReviewClient.reviewVoice(
                    context.getApplicationContext(),
                    submission.original,
                    submission.sentence,
                    request
            );
            // Checked after the call returns, so the result is not applied if the request has
            // ended in a failed state.
            request.check();
            if (!submission.lexicon.enabled()
                    || submission.lexicon.generation() != submission.learningGeneration) {
                // The lexicon was disabled or cleared since submission; apply nothing.
                postMain(this::publishVoiceStaleNotice);
                return;
            }
            // Collects only the words that proposeVoice accepted; they feed both the status text
            // and the change decision.
            ArrayList<String> added = new ArrayList<>();
            boolean changed = submission.lexicon.applyReviewChanges(review);
            for (LexiconReviewClient.VoiceWord word : review.words) {
                if (review.permitsAddition(word.word)
                        && submission.lexicon.proposeVoice(word.word, word.reading,
                                word.category, word.description, word.mistake)) {
                    added.add(word.word);
                }
            }
            // The index is rebuilt here on the worker thread, before the main thread is told about
            // the change.
            if (changed || !added.isEmpty()) {
                submission.lexicon.prepareChineseIndex();
            }
            // Captured on the worker so the posted lambda does not touch the lexicon's maintenance
            // state.
            String maintenance = submission.lexicon.peekMaintenanceStatus();
            postMain(() -> {
                // A non-empty maintenance status wins. Otherwise, with nothing added, a plain
                // result message is shown; with additions, a prefix chosen by reviewSuggestions is
                // followed by the words joined with "、". For example, additions A and B give
                // prefix + "A、B".
                String status = maintenance.isEmpty()
                        ? added.isEmpty()
                        ? context.getString(R.string.ime_text_220)
                        : (submission.lexicon.reviewSuggestions()
                                ? context.getString(R.string.ime_text_235)
                                : context.getString(R.string.ime_text_236))
                                + TextUtils.join("、", added)
                        : maintenance;
                host.publishStatus(status);
                if (!host.destroyed() && (changed || !added.isEmpty())) {
                    host.onLexiconChanged();
                }
            });
        } catch (Exception error) {
            postMain(this::publishVoiceFailedNotice);
        } finally {
            reviewRequests.done(request);
        }
    }

    // Pairs whose text did not change carry no correction.
    static boolean isUnchangedPair(TypingCorrectionBuffer.Pair pair) {
        return pair.before.equals(pair.after);
    }

    /**
     * Single entry point that turns an editor snapshot into buffer state. Snapshots are ignored
     * while collection is off or while phonetic preedit appears in either the composing text or
     * the snapshot. An armed clear is confirmed first; then an emptied field completes the current
     * message; otherwise the snapshot is observed normally.
     */
    private void observeTypingSnapshot(EditorObservation snapshot) {
        if (!canCollectTyping()
                || snapshot == null
                || PhoneticPreedit.containsPhonetic(host.composingText())
                || PhoneticPreedit.containsPhonetic(snapshot.text)) {
            return;
        }
        // For example, a backward edit at uptime 1000 and a snapshot at 1500 count as manual
        // activity, which skips clear confirmation and completion; at 1750 it no longer counts.
        boolean manualActivity = manualDelete
                && SystemClock.uptimeMillis() - lastTypingInputAt < 750L;
        boolean changed = !manualActivity && typingCorrections.confirmClear(
                typingField,
                snapshot.text,
                snapshot.offset,
                completionPath
        );
        // An empty editor with the caret at 0, while the buffer still holds text, completes the
        // current message along completionPath.
        if (!changed && !manualActivity && snapshot.offset == 0 && snapshot.text.isEmpty()
                && !typingCorrections.text(typingField).isEmpty()) {
            typingCorrections.completeCurrent(typingField, completionPath);
            changed = true;
        } else if (!changed) {
            changed = typingCorrections.observe(typingField, snapshot.text, snapshot.offset, manualActivity);
        }
        // A completed or changed message is saved immediately and review starts at once. An
        // unchanged snapshot only restarts the 2-second debounced save.
        if (changed) {
            host.onTypingMessageComplete();
            typingCorrections.save();
            processTypingMessages();
            changedTypingUi();
        } else {
            scheduleTypingSave();
        }
    }

    private void postMain(Runnable callback) {
        main.post(() -> runMainGuarded(callback));
    }

    private void postMainDelayed(Runnable callback, long delayMillis) {
        main.postDelayed(() -> runMainDelayed(callback), delayMillis);
    }

    /**
     * Starts at most one review, for the first pending message. It does nothing while another is
     * in flight, after teardown, or when the lexicon is off. The buffer, lexicon and phrase-store
     * generations are captured on the main thread so the worker can reject a result made stale by
     * a clear. A rejected executor clears the in-flight flag, leaving the message pending.
     */
    private void processTypingMessages() {
        if (typingReviewInFlight || host.destroyed() || personal == null || !personal.enabled()) {
            return;
        }
        List<TypingCorrectionBuffer.Message> pending = typingCorrections.pending();
        if (pending.isEmpty()) {
            return;
        }
        TypingCorrectionBuffer.Message message = pending.get(0);
        typingReviewInFlight = true;
        long typingGeneration = typingCorrections.generation();
        long learningGeneration = personal.generation();
        long phraseClearGeneration = UserPhraseStore.get(context).clearGeneration();
        try {
            lexiconWorker.execute(() -> {
                Network.Request request = null;
                boolean retryable = false;
                try {
                    // Only pairs whose text changed are sent to the dictionary lookup.
                    ArrayList<TypingCorrectionBuffer.Pair> candidates = new ArrayList<>(message.pairs);
                    candidates.removeIf(pair -> isUnchangedPair(pair));
                    List<TypingCorrectionBuffer.Pair> unknown = TypingDictionary.unknown(context, candidates);
                    UserPhraseStore phrases = UserPhraseStore.get(context);
                    // Every message pair that TypingDictionary did not return as unknown is
                    // recorded as excluded.
                    for (TypingCorrectionBuffer.Pair pair : message.pairs) {
                        if (!unknown.contains(pair)) {
                            typingCorrections.excluded(message, pair, "dictionary word");
                        }
                    }
                    // Blocked phrases are checked before lexicon entries, so a blocked phrase is
                    // reported as blocked even if it is also in the lexicon. Lexicon entries are
                    // looked up under the "zh:" prefix.
                    unknown.removeIf(pair -> {
                        String reason = phrases.model.excluded(pair.after)
                                ? "blocked"
                                : personal.entries().contains("zh:" + pair.after) ? "in lexicon" : "";
                        if (!reason.isEmpty()) {
                            typingCorrections.excluded(message, pair, reason);
                        }
                        return !reason.isEmpty();
                    });
                    // This return leaves retryable false: the message stays pending and is not
                    // retried immediately. When unknown is empty, the message still goes through
                    // start and review.
                    if (!unknown.isEmpty() && !SpeechSettings.liveSelfHostedUpload(context)) {
                        // Without live self-hosted upload the message is not sent.
                        return;
                    }
                    // A buffer change since dispatch, or a refused start, ends the attempt as
                    // retryable, so finishTypingReview immediately tries the next pending message.
                    if (typingGeneration != typingCorrections.generation()
                            || !typingCorrections.start(message, unknown)) {
                        retryable = true;
                        typingCorrections.save();
                        postMain(this::changedTypingUi);
                        return;
                    }
                    typingCorrections.save();
                    // The request exists only from here on, so failures before this point report
                    // that nothing may have been accepted.
                    request = reviewRequests.create(context.getApplicationContext());
                    LexiconReviewClient.TypingResult review = LexiconReviewClient.reviewTyping(
                            context.getApplicationContext(),
                            message,
                            request,
                            (route, payload) -> {
                                // The generation, enabled and upload checks are repeated at send
                                // time. Throwing cancels the upload through the catch block, which
                                // marks the message failed; otherwise the route and payload are
                                // recorded as sent.
                                if (typingGeneration != typingCorrections.generation()
                                        || !personal.enabled()
                                        || !SpeechSettings.liveSelfHostedUpload(context)) {
                                    throw new CancellationException();
                                }
                                typingCorrections.sent(message, route, payload);
                                typingCorrections.save();
                                postMain(this::notifyTypingReviewActive);
                            }
                    );
                    request.check();
                    if (!personal.enabled() || personal.generation() != learningGeneration
                            || typingGeneration != typingCorrections.generation()
                            || phrases.clearGeneration() != phraseClearGeneration) {
                        // The lexicon, the buffer or the phrase store changed meanwhile; the review is stale.
                        return;
                    }
                    // Removals and edits from the review are applied first; the loop below then
                    // learns new words pair by pair.
                    boolean learned = personal.applyReviewChanges(review);
                    // Insertion order keeps verdicts in the order of the message's pairs.
                    Map<String, TypingCorrectionBuffer.Verdict> shown = new LinkedHashMap<>();
                    for (TypingCorrectionBuffer.Pair pair : message.pairs) {
                        // Decides whether a short word for this pair may be learned, using its
                        // category and whether a full name was proposed for it.
                        boolean shortDisplayed = pair.admitShort(
                                review.categories.getOrDefault(pair.key(), ""),
                                review.proposedFullNames.contains(pair.key())
                        );
                        // A pair with neither a given name nor a full name counts as unresolved
                        // until a matching word is found below.
                        boolean unresolved = !review.givenNames.containsKey(pair.key()) && review.fullNames.get(pair.key()) == null;
                        boolean proposed = false;
                        // A review word matches a pair only when both the text and the reading
                        // agree. A match that is not admitted for short display still marks the
                        // pair resolved but learns nothing.
                        for (LexiconReviewClient.VoiceWord word : review.words) {
                            if (pair.after.equals(word.word) && pair.reading.equals(word.reading)) {
                                if (!shortDisplayed) {
                                    unresolved = false;
                                    continue;
                                }
                                // Recheck the blocklist under the store lock before learning.
                                synchronized (phrases) {
                                    // The buffer generation is rechecked inside the lock, so a
                                    // clear that raced the network call stops learning.
                                    if (!phrases.model.excluded(word.word)
                                            && typingGeneration == typingCorrections.generation()
                                            && personal.learnReviewed(word, review) != null) {
                                        phrases.acceptReview(word.reading, word.word);
                                        learned = true;
                                        proposed = true;
                                    }
                                    unresolved = false;
                                }
                            }
                        }
                        String fullName = "";
                        String fullReading = "";
                        // A full name is learned under the same lock and blocklist checks as short
                        // words, and only for a resolved pair.
                        if (!unresolved && review.fullNames.get(pair.key()) != null) {
                                synchronized (phrases) {
                                    LexiconReviewClient.VoiceWord full = review.fullNames.get(pair.key());
                                    if (!phrases.model.excluded(full.word)
                                            && typingGeneration == typingCorrections.generation()
                                            && personal.learnReviewed(full, review) != null) {
                                    phrases.acceptReview(full.reading, full.word);
                                    fullName = full.word;
                                    fullReading = full.reading;
                                    learned = true;
                                    proposed = true;
                                    }
                                }
                        }
                                String givenName = "";
                                String givenReading = "";
                                LexiconReviewClient.VoiceWord given = review.givenNames.get(pair.key());
                                // The given name is handled independently of the full name, so one
                                // pair can learn both.
                                if (!unresolved && given != null) {
                                    synchronized (phrases) {
                                        if (!phrases.model.excluded(given.word)
                                                && typingGeneration == typingCorrections.generation()
                                                && personal.learnReviewed(given, review) != null) {
                                            phrases.acceptReview(given.reading, given.word);
                                            givenName = given.word;
                                            givenReading = given.reading;
                                            learned = true;
                                            proposed = true;
                                        }
                                    }
                                }
                        // Each verdict records the time, whether anything was learned, the note
                        // and the category. Learned names and readings are empty strings when
                        // nothing was learned.
                        shown.put(pair.key(), new TypingCorrectionBuffer.Verdict(typingCorrections.now(),
                                proposed, review.notes.getOrDefault(pair.key(), ""),
                                review.categories.getOrDefault(pair.key(), ""), fullName, fullReading,
                                givenName, givenReading));
                    }
                    // Persisting the verdicts and then marking the attempt retryable lets the next
                    // pending message start right away.
                    typingCorrections.reviewed(message, shown, review.response);
                    typingCorrections.save();
                    retryable = true;
                    if (learned) {
                        personal.prepareChineseIndex();
                    }
                    // Captured as effectively final locals for the main-thread lambda.
                    String status = personal.peekMaintenanceStatus();
                    boolean changed = learned;
                    postMain(() -> finishTypingLexicon(changed, status));
                } catch (Exception ignored) {
                    // Any failure, including cancellation from the send callback, marks the
                    // message failed. The may-have-been-accepted flag is reported only when a
                    // request was actually created.
                    typingCorrections.failed(message,
                            request != null && request.acceptance().mayHaveBeenAccepted());
                    typingCorrections.save();
                    postMain(this::refreshTypingReview);
                } finally {
                    if (request != null) {
                        reviewRequests.done(request);
                    }
                    boolean schedule = retryable;
                    postMain(() -> finishTypingReview(schedule));
                }
            });
        } catch (RejectedExecutionException unavailable) {
            // The task never ran, so nothing else would clear the flag.
            typingReviewInFlight = false;
        }
    }

    /**
     * Target of typingSave, the 2-second debounced save.
     */
    private void saveTypingSnapshot() {
        typingCorrections.save();
    }

    // Static forms called by CoordinatorTask, CoordinatorTask2, KeyGridTextRunnable and ActionRunnable.
    static void runMainGuarded(LexiconReviewCoordinator c, Runnable callback) { c.runMainGuarded(callback); }
    static void runMainDelayed(LexiconReviewCoordinator c, Runnable callback) { c.runMainDelayed(callback); }
    static void finishTypingReview(LexiconReviewCoordinator c, boolean scheduleNext) { c.finishTypingReview(scheduleNext); }
    static void notifyTypingUi(LexiconReviewCoordinator c) { c.changedTypingUi(); }
    static void refreshTypingReview(LexiconReviewCoordinator c) { c.refreshTypingReview(); }
    static void storeTypingSnapshot(LexiconReviewCoordinator c) { c.saveTypingSnapshot(); }
    static void notifyTypingReviewActive(LexiconReviewCoordinator c) { c.notifyTypingReviewActive(); }
    static void publishVoiceQueuedNotice(LexiconReviewCoordinator c) { c.publishVoiceQueuedNotice(); }
    static void publishVoiceStaleNotice(LexiconReviewCoordinator c) { c.publishVoiceStaleNotice(); }
    static void publishVoiceFailedNotice(LexiconReviewCoordinator c) { c.publishVoiceFailedNotice(); }
    static void reviewHiddenFields(LexiconReviewCoordinator c) { c.reviewHiddenFields(); }
    static void finishTypingLexicon(LexiconReviewCoordinator c, boolean learned, String status) { c.finishTypingLexicon(learned, status); }
    static void runVoiceReview(LexiconReviewCoordinator c, VoiceReviewSubmission submission, Network.Request request) {
        c.runVoiceReview(submission, request);
    }

    /**
     * Keeps at most one pending hidden-field review. hiddenDelay returns Long.MAX_VALUE when
     * nothing is waiting to be reviewed.
     */
    private void scheduleHiddenTyping() {
        main.removeCallbacks(typingHidden);
        long delay = typingCorrections.hiddenDelay();
        if (delay != Long.MAX_VALUE) {
            main.postDelayed(typingHidden, delay);
        }
    }

    /**
     * Debounces saves: each call restarts the 2000 ms timer, so calls at 0 and 1500 save once at
     * 3500.
     */
    private void scheduleTypingSave() {
        if (!canCollectTyping()) {
            return;
        }
        main.removeCallbacks(typingSave);
        main.postDelayed(typingSave, 2000L);
    }

    /**
     * Derives a reading key for a single committed character from the raw key code. A trailing '
     * ', '6', '3', '4' or '7' maps to tone 1 through 5 and is stripped; any other last character
     * gives tone 0 and is kept. Corrected input, empty input, an empty or over-4-character
     * remainder, or a character outside the allowed set gives "". For example, "ji3" gives "ji:3",
     * "ji" gives "ji:0", and "3" gives "".
     */
    public static String selectedSingleReading(String code, boolean corrected) {
        if (corrected || code == null || code.isEmpty()) {
            return "";
        }
        char last = code.charAt(code.length() - 1);
        char tone = '0';
        if (last == ' ') tone = '1';
        else if (last == '6') tone = '2';
        else if (last == '3') tone = '3';
        else if (last == '4') tone = '4';
        else if (last == '7') tone = '5';
        if (tone != '0') {
            code = code.substring(0, code.length() - 1);
        }
        if (code.isEmpty() || code.length() > 4) {
            return "";
        }
        for (int index = 0; index < code.length(); index++) {
            if ("1qaz2wsxedcrfv5tgbyhnujm8ik,9ol.0p;/-".indexOf(code.charAt(index)) < 0) {
                return "";
            }
        }
        return code + ":" + tone;
    }

    /**
     * Called before a new field opens. If that field forbids learning, its buffered data is
     * forgotten and a matching current key is dropped. The current field is then closed without
     * reading the editor, so a field that is being replaced is not read.
     */
    public void beforeTypingField(EditorInfo info) {
        if (info != null && !PersonalLexicon.permitsLearning(info)) {
            String field = TypingCorrectionBuffer.fieldKey(
                    info.packageName,
                    info.fieldId,
                    info.fieldName,
                    info.hintText == null ? null : info.hintText.toString()
            );
            typingCorrections.forget(field);
            if (typingField.equals(field)) {
                typingField = "";
            }
        }
        finishTypingField(false);
    }

    /**
     * Starts tracking a dictated span. Any previous voice correction is cleared first. Nothing is
     * tracked when no learning or upload applies, and an original longer than 240 characters only
     * sets a status. The idle timer is posted up front only when profile upload is allowed;
     * otherwise it starts once a change is observed. refreshPendingVoiceCorrection then retries
     * while the editor has not caught up.
     */
    public void beginVoiceCorrection(
            InputConnection connection,
            int originalStart,
            String original
    ) {
        clearVoiceReview();
        if (!collectsCompletedText()
                || !PersonalLexicon.permitsLearning(host.editorInfo())) {
            return;
        }
        if (original.length() > 240) {
            VoiceReviewStatus.set(context, context.getString(R.string.ime_text_222));
            return;
        }
        // Reads the given connection directly, bypassing the pause and the throttle, then records
        // the cache key so readObservation reuses this snapshot for 250 ms.
        editorObservation = EditorObservation.read(connection, host.selectionStart());
        observedConnection = host.connection();
        observedSelectionStart = host.selectionStart();
        observedSelectionEnd = host.selectionEnd();
        lastObservationAt = SystemClock.uptimeMillis();
        voiceCorrection = VoiceCorrectionTracker.begin(
                editorObservation,
                originalStart,
                original,
                host.selectionStart()
        );
        voiceProfileGeneration = ProfileClient.allowed(context, host.editorInfo())
                ? new ProfileStore(context).generation()
                : -1L;
        if (voiceProfileGeneration >= 0L) {
            main.postDelayed(voiceReviewIdle, VOICE_REVIEW_IDLE_MS);
        }
        VoiceReviewStatus.set(
                context,
                voiceCorrection == null
                        ? context.getString(R.string.ime_text_223)
                        : voiceCorrection.awaitingEditor()
                        ? context.getString(R.string.ime_text_224)
                        : context.getString(R.string.ime_text_225)
        );
        refreshPendingVoiceCorrection();
    }

    /**
     * Drops the collected choices and cancels both the idle submit and the typed observer;
     * typedSentence itself is left as it is.
     */
    public void clearChineseReview() {
        main.removeCallbacks(chineseReviewIdle);
        main.removeCallbacks(typedObserver);
        chineseChoices.clear();
        chineseFirstChoiceAt = 0L;
    }

    /**
     * Resets every voice-correction field, including the profile generation, so takeVoiceReview
     * must read them before calling this.
     */
    public void clearVoiceReview() {
        main.removeCallbacks(voiceReviewIdle);
        voiceCorrection = null;
        voiceCorrectionNoticed = false;
        voiceCorrectionEditInProgress = false;
        voiceProfileGeneration = -1L;
    }

    /**
     * finishTypingField schedules a hidden-field review; it is cancelled here together with the
     * debounced save and any pending selection reread.
     */
    public void closeTypingSnapshots() {
        finishTypingField();
        main.removeCallbacks(typingSave);
        main.removeCallbacks(typingHidden);
        if (selectionCheck != null) main.removeCallbacks(selectionCheck);
    }

    /**
     * Either an enabled lexicon or an allowed profile upload is enough; && binds tighter than ||.
     */
    public boolean collectsCompletedText() {
        return personal != null && personal.enabled()
                || ProfileClient.allowed(context, host.editorInfo());
    }

    /**
     * Called after a confirmed commit. A renewed monitor token makes onExtractedUpdate ignore
     * deltas from the old monitor. Clearing the extracted base and the cache key forces a fresh
     * read that serves as the new base.
     */
    public void confirmedTyping() {
        if (canCollectTyping() && !hostSelectionPaused
                && host.composingText().isEmpty()
                && host.connection() != null) {
            // Renew the extracted-text monitor and force a fresh editor read.
            typingMonitorToken = EditorObservation.renewMonitorToken(host.connection());
            extractedTypingObservation = null;
            observedConnection = null;
            lastObservationAt = 0L;
            EditorObservation snapshot = readObservation();
            if (snapshot != null) {
                observeTypingSnapshot(snapshot);
            }
        }
    }

    /**
     * Logs a timing event against the field derived from editorInfo, even when typingField is
     * empty or the lexicon is disabled. For example, phase "final" with 420 produces
     * "stop→final=420 ms".
     */
    public void dictationTiming(String phase, long milliseconds) {
        if (!PersonalLexicon.permitsLearning(host.editorInfo())) {
            return;
        }
        EditorInfo info = host.editorInfo();
        if (info != null) {
            String field = TypingCorrectionBuffer.fieldKey(
                    info.packageName,
                    info.fieldId,
                    info.fieldName,
                    info.hintText == null ? null : info.hintText.toString()
            );
            typingCorrections.event(
                    field,
                    "dictation " + phase,
                    "stop→" + phase + "=" + milliseconds + " ms"
            );
            scheduleTypingSave();
        }
    }

    public void dispatchChineseReview(ChineseReviewSubmission submission) {
        if (submission == null || submission.profileGeneration < 0L) {
            return;
        }
        ProfileClient.submit(
                context,
                "typed",
                submission.sentence,
                submission.profileGeneration
        );
    }

    /**
     * The profile upload is independent of learning: it is sent even when the text is unchanged or
     * the lexicon is unavailable. A lexicon review is queued only for changed text with the
     * lexicon still enabled and at its pinned generation.
     */
    public void dispatchVoiceReview(VoiceReviewSubmission submission) {
        if (submission == null) {
            return;
        }
        if (submission.profileGeneration >= 0L) {
            ProfileClient.submit(
                    context,
                    "voice",
                    submission.sentence,
                    submission.profileGeneration
            );
        }
        if (submission.original.equals(submission.sentence)
                || submission.lexicon == null
                || !submission.lexicon.enabled()
                || submission.lexicon.generation() != submission.learningGeneration) {
            return;
        }
        host.publishStatus(context.getString(R.string.ime_text_232));
        // Created on the main thread before queueing, so the request is tracked while it waits
        // behind other worker tasks.
        Network.Request voiceRequest = reviewRequests.create(context.getApplicationContext());
        try {
            lexiconWorker.execute(() -> runVoiceReview(submission, voiceRequest));
        } catch (RejectedExecutionException unavailable) {
            reviewRequests.done(voiceRequest);
            host.publishStatus(context.getString(R.string.ime_text_238));
        }
    }

    public void displayedTyping(
            int composingStart,
            int cursor,
            String text
    ) {
        if (!canCollectTyping() || PhoneticPreedit.containsPhonetic(text)) {
            return;
        }
        typingCorrections.displayed(typingField, composingStart, cursor, text);
        scheduleTypingSave();
    }

    /**
     * Flushes pending usage from typedUsage with a wall-clock timestamp.
     */
    public void finishCommittedUse() {
        if (personal != null) {
            personal.recordUses(
                    typedUsage.finish(personal.wordsForUsage()),
                    System.currentTimeMillis()
            );
        }
    }

    /**
     * A negative start, which means no known position, is ignored.
     */
    public void forgetTypingComposition(int start, int end) {
        if (!canCollectTyping() || start < 0) {
            return;
        }
        typingCorrections.forgetCharacters(typingField, start, end);
    }

    public void keyboardActivity() {
        scheduleTypingSave();
    }

    /**
     * Target of typedObserver; each tick advances both the typed sentence and the voice
     * correction.
     */
    public void observeEditor() {
        if (host.destroyed()) {
            return;
        }
        observeTypedSentence();
        observeVoiceCorrection();
    }

    /**
     * Polls every 600 ms while a typed sentence is active; any pending tick is removed first so
     * only one is scheduled. A pause stops polling until resumeForInput. An ineligible field
     * resets the sentence. The editor is read only when nothing is composing, and the snapshot
     * goes to the typing buffer, the host, then the sentence tracker. Clearing the sentence
     * submits at once instead of waiting for the idle timer.
     */
    public void observeTypedSentence() {
        main.removeCallbacks(typedObserver);
        if (hostSelectionPaused) {
            return;
        }
        if (!host.canEdit()
                || !collectsCompletedText()
                || !PersonalLexicon.permitsLearning(host.editorInfo())) {
            typedSentence.reset();
            return;
        }
        if (host.composingText().isEmpty() && typedSentence.active()) {
            try {
                EditorObservation snapshot = readObservation();
                if (snapshot != null) {
                    observeTypingSnapshot(snapshot);
                    // Reports the snapshot as an external edit while deleting or after a range
                    // selection.
                    host.onTypingObservation(
                            snapshot,
                            typedSentence.deleting() || typedSelectionWasRange
                    );
                    String current = snapshot.typedWindow(
                            observedSelectionStart,
                            observedSelectionEnd
                    );
                    typedSentence.observe(
                            current,
                            typedSelectionWasRange,
                            SystemClock.uptimeMillis()
                    );
                    if (!current.isEmpty()) {
                        // Updated after observe, so the next tick sees this tick's selection
                        // shape; an empty window keeps the previous value.
                        typedSelectionWasRange = host.selectionStart() != host.selectionEnd();
                    }
                    if (typedSentence.cleared(SystemClock.uptimeMillis())) {
                        submitChineseReview();
                    }
                }
            } catch (RuntimeException ignored) {
                // A failed editor read skips this observation.
            }
        }
        if (typedSentence.active()) {
            main.postDelayed(typedObserver, 600L);
        }
    }

    /**
     * Advances the voice tracker. It does nothing while paused, without a correction or
     * connection, or while a composition is unfinished; it abandons the correction when the field
     * becomes ineligible. CLEARED submits unless an edit is in progress, EMPTY waits for
     * replacement text, and a changed PRESENT publishes the notice once and restarts the idle
     * timer.
     */
    public void observeVoiceCorrection() {
        if (hostSelectionPaused || voiceCorrection == null || host.connection() == null) return;
        if (!collectsCompletedText()
                || !PersonalLexicon.permitsLearning(host.editorInfo())) {
            clearVoiceReview();
            return;
        }
        if (host.hasUnfinishedComposition()) {
            return;
        }
        // Captured before observe so the transition out of waiting can be detected and its status
        // published once.
        boolean waitingBeforeRead = voiceCorrection.awaitingEditor();
        VoiceCorrectionTracker.Observation observation = voiceCorrection.observe(
                readObservation(),
                host.selectionStart()
        );
        if (waitingBeforeRead && !voiceCorrection.awaitingEditor()) {
            VoiceReviewStatus.set(context, context.getString(R.string.ime_text_225));
        }
        if (observation == VoiceCorrectionTracker.Observation.CLEARED) {
            if (voiceCorrectionEditInProgress) {
                waitForVoiceReplacement();
            } else {
                submitVoiceReview();
            }
        } else if (observation == VoiceCorrectionTracker.Observation.EMPTY) {
            voiceCorrectionEditInProgress = true;
            waitForVoiceReplacement();
        } else if (observation == VoiceCorrectionTracker.Observation.PRESENT
                && voiceCorrection.changed()) {
            if (!voiceCorrectionNoticed) {
                voiceCorrectionNoticed = true;
                host.publishStatus(context.getString(R.string.ime_text_227));
            }
            // Restart the idle deadline while the user keeps editing.
            main.removeCallbacks(voiceReviewIdle);
            main.postDelayed(voiceReviewIdle, VOICE_REVIEW_IDLE_MS);
        }
    }

    /**
     * Applies an extracted-text delta from the current monitor only. The base is updated even
     * while phonetic preedit is composing, but only text without phonetic preedit becomes the
     * final snapshot and is observed. A null result clears finalTypingObservation, and
     * observeTypingSnapshot ignores it.
     */
    public void onExtractedUpdate(int token, ExtractedText extractedText) {
        if (token != typingMonitorToken || !canCollectTyping()) {
            return;
        }
        extractedAt = SystemClock.uptimeMillis();
        extractedTypingObservation = EditorObservation.update(extractedTypingObservation, extractedText);
        if (PhoneticPreedit.containsPhonetic(host.composingText())) {
            return;
        }
        if (extractedTypingObservation == null
                || !PhoneticPreedit.containsPhonetic(extractedTypingObservation.text)) {
            finalTypingObservation = extractedTypingObservation;
            observeTypingSnapshot(extractedTypingObservation);
        }
    }

    /**
     * Stops the typed observer and any pending reread. readObservation returns null until
     * resumeForInput clears the flag.
     */
    public void pauseForHostSelection() {
        hostSelectionPaused = true;
        main.removeCallbacks(typedObserver);
        if (selectionCheck != null) {
            main.removeCallbacks(selectionCheck);
        }
    }

    /**
     * Most recent 0/0 reread, kept so a newer selection change or a pause can cancel it.
     */
    private Runnable selectionCheck;

    /**
     * Returns the cached snapshot unless the connection changed or 250 ms have passed: a read at
     * 1000 is reused at 1200 and replaced at 1250. A fresh read also resets the extracted base,
     * discards phonetic text, refreshes the monitor token and final snapshot when collecting, and
     * records the selection used by typedWindow.
     */
    public EditorObservation readObservation() {
        // Never observe a transient composition preedit.
        if (hostSelectionPaused || PhoneticPreedit.containsPhonetic(host.composingText())) {
            return null;
        }
        long now = SystemClock.uptimeMillis();
        if (observedConnection != host.connection() || now - lastObservationAt >= 250L) {
            editorObservation = EditorObservation.read(host.connection(), host.selectionStart());
            // The base is set before phonetic filtering, so it can hold phonetic text while the
            // returned observation is null.
            extractedTypingObservation = editorObservation;
            if (editorObservation != null && PhoneticPreedit.containsPhonetic(editorObservation.text)) {
                editorObservation = null;
            }
            if (canCollectTyping() && editorObservation != null) {
                typingMonitorToken = EditorObservation.monitorToken(host.connection());
                finalTypingObservation = editorObservation;
            }
            observedConnection = host.connection();
            observedSelectionStart = host.selectionStart();
            observedSelectionEnd = host.selectionEnd();
            lastObservationAt = now;
        }
        return editorObservation;
    }

    /**
     * Records one committed candidate. Only all-Han commits are recorded, with all snapshots
     * present and learning allowed. consumed is the raw input eaten by the commit: before "ji3"
     * and after "" give 3 and code "ji3". A single committed character also stores its reading
     * key. touchChineseReview then restarts observation and the idle timer.
     */
    public void recordChineseChoice(
            BopomofoEngine.Snapshot before,
            BopomofoEngine.Snapshot displayed,
            BopomofoEngine.Snapshot after,
            String committed
    ) {
        if (before == null || displayed == null || after == null || personal == null || !personal.enabled()
                || !PersonalLexicon.permitsLearning(host.editorInfo())
                || !committed.matches("[\\p{IsHan}]+")) return;
        int consumed = before.rawInput.length() - after.rawInput.length();
        // A non-positive count means the commit consumed no raw input, so there is no code to
        // record.
        if (consumed <= 0 || consumed > before.rawInput.length()) return;
        long now = SystemClock.uptimeMillis();
        // For example, a first choice at 0 and a new one at 300001 start a new batch.
        if (chineseFirstChoiceAt != 0L && now - chineseFirstChoiceAt > CHINESE_REVIEW_WINDOW_MS) {
            clearChineseReview();
        }
        if (chineseChoices.isEmpty()) chineseFirstChoiceAt = now;
        String code = before.rawInput.substring(0, consumed);
        String selectedReading = committed.codePointCount(0, committed.length()) == 1
                ? selectedSingleReading(code, displayed.corrected)
                : "";
        if (chineseChoices.size() == 24) chineseChoices.remove(0);
        chineseChoices.add(new LexiconReviewClient.Event(
                before.composing,
                committed,
                code,
                selectedReading
        ));
        touchChineseReview();
    }

    /**
     * Usage is recorded only where learning is permitted; otherwise the accumulated usage is
     * discarded.
     */
    public void recordCommittedUse(String committed, int words) {
        if (personal != null && PersonalLexicon.permitsLearning(host.editorInfo())) {
            personal.recordUses(
                    typedUsage.commit(committed, words, personal.wordsForUsage()),
                    System.currentTimeMillis()
            );
        } else {
            typedUsage.reset();
        }
    }

    /**
     * Records a direct commit. Phonetic text is ignored. The committed range is marked as edited,
     * and each segment is tracked with its text as both before and after, at successive offsets.
     */
    public void recordTypedCommit(
            String committed,
            List<BopomofoEngine.Segment> segments,
            int cursor
    ) {
        if (PhoneticPreedit.containsPhonetic(committed)) {
            return;
        }
        recordCommittedUse(committed, cursor);
        if (!canCollectTyping()) {
            return;
        }
        typingCorrections.editRange(
                typingField,
                cursor,
                cursor < 0 ? -1 : cursor + committed.length()
        );
        for (BopomofoEngine.Segment segment : segments) {
            typingCorrections.track(
                    typingField,
                    segment.reading,
                    LexiconReviewClient.displayReading(segment.reading),
                    segment.text,
                    segment.text,
                    cursor
            );
            // A negative cursor stays -1. Otherwise, for example, cursor 5 with segments of
            // lengths 1 and 2 gives offsets 5 and 6, ending at 8.
            cursor = cursor < 0 ? -1 : cursor + segment.text.length();
        }
        scheduleTypingSave();
    }

    public void recordTypingComposition(
            List<BopomofoEngine.Segment> segments,
            int start
    ) {
        if (!canCollectTyping() || start < 0) {
            return;
        }
        // Offsets advance by each segment's length from start, so segment characters map to
        // consecutive editor positions.
        int offset = start;
        for (BopomofoEngine.Segment segment : segments) {
            typingCorrections.trackCharacters(
                    typingField,
                    segment.reading,
                    segment.text,
                    offset
            );
            offset += segment.text.length();
        }
        scheduleTypingSave();
    }

    public void recordTypingCorrection(
            String reading,
            String readingCode,
            String before,
            String after,
            int cursor
    ) {
        if (!canCollectTyping()) {
            return;
        }
        typingCorrections.track(typingField, reading, readingCode, before, after, cursor);
        scheduleTypingSave();
    }

    /**
     * Schedules three independent checks at 80, 240 and 800 ms while the editor has not caught up
     * with the dictated text. Each check runs only if the host is active, in the same epoch and
     * still tracking this correction. If the 800 ms check still finds it waiting, a status is set.
     */
    public void refreshPendingVoiceCorrection() {
        VoiceCorrectionTracker pending = voiceCorrection;
        if (pending == null || !pending.awaitingEditor()) return;
        long epoch = host.epoch();
        for (int retryDelay : new int[]{80, 240, 800}) {
            postMainDelayed(() -> {
                if (!host.destroyed() && host.active()
                        && host.epoch() == epoch
                        && voiceCorrection == pending
                        && pending.awaitingEditor()) {
                    observeVoiceCorrection();
                    if (retryDelay == 800 && voiceCorrection == pending
                            && pending.awaitingEditor()) {
                        VoiceReviewStatus.set(
                                context,
                                context.getString(R.string.ime_text_226)
                        );
                    }
                }
            }, retryDelay);
        }
    }

    public void resetCommittedUse() {
        typedUsage.reset();
    }

    /**
     * Observation restarts only if something is waiting to be observed.
     */
    public void resumeForInput() {
        if (!hostSelectionPaused) {
            return;
        }
        hostSelectionPaused = false;
        if (typedSentence.active() || voiceCorrection != null) {
            scheduleObservation();
        }
    }

    /**
     * Completes fields whose hide delay has passed, persists, starts review and reschedules the
     * next check.
     */
    public void reviewHiddenTypingFields() {
        typingCorrections.completeHiddenFields();
        typingCorrections.save();
        processTypingMessages();
        scheduleHiddenTyping();
        changedTypingUi();
    }

    /**
     * Keeps ticks at least 250 ms after the last read. For example, a last read at 1000 gives a
     * delay of 150 at 1100, and 1 at 1400, because the delay is clamped to 1.
     */
    public void scheduleObservation() {
        if (hostSelectionPaused) return;
        main.removeCallbacks(typedObserver);
        long delay = Math.max(1L, 250L - (SystemClock.uptimeMillis() - lastObservationAt));
        main.postDelayed(typedObserver, delay);
    }

    /**
     * Handles a selection collapsing to 0/0 from elsewhere while the buffer holds text and no
     * manual delete is marked. The clear is armed, but confirmed only by a reread 300 ms later,
     * which is skipped if the field or epoch changed, collection stopped, or an extracted update
     * arrived after the request.
     */
    public void selectionChanged(
            int oldStart,
            int oldEnd,
            int start,
            int end
    ) {
        if (hostSelectionPaused || !canCollectTyping() || start != 0 || end != 0) {
            return;
        }
        if (oldStart == 0 && oldEnd == 0
                || typingCorrections.text(typingField).isEmpty()) {
            return;
        }
        if (manualDelete) {
            return;
        }
        // User intent is stored now, but a real clear requires a fresh post-0/0 read.
        typingCorrections.armClear(typingField);
        if (selectionCheck != null) {
            main.removeCallbacks(selectionCheck);
        }
        String field = typingField;
        long epoch = host.epoch();
        long requested = SystemClock.uptimeMillis();
        selectionCheck = () -> {
            if (!field.equals(typingField)
                    || epoch != host.epoch()
                    || !canCollectTyping()
                    || extractedAt > requested) {
                return;
            }
            completionPath = "selection 0/0 reread";
            observeTypingSnapshot(readObservation());
            completionPath = "cleared while open";
        };
        main.postDelayed(selectionCheck, 300L);
    }

    /**
     * Each take hands its result to the matching dispatch, which ignores a null.
     */
    public void submitChineseReview() {
        dispatchChineseReview(takeChineseReview());
    }

    public void submitVoiceReview() {
        dispatchVoiceReview(takeVoiceReview());
    }

    /**
     * Builds a submission from the typed sentence and choices. An ineligible field discards
     * everything; active composition postpones by another idle period. A final read refines the
     * sentence before take. The profile generation and the choices are consumed, so a second call
     * returns null unless new text arrives.
     */
    public ChineseReviewSubmission takeChineseReview() {
        main.removeCallbacks(chineseReviewIdle);
        if (!collectsCompletedText()
                || !PersonalLexicon.permitsLearning(host.editorInfo())) {
            clearChineseReview();
            typedSentence.reset();
            return null;
        }
        if (!host.composingText().isEmpty()) {
            main.postDelayed(chineseReviewIdle, CHINESE_REVIEW_IDLE_MS);
            return null;
        }
        if (host.canEdit() && typedSentence.active()) {
            try {
                EditorObservation snapshot = readObservation();
                if (snapshot != null) {
                    typedSentence.observe(
                            snapshot.typedWindow(
                                    observedSelectionStart,
                                    observedSelectionEnd
                            ),
                            typedSelectionWasRange,
                            SystemClock.uptimeMillis()
                    );
                }
            } catch (RuntimeException ignored) {
            }
        }
        long profileAt = typedProfileGeneration;
        String sentence = typedSentence.take(profileAt < 0L);
        typedProfileGeneration = -1L;
        ArrayList<LexiconReviewClient.Event> events = new ArrayList<>(chineseChoices);
        clearChineseReview();
        if (sentence.isEmpty()) {
            return null;
        }
        return new ChineseReviewSubmission(
                sentence,
                events,
                personal,
                host.dictionary(),
                profileAt
        );
    }

    /**
     * Profile generation and edit state are read before clearVoiceReview resets them. The tracker
     * gets one last observation. Then, in order: a still-waiting correction, an edit in progress,
     * no change without profile upload, and a disabled lexicon without profile upload each yield
     * null, the last three with a status.
     */
    public VoiceReviewSubmission takeVoiceReview() {
        VoiceCorrectionTracker review = voiceCorrection;
        if (review == null) {
            return null;
        }
        long profileAt = voiceProfileGeneration;
        boolean gestureInProgress = voiceCorrectionEditInProgress
                || host.hasUnfinishedComposition();
        if (host.connection() != null && !host.hasUnfinishedComposition()) {
            review.observe(readObservation(), host.selectionStart());
        }
        clearVoiceReview();
        if (review.awaitingEditor()) {
            return null;
        }
        if (gestureInProgress) {
            host.publishStatus(context.getString(R.string.ime_text_229));
            return null;
        }
        if (!review.changed() && profileAt < 0L) {
            host.publishStatus(context.getString(R.string.ime_text_230));
            return null;
        }
        if ((personal == null || !personal.enabled()) && profileAt < 0L) {
            host.publishStatus(context.getString(R.string.ime_text_231));
            return null;
        }
        return new VoiceReviewSubmission(
                review.original,
                review.latest(),
                personal,
                profileAt
        );
    }

    /**
     * The profile generation is captured only when a sentence starts, so it reflects the profile
     * store at the sentence's start. Each touch restarts observation and the idle submit.
     */
    public void touchChineseReview() {
        if (!collectsCompletedText()
                || !PersonalLexicon.permitsLearning(host.editorInfo())) {
            return;
        }
        if (!typedSentence.active()) {
            typedProfileGeneration = ProfileClient.allowed(context, host.editorInfo())
                    ? new ProfileStore(context).generation()
                    : -1L;
        }
        typedSentence.edit(false);
        main.removeCallbacks(typedObserver);
        scheduleObservation();
        main.removeCallbacks(chineseReviewIdle);
        main.postDelayed(chineseReviewIdle, CHINESE_REVIEW_IDLE_MS);
    }

    /**
     * Input ends a host-selection pause first. The direction and time feed the 750 ms
     * manual-activity window in observeTypingSnapshot.
     */
    public void typingInput(int start, int end, boolean backward) {
        resumeForInput();
        if (!canCollectTyping()) {
            return;
        }
        manualDelete = backward;
        lastTypingInputAt = SystemClock.uptimeMillis();
        typingCorrections.editRange(typingField, start, end);
    }

    /**
     * Marking the correction as noticed keeps the PRESENT notice from also being published for
     * this correction.
     */
    public void waitForVoiceReplacement() {
        voiceCorrectionNoticed = true;
        host.publishStatus(context.getString(R.string.ime_text_228));
        // Wait for the editor to go idle before reviewing the accumulated edit.
        main.removeCallbacks(voiceReviewIdle);
        main.postDelayed(voiceReviewIdle, VOICE_REVIEW_IDLE_MS);
    }

    /**
     * Stable instances, so that removeCallbacks cancels the exact runnables that were posted.
     */
    private final Runnable typingSave = this::saveTypingSnapshot;
    private final Runnable typingHidden = this::reviewHiddenFields;
}
