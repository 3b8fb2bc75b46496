/*
 * Tracks the English word being typed one character at a time and produces suggestion candidates
 * for it. Typing runs beforeChar and then onChar, while onSelectionUpdate compares editor caret
 * reports against the carets the controller's own insertions should produce and drops the word
 * when the caret goes elsewhere. requestEnglishSuggestions debounces through the handler and
 * computes on a single worker thread. acceptCandidates keeps a result only if the revision
 * counter, the host epoch and the word still match. The dictionary is loaded once on that worker
 * by initialize, and no suggestions are scheduled until it arrives.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.os.Handler;
import android.view.inputmethod.EditorInfo;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Owns English composition suggestions. */
final class EnglishSuggestionController {
    /**
     * Callbacks into the owning service; epoch is captured at request time and compared again when
     * results arrive, to discard results for an older editor state.
     */
    public interface Host {
        boolean destroyed();
        EditorInfo editorInfo();
        boolean englishMode();
        int selectionEnd();
        long epoch();

        void onChanged();

        void invalidateCandidates();

        void renderCandidates();

        void advanceSelection(int end);

        void publishStatus(String status);
    }

    private final Context context;
    private final Handler main;
    private final PersonalLexicon personal;
    private final Host host;
    /**
     * One thread keeps the dictionary load ahead of any computation queued after it and runs
     * computations in submission order.
     */
    final ExecutorService suggestionWorker = Executors.newSingleThreadExecutor();
    /**
     * Assigned in a handler callback and read on the worker thread.
     */
    volatile EnglishSuggestions english;
    String englishWord = "";
    /**
     * -1 while the word's editor offset is not yet known.
     */
    int englishStart = -1;
    /**
     * Caret positions expected from the controller's own insertions, oldest first and capped at 64
     * entries.
     */
    final ArrayDeque<Integer> englishAcknowledgements = new ArrayDeque<>();
    List<String> englishCandidates = Collections.emptyList();
    /**
     * Bumped by every request and reset, so any queued or running computation that carries an
     * older value is ignored.
     */
    long suggestionRevision;
    Runnable pendingSuggestion;
    String englishPeriodWord = "";
    /**
     * Set after non-word input and cleared by separators; while it is set, a period does not
     * capture the preceding word.
     */
    boolean englishSensitiveToken;

    public EnglishSuggestionController(Context context, Handler main, PersonalLexicon personal, Host host) {
        this.context = context;
        this.main = main;
        this.personal = personal;
        this.host = host;
    }

    public void initialize() {
        suggestionWorker.execute(()->loadSuggestions(this));
    }

    static void loadSuggestions(EnglishSuggestionController controller) {
        try {
            EnglishSuggestions loaded = new EnglishSuggestions(controller.context);
            controller.postMain(()->controller.acceptSuggestions(loaded));
        } catch (Exception e) {
            // On a load failure, english stays null, so requestEnglishSuggestions never schedules
            // work; only the status string is shown.
            controller.postMain(()->controller.publishStatusText());
        }
    }

    static void acceptSuggestions(EnglishSuggestionController c, EnglishSuggestions loaded) { c.acceptSuggestions(loaded); }

    private void acceptSuggestions(EnglishSuggestions loaded) {
        if (host.destroyed()) return;
        english = loaded;
        // Serves a word that was typed while the dictionary was still loading.
        requestEnglishSuggestions();
    }

    static void publishStatusText(EnglishSuggestionController c) { c.publishStatusText(); }

    private void publishStatusText() {
        if (!host.destroyed()) host.publishStatus(context.getString(R.string.ime_text_002));
    }

    public void beforeChar(String raw, boolean composingInterface) {
        if (!composingInterface) {
            // Separators end the word and clear the sensitive flag, so a period after the next
            // fresh word is captured again.
            if (raw.matches("[ \n,!?;:。！？，；：]")) {
                englishPeriodWord = "";
                confirmEnglish(false);
                englishSensitiveToken = false;
            } else if (raw.equals(".") && !englishSensitiveToken && !englishWord.isEmpty()) {
                // Remembers the word before a period; a second period counts as part of a token.
                englishPeriodWord = englishWord.toLowerCase(Locale.ROOT);
                reset();
                englishSensitiveToken = true;
            } else {
                englishPeriodWord = "";
                reset();
                englishSensitiveToken = true;
            }
        }
    }

    public List<String> candidates() {
        return englishCandidates;
    }

    public void onChar(String raw, boolean composingInterface, int startOffset, boolean postCommit) {
        if (postCommit && composingInterface) {
            // A start offset that does not follow the current word begins a new word there.
            englishPeriodWord = "";
            // append returns an empty string for non-letters and for a leading apostrophe, which
            // empties the word here.
            String updated = EnglishWordBoundary.append(
                    englishWord, englishStart, startOffset, raw);
            // Example: englishStart 10 with word "ca" continues at startOffset 12, while
            // startOffset 20 moves the start to 20.
            if (startOffset >= 0 && (englishStart < 0 || startOffset != englishStart + englishWord.length())) {
                englishStart = startOffset;
            }
            englishWord = updated;
            // Words longer than 24 characters, the dictionary's own limit, are abandoned and
            // treated as a sensitive token.
            if (englishWord.length() > 24) { reset(); englishSensitiveToken = true; }
            else requestEnglishSuggestions();
        } else if (!postCommit) reset();

        // Records the caret this insertion should produce, so onSelectionUpdate can recognise the
        // editor's report as the controller's own.
        if (postCommit && host.selectionEnd() >= 0 && (host.englishMode() || !englishWord.isEmpty())) {
            englishAcknowledgements.addLast(host.selectionEnd()); while (englishAcknowledgements.size() > 64) englishAcknowledgements.removeFirst();
        }
    }

    public boolean onSelectionUpdate(int candidateStart, int candidateEnd, int selectionStart, int selectionEnd) {
        // With the start unknown and the caret collapsed, the start is inferred from the composing
        // range.
        if (!englishWord.isEmpty() && englishStart < 0 && selectionStart == selectionEnd) {
            int inferredStart = Math.min(candidateStart, candidateEnd);
            // A single letter with no composing range is assumed to sit just before the caret.
            if (inferredStart < 0 && englishWord.length() == 1 && selectionEnd > 0)
                inferredStart = selectionEnd - 1;
            // Example: word "abc", inferred start 5, caret 6 sets the start to 5, queues carets 7
            // and 8, and advances the selection to 8.
            if (inferredStart >= 0 && selectionEnd > inferredStart && selectionEnd <= inferredStart + englishWord.length()) {
                englishStart = inferredStart;
                // Suppress the editor updates for the insertion that exposed the range.
                for (int offset = selectionEnd + 1; offset <= inferredStart + englishWord.length(); offset++)
                    englishAcknowledgements.addLast(offset);
                host.advanceSelection(inferredStart + englishWord.length());
                host.renderCandidates();
                return true;
            }
            // Returns true without resetting when no composing range is reported or the caret sits
            // at the range start.
            if (candidateStart < 0 || selectionEnd == inferredStart) return true;
        }
        if (englishWord.isEmpty() && englishAcknowledgements.isEmpty()) return false;
        if (selectionStart == selectionEnd && englishAcknowledgements.contains(selectionEnd)) {
            // Drops entries up to and including the matching caret, because older expected carets
            // were skipped by the editor.
            while (!englishAcknowledgements.isEmpty()
                    && englishAcknowledgements.removeFirst() != selectionEnd) {}
            // Remaining entries are later caret jumps; this older acknowledgement is stale.
            if (!englishAcknowledgements.isEmpty()) return true;
        }
        else if (selectionStart != host.selectionEnd() || selectionEnd != host.selectionEnd()) {
            // A real range, a caret jump or field change breaks the append-only contract.
            reset(); englishSensitiveToken = true; englishPeriodWord = ""; host.renderCandidates();
        }
        return false;
    }

    public void requestEnglishSuggestions() {
        // Disabled suggestions bump the revision and cancel the delayed task, so anything in
        // flight is discarded and the list stays empty.
        if (!EnglishSuggestions.enabled(context)) {
            suggestionRevision++; if (pendingSuggestion != null) main.removeCallbacks(pendingSuggestion);
            englishCandidates = Collections.emptyList();
            return;
        }
        String word = englishWord; long revision = ++suggestionRevision;
        long epoch = host.epoch();
        if (pendingSuggestion != null) main.removeCallbacks(pendingSuggestion);
        englishCandidates = Collections.emptyList();
        EnglishSuggestions snapshot = english;
        // The candidates were already cleared, so a missing dictionary, an empty word or a
        // destroyed host leaves an empty list.
        if (snapshot == null || word.isEmpty() || host.destroyed()) return;
        // Learning permission is taken from the editor current at request time.
        boolean allowLearning = PersonalLexicon.permitsUse(host.editorInfo());
        pendingSuggestion = () -> scheduleSuggestions(revision, word, allowLearning, epoch);
        // Debounces rapid typing.
        main.postDelayed(pendingSuggestion, 65);
    }

    static void scheduleSuggestions(EnglishSuggestionController c, long revision, String word, boolean allowLearning, long epoch) { c.scheduleSuggestions(revision, word, allowLearning, epoch); }

    private void scheduleSuggestions(long revision, String word, boolean allowLearning, long epoch) {
        // Checks the revision again after the delay, in case a later keystroke or reset has
        // already bumped it.
        if (!host.destroyed() && revision == suggestionRevision)
            suggestionWorker.execute(() -> computeSuggestions(
                    revision, word, allowLearning, epoch));
    }

    static void computeSuggestions(EnglishSuggestionController c, long revision, String word, boolean allowLearning, long epoch) { c.computeSuggestions(revision, word, allowLearning, epoch); }

    private void computeSuggestions(long revision, String word, boolean allowLearning, long epoch) {
        // Reads the field rather than the request's snapshot; it is only ever assigned a loaded
        // dictionary, so it is set once a request reaches this point.
        List<String> candidates = english.suggest(word, personal, allowLearning);
        postMain(() -> acceptCandidates(revision, epoch, word, candidates));
    }

    static void acceptCandidates(EnglishSuggestionController c, long revision, long epoch, String word, List<String> candidates) { c.acceptCandidates(revision, epoch, word, candidates); }

    private void acceptCandidates(long revision, long epoch, String word, List<String> candidates) {
        // Discards results if a newer request, a reset, an epoch change or a different word has
        // occurred since the request.
        if (host.destroyed()
                || revision != suggestionRevision || host.epoch() != epoch || !englishWord.equals(word)) return;
        englishCandidates = candidates; host.onChanged();
    }

    public void reset() {
        englishWord=""; englishStart=-1; englishCandidates=Collections.emptyList(); englishAcknowledgements.clear();
        // Bumping the revision invalidates worker results already running, not just the cancelled
        // delayed task.
        suggestionRevision++; if (pendingSuggestion != null) main.removeCallbacks(pendingSuggestion); pendingSuggestion=null;
        host.invalidateCandidates();
    }

    public void confirmEnglish(boolean returnKey) {
        // returnKey is ignored; confirming just clears the word.
        reset();
    }

    /**
     * Every posted callback checks for a destroyed host first, so late results after shutdown are
     * dropped.
     */
    private void postMain(Runnable r){ main.post(()->{ if(!host.destroyed()) r.run(); }); }

    static void runOnMain(EnglishSuggestionController c, Runnable r) { c.postMain(r); }

    /**
     * Interrupts the worker; anything it has already posted is still guarded by postMain.
     */
    public void close() { suggestionWorker.shutdownNow(); }
}
