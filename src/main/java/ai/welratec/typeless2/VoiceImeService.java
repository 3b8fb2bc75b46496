/*
 * Runs an Android input method that combines voice dictation, an English and bopomofo on-screen
 * keyboard, a candidate bar and an AI text-edit panel. Most of the work is delegated to helper
 * controllers (DictationSession, KeyGridBuilder, CandidateBarController, TextEditController,
 * LexiconReviewCoordinator, EnglishSuggestionController), which read and write this service's
 * package-visible fields. The editor lifecycle callbacks reset composition, submit pending reviews
 * and bump the epoch through cancelWork. isCurrent compares an expected epoch, connection and auth
 * generation against the live ones, so asynchronous results from an earlier field or session can
 * be told apart. Transcripts come back through the dictation callbacks to insertTranscript, while
 * updateUi recomputes button states, labels and visibility from dictation state, consent, password
 * status and keyboard mode. Static forwarding methods at the end let listener and runnable classes
 * reach the private handlers.
 */
package ai.welratec.typeless2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class VoiceImeService extends InputMethodService {
    /**
     * Set to this service in onStartInputView and cleared in deactivate only while it still points
     * here. Being volatile and weak, it lets other threads read the live instance without keeping
     * a destroyed service reachable.
     */
    static volatile WeakReference<VoiceImeService> verificationService = new WeakReference<VoiceImeService>(null);
    /**
     * Theme-aware view factory; most styling helpers below delegate to it, and applyPalette hands
     * it the current theme before any view is built.
     */
    private final ImeViews views = new ImeViews(this);
    /**
     * Dictation state machine. Its callbacks route state changes to updateUi, audio levels to the
     * waveform, finished transcripts to dispatchTranscript and failures to showError.
     */
    final DictationSession dictation = new DictationSession(this, new DictationSession.Callbacks() {
        @Override public void onState(DictationSession.State state) { updateUi(); }
        // The waveform exists only after rebuildToolbar has run, so levels that arrive before the
        // input view is built are dropped.
        @Override public void onLevel(float level) { if (audioWaveform != null) audioWaveform.setLevel(level); }
        @Override public void onTranscript(
                String prepared, long epoch, InputConnection connection, TranscriptionClient.Call call,
                String fieldId, String statusPrefix) {
            dispatchTranscript(
                    VoiceImeService.this, prepared, epoch, connection, call, fieldId, statusPrefix);
        }
        @Override public void onError(String label) { showError(label); }
    });
    final KeyGridBuilder keys = new KeyGridBuilder(this);
    final CandidateBarController candidates =
            new CandidateBarController(this);
    final TextEditController textEdit =
            new TextEditController(this);
    String lastManualCommit = "";
    /**
     * Declaration order is load-bearing: rebuildToolbar and updateUi map mode-strip button index i
     * to KeyboardMode.values()[i]. The tags A, ㄅ, 1 and ! therefore mean ENGLISH, BOPOMOFO,
     * SYMBOLS and PUNCTUATION, and reordering the constants would mislabel the segments.
     */
    public enum KeyboardMode { ENGLISH, BOPOMOFO, SYMBOLS, PUNCTUATION }

    /**
     * Rebuilt by applyPalette on create and whenever a new input view is made; the int colour
     * fields below are copies of its values.
     */
    ImeTheme palette;

    EnglishSuggestionController suggestions;

    private Button cancelButton;
    private LinearLayout consentGate;
    LinearLayout modeStrip;
    private final List<Button> modeButtons = new ArrayList<>();
    Button undoPill;
    Button rawPill;
    /**
     * Main-thread handler; UI work and posted tasks run here, and onDestroy removes every pending
     * callback and message from it.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single background thread; onDestroy stops it with shutdownNow, which interrupts a running
     * task and discards queued ones.
     */
    private final ExecutorService engineWorker = Executors.newSingleThreadExecutor();
    private final List<Button> toolbarUtilityButtons = new ArrayList<>();
    /**
     * Current status-line text. onCreate initialises it to empty and setStatus maps null to empty,
     * because handleVoiceReviewNotice and updateUi call status.contains on it.
     */
    private String status;
    /**
     * When the status line is hidden, the undo and raw pills appear in the toolbar only while this
     * is true. setTextComposition and showTemporaryPills set it; onManualKey and host selection
     * changes clear it.
     */
    private boolean temporaryPills;
    /**
     * Message shown in the toolbar notice slot while the status line is hidden; clearToolbarNotice
     * empties it 3000 ms after it is set.
     */
    private String transientNotice = "";
    private final Runnable clearToolbarNotice = new VoiceImeActionRunnable(this, 16);
    /**
     * A transcript that could not be composed into the editor. The preview view shows it, a tap
     * copies it through the text-edit controller, and a long press puts it on the clipboard.
     */
    private String pendingSpeechFinal = "", pendingSpeechFieldId = "";
    /**
     * -1 marks "no pending transcript"; epoch starts at 0 and only increases, so -1 never matches
     * a live epoch.
     */
    private long pendingSpeechEpoch = -1L;
    /**
     * Text most recently inserted by dictation or by a speech choice; applySpeechChoice uses its
     * length to find where that text starts.
     */
    private String speechCommitted = "";
    /**
     * Caret offset expected right after speechCommitted. Any other host selection, apart from the
     * intermediate range below, drops the speech choices.
     */
    private int speechExpectedEnd = -1;
    /**
     * Range the host is expected to report while a speech choice replaces text;
     * updateTypingSelection tolerates it until speechIntermediateUntil.
     */
    private int speechIntermediateStart = -1;
    private int speechIntermediateEnd = -1;
    private TextView previewView;
    private boolean uiSignedIn;
    /**
     * The four preference listeners carry codes 0 to 3. onCreate registers them on separate
     * preference stores and onDestroy unregisters them.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener consentListener =
            new PrefsChangeListener(this, 0);
    /**
     * AuthStore session generation captured in onCreate and onStartInputView. isCurrent requires
     * it to match the stored generation, so a sign-in change invalidates results started under the
     * old session.
     */
    private long inputAuthGeneration;
    private final SharedPreferences.OnSharedPreferenceChangeListener authListener =
            new PrefsChangeListener(this, 1);
    private final SharedPreferences.OnSharedPreferenceChangeListener speechListener =
            new PrefsChangeListener(this, 2);
    private final SharedPreferences.OnSharedPreferenceChangeListener lexiconStatusListener =
            new PrefsChangeListener(this, 3);
    LexiconReviewCoordinator reviews;
    private Button recordButton;
    LinearLayout keyboardRoot;
    /**
     * Gives a full-width panel a side margin that, together with the keyboard root's outer
     * padding, totals 12 dp. For example, dp(12) = 36 px and outer = 10 px gives 26 px; outer
     * above 12 dp gives 0. keyboardMetrics must already exist.
     */
    public LinearLayout.LayoutParams panelLayout(int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        int margin = Math.max(0, dp(12) - keyboardMetrics.outer);
        params.leftMargin = margin;
        params.rightMargin = margin;
        return params;
    }

    /**
     * Recomputed in onCreateInputView and again whenever the available width changes in
     * updateKeyboardGeometry.
     */
    KeyboardMetrics keyboardMetrics;
    boolean fullWidthSymbols;
    boolean morePunctuation;
    /**
     * Current layout; it may change while the view is hidden, for example in
     * onCurrentInputMethodSubtypeChanged, and is applied at the next show.
     */
    KeyboardMode keyboardMode = KeyboardMode.ENGLISH;
    /**
     * Mode to return to when leaving the punctuation layout; showSymbolWidthMenu records it before
     * switching.
     */
    KeyboardMode punctuationReturnMode = KeyboardMode.ENGLISH;
    /**
     * Copies of palette colours refreshed by applyPalette, so views built later pick up theme
     * changes.
     */
    int BG, SURFACE, TEXT, MUTED, ACCENT, ACCENT_LABEL, FUNCTION, FUNCTION_TEXT, ACCENT_TEXT;
    PopupMenu symbolWidthPopup;

    PopupMenu symbolAlternativesPopup;

    TextView toolbarNotice;
    AudioWaveformView audioWaveform;
    TextView waveformTimer;
    private FrameLayout waveformArea;
    private FrameLayout toolbarFrame;
    private LinearLayout toolbarPills;
    LinearLayout toolbarRow;

    /**
     * Navigation bar insets from applyNavigationInsets. updateKeyboardGeometry subtracts the sides
     * from the width and pads the bottom.
     */
    private int navigationLeft, navigationRight, navigationBottom;

    LinearLayout speechChoicesPanel, speechChoicesList;
    private ScrollView speechChoicesScroll;
    private Button speechChoicesToggle;

    private boolean speechChoicesExpanded;
    /**
     * Epoch at which the current speech alternatives were shown; applySpeechChoice discards them
     * once the epoch has moved on.
     */
    private long speechChoicesEpoch;

    LingxiController lingxi;
    /**
     * Incremented by every cancelWork. Work started earlier carries the old value, and isCurrent
     * or the speech-choice check then rejects it.
     */
    long epoch;
    boolean inputViewActive, passwordField;

    /**
     * Incremented on each non-restarting onStartInput, so SpeechContextStore gives the same field
     * a different id in each focus session.
     */
    private long speechFocusSession;

    /**
     * Incremented by every setTextComposition, giving each composition a distinct generation
     * number.
     */
    long compositionGeneration;

    /**
     * Empty for password fields, a null editor, or editors that set
     * IME_FLAG_NO_PERSONALIZED_LEARNING; otherwise it equals textEditFieldId.
     */
    String speechFieldId = "";
    /**
     * Empty only for password fields or a null editor; undo and text-edit history are keyed by it.
     */
    String textEditFieldId = "";
    String composingText = "";
    /**
     * The service's own idea of the editor selection, kept in step with local edits before the
     * host reports them; -1 means unknown.
     */
    int localSelectionStart = -1;
    int localSelectionEnd = -1;
    /**
     * Start offset of the composing text. It is -1 while unknown and can be learned later from the
     * host's candidate range in updateTypingSelection.
     */
    int compositionOrigin = -1;
    /**
     * True while the composition came from dictation through setTextComposition, as opposed to
     * manual typing.
     */
    boolean textComposition;
    InputConnection composingConnection;
    PersonalLexicon personal;
    DictationResult lastDictation;
    LastSpeechSegment lastSpeechSegment;
    /**
     * Records that a BACK key-down was consumed, so the matching key-up performs the close and is
     * consumed as well.
     */
    private boolean candidateBackHandled;
    private OnBackInvokedCallback panelBackCallback;
    private OnBackInvokedDispatcher panelBackDispatcher;
    /**
     * Key codes whose key-down went to the AI instruction panel; onKeyUp sends the matching key-up
     * there and consumes it.
     */
    private final Set<Integer> instructionHardwareKeys = new HashSet<>();

    /**
     * Reschedules itself every 250 ms while dictation is RECORDING and stops at the first tick in
     * any other state; cancelWork also removes it. For example, 75,400 ms since recording began
     * gives 75 s, shown as 01:15 out of the formatted MAX_SECONDS, and longer elapsed times are
     * capped at the limit.
     */
    final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (dictation.state != DictationSession.State.RECORDING) return;
            long elapsedSeconds = (SystemClock.elapsedRealtime() - dictation.recordingStartedAt) / 1000L;
            String label = getString(R.string.ime_recording_duration,
                    formatDuration(Math.min(elapsedSeconds, PcmRecorder.MAX_SECONDS)),
                    formatDuration(PcmRecorder.MAX_SECONDS));
            if (timerView != null) timerView.setText(label);
            if (waveformTimer != null) {
                // The waveform copy of the timer stays blank when the status line is visible,
                // because timerView already shows the duration there.
                waveformTimer.setText(SpeechSettings.showStatusLine(VoiceImeService.this) ? "" : label);
            }
            main.postDelayed(this, 250L);
        }
    };

    public LexiconReviewCoordinator.VoiceReviewSubmission takeVoiceReview() {
        return reviews.takeVoiceReview();
    }

    /**
     * Always persists the value through VoiceReviewStatus, but shows it only while the input view
     * is active, dictation is idle, the service is alive and no AI edit runs. In that case a
     * notice-type value is replaced by any pending lexicon maintenance message, so that message is
     * not lost.
     */
    private void publishVoiceReviewStatus(String value) {
        boolean active = inputViewActive && dictation.state == DictationSession.State.IDLE
                && !destroyed && !textEdit.aiInProgress;
        String notice = active && LexiconReviewStatus.isNotice(value) && personal != null
                ? personal.takeMaintenanceStatus()
                : "";
        if (!notice.isEmpty()) {
            value = notice;
        }
        VoiceReviewStatus.set(this, value);
        if (active) {
            setStatus(value);
            updateUi();
        }
    }

    /**
     * Shows a persisted review notice later, once the keyboard is idle. It is skipped when the
     * status already contains the notice, so repeated preference writes do not stack the same
     * text.
     */
    private void handleVoiceReviewNotice() {
        String notice = VoiceReviewStatus.message(this);
        if (!inputViewActive || dictation.state != DictationSession.State.IDLE
                || textEdit.aiInProgress
                || !LexiconReviewStatus.isNotice(notice) || status.contains(notice)) return;
        setStatus(notice);
        updateUi();
    }

    /**
     * Only writes to the "message" key react, and the work is posted through postMain instead of
     * running inside the listener.
     */
    private void handleVoiceReviewMessage(SharedPreferences preferences, String key) {
        if ("message".equals(key)) {
            postMain(new VoiceImeActionRunnable(this, 10));
        }
    }

    private void clearPendingSpeech() {
        pendingSpeechFinal = "";
        pendingSpeechFieldId = "";
        pendingSpeechEpoch = -1L;
    }

    private long speechIntermediateUntil;

    /**
     * Splits whole seconds into minutes and seconds with two-digit padding: 125 gives "02:05".
     * Minutes are not capped at 99, so 6000 gives "100:00". Locale.ROOT keeps ASCII digits under
     * any device locale.
     */
    public static String formatDuration(long seconds) {
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Copies through the text-edit controller rather than straight to the clipboard, then
     * refreshes the UI even when nothing was pending.
     */
    private void copyPendingSpeech() {
        if (!pendingSpeechFinal.isEmpty()) textEdit.copyAiResult(pendingSpeechFinal);
        updateUi();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lingxi = new LingxiController(this);
        keys.userPhrases = UserPhraseStore.get(this);
        status = "";
        applyPalette();
        personal = new PersonalLexicon(this);
        VoiceReviewStatus.preferences(this)
                .registerOnSharedPreferenceChangeListener(lexiconStatusListener);
        // Every Host method reads the service's fields at call time, so the controller always sees
        // the current epoch, mode and selection rather than values captured here.
        suggestions = new EnglishSuggestionController(this, main, personal,
                new EnglishSuggestionController.Host() {
                    @Override public EditorInfo editorInfo() { return getCurrentInputEditorInfo(); }
                    @Override public long epoch() { return epoch; }
                    @Override public boolean englishMode() {
                        return keyboardMode == KeyboardMode.ENGLISH;
                    }
                    @Override public int selectionEnd() { return localSelectionEnd; }
                    // Collapses the local selection to a caret at the given end, matching a commit
                    // that leaves the caret after the inserted word.
                    @Override public void advanceSelection(int end) {
                        localSelectionEnd = end;
                        localSelectionStart = end;
                    }
                    @Override public void invalidateCandidates() {
                        candidates.renderedCandidates = null;
                    }
                    @Override public void publishStatus(String value) { setStatus(value); }
                    @Override public void renderCandidates() { VoiceImeService.this.renderCandidates(); }
                    @Override public void onChanged() {
                        renderCandidates();
                        updateUi();
                    }
                    @Override public boolean destroyed() { return destroyed; }
                });
        reviews = new LexiconReviewCoordinator(this, main, personal,
                new LexiconReviewCoordinator.Host() {
                    @Override public boolean active() { return inputViewActive; }
                    @Override public boolean canEdit() { return VoiceImeService.this.canEdit(); }
                    @Override public long epoch() { return epoch; }
                    @Override public boolean destroyed() { return destroyed; }
                    @Override public int selectionStart() { return localSelectionStart; }
                    @Override public int selectionEnd() { return localSelectionEnd; }
                    @Override public InputConnection connection() { return activeConnection; }
                    @Override public EditorInfo editorInfo() { return getCurrentInputEditorInfo(); }
                    @Override public void onTypingLexiconChanged() {
                        candidates.renderedCandidates = null;
                    }
                    @Override public void onLexiconChanged() {
                        renderCandidates();
                    }

                    @Override public EnglishSuggestions dictionary() {
                        return suggestions.english;
                    }

                    @Override public String composingText() { return composingText; }

                    // Counts only manually typed composition; a dictation composition
                    // (textComposition true) is not reported as unfinished.
                    @Override public boolean hasUnfinishedComposition() {
                        return !textComposition && !composingText.isEmpty();
                    }

                    // Ends a dictation composition, forgets which connection held it, discards any
                    // manual composition and redraws the candidates.
                    @Override public void onTypingMessageComplete() {
                        finishTextComposition();
                        composingConnection = null;
                        clearManualComposition();
                        renderCandidates();
                    }

                    @Override public void onTypingReviewChanged(boolean active) {
                        updateUi();
                    }

                    @Override public void onTypingObservation(
                            EditorObservation observation, boolean active) {
                        keys.observeTypingChanges(observation, active);
                    }

                    @Override public void publishStatus(String value) {
                        forwardVoiceReviewStatus(VoiceImeService.this, value);
                    }
                });
        // Queued on the lexicon worker before suggestions.initialize, so the lexicon work starts
        // first on its own thread.
        reviews.lexiconWorker.execute(new VoiceImeActionRunnable(this, 14));
        suggestions.initialize();
        inputAuthGeneration = refreshUiAuthState();
        AuthStore.preferences(this)
                .registerOnSharedPreferenceChangeListener(authListener);
        SpeechSettings.preferences(this)
                .registerOnSharedPreferenceChangeListener(speechListener);
        ProfileStore.preferences(this)
                .registerOnSharedPreferenceChangeListener(consentListener);
        // Queued last on the single engine thread.
        engineWorker.execute(new VoiceImeActionRunnable(this, 15));
    }

    /**
     * Guarded because it runs from a posted task that may arrive after onDestroy.
     */
    private void refreshCandidateWindowNow() {
        if (!destroyed) {
            resetCandidateWindow();
            renderCandidates();
        }
    }

    /**
     * Builds the Chinese index on the calling thread, then posts a follow-up to the main thread.
     */
    private void prepareChineseIndexNow() {
        personal.prepareChineseIndex();
        postMain(new VoiceImeActionRunnable(this, 5));
    }

    /**
     * Keeps a snapshot of the loaded engine. The status is reset only in bopomofo mode while idle,
     * so a loading message does not overwrite a recording or transcribing status.
     */
    private void onBopomofoReady(BopomofoEngine engine) {
        if (destroyed) return;
        bopomofoSnapshot = engine.snapshot();
        if (keyboardMode == KeyboardMode.BOPOMOFO && dictation.state == DictationSession.State.IDLE) {
            setStatus(defaultStatus());
        }
        renderCandidates();
        updateUi();
    }

    /**
     * Sticky: nothing in this class clears bopomofoUnavailable once it is set.
     */
    private void onBopomofoUnavailable() {
        if (destroyed) return;
        bopomofoUnavailable = true;
        if (keyboardMode == KeyboardMode.BOPOMOFO) {
            setStatus(getString(R.string.ime_text_003));
        }
        updateUi();
    }

    /**
     * Runs off the main thread. The synchronized block pairs with the one in onDestroy: either the
     * engine is published before destroyed is set, and onDestroy closes it, or this thread sees
     * destroyed and closes the engine itself, so a finished load is never left open.
     */
    private void loadBopomofoEngine() {
        try {
            keys.userPhrases.prepare();
            BopomofoEngine engine = new BopomofoEngine(getApplicationContext(), true);
            synchronized (this) {
                if (destroyed) {
                    engine.close();
                    return;
                }
                bopomofo = engine;
            }
            postMain(new MultiTaskRunnable(this, engine, 19));
        } catch (Exception | LinkageError e) {
            postMain(new VoiceImeActionRunnable(this, 6));
        }
    }

    /**
     * Editor connection captured when input starts and cleared on deactivate. canEdit and
     * isCurrent compare against it by identity.
     */
    InputConnection activeConnection;

    /**
     * Connection on which the speech alternatives were shown; choices apply only while it is still
     * the active connection.
     */
    private InputConnection speechChoicesConnection;

    SpeechAlternatives speechAlternatives;

    /**
     * Written on the engine thread and read on the main thread, hence volatile; it is null until
     * loading succeeds.
     */
    volatile BopomofoEngine bopomofo;
    Typeface bopomofoKeyTypeface;
    BopomofoEngine.Snapshot bopomofoSnapshot;
    LinearLayout keyArea;
    private View statusRow;
    TextView timerView;
    private TextView statusView;
    boolean destroyed;
    boolean bopomofoUnavailable;

    /**
     * Makes the system subtype match the keyboard mode, which runs before API 28 and while an
     * instruction panel owns input are excluded from. Only ENGLISH and BOPOMOFO have subtypes, so
     * the symbol layouts leave the subtype alone. The equality check avoids a needless switch,
     * which would call back into onCurrentInputMethodSubtypeChanged.
     */
    public void syncLanguageSubtype() {
        // While an instruction panel owns the editor the subtype is left alone.
        if (textEdit.instructionConnection != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        if (keyboardMode != KeyboardMode.ENGLISH && keyboardMode != KeyboardMode.BOPOMOFO) return;
        boolean wantZhuyin = keyboardMode == KeyboardMode.BOPOMOFO;
        InputMethodSubtype desired = LanguageSubtypes.find(
                this, wantZhuyin);
        InputMethodManager manager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (desired == null || manager == null || desired.equals(
                manager.getCurrentInputMethodSubtype())) return;
        switchInputMethod(LanguageSubtypes.imeId(this), desired);
    }

    /**
     * keyboardScope means the AI button would open the AI panel, so it is enabled only when the
     * editor is a usable non-password target with something to edit. During recording, an AI edit
     * or an open panel it stays enabled, because it then cancels or closes.
     */
    public void updateAiButtons() {
        if (textEdit == null || keys == null) return;
        boolean idle = dictation.state == DictationSession.State.IDLE;
        boolean keyboardScope = idle && !textEdit.aiInProgress && textEdit.instructionPanel == null;
        boolean targetEditor = inputViewActive && !passwordField
                && activeConnection != null;
        boolean enabled = !keyboardScope || (targetEditor
                && textEdit.hasAiTarget());
        boolean recording = !idle || textEdit.aiInProgress;
        if (cancelButton != null) {
            setTextIfChanged(cancelButton, getString(R.string.ime_text_016));
            cancelButton.setContentDescription(getString(textEdit.aiInProgress
                    ? R.string.ime_ai_cancel : R.string.ime_text_154));
            cancelButton.setEnabled(recording);
            cancelButton.setVisibility(recording ? View.VISIBLE : View.GONE);
        }
        if (recordButton != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                    recordButton.getLayoutParams();
            // While busy, the record button shrinks to 40 dp to make room for the cancel button;
            // idle, it widens to 80 dp plus one key gap, for example 240 + 6 = 246 px at density
            // 3.
            int width = recording ? dp(40)
                    : dp(80) + keyboardMetrics.horizontalGap;
            if (params.width != width) {
                params.width = width;
                recordButton.setLayoutParams(params);
            }
        }
        for (Button button : new Button[] { keys.aiButton }) { if (button == null) continue;
            setTextIfChanged(button, getString(R.string.ime_ai));
            button.setContentDescription(getString(!enabled
                    ? R.string.ime_ai_no_target
                    : keyboardScope ? R.string.ime_ai_keyboard
                    : idle ? R.string.ime_ai_cancel
                    : R.string.ime_text_154));
            // The background is rebuilt only when the enabled state flips, which is why this
            // comparison happens before setEnabled below.
            if (button.isEnabled() != enabled) {
                button.setBackground(keyBackground(enabled ? ACCENT : FUNCTION));
            }
            // A disabled label keeps FUNCTION_TEXT's RGB with alpha 0x66, about 40%: 0xFF202020
            // becomes 0x66202020.
            button.setTextColor(enabled ? ACCENT_TEXT
                    : (FUNCTION_TEXT & 0x00ffffff) | 0x66000000);
            button.setEnabled(enabled);
            button.setAlpha(1f);
        }
    }

    private void acceptTranscript(String text, long expectedEpoch, InputConnection targetAtRelease,
                                  TranscriptionClient.Call call, String expectedFieldId,
                                  String statusPrefix) {
        dictation.acceptTranscript(text, expectedEpoch, targetAtRelease, call,
                expectedFieldId, statusPrefix);
    }

    private void applyTranscript(String text, long expectedEpoch, InputConnection connection,
                                 TranscriptionClient.Call call, String fieldId, String statusPrefix) {
        insertTranscript(text, expectedEpoch, connection, call, fieldId, statusPrefix);
    }

    /**
     * The transcript ends up in one of four places: the AI instruction panel, a spoken command, a
     * composition in the editor with alternatives, or a pending preview when composing fails.
     * Every branch ends by refreshing the status and UI.
     */
    private void insertTranscript(String text, long expectedEpoch, InputConnection connection,
                                  TranscriptionClient.Call call, String fieldId, String statusPrefix) {
        // Committed-use tracking ends before new text lands in the field.
        reviews.finishCommittedUse();
        // Dictation aimed at the instruction panel's connection goes into the panel's text;
        // lexicon learning and spoken commands are skipped on this path.
        if (textEdit.instructionPanel != null && connection == textEdit.instructionConnection) {
            if (text != null && !text.trim().isEmpty()) {
                textEdit.instructionPanel.insertDictation(SafeTraditional.convert(text));
                setStatus(dictation.withRecordingNotice(defaultStatus()));
            } else {
                setStatus(statusPrefix + getString(R.string.ime_text_112));
            }
            updateUi();
            return;
        }
        DictationResult result = call.result();
        // Learning from the result happens only when the editor allows personalised learning.
        if (personal != null && PersonalLexicon.permitsLearning(getCurrentInputEditorInfo())) {
            personal.applyDictationResult(result);
        }
        // Taken once here, the maintenance message is reapplied after the other statuses below so
        // it is not overwritten.
        String maintenance = personal == null ? "" : personal.takeMaintenanceStatus();
        // Commands are matched against the raw transcript when the result has one, otherwise
        // against the final text.
        VoiceOperations.Action action = VoiceOperations.parse(
                result != null && result.hasRaw() ? result.rawText : text);
        // A recognised command replaces insertion entirely; none of the transcript text is
        // written.
        if (action != null) {
            handleVoiceOperation(action, connection);
            if (!maintenance.isEmpty()) setStatus(maintenance);
            setStatus(dictation.withRecordingNotice(status));
            updateUi();
            return;
        }
        if (text != null && !text.trim().isEmpty()) {
            lastDictation = result;
            // Text-edit history is cleared before this dictation is inserted, so earlier edits
            // cannot be undone across it.
            textEdit.textEdits.clear();
            String converted = SafeTraditional.convert(text);
            // A manual composition is committed first, so the speech composition starts after it.
            finishManualComposition();
            InputConnection editor = currentSpeechEditor(connection);
            // origin is the lower end of the known selection, or -1 when either end is unknown: a
            // selection of 14..10 gives 10. captureRange records that range and the selection
            // before it is replaced.
            int origin = localSelectionStart >= 0 && localSelectionEnd >= 0
                    ? Math.min(localSelectionStart, localSelectionEnd) : -1;
            TextEditTransaction.Target target = TextEditTransaction.captureRange(editor, textEditField(), origin,
                    Math.max(localSelectionStart, localSelectionEnd), localSelectionStart, localSelectionEnd);
            // composed is false when there is no connection or when setComposingText refuses or
            // throws.
            boolean composed = setTextComposition(editor, converted, origin);
            if (composed) {
                // The caret is predicted just past the inserted text: origin 10 plus a 2-character
                // transcript gives 12.
                if (origin >= 0) {
                    localSelectionStart = localSelectionEnd = converted.length() + origin;
                }
                lastSpeechSegment = LastSpeechSegment.begin(editor, origin, converted, localSelectionEnd);
                textEdit.textEdits.remember(editor, textEditField(), target, converted, localSelectionEnd);
                refreshPendingSpeechRange();
                beginVoiceCorrection(editor, origin, converted);
                // Alternatives are converted like the main text; empty and duplicate options are
                // dropped before SpeechAlternatives builds its regions, and the choices panel
                // appears only if at least one region exists.
                ArrayList<String> options = new ArrayList<>();
                for (String alternative : call.alternatives()) {
                    String convertedAlternative = SafeTraditional.convert(alternative);
                    if (!convertedAlternative.isEmpty() && !options.contains(convertedAlternative)) {
                        options.add(convertedAlternative);
                    }
                }
                SpeechAlternatives alternatives = SpeechAlternatives.from(converted, options);
                if (!alternatives.regions().isEmpty()) {
                    speechAlternatives = alternatives;
                    speechChoicesConnection = connection;
                    speechCommitted = converted;
                    // When origin was unknown this is -1, so applySpeechChoice later computes a
                    // negative start (for 4 characters, -1 - 4 = -5) and clears the choices
                    // instead of editing.
                    speechExpectedEnd = localSelectionEnd;
                    speechChoicesEpoch = epoch;
                    speechChoicesExpanded = false;
                    renderSpeechChoices();
                }
                clearPendingSpeech();
                if (previewView != null) {
                    previewView.setText("");
                    previewView.setVisibility(View.GONE);
                }
                setStatus(statusPrefix + getString(R.string.ime_text_114));
            } else {
                // Composing failed: the composition is finished and the text is kept as a pending
                // preview and also copied through the text-edit controller, so it is not lost.
                finishTextComposition();
                pendingSpeechFinal = converted;
                pendingSpeechFieldId = fieldId;
                pendingSpeechEpoch = epoch;
                if (previewView != null) {
                    previewView.setText(getString(R.string.ime_text_115) + converted);
                    previewView.setVisibility(View.VISIBLE);
                }
                textEdit.copyAiResult(converted);
            }
        } else {
            setStatus(statusPrefix + getString(R.string.ime_text_112));
        }
        // A maintenance message wins over the result status, and withRecordingNotice is then
        // applied to whichever status is left.
        if (!maintenance.isEmpty()) setStatus(maintenance);
        setStatus(dictation.withRecordingNotice(status));
        updateUi();
    }

    /**
     * Commands act on the current connection, which is the instruction connection while one is
     * set, falling back to the one the dictation used. For NEWLINE and PERIOD the status reports
     * whether commitText succeeded; PERIOD inserts the ideographic full stop U+3002.
     */
    private void handleVoiceOperation(VoiceOperations.Action action, InputConnection connection) {
        InputConnection editor = currentSpeechEditor(connection);
        switch (action) {
            case NEWLINE:
                setStatus(getString(editor.commitText("\n", 1) ? R.string.ime_text_117 : R.string.ime_text_118));
                return;
            case PERIOD:
                setStatus(getString(editor.commitText("\u3002", 1) ? R.string.ime_text_119 : R.string.ime_text_120));
                return;
            case ENGLISH:
                changeMode(KeyboardMode.ENGLISH);
                setStatus(getString(R.string.ime_text_121));
                return;
            case BOPOMOFO:
                changeMode(KeyboardMode.BOPOMOFO);
                setStatus(getString(R.string.ime_text_122));
                return;
            case SYMBOLS:
                changeMode(KeyboardMode.PUNCTUATION);
                setStatus(getString(R.string.ime_text_123));
                return;
            case UNDO:
                // Undo runs only if there is history; otherwise the status says so.
                if (textEdit.textEdits.canUndo()) {
                    undoTextEdit();
                    return;
                }
                setStatus(getString(R.string.ime_text_124));
                return;
            case AI:
                textEdit.showAiInput();
                return;
            default:
        }
    }

    /**
     * Reads the signed-in flag and the session generation together under the AuthStore class lock
     * and returns the generation for the caller to store.
     */
    private long refreshUiAuthState() {
        synchronized (AuthStore.class) {
            uiSignedIn = AuthStore.hasSession(this);
            return AuthStore.sessionGeneration(this);
        }
    }

    /**
     * Every condition must hold: consent, a live and shown input view, a non-password field, an
     * unchanged auth generation and epoch, and the very same connection object. Because the
     * connection is compared by identity, a result started on one connection is rejected once
     * activeConnection is replaced or cleared.
     */
    public boolean isCurrent(long expectedEpoch, InputConnection serviceConnection) {
        return ServiceConsent.accepted(this) && !destroyed && inputViewActive
                && isInputViewShown() && !passwordField
                && inputAuthGeneration == AuthStore.sessionGeneration(this)
                && epoch == expectedEpoch
                && serviceConnection != null && serviceConnection == activeConnection;
    }

    /**
     * Editing is allowed while idle and during recording, stopping and transcribing, but not while
     * STARTING or READY. Because getCurrentInputConnection returns the instruction connection
     * while one is set, activeConnection must equal that connection in that case.
     */
    public boolean canEdit() {
        return ServiceConsent.accepted(this)
                && (dictation.state == DictationSession.State.IDLE
                || dictation.state == DictationSession.State.RECORDING
                || dictation.state == DictationSession.State.STOPPING
                || dictation.state == DictationSession.State.TRANSCRIBING)
                && !destroyed && inputViewActive
                && isInputViewShown() && activeConnection != null
                && activeConnection == getCurrentInputConnection();
    }

    public InputConnection currentSpeechEditor(InputConnection fallback) {
        InputConnection current = getCurrentInputConnection();
        return current == null ? fallback : current;
    }

    /**
     * Every error becomes a 3-second toolbar notice, whether or not isToolbarNotice matches, and
     * an empty message is replaced by the generic error string. Removing the callback first
     * restarts the 3000 ms window instead of stacking timers.
     */
    public void showError(String message) {
        setStatus(TextUtils.isEmpty(message) ? getString(R.string.ime_text_110) : message);
        transientNotice = status;
        main.removeCallbacks(clearToolbarNotice);
        main.postDelayed(clearToolbarNotice, 3000L);
        updateStatusVisibility();
    }

    private void handleRecordClick(View view) {
        handleRecordButton();
    }

    /**
     * A running AI edit is cancelled in preference to dictation; with neither running, the click
     * does nothing.
     */
    private void handleCancelClick(View view) {
        if (textEdit.aiInProgress) {
            textEdit.cancelAiEdit();
            setStatus(getString(R.string.ime_ai_cancelled));
            updateUi();
        } else if (dictation.state != DictationSession.State.IDLE) {
            cancelWork();
            setStatus(defaultStatus());
            updateUi();
        }
    }

    private void handleSettingsClick(View view) {
        openSettings();
    }

    /**
     * Only the "service_epoch" key matters; its handling is posted to the main thread.
     */
    private void handleServiceEpochChanged(SharedPreferences preferences, String key) {
        if (!"service_epoch".equals(key)) return;
        postMain(new VoiceImeActionRunnable(this, 7));
    }

    /**
     * When consent is missing, in-flight work, pending reviews, English suggestions and delete
     * repeat are torn down; updateUi then shows the consent gate in place of the keyboard.
     */
    private void applyConsentState() {
        if (destroyed) return;
        if (!ServiceConsent.accepted(this)) {
            cancelPendingSpace();
            cancelWork();
            clearChineseReview();
            reviews.typedSentence.reset();
            clearVoiceReview();
            resetEnglish();
            stopDeleteRepeat();
        }
        updateUi();
    }

    /**
     * The candidates are redrawn because updateStatusVisibility hides the candidate bar while a
     * notice is shown.
     */
    private void clearTransientNotice() {
        transientNotice = "";
        renderCandidates();
        updateStatusVisibility();
    }

    private void handleAuthSessionChanged() {
        // Work started under a previous sign-in session is dropped.
        if (destroyed || AuthStore.sessionGeneration(this) == inputAuthGeneration) {
            return;
        }
        // Clearing lastDictation and lastSpeechSegment removes the raw-transcript and last-speech
        // state tied to the old session before the new generation is stored.
        cancelWork();
        lastDictation = null;
        lastSpeechSegment = null;
        inputAuthGeneration = refreshUiAuthState();
        clearPreview();
        setStatus(defaultStatus());
        updateUi();
    }

    /**
     * A null key is treated as a change too; Android reports null when a preferences file is
     * cleared on newer releases. The handler runs inline on the main thread and is posted from any
     * other thread.
     */
    private void handleSessionGenerationChanged(SharedPreferences preferences, String key) {
        if (key == null || "session_generation".equals(key)) {
            VoiceImeActionRunnable task = new VoiceImeActionRunnable(this, 11);
            if (Looper.myLooper() == Looper.getMainLooper()) task.run();
            else main.post(task);
        }
    }

    /**
     * Only the status-line and key-text-scale settings are handled here; other keys in that store
     * are ignored.
     */
    private void handleDisplayPreference(SharedPreferences preferences, String key) {
        if ("show_status_line".equals(key)) {
            postMain(new VoiceImeActionRunnable(this, 12));
        } else if ("key_text_scale_percent".equals(key)) {
            postMain(new VoiceImeActionRunnable(this, 13));
        }
    }

    /**
     * Wraps the task before posting; the delayed variant uses a different wrapper code.
     */
    public void postMain(Runnable task) {
        main.post(new VoiceImeRunnable(this, task, 1));
    }

    public void postMainDelayed(Runnable task, long delayMillis) {
        main.postDelayed(new VoiceImeRunnable(this, task, 0), delayMillis);
    }

    /**
     * Posted work is skipped once the service is destroyed.
     */
    private void runIfAlive(Runnable task) {
        if (!destroyed) task.run();
    }

    private void runDelayedIfAlive(Runnable task) {
        if (!destroyed) task.run();
    }

    /**
     * Places the undo and raw pills and decides which toolbar element shows. The pills apply only
     * while typing idle in a non-password editor with no paused host selection and no instruction
     * panel open. Without a status line the toolbar shows one thing at a time: recording hides
     * everything else, then a notice, then temporary pills, else the mode strip.
     */
    private void updateStatusVisibility() {
        boolean visible = SpeechSettings.showStatusLine(this);
        if (statusRow != null) statusRow.setVisibility(visible ? View.VISIBLE : View.GONE);
        boolean idleTyping = inputViewActive && !passwordField
                && !reviews.hostSelectionPaused
                && dictation.state == DictationSession.State.IDLE
                && textEdit.instructionPanel == null
                && activeConnection != null;
        boolean showUndo = idleTyping && textEdit.textEdits.canUndo(
                currentSpeechEditor(activeConnection), textEditField(),
                localSelectionStart, localSelectionEnd);
        boolean showRaw = idleTyping && hasRawTranscript();
        if (toolbarPills == null || undoPill == null || rawPill == null) return;
        // A view has at most one parent, so each pill is removed from its current parent before
        // being added to the status row (status line visible) or the toolbar pill row (hidden).
        // Both pills must already have a parent; onCreateInputView adds them to the status line.
        ViewGroup destination = visible ? (ViewGroup) statusRow : toolbarPills;
        for (Button pill : new Button[] { undoPill, rawPill }) {
            if (pill.getParent() != destination) {
                ((ViewGroup) pill.getParent()).removeView(pill);
                destination.addView(pill);
            }
        }
        // In the visible status line the pills show whenever they apply; in the toolbar they need
        // temporaryPills as well.
        undoPill.setVisibility(showUndo && (visible || temporaryPills) ? View.VISIBLE : View.GONE);
        rawPill.setVisibility(showRaw && (visible || temporaryPills) ? View.VISIBLE : View.GONE);
        boolean recordingActive = dictation.state == DictationSession.State.STARTING
                || dictation.state == DictationSession.State.RECORDING
                || dictation.state == DictationSession.State.STOPPING;
        // For example, with the status line hidden, dictation idle and a non-empty notice, the
        // notice replaces the mode strip and the record button, and the candidate bar is hidden.
        boolean notice = !visible && !transientNotice.isEmpty() && !recordingActive;
        boolean hiddenMutationPill = !visible && temporaryPills && (showUndo || showRaw)
                && !recordingActive && !notice;
        toolbarPills.setVisibility(hiddenMutationPill ? View.VISIBLE : View.GONE);
        modeStrip.setVisibility(recordingActive || hiddenMutationPill
                || notice ? View.GONE : View.VISIBLE);
        toolbarNotice.setText(transientNotice);
        toolbarNotice.setVisibility(notice ? View.VISIBLE : View.GONE);
        if (notice) {
            toolbarRow.setVisibility(View.VISIBLE);
            candidates.candidateBar.setVisibility(View.GONE);
        }
        recordButton.setVisibility(notice ? View.GONE : View.VISIBLE);
        cancelButton.setVisibility(!notice && (dictation.state != DictationSession.State.IDLE
                || textEdit.aiInProgress) ? View.VISIBLE : View.GONE);
        // The waveform timer appears only when the status line, which has its own timer view, is
        // hidden.
        if (waveformTimer != null) {
            waveformTimer.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Fixed-width toolbar button at least 40 dp tall, taller if the metrics' button height is
     * larger.
     */
    private void addFixedToolbar(View button, int width, int marginStart) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(width),
                Math.max(dp(40), keyboardMetrics.toolbarButtonHeight));
        params.leftMargin = marginStart;
        toolbarRow.addView(button, params);
    }

    /**
     * Rebuilt whenever the metrics change. The button lists are cleared first so updateUi never
     * touches detached buttons. The mode strip, waveform, pill row and notice share the flexible
     * width with weight 1, and the visibility logic keeps a single one of them on screen; record,
     * cancel and settings follow at fixed widths.
     */
    private void rebuildToolbar() {
        if (toolbarRow == null) return;
        toolbarRow.removeAllViews();
        modeButtons.clear();
        toolbarUtilityButtons.clear();
        toolbarRow.setPadding(Math.max(0, dp(8) - keyboardMetrics.outer), 0,
                Math.max(0, dp(8) - keyboardMetrics.outer), 0);

        modeStrip = row();
        modeStrip.setPadding(dp(2), dp(2), dp(2), dp(2));
        modeStrip.setBackground(views.rounded(palette.SEGMENT,
                keyboardMetrics.toolbarButtonHeight / 2f));
        modeStrip.setContentDescription(getString(R.string.ime_text_010));
        toolbarRow.addView(modeStrip, new LinearLayout.LayoutParams(0,
                keyboardMetrics.toolbarButtonHeight, 1f));

        audioWaveform = new AudioWaveformView(this, ACCENT);
        audioWaveform.setBackground(views.rounded(palette.SEGMENT,
                keyboardMetrics.toolbarButtonHeight / 2f));
        audioWaveform.setVisibility(View.GONE);
        waveformArea = new FrameLayout(this);
        waveformArea.setVisibility(View.GONE);
        waveformArea.addView(audioWaveform,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        waveformTimer = text("", 13, TEXT);
        waveformTimer.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        waveformTimer.setSingleLine(true);
        waveformTimer.setPadding(dp(2), 0, dp(6), 0);
        waveformTimer.setBackground(views.rounded(palette.SEGMENT,
                keyboardMetrics.toolbarButtonHeight / 2f));
        waveformArea.addView(waveformTimer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.END));
        toolbarRow.addView(waveformArea, new LinearLayout.LayoutParams(0,
                keyboardMetrics.toolbarButtonHeight, 1f));

        toolbarPills = row();
        toolbarPills.setTag("single-row-pills");
        toolbarPills.setVisibility(View.GONE);
        toolbarRow.addView(toolbarPills, new LinearLayout.LayoutParams(0,
                keyboardMetrics.toolbarButtonHeight, 1f));

        toolbarNotice = text("", 13, TEXT);
        toolbarNotice.setSingleLine(true);
        toolbarNotice.setEllipsize(TextUtils.TruncateAt.END);
        toolbarNotice.setGravity(Gravity.CENTER_VERTICAL);
        toolbarNotice.setVisibility(View.GONE);
        toolbarRow.addView(toolbarNotice, new LinearLayout.LayoutParams(0,
                keyboardMetrics.toolbarButtonHeight, 1f));

        // Tag index i selects KeyboardMode.values()[i], which is why the enum order must match
        // these tags.
        String[] tags = { "A", "ㄅ", "1", "!" };
        String[] labels = { getString(R.string.ime_text_011), getString(R.string.ime_text_012),
                getString(R.string.ime_text_013), getString(R.string.ime_text_014) };
        for (int i = 0; i < tags.length; i++) {
            KeyboardMode segmentMode = KeyboardMode.values()[i];
            Button segment = button(tags[i], 0, TEXT);
            segment.setBackground(views.segmentBackground(
                    keyboardMetrics.toolbarButtonHeight / 2f));
            // The colour state list shows ACCENT_LABEL on the selected segment and TEXT otherwise;
            // updateUi only toggles the selected state.
            segment.setTextColor(new android.content.res.ColorStateList(
                    new int[][] { new int[] { android.R.attr.state_selected },
                            new int[0] },
                    new int[] { ACCENT_LABEL, TEXT }));
            segment.setTextSize(17);
            if (segmentMode == KeyboardMode.BOPOMOFO) segment.setTypeface(bopomofoTypeface());
            segment.setContentDescription(labels[i]);
            segment.setOnClickListener(new CandidateButtonListener(this, segmentMode, segment));
            modeButtons.add(segment);
            LinearLayout.LayoutParams segmentParams =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            modeStrip.addView(segment, segmentParams);
        }

        recordButton = button(getString(R.string.ime_text_015), ACCENT, ACCENT_TEXT);
        recordButton.setBackground(views.microphoneBackground(ACCENT));
        recordButton.setTextSize(13);
        recordButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        ((VectorKeyButton) recordButton).setIcon(VectorKeyButton.Icon.MICROPHONE);
        recordButton.setOnClickListener(new ActionClickListener(this, 5));
        addFixedToolbar(recordButton, 40, keyboardMetrics.horizontalGap);

        cancelButton = button(getString(R.string.ime_text_016), SURFACE, TEXT);
        cancelButton.setBackground(pressable(SURFACE, keyboardMetrics.toolbarButtonHeight / 2f));
        cancelButton.setTextSize(12);
        cancelButton.setOnClickListener(new ActionClickListener(this, 6));
        addFixedToolbar(cancelButton, 40, keyboardMetrics.horizontalGap);

        // The loop runs once and creates the single settings button, which updateUi disables while
        // the instruction panel is open.
        for (int i = 0; i < 1; i++) {
            Button utility = button("", 0, TEXT);
            ((VectorKeyButton) utility).setIcon(VectorKeyButton.Icon.SETTINGS);
            utility.setContentDescription(getString(R.string.ime_text_034));
            utility.setId(R.id.keyboard_settings);
            utility.setOnClickListener(new ActionClickListener(this, 7));
            toolbarUtilityButtons.add(utility);
            addFixedToolbar(utility, 40, keyboardMetrics.horizontalGap);
        }
    }

    private void rebuildManualKeys() {
        keys.rebuildManualKeys();
    }

    /**
     * A compact pill or menu button. The anonymous subclass runs KeyboardFeedback only when
     * enabled, before the normal click, and every minimum size is zeroed so the button can be as
     * small as its padding.
     */
    public Button compactMenuAction(String label, String description, Runnable action) {
        Button button = new Button(this) {
              @Override public void setEnabled(boolean enabled) {
                    super.setEnabled(enabled);
                }

            @Override public boolean performClick() {
                if (isEnabled()) KeyboardFeedback.perform(this);
                return super.performClick();
            }
        };
        button.setText(label);
        button.setTextColor(palette.labels(TEXT, palette.SECONDARY));
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        button.setAllCaps(false);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(4), dp(6), dp(4), dp(6));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setIncludeFontPadding(false);
        button.setStateListAnimator(null);
        button.setElevation(0f);
        button.setBackground(pressable(palette.SECONDARY, dp(16)));
        button.setContentDescription(description);
        button.setTooltipText(description);
        button.setOnClickListener(new ImeClickListener(this, action, 1));
        return button;
    }

    /**
     * Pills start hidden; updateStatusVisibility decides where they sit and when they show.
     */
    private Button statusPill(String label, int id, Runnable action) {
        Button pill = compactMenuAction(label, label, action);
        pill.setId(id);
        pill.setTextSize(13);
        pill.setPadding(dp(10), 0, dp(10), 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(28));
        params.setMarginStart(dp(4));
        pill.setLayoutParams(params);
        pill.setVisibility(View.GONE);
        return pill;
    }

    /**
     * Silently does nothing when editing is not allowed or there is no action.
     */
    private void runIfEditable(Runnable action, View source) {
        if (!canEdit() || action == null) return;
        action.run();
    }

    private static void runPanelHeaderAction(Runnable action, View source) {
        action.run();
    }

    private void confirmFromBarAndUpdate(View view) { candidates.confirmFromBar(); updateUi(); }

    public void collapseExpandedCandidates() { candidates.collapseExpandedCandidates(); }

    /**
     * Closes one layer per back gesture: expanded candidates first, then the AI instruction panel.
     */
    private void handlePanelBack() {
        if (candidates.candidatesExpanded) {
            collapseExpandedCandidates();
        } else if (textEdit.instructionPanel != null) {
            textEdit.hideAiInput();
        }
        updateUi();
    }

    /**
     * On API 33 and later a back callback stays registered exactly while a panel is open. The
     * dispatcher is kept so the callback is unregistered from the same dispatcher it was
     * registered on.
     */
    private void updatePanelBack() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getWindow() == null
                || getWindow().getWindow() == null) return;
        boolean wanted = inputViewActive
                && (candidates.candidatesExpanded || textEdit.instructionPanel != null);
        if (wanted && panelBackDispatcher == null) {
            panelBackCallback = () -> handlePanelBack();
            panelBackDispatcher = getWindow().getWindow().getOnBackInvokedDispatcher();
            BackCallbackCompat.registerBackCallback(panelBackDispatcher, panelBackCallback);
            return;
        }
        if (!wanted && panelBackDispatcher != null) {
            panelBackDispatcher.unregisterOnBackInvokedCallback(panelBackCallback);
            panelBackDispatcher = null;
            panelBackCallback = null;
        }
    }

    /**
     * The current epoch and connection are captured, and a menu choice made after input changed is
     * ignored. The current width is checked only when already in punctuation mode, and
     * punctuationReturnMode is not overwritten from inside punctuation mode.
     */
    public void showSymbolWidthMenu(View anchor) {
        if (!canEdit() || !anchor.isAttachedToWindow()) return;
        cancelPendingFlick();
        cancelPendingSpace();
        dismissSymbolMenus();
        long expectedEpoch = epoch;
        InputConnection expectedEditor = activeConnection;
        ImePopupMenu popup = new ImePopupMenu(this, anchor);
        symbolWidthPopup = popup;
        popup.getMenu().add(0, 0, 0, getString(R.string.ime_text_082));
        popup.getMenu().add(0, 1, 1, getString(R.string.ime_text_083));
        popup.getMenu().setGroupCheckable(0, true, true);
        if (keyboardMode == KeyboardMode.PUNCTUATION) {
            popup.getMenu().findItem(fullWidthSymbols ? 1 : 0).setChecked(true);
        }
        popup.setOnMenuItemClickListener(item -> {
            if (!canEdit() || expectedEpoch != epoch || expectedEditor == null
                    || expectedEditor != activeConnection) return false;
            if (keyboardMode != KeyboardMode.PUNCTUATION) {
                punctuationReturnMode = keyboardMode;
            }
            // Item id 1 selects full-width symbols and id 0 half-width.
            fullWidthSymbols = item.getItemId() == 1;
            morePunctuation = false;
            changeMode(KeyboardMode.PUNCTUATION);
            return true;
        });
        popup.setOnDismissListener(new PopupDismissListener(1, this));
        popup.show();
    }

    /**
     * Only the popup being tracked is cleared, so a late dismissal of an older popup cannot drop
     * the reference to a newer one.
     */
    private void onSymbolWidthMenuDismissed(PopupMenu menu) {
        if (symbolWidthPopup == menu) {
            symbolWidthPopup = null;
        }
    }

    public void dismissSymbolMenus() {
        if (symbolWidthPopup != null) symbolWidthPopup.dismiss();
        if (symbolAlternativesPopup != null) symbolAlternativesPopup.dismiss();
    }

    private void refreshEnterKey() {
        keys.refreshEnterKey();
    }

    /**
     * Guarded because it runs from a posted task; it rescales every vector key and then the
     * candidate text.
     */
    private void refreshKeyTextScaleNow() {
        if (!destroyed && keyboardRoot != null) {
            refreshVectorKeyScale(keyboardRoot, SpeechSettings.keyTextScale(this));
            candidates.refreshTextScale();
        }
    }

    /**
     * Walks the view tree depth-first and rescales every VectorKeyButton it finds.
     */
    private void refreshVectorKeyScale(View view, float scale) {
        if (view instanceof VectorKeyButton) ((VectorKeyButton) view).setGlyphScale(scale);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                refreshVectorKeyScale(group.getChildAt(i), scale);
            }
        }
    }

    public void clearVoiceReview() { reviews.clearVoiceReview(); }

    public void observeVoiceCorrection() { reviews.observeVoiceCorrection(); }

    public void refreshPendingVoiceCorrection() { reviews.refreshPendingVoiceCorrection(); }

    public void submitVoiceReview() { reviews.submitVoiceReview(); }

    public void resetEnglish() { suggestions.reset(); }

    public void requestEnglishSuggestions() { suggestions.requestEnglishSuggestions(); }

    public void confirmEnglish(boolean accept) { suggestions.confirmEnglish(accept); }

    /**
     * A null EditorInfo counts as a password field, so voice input and learning stay off when the
     * editor is unknown. For example, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD = 0x81 splits
     * into class 0x1 and variation 0x80 and matches.
     */
    private static boolean isPassword(EditorInfo info) {
        if (info == null) return true;
        int klass = info.inputType & InputType.TYPE_MASK_CLASS;
        int variation = info.inputType & InputType.TYPE_MASK_VARIATION;
        return (klass == InputType.TYPE_CLASS_TEXT && (
                variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                        || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD))
                || (klass == InputType.TYPE_CLASS_NUMBER
                && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    /**
     * Without consent, printing, delete, enter, tab and space keys are consumed; navigation and
     * other keys pass through.
     */
    private boolean blocksHardwareInput(KeyEvent event) {
        int keyCode = event.getKeyCode();
        return !ServiceConsent.accepted(this) && (event.isPrintingKey()
                || keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL
                || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_SPACE);
    }

    /**
     * A status that matches isToolbarNotice also becomes a toolbar notice for 3000 ms, so it is
     * seen even when the status line is hidden.
     */
    public void setStatus(String value) {
        status = value == null ? "" : value;
        if (isToolbarNotice(status)) {
            transientNotice = status;
            main.removeCallbacks(clearToolbarNotice);
            main.postDelayed(clearToolbarNotice, 3000L);
        }
        if (statusView != null) statusView.setText(status);
        updateStatusVisibility();
    }

    /**
     * Matches by substring against a fixed list of Chinese keywords, plus one leading-character
     * test; null never matches.
     */
    public static boolean isToolbarNotice(String value) {
        if (value == null) return false;
        return value.contains("無法")
                || value.contains("失敗")
                || value.contains("沒有")
                || value.contains("權限")
                || value.contains("允許")
                || value.contains("請先")
                || value.contains("錯誤")
                || value.contains("未設定")
                || value.contains("尚未")
                || value.startsWith("請")
                || value.contains("需要")
                || value.contains("逾時")
                || value.contains("不支援")
                || value.contains("中斷")
                || value.contains("超過") || value.contains("上限");
    }

    /**
     * The width is clamped to at least 1 px; height and density come from the full display.
     */
    private KeyboardMetrics createKeyboardMetrics(int screenWidth) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        boolean landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        return new KeyboardMetrics(
                Math.max(1, screenWidth),
                metrics.heightPixels,
                metrics.density,
                landscape);
    }

    /**
     * Uses the key area's measured height once it is laid out; before that, four key rows plus the
     * bottom row and gaps. For example, 4 × 120 + 120 + 10 + 4 × 8 = 642 px.
     */
    private int expandedCandidatesHeight() {
        if (keyArea != null && keyArea.getHeight() > 0) return keyArea.getHeight();
        return keyboardMetrics.keyHeight * 4
                + keyboardMetrics.bottomHeight
                + keyboardMetrics.firstRowGap
                + keyboardMetrics.rowGap * 4;
    }

    /**
     * The available width excludes the side navigation insets. Everything is rebuilt only when
     * that width changes, while the padding is reapplied on each call. Bottom padding example at
     * density 3: a 63 px navigation bar gives max(63, 144) + 18 = 162 px; with none, 18 px;
     * comfortBottom is a floor either way.
     */
    private void updateKeyboardGeometry(int screenWidth) {
        if (keyboardRoot == null || screenWidth <= 0) return;
        int availableWidth = Math.max(1, screenWidth - navigationLeft - navigationRight);
        if (keyboardMetrics == null || keyboardMetrics.availableWidth != availableWidth) {
            keyboardMetrics = createKeyboardMetrics(availableWidth);
            toolbarFrame.getLayoutParams().height = keyboardMetrics.toolbarHeight;
            toolbarFrame.requestLayout();
            candidates.clearCompositionButton.getLayoutParams().width =
                    keyboardMetrics.toolbarHeight;
            candidates.clearCompositionButton.getLayoutParams().height =
                    keyboardMetrics.toolbarButtonHeight;
            candidates.clearCompositionButton.setBackground(pressable(Color.TRANSPARENT));
            styleSegmentCapsule();
            candidates.expandedCandidatePanel.getLayoutParams().height =
                    expandedCandidatesHeight();
            rebuildToolbar();
            rebuildManualKeys();
            renderCandidates();
            if (candidates.candidatesExpanded) candidates.renderExpandedCandidates();
            updateUi();
        }
        int bottomGap = navigationBottom > 0
                ? Math.max(navigationBottom, dp(48)) + dp(6)
                : dp(6);
        keyboardRoot.setPadding(
                navigationLeft + keyboardMetrics.outer,
                0,
                navigationRight + keyboardMetrics.outer,
                Math.max(bottomGap, keyboardMetrics.comfortBottom));
    }

    /**
     * The inset centres a capsule of button height inside the taller toolbar: toolbar 150 px and
     * button 120 px give 15 px above and below.
     */
    private void styleSegmentCapsule() {
        if (candidates.segmentRow == null) return;
        int inset = Math.max(0, (keyboardMetrics.toolbarHeight - keyboardMetrics.toolbarButtonHeight) / 2);
        candidates.segmentRow.setBackground(new InsetDrawable(views.rounded(palette.SEGMENT,
                keyboardMetrics.toolbarButtonHeight / 2f), 0, inset, 0, inset));
        candidates.segmentRow.setPadding(dp(6), 0, dp(6), 0);
    }

    /**
     * Besides refreshing the colour fields, it matches the navigation bar to the keyboard
     * background and sets the light-navigation flag for light themes.
     */
    private void applyPalette() {
        palette = new ImeTheme(this);
        views.setTheme(palette);
        BG = palette.BG;
        SURFACE = palette.SURFACE;
        TEXT = palette.TEXT;
        MUTED = palette.MUTED;
        ACCENT = palette.ACCENT;
        ACCENT_LABEL = palette.ACCENT_LABEL;
        FUNCTION = palette.FUNCTION;
        FUNCTION_TEXT = palette.FUNCTION_TEXT;
        ACCENT_TEXT = palette.ACCENT_TEXT;
        if (getWindow() != null && getWindow().getWindow() != null) {
            Window imeWindow = getWindow().getWindow();
            imeWindow.setNavigationBarColor(BG);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                WindowSecurityCompat.disableNavigationBarContrast(imeWindow);
            }
            int flags = imeWindow.getDecorView().getSystemUiVisibility();
            imeWindow.getDecorView().setSystemUiVisibility(palette.dark
                    ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    /**
     * Follows the system night mode rather than the palette. The insets controller is used on API
     * 30 and later, the legacy flags earlier. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for
     * the window to draw its own bar colour.
     */
    private void updateNavigationContrast() {
        if (getWindow() == null || getWindow().getWindow() == null) return;
        Window imeWindow = getWindow().getWindow();
        int modeFlags =
                getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK;
        boolean lightNavigation =
                modeFlags != Configuration.UI_MODE_NIGHT_YES;
        imeWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = imeWindow.getInsetsController();
            if (controller != null) {
                SystemBarStyle.setLightNavBars(controller,
                        lightNavigation
                                ? WindowInsetsController
                                .APPEARANCE_LIGHT_NAVIGATION_BARS : 0);
            }
        } else {
            int flags = imeWindow.getDecorView().getSystemUiVisibility();
            flags = lightNavigation
                    ? flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            imeWindow.getDecorView().setSystemUiVisibility(flags);
        }
    }

    public LinearLayout column() {
        return views.column();
    }

    public LinearLayout row() {
        return views.row();
    }

    public TextView text(String value, int size, int color) {
        return views.text(value, size, color);
    }

    /**
     * Content comparison skips the setText call, and the relayout it would cause, when the text is
     * unchanged.
     */
    public static void setTextIfChanged(TextView target, String value) {
        if (!TextUtils.equals(target.getText(), value)) target.setText(value);
    }

    public Button button(String label, int background, int color) {
        return views.button(label, background, color, cornerRadius());
    }

    /**
     * Falls back to 5 dp before any metrics exist, because some views are styled before the first
     * layout.
     */
    public float cornerRadius() {
        return keyboardMetrics == null ? dp(5) : keyboardMetrics.cornerRadius;
    }

    private GradientDrawable rounded(int color) {
        return views.rounded(color, cornerRadius());
    }

    public GradientDrawable panelBackground(int cornerDp) {
        return views.rounded(palette.PANEL, dp(cornerDp));
    }

    public StateListDrawable pressable(int color) {
        return views.pressable(color, cornerRadius());
    }

    public StateListDrawable pressable(int color, float radius) {
        return views.pressable(color, radius);
    }

    public GradientDrawable inputBackground() {
        return views.rounded(palette.INPUT, dp(10));
    }

    public void stylePanel(LinearLayout panel) {
        panel.setPadding(dp(12), dp(12), dp(12), dp(12));
        panel.setBackground(panelBackground(14));
    }

    /**
     * Adds a 48 dp header with a start-aligned title and a close button that runs onBack.
     */
    public void addPanelHeader(LinearLayout panel, String title, Runnable onBack) {
        LinearLayout header = row();
        TextView heading = text(title, 17, TEXT);
        heading.setTypeface(ImeViews.titleTypeface());
        heading.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        heading.setPadding(dp(4), 0, dp(4), 0);
        header.addView(heading, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        VectorKeyButton close = (VectorKeyButton) button("", 0, TEXT);
        close.setIcon(VectorKeyButton.Icon.CLOSE);
        close.setContentDescription(getString(R.string.ime_text_021));
        close.setOnClickListener(new RunnableClickListener(onBack, 2));
        header.addView(close, new LinearLayout.LayoutParams(dp(48),
                ViewGroup.LayoutParams.MATCH_PARENT));
        panel.addView(header,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
    }

    public void addRow(LinearLayout parent, LinearLayout child, int gapDp) {
        views.addRow(parent, child, gapDp);
    }

    public void addWeighted(LinearLayout parent, View child, float weight, int leftDp, int rightDp) {
        views.addWeighted(parent, child, weight, leftDp, rightDp);
    }

    /**
     * The divider is a half-dp hairline of at least 1 px: density 2.625 gives round(1.3125) = 1
     * px, and density 4 gives 2 px.
     */
    public void candidateSeparators(LinearLayout layout) {
        GradientDrawable divider = views.rounded(palette.DIVIDER, 0f);
        divider.setSize(Math.max(1, Math.round(getResources().getDisplayMetrics().density * 0.5f)), dp(18));
        layout.setDividerDrawable(divider);
        layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        layout.setDividerPadding(dp(8));
    }

    public int dp(int value) {
        return views.dp(value);
    }

    public StateListDrawable keyBackground(int color) {
        return views.keyBackground(color, cornerRadius());
    }

    private void cancelModeTransition() {
        keys.cancelModeTransition();
    }

    private void cancelPendingFlick() {
        keys.cancelPendingFlick();
    }

    public void cancelPendingSpace() {
        keys.cancelPendingSpace();
    }

    private boolean canRepeatDelete() {
        return keys.canRepeatDelete();
    }

    private void stopDeleteRepeat() {
        keys.stopDeleteRepeat();
    }

    public void startRecording() {
        dictation.startRecording();
    }

    public void transcribe(byte[] audio, long expectedEpoch, InputConnection connection) {
        dictation.transcribe(audio, expectedEpoch, connection);
    }

    public void transcribe(byte[] audio, long expectedEpoch, InputConnection connection,
                           RecordingPreparation preparation) {
        dictation.transcribe(audio, expectedEpoch, connection, preparation);
    }

    public void handleRecordButton() {
        dictation.handleRecordButton();
    }

    /**
     * Priority order: cancel a running AI edit, close an open panel, open the panel when idle,
     * otherwise cancel dictation. This matches the descriptions set in updateAiButtons.
     */
    public void handleAiButton() {
        if (textEdit.aiInProgress) {
            textEdit.cancelAiEdit();
            setStatus(getString(R.string.ime_ai_cancelled));
            updateUi();
            return;
        }
        if (textEdit.instructionPanel != null) {
            textEdit.hideAiInput();
            updateUi();
            return;
        }
        if (dictation.state == DictationSession.State.IDLE) {
            textEdit.showAiInput();
            return;
        }
        cancelWork();
        setStatus(defaultStatus());
        updateUi();
    }

    /**
     * The punctuation segment opens the symbol-width menu instead of switching straight away; the
     * width choice then selects the layout.
     */
    private void handleModeClick(KeyboardMode targetMode, Button button, View view) {
        if (targetMode == KeyboardMode.PUNCTUATION) {
            showSymbolWidthMenu(button);
        } else {
            changeMode(targetMode);
        }
    }

    private void changeMode(KeyboardMode targetMode) {
        keys.changeMode(targetMode);
    }

    public void refreshPendingSpeechRange() { textEdit.refreshPendingSpeechRange(); }

    /**
     * Returns false when nothing is pending, so the long press is not consumed.
     */
    private boolean copyPendingSpeechToClipboard(View view) {
        if (pendingSpeechFinal.isEmpty()) return false;
        ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager == null) return false;
        manager.setPrimaryClip(ClipData.newPlainText(getString(R.string.ime_text_005), pendingSpeechFinal));
        Toast.makeText(this, getString(R.string.ime_text_006), Toast.LENGTH_SHORT).show();
        return true;
    }

    private void handlePreviewClick(View view) {
        copyPendingSpeech();
    }

    public void showRawTranscript() { textEdit.showRawTranscript(); }

    public void hideRawPanel() { textEdit.hideRawPanel(); }

    private void handleSpeechChoiceClick(int row, int option, View view) {
        applySpeechChoice(row, option);
    }

    /**
     * Replaces the last inserted speech text with the chosen alternative, but only while the same
     * connection and epoch are live and the caret still sits exactly at the expected end;
     * otherwise the choices are cleared.
     */
    private void applySpeechChoice(int row, int option) {
        if (!canEdit() || speechAlternatives == null || speechChoicesConnection != activeConnection
                || speechChoicesEpoch != epoch
                || localSelectionStart != speechExpectedEnd || localSelectionEnd != speechExpectedEnd) {
            clearSpeechChoices();
            return;
        }
        SpeechAlternatives.Region region = speechAlternatives.regions().get(row);
        int previous = region.selected;
        if (previous == option) return;
        // The region is updated before text() is read, so the replacement reflects the new choice;
        // every failure path below restores the previous selection.
        region.selected = option;
        String replacement = speechAlternatives.text();
        // Example: 4 committed characters ending at 24 give a start of 20; a negative start means
        // the original position was unknown.
        int start = speechExpectedEnd - speechCommitted.length();
        if (start < 0) {
            region.selected = previous;
            clearSpeechChoices();
            return;
        }
        finishTextComposition();
        // The intermediate range is recorded before editing, so updateTypingSelection accepts the
        // host's report of 20..24 for the next 700 ms.
        speechIntermediateStart = start;
        speechIntermediateEnd = speechExpectedEnd;
        speechIntermediateUntil = SystemClock.elapsedRealtime() + 700L;
        // The selection change and commit are batched, and finally guarantees endBatchEdit even if
        // the connection throws.
        activeConnection.beginBatchEdit();
        boolean committed;
        try {
            committed = activeConnection.setSelection(start, speechExpectedEnd)
                    && activeConnection.commitText(replacement, 1);
            if (!committed) {
                // On a refused edit the caret is put back at the expected end.
                activeConnection.setSelection(speechExpectedEnd, speechExpectedEnd);
            }
        } finally {
            activeConnection.endBatchEdit();
        }
        if (!committed) {
            region.selected = previous;
            clearSpeechChoices();
            setStatus(getString(R.string.ime_text_170));
            updateUi();
            return;
        }
        speechCommitted = replacement;
        // With start 20 and a 6-character replacement, the new expected end and local caret become
        // 26.
        int end = start + replacement.length();
        speechExpectedEnd = end;
        localSelectionEnd = end;
        localSelectionStart = end;
        if (previewView != null) previewView.setText(replacement);
        renderSpeechChoices();
    }

    private void toggleSpeechChoicesNow(View view) {
        if (speechAlternatives == null) return;
        speechChoicesExpanded = !speechChoicesExpanded;
        renderSpeechChoices();
    }

    public void clearSpeechChoices() {
        speechAlternatives = null;
        speechChoicesConnection = null;
        speechCommitted = "";
        speechExpectedEnd = -1;
        speechIntermediateStart = -1;
        speechIntermediateEnd = -1;
        speechChoicesExpanded = false;
        if (speechChoicesPanel != null) speechChoicesPanel.setVisibility(View.GONE);
    }

    /**
     * Collapsed, only the toggle label showing the region count is updated; expanded, every row is
     * rebuilt. The list height is 40 dp per region, capped at 120 dp: 2 regions give 80 dp and 5
     * give 120 dp.
     */
    private void renderSpeechChoices() {
        if (speechChoicesPanel == null || speechAlternatives == null) return;
        List<SpeechAlternatives.Region> regions = speechAlternatives.regions();
        setTextIfChanged(speechChoicesToggle, getString(R.string.ime_text_158)
                + regions.size() + getString(R.string.ime_text_159)
                + getString(speechChoicesExpanded ? R.string.ime_text_160 : R.string.ime_text_161));
        speechChoicesToggle.setContentDescription(getString(speechChoicesExpanded
                ? R.string.ime_text_162 : R.string.ime_text_163));
        speechChoicesPanel.setVisibility(View.VISIBLE);
        speechChoicesScroll.setVisibility(speechChoicesExpanded ? View.VISIBLE : View.GONE);
        if (!speechChoicesExpanded) return;
        speechChoicesList.removeAllViews();
        for (int row = 0; row < regions.size(); row++) {
            SpeechAlternatives.Region region = regions.get(row);
            LinearLayout line = row();
            TextView label = text(getString(R.string.ime_text_164) + (row + 1)
                    + getString(R.string.ime_text_165), 11, MUTED);
            label.setGravity(Gravity.CENTER_VERTICAL);
            line.addView(label, new LinearLayout.LayoutParams(dp(45), dp(38)));
            HorizontalScrollView optionsScroll = new HorizontalScrollView(this);
            optionsScroll.setHorizontalScrollBarEnabled(false);
            LinearLayout options = row();
            for (int option = 0; option < region.options.size(); option++) {
                String value = region.options.get(option);
                int buttonBackground = region.selected == option
                        ? ACCENT : palette.SECONDARY;
                Button candidate = button(shortSpeechOption(value),
                        buttonBackground,
                        region.selected == option ? ACCENT_TEXT : TEXT);
                candidate.setBackground(pressable(buttonBackground, dp(16)));
                candidate.setPadding(dp(12), 0, dp(12), 0);
                candidate.setTextSize(14);
                candidate.setContentDescription(getString(R.string.ime_text_166)
                        + (row + 1) + getString(R.string.ime_text_167)
                        + (value.isEmpty() ? getString(R.string.ime_text_168) : value));
                // Copies into local variables so the click lambda captures the current row and
                // option.
                int targetRow = row;
                int targetOption = option;
                candidate.setOnClickListener(v ->
                        handleSpeechChoiceClick(targetRow, targetOption, v));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, dp(32));
                params.rightMargin = dp(4);
                options.addView(candidate, params);
            }
            optionsScroll.addView(options);
            line.addView(optionsScroll, new LinearLayout.LayoutParams(
                    0, dp(38), 1f));
            speechChoicesList.addView(line, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));
        }
        speechChoicesScroll.getLayoutParams().height = dp(Math.min(120, regions.size() * 40));
        speechChoicesScroll.requestLayout();
    }

    /**
     * Counts code points so a surrogate pair is never split; 20 code points become the first 18
     * plus an ellipsis, and an empty option gets a placeholder label.
     */
    private String shortSpeechOption(String value) {
        if (value.isEmpty()) return getString(R.string.ime_text_169);
        if (value.codePointCount(0, value.length()) <= 18) return value;
        return value.substring(0, value.offsetByCodePoints(0, 18)) + "…";
    }

    public void showTemporaryPills() { reviews.resumeForInput(); temporaryPills = true; updateStatusVisibility(); }

    /**
     * Manual typing hides the temporary pills and clears the toolbar notice at once.
     */
    public void onManualKey() {
        reviews.resumeForInput();
        temporaryPills = false;
        transientNotice = "";
        main.removeCallbacks(clearToolbarNotice);
        updateStatusVisibility();
    }

    /**
     * Starts a new dictation composition. State is recorded before trying the connection, so the
     * composition is tracked even when composing fails. On success the local caret moves past the
     * text, for example origin 5 and 3 characters give 8; on failure it becomes unknown. A
     * throwing connection is treated like a refusal.
     */
    public boolean setTextComposition(InputConnection connection, String value, int origin) {
        reviews.resumeForInput();
        compositionGeneration++;
        composingConnection = connection;
        composingText = value;
        compositionOrigin = origin;
        textComposition = true;
        temporaryPills = true;
        boolean composed = false;
        if (origin >= 0) localSelectionStart = localSelectionEnd = origin + value.length();
        if (connection != null) {
            try {
                composed = connection.setComposingText(value, 1);
            } catch (RuntimeException ignored) {
                composed = false;
            }
        }
        if (!composed) {
            localSelectionStart = localSelectionEnd = -1;
        }
        return composed;
    }

    public void appendPredictionContext(String value) {
        keys.appendPredictionContext(value);
    }

    /**
     * Acts only on dictation compositions; manual compositions are finished through
     * finishManualComposition.
     */
    public void finishTextComposition() {
        if (textComposition) keys.finishDisplayedComposition();
    }

    private void finishDisplayedComposition() {
        keys.finishDisplayedComposition();
    }

    public void finishManualComposition() {
        keys.finishManualComposition();
    }

    public void clearManualComposition() {
        keys.clearManualComposition();
    }

    /**
     * The Lingxi controller may defer the clear with a retry task; only when it does not, and
     * editing is allowed, is the composition cleared right away.
     */
    public void clearCompositionFromKey() {
        if ((lingxi == null || !lingxi.defer(false, new VoiceImeActionRunnable(this, 8))) && canEdit()) {
            clearManualComposition();
            resetEnglish();
            renderCandidates();
            updateUi();
        }
    }

    private void handleClearCompositionClick(View view) {
        clearCompositionFromKey();
    }

    public void clearPredictions() { keys.clearPredictions(); }

    public void refreshPredictions() { keys.refreshPredictions(); }

    public void insertPrediction(String value, String reading, long generation) {
        keys.insertPrediction(value, reading, generation);
    }

    public void applyBopomofo(BopomofoEngine.Snapshot snapshot) { keys.applyBopomofo(snapshot); }

    public Typeface bopomofoTypeface() { return keys.bopomofoTypeface(); }

    public void commitPersonalChinese(String value, String reading, long generation) {
        candidates.commitPersonalChinese(value, reading, generation);
    }

    public void beginVoiceCorrection(InputConnection connection, int origin, String value) {
        reviews.beginVoiceCorrection(connection, origin, value);
    }

    public void scheduleObservation() { reviews.scheduleObservation(); }

    /**
     * True only when a raw transcript exists and differs from the final text, so the raw pill
     * never offers identical text.
     */
    public boolean hasRawTranscript() {
        return lastDictation != null && lastDictation.hasRaw()
                && !lastDictation.rawText.equals(lastDictation.text);
    }

    public void clearPreview() {
        clearSpeechChoices();
        clearPendingSpeech();
        if (previewView != null) {
            previewView.setText("");
            previewView.setVisibility(View.GONE);
        }
    }

    /**
     * Always empty, so resetting the status clears it.
     */
    public String defaultStatus() {
        return "";
    }

    /**
     * Returns an empty list when the current field disallows speech vocabulary.
     */
    public List<String> dictationVocabulary() {
        if (personal != null && PersonalLexicon.permitsSpeechVocabulary(getCurrentInputEditorInfo())) {
            return personal.speechWords();
        }
        return Collections.emptyList();
    }

    public void recordChineseChoice(
            BopomofoEngine.Snapshot before, BopomofoEngine.Snapshot candidate,
            BopomofoEngine.Snapshot after, String committed) {
        reviews.recordChineseChoice(before, candidate, after, committed);
    }

    public void submitChineseReview() { reviews.submitChineseReview(); }

    public LexiconReviewCoordinator.ChineseReviewSubmission takeChineseReview() {
        return reviews.takeChineseReview();
    }

    public void dispatchChineseReview(
            LexiconReviewCoordinator.ChineseReviewSubmission review) {
        reviews.dispatchChineseReview(review);
    }

    public void touchChineseReview() { reviews.touchChineseReview(); }

    public void clearChineseReview() { reviews.clearChineseReview(); }

    public void dispatchVoiceReview(
            LexiconReviewCoordinator.VoiceReviewSubmission review) {
        reviews.dispatchVoiceReview(review);
    }

    /**
     * Shows a pending maintenance message only while the input view is active.
     */
    public void showLexiconMaintenanceStatus() {
        if (destroyed || !inputViewActive || personal == null) return;
        String maintenance = personal.takeMaintenanceStatus();
        if (!maintenance.isEmpty()) publishVoiceReviewStatus(maintenance);
    }

    public String textEditField() { return textEdit.textEditField(); }

    public void undoTextEdit() { textEdit.undoTextEdit(); }

    public void renderCandidates() { candidates.renderCandidates(); }

    public void resetCandidateWindow() { candidates.resetCandidateWindow(); }

    public void maybePreloadCandidatePages() { candidates.maybePreloadCandidatePages(); }

    public void maybePreloadExpandedCandidatePages() { candidates.maybePreloadExpandedCandidatePages(); }

    private void onCandidateScrollChanged(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        maybePreloadCandidatePages();
    }

    private void onExpandedCandidateScrollChanged(View view, int scrollX, int scrollY, int oldScrollX,
                                                  int oldScrollY) {
        maybePreloadExpandedCandidatePages();
    }

    private void handleConsentClick(View view) {
        openSettings();
    }

    /**
     * Returns the app editor's connection even while the instruction panel overrides
     * getCurrentInputConnection.
     */
    public InputConnection externalInputConnection() {
        return super.getCurrentInputConnection();
    }

    /**
     * While the instruction panel holds a connection, everything reading the current connection,
     * including canEdit and currentSpeechEditor, targets the panel instead of the app editor.
     */
    @Override
    public InputConnection getCurrentInputConnection() {
        if (textEdit != null && textEdit.instructionConnection != null) {
            return textEdit.instructionConnection;
        }
        return super.getCurrentInputConnection();
    }

    @Override
    public EditorInfo getCurrentInputEditorInfo() {
        if (textEdit != null && textEdit.instructionConnection != null) {
            return textEdit.instructionInfo;
        }
        return super.getCurrentInputEditorInfo();
    }

    private void deactivate() {
        deactivate(true);
    }

    /**
     * Pending reviews are submitted before their state is cleared, and cancelWork(false) leaves
     * review requests running. With forgetSpeech false the last dictation and speech segment
     * survive, so undo and raw pills can return when the view is shown again in the same field.
     */
    public void deactivate(boolean forgetSpeech) {
        textEdit.hideAiInput();
        finishTextComposition();
        if (lingxi != null) {
            lingxi.finishInput();
            lingxi.hidden();
        }
        candidateBackHandled = false;
        if (recordButton != null) {
            ((VectorKeyButton) recordButton).setSpinnerHostVisible(false);
        }
        reviews.finishTypingField();
        candidates.dismissCandidateMenu();
        candidates.leaveSegment();
        cancelWork(false);
        submitVoiceReview();
        submitChineseReview();
        resetEnglish();
        clearChineseReview();
        reviews.typedSentence.reset();
        if (verificationService.get() == this) {
            verificationService.clear();
        }
        clearManualComposition();
        inputViewActive = false;
        activeConnection = null;
        if (forgetSpeech) {
            lastSpeechSegment = null;
            lastDictation = null;
        }
        clearPreview();
        setStatus(defaultStatus());
        updateUi();
    }

    public void cancelWork() {
        cancelWork(true);
    }

    /**
     * cancelReviews also cancels review requests and any running AI edit, and during destruction
     * the AI edit is cancelled either way. Incrementing epoch marks all earlier work stale; the
     * ticker is removed and dictation is cancelled last.
     */
    public void cancelWork(boolean cancelReviews) {
        if (cancelReviews) {
            reviews.reviewRequests.cancel();
        }
        reviews.editorObservation = null;
        reviews.observedConnection = null;
        reviews.lastObservationAt = 0L;
        hideRawPanel();
        textEdit.textEdits.clear();
        cancelModeTransition();
        dismissSymbolMenus();
        cancelPendingFlick();
        textEdit.hideAiInput();
        if (cancelReviews || destroyed) {
            textEdit.cancelAiEdit();
        }
        clearPendingSpeech();
        clearSpeechChoices();
        cancelPendingSpace();
        stopDeleteRepeat();
        epoch++;
        main.removeCallbacks(ticker);
        dictation.cancel();
    }

    /**
     * While the instruction panel is open, the content inset and touchable region are limited to
     * the keyboard root's on-screen bounds, so touches outside it go to the app.
     */
    @Override
    public void onComputeInsets(InputMethodService.Insets insets) {
        super.onComputeInsets(insets);
        if (textEdit != null && textEdit.instructionPanel != null
                && keyboardRoot != null && keyboardRoot.isShown()) {
            int[] location = new int[2];
            keyboardRoot.getLocationInWindow(location);
            int top = Math.max(0, location[1]);
            insets.contentTopInsets = top;
            insets.visibleTopInsets = top;
            insets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_REGION;
            insets.touchableRegion.set(location[0], top, location[0] + keyboardRoot.getWidth(),
                    location[1] + keyboardRoot.getHeight());
        }
    }

    /**
     * Only insets for the keyboard root are used. Navigation-bar insets come from the typed API on
     * API 30 and later, otherwise from the system window insets. The display width stands in
     * before the root has a width.
     */
    private WindowInsets applyNavigationInsets(View view, WindowInsets insets) {
        if (keyboardRoot != view) return insets;
        int left;
        int right;
        int bottom;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.navigationBars());
            left = bars.left;
            right = bars.right;
            bottom = bars.bottom;
        } else {
            left = insets.getSystemWindowInsetLeft();
            right = insets.getSystemWindowInsetRight();
            bottom = insets.getSystemWindowInsetBottom();
        }
        navigationLeft = left;
        navigationRight = right;
        navigationBottom = bottom;
        updateKeyboardGeometry(view.getWidth() > 0 ? view.getWidth() : getResources().getDisplayMetrics().widthPixels);
        return insets;
    }

    private void refreshGeometryForView(View view) {
        if (!destroyed && keyboardRoot == view) {
            updateKeyboardGeometry(view.getWidth());
        }
    }

    /**
     * Only a width change matters; the geometry refresh is posted instead of running inside the
     * current layout pass.
     */
    private void onKeyboardLayoutChanged(View view, int left, int top, int right, int bottom,
                                         int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft) {
            view.post(new MultiTaskRunnable(this, view, 18));
        }
    }

    /**
     * Builds the whole view tree. It is called by the framework and again from onStartInputView
     * when the theme's darkness changes. Metrics are created before rebuildToolbar because the
     * toolbar sizes depend on them, and the root sits in a FrameLayout with the consent gate,
     * between which updateUi switches.
     */
    @Override
    public View onCreateInputView() {
        textEdit.hideAiInput();
        applyPalette();
        candidates.candidatesExpanded = false;
        candidateBackHandled = false;
        textEdit.editButtons.clear();
        modeButtons.clear();
        LinearLayout root = keys.createRoot();
        root.setOrientation(LinearLayout.VERTICAL);
        root.setMotionEventSplittingEnabled(true);
        keyboardRoot = root;
        textEdit.rawPanel = null;
        keyboardMetrics = createKeyboardMetrics(getResources().getDisplayMetrics().widthPixels);
        root.setBackgroundColor(BG);
        root.setOnApplyWindowInsetsListener((view, insets) -> applyNavigationInsets(view, insets));
        root.post(new DeferredCallRunnable(9, root));
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                onKeyboardLayoutChanged(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        candidates.segmentRow = row();
        candidates.segmentRow.setGravity(Gravity.CENTER_VERTICAL);
        candidates.renderedSegments = "";
        toolbarFrame = new FrameLayout(this);
        toolbarRow = row();
        toolbarRow.setPadding(Math.max(0, dp(8) - keyboardMetrics.outer), 0,
                Math.max(0, dp(8) - keyboardMetrics.outer), 0);
        toolbarFrame.addView(toolbarRow,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(toolbarFrame,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        keyboardMetrics.toolbarHeight));
        rebuildToolbar();

        LinearLayout statusLine = row();
        statusRow = statusLine;
        statusView = text(status, 13, MUTED);
        statusView.setSingleLine(true);
        statusView.setEllipsize(TextUtils.TruncateAt.END);
        statusView.setGravity(Gravity.CENTER_VERTICAL);
        statusView.setPadding(0, dp(4), 0, dp(4));
        statusView.setIncludeFontPadding(false);
        statusLine.addView(statusView, new LinearLayout.LayoutParams(0, dp(28), 1f));
        timerView = text("", 13, MUTED);
        timerView.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        timerView.setPadding(0, dp(4), 0, dp(4));
        timerView.setIncludeFontPadding(false);
        statusLine.addView(timerView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(28)));
        statusLine.setId(R.id.keyboard_status_line);
        // The pills start inside the status line; updateStatusVisibility moves them into the
        // toolbar when the status line is hidden.
        undoPill = statusPill(getString(R.string.context_undo), R.id.context_undo, new VoiceImeActionRunnable(this, 3));
        rawPill = statusPill(getString(R.string.ime_text_023), R.id.context_raw, new VoiceImeActionRunnable(this, 4));
        statusLine.addView(undoPill);
        statusLine.addView(rawPill);
        root.addView(statusLine,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(32)));

        previewView = text("", 14, TEXT);
        previewView.setPadding(dp(12), 0, dp(12), 0);
        previewView.setSingleLine(true);
        previewView.setEllipsize(TextUtils.TruncateAt.END);
        previewView.setVisibility(View.GONE);
        previewView.setGravity(Gravity.CENTER_VERTICAL);
        previewView.setBackground(views.rounded(palette.PANEL, dp(10)));
        previewView.setElevation(dp(8));
        previewView.setContentDescription(getString(R.string.ime_text_004));
        previewView.setOnClickListener(new ActionClickListener(this, 2));
        previewView.setOnLongClickListener(view -> copyPendingSpeechToClipboard(view));
        root.addView(previewView,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        speechChoicesPanel = column();
        stylePanel(speechChoicesPanel);
        speechChoicesToggle = button("", 0, ACCENT_LABEL);
        speechChoicesToggle.setTextSize(12);
        speechChoicesToggle.setOnClickListener(new ActionClickListener(this, 3));
        speechChoicesPanel.addView(speechChoicesToggle,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(30)));
        speechChoicesScroll = new ScrollView(this);
        speechChoicesScroll.setFillViewport(false);
        speechChoicesList = column();
        speechChoicesScroll.addView(speechChoicesList);
        speechChoicesPanel.addView(speechChoicesScroll,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(120)));
        speechChoicesPanel.setVisibility(View.GONE);
        root.addView(speechChoicesPanel, panelLayout(ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout candidateBar = row();
        candidates.candidateBar = candidateBar;
        CandidateGapTouchRouter.Scroll scroll = new CandidateGapTouchRouter.Scroll(this);
        candidates.candidateScroll = scroll;
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(true);
        scroll.setPadding(0, 0, dp(12), 0);
        scroll.setOnScrollChangeListener(new ScrollListener(this, 1));
        candidates.candidateRow = row();
        candidateSeparators(candidates.candidateRow);
        candidates.composingView = null;
        candidates.renderedCandidates = null;
        LinearLayout candidateContent = row();
        LinearLayout.LayoutParams segmentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        segmentParams.setMarginEnd(dp(12));
        candidateContent.addView(candidates.segmentRow, segmentParams);
        styleSegmentCapsule();
        candidateContent.addView(candidates.candidateRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scroll.addView(candidateContent, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        candidates.segmentScroll = scroll;
        candidateBar.addView(scroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        // The clear button is sized from the metrics here and resized in updateKeyboardGeometry
        // when the width changes.
        candidates.clearCompositionButton = button("\u6e05", 0, MUTED);
        candidates.clearCompositionButton.setTextSize(13);
        candidates.clearCompositionButton.setContentDescription(getString(R.string.ime_text_007));
        candidates.clearCompositionButton.setOnClickListener(new ActionClickListener(this, 4));
        candidateBar.addView(candidates.clearCompositionButton, new LinearLayout.LayoutParams(
                keyboardMetrics.toolbarHeight, keyboardMetrics.toolbarButtonHeight));
        candidates.expandCandidatesButton = button("", 0, ACCENT_LABEL);
        candidates.expandCandidatesButton.setContentDescription(getString(R.string.candidate_confirm));
        candidates.expandCandidatesButton.setOnClickListener(new ActionClickListener(this, 0));
        scroll.touchObserver = new CallbackConsumer(2, candidates);
        candidateBar.addView(candidates.expandCandidatesButton, new LinearLayout.LayoutParams(dp(40),
                ViewGroup.LayoutParams.MATCH_PARENT));
        toolbarFrame.addView(candidateBar,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        candidates.expandedCandidateScroll = new ScrollView(this);
        candidates.expandedCandidateScroll.setFillViewport(false);
        candidates.expandedCandidateScroll.setVerticalScrollBarEnabled(true);
        candidates.expandedCandidateScroll.setBackground(views.rounded(palette.PANEL, dp(14)));
        candidates.expandedCandidateScroll.setOnScrollChangeListener(new ScrollListener(this, 0));
        candidates.expandedCandidateList = new CandidateGapTouchRouter.ReadingList(this);
        candidates.expandedCandidateList.setPadding(0, 0, 0, dp(16));
        candidates.expandedCandidateScroll.addView(candidates.expandedCandidateList);
        candidates.expandedCandidateScroll.setVisibility(View.GONE);
        candidates.expandedCandidatePanel = column();
        candidates.expandedCandidatePanel.setBackground(views.rounded(palette.PANEL, dp(14)));
        candidates.expandedReadingHeader = new CandidateGapTouchRouter.Grid(this);
        candidates.expandedReadingHeader.setVisibility(View.GONE);
        candidates.expandedCandidatePanel.addView(candidates.expandedReadingHeader,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        candidates.expandedCandidatePanel.addView(candidates.expandedCandidateScroll,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        candidates.expandedCandidatePanel.setVisibility(View.GONE);
        // The first height is an estimate, because the key area has not been laid out yet.
        root.addView(candidates.expandedCandidatePanel,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        expandedCandidatesHeight()));
        keyArea = column();
        root.addView(keyArea);
        rebuildManualKeys();
        renderCandidates();
        // Uses the display width now; the insets listener later refines the geometry with the real
        // navigation insets.
        updateKeyboardGeometry(getResources().getDisplayMetrics().widthPixels);

        FrameLayout container = new FrameLayout(this);
        container.addView(root);
        consentGate = column();
        consentGate.setId(R.id.service_consent_keyboard);
        consentGate.setPadding(dp(20), dp(20), dp(20), dp(32));
        consentGate.setBackgroundColor(BG);
        TextView consentText = new TextView(this);
        consentText.setTextColor(TEXT);
        consentText.setTextSize(16);
        consentText.setText(getString(R.string.ime_text_008));
        consentGate.addView(consentText);
        Button consentButton = new Button(this);
        consentButton.setText(getString(R.string.ime_text_009));
        consentButton.setOnClickListener(new ActionClickListener(this, 1));
        consentGate.addView(consentButton);
        container.addView(consentGate);
        updateUi();
        return container;
    }

    /**
     * Unknown subtypes are ignored. While hidden, the new mode is just recorded for the next show;
     * while active and editable, the layout switches. A zhuyin subtype chosen in a password field,
     * or a change that cannot be applied, sets the system subtype back to match the current mode.
     */
    @Override
    public void onCurrentInputMethodSubtypeChanged(InputMethodSubtype subtype) {
        super.onCurrentInputMethodSubtypeChanged(subtype);
        if (!LanguageSubtypes.known(subtype)) return;
        KeyboardMode mode = LanguageSubtypes.zhuyin(subtype) ? KeyboardMode.BOPOMOFO : KeyboardMode.ENGLISH;
        boolean blocked = passwordField && mode == KeyboardMode.BOPOMOFO;
        if (keyboardMode == mode) return;
        if (!inputViewActive && !blocked) {
            keyboardMode = mode;
            return;
        }
        if (canEdit() && !blocked) {
            keys.changeMode(mode);
            return;
        }
        syncLanguageSubtype();
    }

    /**
     * destroyed is set under the lock first, pairing with loadBopomofoEngine. Listeners are
     * unregistered before deactivate. The lexicon worker is shut down gently with up to 250 ms for
     * queued work, an interrupt is re-flagged, and every main-thread callback is removed before
     * super.onDestroy.
     */
    @Override
    public void onDestroy() {
        synchronized (this) {
            destroyed = true;
        }
        AuthStore.preferences(this).unregisterOnSharedPreferenceChangeListener(authListener);
        SpeechSettings.preferences(this).unregisterOnSharedPreferenceChangeListener(speechListener);
        VoiceReviewStatus.preferences(this).unregisterOnSharedPreferenceChangeListener(lexiconStatusListener);
        ProfileStore.preferences(this).unregisterOnSharedPreferenceChangeListener(consentListener);
        deactivate();
        reviews.closeTypingSnapshots();
        if (lingxi != null) lingxi.close();
        if (bopomofo != null) {
            bopomofo.close();
            bopomofo = null;
        }
        engineWorker.shutdownNow();
        dictation.close();
        textEdit.aiWorker.shutdownNow();
        suggestions.close();
        reviews.lexiconWorker.shutdown();
        try {
            reviews.lexiconWorker.awaitTermination(250L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Never runs fullscreen, so the app editor stays visible above the keyboard.
     */
    @Override
    public boolean onEvaluateFullscreenMode() {
        return false;
    }

    @Override
    public void onFinishInput() {
        deactivate();
    }

    /**
     * When only the view finishes and input continues, the last dictation and speech segment are
     * kept.
     */
    @Override
    public void onFinishInputView(boolean finishingInput) {
        deactivate(finishingInput);
    }

    /**
     * A BACK press while a panel, menu or expanded candidates are open is consumed on key-down,
     * and the close happens on key-up. Repeated key-downs of a press already handled stay
     * consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (candidateBackHandled) {
                candidateBackHandled = true;
                return true;
            }
            if (candidates.candidatesExpanded || candidates.candidateMenu != null
                    || textEdit.instructionPanel != null) {
                candidateBackHandled = true;
                return true;
            }
        }
        // While the instruction panel is open, every key goes to it and its code is recorded so
        // the matching key-up follows it; enter goes through the keyboard's enter handling.
        if (textEdit.instructionPanel != null) {
            instructionHardwareKeys.add(keyCode);
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                textEdit.hideAiInput();
                candidateBackHandled = true;
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                keys.enter();
                return true;
            }
            textEdit.instructionPanel.keyDown(keyCode, event);
            return true;
        }
        // Any hardware key except BACK finishes a dictation composition first, so typed text lands
        // after it.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            finishTextComposition();
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && candidateBackHandled) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && candidates.candidateMenu != null) {
            candidates.dismissCandidateMenu();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && candidates.candidatesExpanded) {
            candidateBackHandled = true;
            collapseExpandedCandidates();
            updateUi();
            return true;
        }
        // Without consent, typing keys are consumed; everything else goes to the default handling.
        return blocksHardwareInput(event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Closes one layer per BACK release: the candidate menu, then expanded candidates, then the
     * instruction panel.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && candidateBackHandled) {
            candidateBackHandled = false;
            if (candidates.candidateMenu != null) {
                candidates.dismissCandidateMenu();
            } else if (candidates.candidatesExpanded) {
                collapseExpandedCandidates();
            } else if (textEdit.instructionPanel != null) {
                textEdit.hideAiInput();
            }
            updateUi();
            return true;
        }
        // Key-ups are matched to key-downs that went to the instruction panel by key code, and are
        // consumed even if the panel has closed since.
        if (instructionHardwareKeys.remove(keyCode)) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                candidateBackHandled = false;
            } else if (keyCode != KeyEvent.KEYCODE_ENTER) {
                AiInstructionPanel instructionPanel = textEdit.instructionPanel;
                if (instructionPanel != null) {
                    instructionPanel.keyUp(keyCode, event);
                }
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && candidateBackHandled) {
            candidateBackHandled = false;
            return true;
        }
        return blocksHardwareInput(event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (lingxi != null) lingxi.lowMemory();
    }

    /**
     * Reviews are submitted before super so they still refer to the previous field; a restart of
     * the same field keeps the voice review open. The input view is inactive until
     * onStartInputView, and a password field forces English and half-width symbols.
     */
    @Override
    public void onStartInput(EditorInfo info, boolean restarting) {
        textEdit.hideAiInput();
        finishTextComposition();
        if (lingxi != null) {
            lingxi.finishInput();
            lingxi.hidden();
        }
        reviews.beforeTypingField(info);
        String previousFieldId = textEditFieldId;
        if (!restarting) {
            submitVoiceReview();
        }
        submitChineseReview();
        super.onStartInput(info, restarting);
        clearChineseReview();
        reviews.typedSentence.reset();
        reviews.typedSelectionWasRange = false;
        if (!restarting) {
            // Only a fresh focus gets a new session number, so a restart keeps the same field ids.
            speechFocusSession++;
        }
        textEditFieldId = info != null && !isPassword(info)
                ? SpeechContextStore.fieldId(info, speechFocusSession) : "";
        speechFieldId = info != null && (info.imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) == 0
                && !isPassword(info) ? textEditFieldId : "";
        resetEnglish();
        suggestions.englishSensitiveToken = false;
        cancelWork(false);
        // The last dictation survives only a restart of the same non-empty field; any other start
        // forgets it.
        if (!restarting || textEditFieldId.isEmpty() || !textEditFieldId.equals(previousFieldId)) {
            lastSpeechSegment = null;
            lastDictation = null;
        }
        clearManualComposition();
        inputViewActive = false;
        activeConnection = null;
        passwordField = isPassword(info);
        if (!PersonalLexicon.permitsLearning(info)) {
            clearVoiceReview();
        }
        int selectionStart = info == null ? -1 : info.initialSelStart;
        localSelectionStart = selectionStart;
        localSelectionEnd = info != null ? info.initialSelEnd : -1;
        // True unless the initial selection starts at offset 0; an unknown start of -1 also gives
        // true.
        suggestions.englishSensitiveToken = selectionStart != 0;
        suggestions.englishPeriodWord = "";
        if (passwordField && keyboardMode == KeyboardMode.BOPOMOFO) {
            keyboardMode = KeyboardMode.ENGLISH;
        }
        if (keyboardMode == KeyboardMode.PUNCTUATION && passwordField) {
            fullWidthSymbols = false;
            if (punctuationReturnMode == KeyboardMode.BOPOMOFO) {
                punctuationReturnMode = KeyboardMode.ENGLISH;
            }
        }
        clearPreview();
        setStatus(defaultStatus());
        // Read after super.onStartInput, so the connection belongs to the new field.
        activeConnection = getCurrentInputConnection();
        reviews.startTypingField(info, restarting, true);
        updateUi();
    }

    /**
     * Snapshots the auth generation, resets shift and caps lock, enables and syncs both language
     * subtypes, then marks the view active and registers this service for verification.
     */
    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        textEdit.hideAiInput();
        finishTextComposition();
        if (lingxi != null) {
            lingxi.finishInput();
        }
        if (!restarting) {
            submitVoiceReview();
        }
        submitChineseReview();
        super.onStartInputView(info, restarting);
        clearChineseReview();
        reviews.typedSentence.reset();
        reviews.typedSelectionWasRange = false;
        resetEnglish();
        suggestions.englishSensitiveToken = false;
        cancelWork(false);
        clearManualComposition();
        keys.startFieldMemory(info);
        activeConnection = getCurrentInputConnection();
        int selectionStart = info == null ? -1 : info.initialSelStart;
        localSelectionStart = selectionStart;
        localSelectionEnd = info != null ? info.initialSelEnd : -1;
        suggestions.englishSensitiveToken = selectionStart != 0;
        suggestions.englishPeriodWord = "";
        inputAuthGeneration = refreshUiAuthState();
        passwordField = isPassword(info);
        if (passwordField && keyboardMode == KeyboardMode.BOPOMOFO) {
            keyboardMode = KeyboardMode.ENGLISH;
        }
        keys.shifted = false;
        keys.capsLock = false;
        LanguageSubtypes.enableBoth(this);
        syncLanguageSubtype();
        inputViewActive = true;
        verificationService = new WeakReference<>(this);
        clearPreview();
        setStatus(defaultStatus());
        // The view tree is rebuilt when there is no palette yet or the system theme's darkness no
        // longer matches it; a fresh ImeTheme is built only to compare.
        if (palette == null || palette.dark != new ImeTheme(this).dark) {
            textEdit.hideRawPanel();
            dismissSymbolMenus();
            setInputView(onCreateInputView());
        }
        rebuildManualKeys();
        renderCandidates();
        updateUi();
        refreshPendingSpeechRange();
        refreshPendingVoiceCorrection();
        reviews.startTypingField(info, restarting);
        updateUi();
        postMain(new VoiceImeActionRunnable(this, 9));
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (lingxi != null && LingxiSettings.memoryPressure(level)) {
            lingxi.lowMemory();
        }
    }

    /**
     * Extracted-text updates reach the review coordinator only while the instruction panel is
     * closed.
     */
    @Override
    public void onUpdateExtractedText(int token, ExtractedText text) {
        super.onUpdateExtractedText(token, text);
        if (reviews != null && textEdit.instructionPanel == null) {
            reviews.onExtractedUpdate(token, text);
        }
    }

    /**
     * While the instruction panel is open it receives the raw selection update instead of the
     * typing logic.
     */
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
                                  int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        AiInstructionPanel instructionPanel = textEdit.instructionPanel;
        if (instructionPanel != null) {
            instructionPanel.externalSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                    candidatesStart, candidatesEnd);
            return;
        }
        updateTypingSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        updateStatusVisibility();
    }

    /**
     * Reconciles a host selection report with the service's own composition and local selection.
     * It decides whether the user moved away, pauses reviews, finishes or drops compositions,
     * suggestions, predictions and speech choices, and keeps the local selection in step.
     */
    public void updateTypingSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
                                      int candidatesStart, int candidatesEnd) {
        // Learns the composition origin from the host's candidate range when the lengths agree:
        // "ab" reported at 5..7 gives origin 5.
        if (textComposition && compositionOrigin < 0 && candidatesStart >= 0
                && candidatesEnd - candidatesStart == composingText.length()) {
            compositionOrigin = candidatesStart;
        }
        // With origin 5 and 2 composing characters, the composition ends at 7; -1 when the origin
        // is unknown.
        int compositionEnd = compositionOrigin < 0 ? -1 : compositionOrigin + composingText.length();
        boolean rangeSelected = newSelStart >= 0 && newSelEnd >= 0 && newSelStart != newSelEnd;
        boolean moved = newSelStart != oldSelStart || newSelEnd != oldSelEnd;
        boolean hasCandidates = candidatesStart >= 0 && candidatesEnd >= candidatesStart;
        // The host moved the cursor away from the text still being composed.
        boolean leftComposition = !composingText.isEmpty() && (rangeSelected
                || hasCandidates && (newSelStart != candidatesEnd || newSelEnd != candidatesEnd)
                || textComposition && candidatesStart < 0 && compositionEnd >= 0
                && oldSelStart == compositionEnd && oldSelEnd == compositionEnd && moved);
        // A range selection, leaving the composition, or a caret move to somewhere other than
        // expected with nothing composing pauses reviews for the host selection; positions in
        // englishAcknowledgements come from the service's own edits and are exempt.
        if (rangeSelected || leftComposition || composingText.isEmpty() && moved
                && (newSelStart != localSelectionStart || newSelEnd != localSelectionEnd)
                && !suggestions.englishAcknowledgements.contains(newSelEnd)) {
            reviews.pauseForHostSelection();
            temporaryPills = false;
            if (lingxi != null) lingxi.hostSelectionChanged();
        }
        // The local selection adopts the host's, and the composition is finished to match.
        if (leftComposition) {
            localSelectionStart = newSelStart;
            localSelectionEnd = newSelEnd;
            keys.finishForHostSelection(hasCandidates);
            updateUi();
        }
        // A range selected with nothing composing clears suggestions, predictions and speech
        // choices so the AI button can target the range.
        if (rangeSelected && composingText.isEmpty()) {
            if (lingxi != null) lingxi.hostSelectionChanged();
            resetEnglish();
            clearPredictions();
            clearSpeechChoices();
            renderCandidates();
            localSelectionStart = newSelStart;
            localSelectionEnd = newSelEnd;
            updateAiButtons();
        }
        // The caret moved from where the service expected with no composition, so committed-use
        // tracking ends.
        if (!textComposition && candidatesStart < 0 && oldSelStart == localSelectionStart
                && oldSelEnd == localSelectionEnd && moved) {
            reviews.finishCommittedUse();
        }
        reviews.selectionChanged(oldSelStart, oldSelEnd, newSelStart, newSelEnd);
        // Observation is scheduled while a typed sentence or voice correction is tracked, noting
        // whether the old selection was a range.
        if (reviews.typedSentence.active() || reviews.voiceCorrection != null) {
            if (oldSelStart != oldSelEnd) {
                reviews.typedSelectionWasRange = true;
            }
            scheduleObservation();
        }
        // Speech choices are dropped when the caret leaves their expected end, except for the
        // intermediate range within its 700 ms window.
        if (speechAlternatives != null && (newSelStart != speechExpectedEnd || newSelEnd != speechExpectedEnd)) {
            // The intermediate selection made while replacing a speech choice is expected.
            if (newSelStart == speechIntermediateStart && newSelEnd == speechIntermediateEnd
                    && SystemClock.elapsedRealtime() <= speechIntermediateUntil) {
                return;
            }
            clearSpeechChoices();
        }
        // A true return means the suggestions consumed this update, and the remaining steps are
        // skipped.
        if (suggestions.onSelectionUpdate(oldSelStart, oldSelEnd, newSelStart, newSelEnd)) {
            updateAiButtons();
            return;
        }
        // With nothing composing, the local selection follows the host's, and predictions are
        // dropped when the caret jumped away from their end.
        if (composingText.isEmpty() && candidatesStart < 0) {
            if (!keys.predictionContext.isEmpty() && localSelectionEnd >= 0
                    && (newSelStart != localSelectionEnd || newSelEnd != localSelectionEnd)) {
                clearPredictions();
                renderCandidates();
            }
            localSelectionStart = newSelStart;
            localSelectionEnd = newSelEnd;
        }
        updateAiButtons();
    }

    /**
     * Recomputes the visible state from dictation state, consent, password status and mode.
     * Without consent only the consent gate shows and nothing else is updated. A pending
     * maintenance message is appended with a full-width semicolon: status "A" and message "B" give
     * "A；B".
     */
    public void updateUi() {
        updatePanelBack();
        if (consentGate != null && keyboardRoot != null) {
            boolean accepted = ServiceConsent.accepted(this);
            consentGate.setVisibility(accepted ? View.GONE : View.VISIBLE);
            keyboardRoot.setVisibility(accepted ? View.VISIBLE : View.GONE);
            if (!accepted) return;
        }
        if (keys.repeatingDeleteKey != null && !canRepeatDelete()) {
            stopDeleteRepeat();
        }
        refreshEnterKey();
        if (recordButton == null) return;
        if (inputViewActive && !destroyed && dictation.state == DictationSession.State.IDLE
                && !textEdit.aiInProgress && personal != null) {
            String maintenance = personal.takeMaintenanceStatus();
            if (!maintenance.isEmpty() && !status.contains(maintenance)) {
                setStatus(!status.isEmpty() ? status + "\uff1b" + maintenance : maintenance);
            }
        }
        boolean recordingActive = dictation.state == DictationSession.State.STARTING
                || dictation.state == DictationSession.State.RECORDING
                || dictation.state == DictationSession.State.STOPPING;
        if (waveformArea != null) waveformArea.setVisibility(recordingActive ? View.VISIBLE : View.GONE);
        if (audioWaveform != null) audioWaveform.setVisibility(recordingActive ? View.VISIBLE : View.GONE);
        boolean targetEditor = inputViewActive && !passwordField && activeConnection != null;
        boolean canEdit = canEdit();
        String recordLabel;
        switch (dictation.state) {
            case STARTING:
                recordLabel = getString(R.string.ime_text_144);
                break;
            case RECORDING:
                recordLabel = getString(R.string.ime_text_145);
                break;
            case STOPPING:
                recordLabel = getString(R.string.ime_text_146);
                break;
            case READY:
                recordLabel = getString(R.string.ime_text_147);
                break;
            case TRANSCRIBING:
                recordLabel = getString(R.string.ime_text_148);
                break;
            default:
                recordLabel = getString(passwordField ? R.string.ime_text_149
                        : SpeechSettings.available(this) ? R.string.ime_text_015 : R.string.ime_text_150);
                break;
        }
        // The label, icon and description come from the dictation state; an idle label also
        // depends on password status and speech availability.
        setTextIfChanged(recordButton, recordLabel);
        DictationSession.State state = dictation.state;
        ((VectorKeyButton) recordButton).setIcon(state == DictationSession.State.RECORDING
                ? VectorKeyButton.Icon.STOP
                : state == DictationSession.State.READY ? VectorKeyButton.Icon.PLAY
                : state == DictationSession.State.IDLE ? VectorKeyButton.Icon.MICROPHONE
                : VectorKeyButton.Icon.SPINNER);
        ((VectorKeyButton) recordButton).setSpinnerHostVisible(inputViewActive);
        boolean recording = dictation.state == DictationSession.State.RECORDING;
        // Colours are rebuilt only when the recording state flips, keeping repeated refreshes
        // cheap.
        if (recordButton.isSelected() != recording) {
            recordButton.setSelected(recording);
            recordButton.setBackground(views.microphoneBackground(recording ? palette.RECORDING : ACCENT));
            recordButton.setTextColor(recording ? palette.RECORDING_TEXT : ACCENT_TEXT);
        }
        recordButton.setContentDescription(dictation.state == DictationSession.State.RECORDING
                ? getString(R.string.ime_text_151) : recordLabel);
        DictationSession.State current = dictation.state;
        // The record button accepts taps only while idle, recording or ready, and only for a
        // usable non-password editor.
        recordButton.setEnabled(targetEditor && (current == DictationSession.State.IDLE
                || current == DictationSession.State.RECORDING || current == DictationSession.State.READY));
        recordButton.setAlpha(1f);
        updateAiButtons();
        for (Button editButton : textEdit.editButtons) {
            if (editButton == keys.aiButton) continue;
            // Buttons tagged "bopomofo" need the engine loaded, and "bopomofo-mode" buttons are
            // disabled in password fields.
            editButton.setEnabled(canEdit && (!"bopomofo".equals(editButton.getTag()) || bopomofo != null)
                    && (!"bopomofo-mode".equals(editButton.getTag()) || !passwordField));
            editButton.setAlpha(1f);
        }
        for (Button utility : toolbarUtilityButtons) {
            utility.setEnabled(canEdit && textEdit.instructionPanel == null);
        }
        for (int i = 0; i < modeButtons.size(); i++) {
            Button modeButton = modeButtons.get(i);
            KeyboardMode mode = KeyboardMode.values()[i];
            boolean selected = mode == keyboardMode;
            if (modeButton.isSelected() != selected) {
                modeButton.setSelected(selected);
            }
            modeButton.setEnabled(canEdit && (!passwordField || mode != KeyboardMode.BOPOMOFO));
            modeButton.setAlpha(1f);
        }
        if (candidates.clearCompositionButton != null) {
            // Clearing is offered only when a composition, next-word predictions or an English
            // word is pending.
            boolean clearable = canEdit && (!composingText.isEmpty() || !keys.nextWords.isEmpty()
                    || !suggestions.englishWord.isEmpty());
            candidates.clearCompositionButton.setEnabled(clearable);
            candidates.clearCompositionButton.setAlpha(1f);
        }
        if (candidates.candidateRow != null) {
            for (int i = 0; i < candidates.candidateRow.getChildCount(); i++) {
                View child = candidates.candidateRow.getChildAt(i);
                if (child instanceof Button) {
                    child.setEnabled(canEdit && !passwordField);
                }
            }
        }
        if (dictation.state == DictationSession.State.IDLE && timerView != null) {
            setTextIfChanged(timerView, "");
        }
        // While an AI edit runs, its progress label overrides the status.
        if (textEdit.aiInProgress) {
            setStatus(textEdit.aiStatus.label(new CandidateOffsetResolver(this, 3)));
        }
        updateStatusVisibility();
        updateAiButtons();
    }

    /**
     * Hiding the window keeps the last dictation, so the undo and raw pills can return on the next
     * show.
     */
    @Override
    public void onWindowHidden() {
        deactivate(false);
        super.onWindowHidden();
    }

    @Override
    public void onWindowShown() {
        super.onWindowShown();
        updateNavigationContrast();
        updateUi();
    }

    /**
     * Deactivates and hides the keyboard before launching settings. FLAG_ACTIVITY_NEW_TASK is
     * needed to start an activity from a service context, and CLEAR_TOP brings an existing
     * settings task forward.
     */
    public void openSettings() {
        deactivate();
        requestHideSelf(0);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("settings_page", "home");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The static methods from here on let listener and runnable classes reach private instance
     * methods; each forwards its arguments unchanged.
     */
    public static void runCompactMenuAction(VoiceImeService service, Runnable action, View view) {
        service.runIfEditable(action, view);
    }

    public static void clickSettings(VoiceImeService service, View view) {
        service.handleSettingsClick(view);
    }

    public static void expandedCandidatesScrolled(VoiceImeService service, View view, int scrollX, int scrollY,
                                                  int oldScrollX, int oldScrollY) {
        service.onExpandedCandidateScrollChanged(view, scrollX, scrollY, oldScrollX, oldScrollY);
    }

    public static void toolbarNoticeExpired(VoiceImeService service) {
        service.clearTransientNotice();
    }

    public static void closePanelHeader(Runnable action, View view) {
        runPanelHeaderAction(action, view);
    }

    public static void voiceReviewMessageChanged(VoiceImeService service, SharedPreferences preferences,
                                                 String key) {
        service.handleVoiceReviewMessage(preferences, key);
    }

    public static void bopomofoLoaded(VoiceImeService service, BopomofoEngine engine) {
        service.onBopomofoReady(engine);
    }

    /**
     * Transcript callbacks arrive here from the dictation session and go through applyTranscript
     * into insertTranscript.
     */
    public static void dispatchTranscript(VoiceImeService service, String text, long expectedEpoch,
                                          InputConnection connection, TranscriptionClient.Call call,
                                          String fieldId, String statusPrefix) {
        service.applyTranscript(text, expectedEpoch, connection, call, fieldId, statusPrefix);
    }

    public static void forwardVoiceReviewStatus(VoiceImeService service, String value) {
        service.publishVoiceReviewStatus(value);
    }

    public static void speechPreferenceChanged(VoiceImeService service, SharedPreferences preferences,
                                               String key) {
        service.handleDisplayPreference(preferences, key);
    }

    public static void candidatesScrolled(VoiceImeService service, View view, int scrollX, int scrollY,
                                          int oldScrollX, int oldScrollY) {
        service.onCandidateScrollChanged(view, scrollX, scrollY, oldScrollX, oldScrollY);
    }

    public static void authSessionChanged(VoiceImeService service) {
        service.handleAuthSessionChanged();
    }

    public static void clickPreview(VoiceImeService service, View view) {
        service.handlePreviewClick(view);
    }

    public static void showVoiceReviewNotice(VoiceImeService service) {
        service.handleVoiceReviewNotice();
    }

    public static void symbolWidthMenuDismissed(VoiceImeService service, PopupMenu menu) {
        service.onSymbolWidthMenuDismissed(menu);
    }

    /**
     * Posted tasks are dropped once the service is destroyed.
     */
    public static void runPosted(VoiceImeService service, Runnable task) {
        service.runIfAlive(task);
    }

    public static void consentChanged(VoiceImeService service) {
        service.applyConsentState();
    }

    public static void clickCancel(VoiceImeService service, View view) {
        service.handleCancelClick(view);
    }

    public static void loadBopomofo(VoiceImeService service) {
        service.loadBopomofoEngine();
    }

    public static void runPostedDelayed(VoiceImeService service, Runnable task) {
        service.runDelayedIfAlive(task);
    }

    public static void clickRecord(VoiceImeService service, View view) {
        service.handleRecordClick(view);
    }

    public static void clickSpeechChoicesToggle(VoiceImeService service, View view) {
        service.toggleSpeechChoicesNow(view);
    }

    public static void clickMode(VoiceImeService service, KeyboardMode mode, Button button, View view) {
        service.handleModeClick(mode, button, view);
    }

    public static void prepareChineseIndex(VoiceImeService service) {
        service.prepareChineseIndexNow();
    }

    public static void refreshGeometry(VoiceImeService service, View view) {
        service.refreshGeometryForView(view);
    }

    public static void refreshKeyTextScale(VoiceImeService service) {
        service.refreshKeyTextScaleNow();
    }

    public static void bopomofoFailed(VoiceImeService service) {
        service.onBopomofoUnavailable();
    }

    /**
     * Auth preference changes go through the session-generation key check before any session
     * handling runs.
     */
    public static void authPreferenceChanged(VoiceImeService service, SharedPreferences preferences,
                                             String key) {
        service.handleSessionGenerationChanged(preferences, key);
    }

    public static void clickClearComposition(VoiceImeService service, View view) {
        service.handleClearCompositionClick(view);
    }

    public static void clickConsent(VoiceImeService service, View view) {
        service.handleConsentClick(view);
    }

    public static void clickConfirm(VoiceImeService service, View view) {
        service.confirmFromBarAndUpdate(view);
    }

    public static void refreshCandidateWindow(VoiceImeService service) {
        service.refreshCandidateWindowNow();
    }

    /**
     * Consent preference changes react only to the service epoch key.
     */
    public static void consentPreferenceChanged(VoiceImeService service, SharedPreferences preferences,
                                                String key) {
        service.handleServiceEpochChanged(preferences, key);
    }

}
