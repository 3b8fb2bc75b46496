/*
 * Builds the keyboard's key rows for the Bopomofo, English, symbol and punctuation modes and turns
 * touches on them into text edits. Key rows are laid out on a 10-column grid, and each key gets a
 * touch listener for flick, immediate, space, enter or delete-repeat behaviour. Key actions go
 * through insertManual, backspace, space, enter and processBopomofo, which change the host's
 * composition, tracked selection and active connection. Engine snapshots are applied by
 * applyBopomofo, which commits text, learns phrases, stages corrections and refreshes predictions.
 * Most pending gestures record the connection and epoch at press time and are dropped if either
 * has changed before they fire.
 */
package ai.welratec.typeless2;

import ai.welratec.typeless2.VoiceImeService.KeyboardMode;
import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the keyboard's gesture, shift, composition-learning and context state, shared with the
 * host service through package-visible fields.
 */
final class KeyGridBuilder {
    /**
     * Delay before a held delete key starts repeating; after that, deleteRepeater clicks again
     * every DELETE_REPEAT_INTERVAL_MS. Holding for 1000 ms gives one delete on press plus repeats
     * at 380, 450, ... 940 ms, ten deletes in all.
     */
    static final long DELETE_REPEAT_DELAY_MS = 380;
    static final long DELETE_REPEAT_INTERVAL_MS = 70;
    private final VoiceImeService host;
    /**
     * Preedit from the last non-empty composition, with the origin and epoch it was shown at;
     * projectAiTarget uses it only while the epoch still matches, and -1 marks unset.
     */
    PhoneticPreedit hostPreedit;
    int hostPreeditOrigin = -1;
    long hostPreeditEpoch = -1;
    /**
     * Corrections staged from a snapshot's pendingCorrections. They are recorded when their text
     * is committed, and discarded when a new composition starts or the composition is cleared.
     */
    private final List<PendingTypingCorrection> pendingTypingCorrections = new ArrayList<>();
    Button aiButton;
    Button enterButton;
    Button shiftButton;
    /**
     * Shift state: shifted uppercases the next letter, and capsLock keeps shifted set across
     * letters; lastShiftTap times the double tap that turns on caps lock.
     */
    boolean capsLock;
    boolean shifted;
    long lastShiftTap;
    boolean moreSymbols;
    /**
     * Length of the selection that the current composition replaced, captured when a fresh
     * composition starts and passed to the typing reviews on commit.
     */
    int compositionReplacedLength;
    /**
     * Set when a second pointer touches the keyboard; it stops the delete key from starting or
     * continuing to repeat until the next first-finger ACTION_DOWN clears it.
     */
    boolean deleteGestureBlocked;
    boolean keyboardTouchActive;
    /**
     * Incremented on each mode-swipe animation and on each cancel, so an animation end action can
     * tell that it belongs to a superseded transition and do nothing.
     */
    int modeTransitionGeneration;
    boolean modeTransitioning;
    /**
     * The flick key currently held, committed by flushPendingFlick or dropped by
     * cancelPendingFlick; only one exists at a time.
     */
    FlickTouch pendingFlick;
    /**
     * A space press in progress, with the connection and epoch it started on; pendingSpaceConsumed
     * marks that the press already inserted or was taken by a long press.
     */
    Button pendingSpaceKey;
    InputConnection pendingSpaceConnection;
    long pendingSpaceEpoch;
    boolean pendingSpaceConsumed;
    /**
     * The delete key being held, and the connection, epoch and pointer id it was pressed with;
     * canRepeatDelete compares these to the current state before every repeat.
     */
    Button repeatingDeleteKey;
    InputConnection repeatingDeleteConnection;
    long repeatingDeleteEpoch;
    int repeatingDeletePointer = -1;
    /**
     * Nearby-key alternatives for the Bopomofo key being clicked, filled by preparePhoneticTouch
     * just before performClick and cleared right after; -1 and null mean no touch data.
     */
    int touchPrimary = -1;
    int[] touchAlternatives;
    float[] touchCosts;
    UserPhraseStore userPhrases;
    /**
     * Inputs of the last user-phrase push to the engine. syncUserPhrases skips the push
     * mid-composition while all four still match; the personal revision is -2 when learning is
     * off, so the initial Long.MIN_VALUE never matches it.
     */
    private boolean appliedPhrasePermission;
    private long appliedPhraseRevision = -1L;
    private long appliedPhraseHour = -1L;
    private long appliedPersonalRevision = Long.MIN_VALUE;
    /**
     * Segment picks already learned by learnSegmentPick, keyed by syllable start with
     * "reading\ttext" values, so that learnCommit does not learn the same pick a second time.
     */
    private final Map<Integer, String> segmentPicks = new HashMap<>();
    /**
     * Phrases learned in the last 5000 ms of the current epoch, with their editor offsets; quick
     * edits over them take their weight back down. Capped at 32 entries.
     */
    private final List<CommittedPhrase> recentPhrases = new ArrayList<>();
    final List<Button> englishLetterButtons = new ArrayList<>();
    /**
     * Bopomofo buttons mapped to the input code each one sends; insertion order follows the
     * layout, and preparePhoneticTouch searches these for neighbours.
     */
    final Map<Button, Integer> phoneticKeys = new LinkedHashMap<>();
    /**
     * predictionContext keeps the last 16 code points committed, phoneticContext the trailing run
     * of Han characters, rerankContext the last 64 code points, and fieldMemory the last 64 code
     * points typed in the current field.
     */
    String predictionContext = "";
    String phoneticContext = "";
    String rerankContext = "";
    String fieldMemory = "";
    String fieldMemoryKey = "";
    List<String> nextWords = Collections.emptyList();

    public KeyGridBuilder(VoiceImeService host) { this.host = host; }

    /**
     * Returns the root view, whose dispatchTouchEvent does keyboard-wide work before any key sees
     * an event: gap routing, clearing stale gestures and detecting a horizontal swipe that changes
     * mode.
     */
    public LinearLayout createRoot() {
        return new LinearLayout(host) {
            private final KeyboardGapTouchRouter gapRouter = new KeyboardGapTouchRouter();
            // Swipe state for the gesture in progress: the down point, the epoch at the down,
            // whether the gesture can still become a mode swipe, and whether it already is one.
            boolean modeSwiping, modeSwipeCandidate;
            float downX, downY; long downEpoch;
            @Override public boolean dispatchTouchEvent(MotionEvent e) {
                // On the first finger down, host.onManualKey runs only when the touch is inside
                // the key area and the gap router does not resolve it to a key.
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    keyboardTouchActive = true;
                    android.graphics.Rect keyArea = new android.graphics.Rect();
                    host.keyArea.getHitRect(keyArea);
                    if (host.keyArea.isShown() && keyArea.contains((int) e.getX(), (int) e.getY()
                    ) && !gapRouter.targetsKey(e.getX(), e.getY(),
                            this, host.keyArea, aiButton)) host.onManualKey();
                } else if (e.getActionMasked() == MotionEvent.ACTION_UP
                        || e.getActionMasked() == MotionEvent.ACTION_CANCEL)
                    keyboardTouchActive = false;
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN
                        || e.getActionMasked() == MotionEvent.ACTION_UP
                        || e.getActionMasked() == MotionEvent.ACTION_MOVE)
                    host.reviews.keyboardActivity();
                // While a mode transition animation is running, every event is swallowed after the
                // bookkeeping above, so no key receives touches mid-animation.
                if (modeTransitioning) return true;
                int action = e.getActionMasked();
                // A new finger commits the previous finger's pending flick, so fast typing with
                // two fingers keeps both keys; cancel or outside events drop it.
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) flushPendingFlick();
                else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) cancelPendingFlick();
                // A touch outside the speech choices panel dismisses the shown speech
                // alternatives.
                if (action == MotionEvent.ACTION_DOWN && host.speechAlternatives != null && host.speechChoicesPanel != null) {
                    android.graphics.Rect panel = new android.graphics.Rect(); host.speechChoicesPanel.getHitRect(panel);
                    if (!panel.contains((int) e.getX(), (int) e.getY())) host.clearSpeechChoices();
                }
                // A second pointer anywhere on the keyboard stops delete repeat
                // and blocks it until the next gesture starts.
                if (action == MotionEvent.ACTION_DOWN) deleteGestureBlocked = false;
                if (e.getPointerCount() > 1 || action == MotionEvent.ACTION_POINTER_DOWN) {
                    deleteGestureBlocked = true;
                    stopDeleteRepeat();
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                        || action == MotionEvent.ACTION_OUTSIDE) {
                    stopDeleteRepeat();
                }
                // With the raw panel shown, events go to children unchanged; otherwise gap touches
                // are first mapped onto keys, then the remaining outer gaps onto the candidate
                // bar.
                boolean rawPresentation = host.textEdit.rawPanel != null;
                // Map touches in gaps between keys onto a key, then hand the
                // remaining outer gaps to the candidate bar.
                MotionEvent routed = rawPresentation ? e
                        : gapRouter.map(e, this, host.keyArea);
                MotionEvent gapRouted = rawPresentation ? routed
                        : host.candidates.mapOuterGaps(routed, this);
                try {
                    // A mode swipe can start only from a letter or Bopomofo key outside the bottom
                    // row while editing is possible and the raw panel is closed.
                    if (action == MotionEvent.ACTION_DOWN) {
                        downX = e.getX(); downY = e.getY(); downEpoch = host.epoch; modeSwiping = false;
                        modeSwipeCandidate = host.canEdit() && host.textEdit.rawPanel == null
                                && isModeSwipeStart(this, gapRouted);
                    }
                    // Multi-touch, cancellation, an editor change since the down, lost edit
                    // permission or an open symbol popup rules out a mode swipe for the rest of
                    // the gesture.
                    if (e.getPointerCount() > 1 || action == MotionEvent.ACTION_POINTER_DOWN
                            || action == MotionEvent.ACTION_CANCEL
                            || action == MotionEvent.ACTION_OUTSIDE
                            || downEpoch != host.epoch || !host.canEdit()
                            || host.symbolAlternativesPopup != null) modeSwipeCandidate = false;
                    float dx = e.getX() - downX, dy = e.getY() - downY;
                    // A mostly vertical movement is never a mode swipe.
                    if (!modeSwiping && Math.abs(dy) > host.dp(24) && Math.abs(dy) > Math.abs(dx)) modeSwipeCandidate = false;
                    // A move counts as horizontal at 64 dp or more across and more than 1.7 times
                    // the vertical travel: 100 dp across and 40 dp down qualifies, because 100 is
                    // more than 68.
                    boolean horizontal = Math.abs(dx) >= host.dp(64) && Math.abs(dx) > Math.abs(dy) * 1.7f;
                    // On becoming a swipe, children receive a synthetic ACTION_CANCEL so the key
                    // under the finger does not fire, and any pending flick, space or delete
                    // repeat is dropped.
                    if (modeSwipeCandidate && !modeSwiping && horizontal && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
                        MotionEvent cancel = MotionEvent.obtain(gapRouted); cancel.setAction(MotionEvent.ACTION_CANCEL);
                        try { super.dispatchTouchEvent(cancel); } finally { cancel.recycle(); }
                        cancelPendingFlick(); cancelPendingSpace(); stopDeleteRepeat();
                        modeSwiping = true;
                    }
                    if (modeSwiping) {
                        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {
                            // The mode changes only if the finger lifts while the move is still
                            // horizontal; a leftward swipe (negative dx) moves forward through the
                            // modes, a rightward one backward. Otherwise the preview slides back.
                            boolean committed = action == MotionEvent.ACTION_UP && modeSwipeCandidate && horizontal;
                            modeSwiping = false; modeSwipeCandidate = false;
                            if (committed) animateModeSwipe(dx < 0 ? 1 : -1); else restoreSwipePreview();
                        } else previewModeSwipe(dx);
                        // Every event of an active swipe is consumed here, so keys see nothing
                        // after the synthetic cancel.
                        return true;
                    }
                    if (action == MotionEvent.ACTION_UP) modeSwipeCandidate = false;
                    return super.dispatchTouchEvent(gapRouted);
                } finally {
                    // Return outer-gap events to the candidate bar.
                    host.candidates.finishOuterGaps(routed, gapRouted);
                    // Recycle an offset key-gap copy after all handlers.
                    if (routed != e) routed.recycle();
                    gapRouter.finish(e);
                }
            }
        };
    }

    /**
     * Deletes one unit backwards in one of three ways: Bopomofo composition goes to the engine, a
     * caret at the end of the tracked English word trims that word locally, and anything else
     * sends a raw DEL key pair.
     */
    public void backspace() {
        host.onManualKey(); host.reviews.resetCommittedUse(); host.finishTextComposition();
        // If lingxi defers the key, the lambda runs backspace again later and this call stops.
        if (host.lingxi != null && host.lingxi.defer(false,
                () -> backspace())) return;
        if (!host.canEdit()) return;
        host.reviews.typingInput(host.localSelectionStart, host.localSelectionEnd, true);
        if (host.reviews.voiceCorrection != null) host.reviews.voiceCorrectionEditInProgress = true;
        host.touchChineseReview();
        int oldStart = host.localSelectionStart;
        int oldEnd = host.localSelectionEnd;
        // Recorded before any edit; penalizeTypingEdit receives it as its allowed flag, so a
        // delete made while composing text is shown does not penalize learned phrases.
        boolean bopomofoWasEmpty = host.composingText.isEmpty();
        host.reviews.typedSentence.edit(true);
        host.suggestions.englishPeriodWord = "";
        // The fast path needs no composition, a tracked word with a known start, and a collapsed
        // caret exactly at the word's end. With englishStart 10 and word "cat", a caret at 13
        // qualifies, but a caret at 12 does not.
        if (!host.composingText.isEmpty() || host.suggestions.englishWord.isEmpty()
                || host.suggestions.englishStart < 0
                || host.localSelectionStart != host.localSelectionEnd
                || host.localSelectionEnd != host.suggestions.englishStart + host.suggestions.englishWord.length()) {
            // Not a caret at the end of the tracked English word.
            host.suggestions.englishSensitiveToken = true;
            host.resetEnglish();
            // In Bopomofo the engine gets code 8 and edits the composition itself; the editor text
            // is not touched.
            if (host.keyboardMode == KeyboardMode.BOPOMOFO && !host.composingText.isEmpty()) {
                processBopomofo(8); host.reviews.typedSentence.edit(true);
                return;
            }
            // The editor decides what DEL removes, so the local selection is marked unknown (-1)
            // until the next selection update; the old bounds were saved above for the penalty
            // check.
            clearPredictions();
            host.localSelectionEnd = -1; host.localSelectionStart = -1; host.renderCandidates();
            boolean downDelivered = host.activeConnection.sendKeyEvent(
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            boolean upDelivered = host.activeConnection.sendKeyEvent(
                    new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            // Learning is updated only when both key phases were delivered; the last remembered
            // character is forgotten only for a caret delete, not for a selection delete.
            if (downDelivered && upDelivered) {
                if (oldStart == oldEnd) forgetLastTyped();
                penalizeTypingEdit(true, oldStart, oldEnd, bopomofoWasEmpty);
            }
            return;
        }
        // Delete the last letter of the tracked English word and keep the word active.
        int next = host.localSelectionEnd - 1;
        String remainingWord = host.suggestions.englishWord.substring(0, host.suggestions.englishWord.length() - 1);
        boolean downDelivered = host.activeConnection.sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        boolean upDelivered = host.activeConnection.sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        // If either phase was refused, the local word model can no longer be trusted, so English
        // tracking is reset instead of trimmed.
        if (!downDelivered || !upDelivered) {
            host.resetEnglish();
            host.suggestions.englishSensitiveToken = true;
            host.renderCandidates(); host.updateUi(); return;
        }
        forgetLastTyped();
        penalizeTypingEdit(true, oldStart, oldEnd, bopomofoWasEmpty);
        // Update the local model only after the host accepted both delete-key phases.
        host.suggestions.englishWord = remainingWord; host.localSelectionStart = host.localSelectionEnd = next;
        host.suggestions.englishAcknowledgements.addLast(next);
        // Deleting the last letter ends English tracking; otherwise suggestions are requested for
        // the shortened word.
        if (remainingWord.isEmpty()) host.resetEnglish(); else host.requestEnglishSuggestions();
        host.renderCandidates();
        host.updateUi();
    }

    private void onAiButton(View view) { host.handleAiButton(); }
    static void onAiButtonClick(KeyGridBuilder builder, View view) { builder.onAiButton(view); }

    /**
     * Returns the trailing Han text before the cursor, up to 16 characters, for the engine's
     * context, and sets rerankContext to the last 64 characters when lingxi is permitted. Both are
     * empty in password or disallowed fields.
     */
    public String readPhoneticContext() {
        if (!host.canEdit() || host.passwordField || !LingxiSettings.permitted(host.getCurrentInputEditorInfo())) {
            rerankContext = "";
            return "";
        }
        InputConnection connection = host.activeConnection;
        long epoch = host.epoch;
        try {
            CharSequence before = connection.getTextBeforeCursor(64, 0);
            // getTextBeforeCursor is a call to the editor; if the connection or epoch changed
            // meanwhile, the text belongs to another field and is discarded, leaving rerankContext
            // as it was.
            if (connection != host.activeConnection || host.epoch != epoch) return "";
            // When the editor returns nothing, the field memory of recently typed text stands in
            // for it.
            String memory = before == null || before.length() == 0
                    ? fieldMemory : before.toString();
            rerankContext = host.lingxi != null && host.lingxi.permitted()
                    ? last64(memory) : "";
            return hanContext(memory);
        } catch (RuntimeException ignored) {
            rerankContext = host.lingxi != null && host.lingxi.permitted()
                    ? fieldMemory : "";
            return hanContext(fieldMemory);
        }
    }

    /**
     * Clears the key area and rebuilds the rows for the current mode. Transitions and pending
     * gestures are cancelled first so that none of them still refers to a removed button; the
     * button lists and phoneticKeys are then refilled by the add methods.
     */
    public void rebuildManualKeys() {
        if (modeTransitioning) cancelModeTransition();
        host.dismissSymbolMenus();
        cancelPendingFlick();
        cancelPendingSpace();
        stopDeleteRepeat();
        if (host.keyArea == null) return;
        host.keyArea.removeAllViews(); host.textEdit.editButtons.clear(); englishLetterButtons.clear();
        phoneticKeys.clear();
        shiftButton = null; enterButton = null; aiButton = null;
        if (host.keyboardMode == KeyboardMode.PUNCTUATION) { buildSymbolKeyboard(); return; }
        if (host.keyboardMode == KeyboardMode.BOPOMOFO) {
            // Each Bopomofo key shows a label from BOPOMOFO_LABELS but sends the matching
            // character of BOPOMOFO_KEYS, which is also stored in phoneticKeys for nearby-key
            // costs. configureFlickKey replaces the key's touch listener, so clicks come from
            // flick handling.
            for (int row = 0; row < KeyboardLayout.BOPOMOFO_KEYS.length; row++) {
                LinearLayout keys = host.row(); String letters = KeyboardLayout.BOPOMOFO_KEYS[row];
                String labels = KeyboardLayout.BOPOMOFO_LABELS[row];
                for (int i = 0; i < letters.length(); i++) {
                    char input = letters.charAt(i);
                    String label = String.valueOf(labels.charAt(i));
                    Button key = addManualKey(keys, label, host.getString(R.string.ime_text_172) + label, 1, () -> processPhoneticKey(input));
                    // Tone marks keep the default typeface.
                    key.setTypeface("\u02c7\u02cb\u02ca\u02d9".contains(label) ? Typeface.DEFAULT : bopomofoTypeface());
                    key.setTag("bopomofo");
                    phoneticKeys.put(key, (int) input);
                    configureFlickKey(key, KeyboardLayout.BOPOMOFO_FLICKS[row][i]);
                }
                host.addRow(host.keyArea, keys,
                        row == 0 ? host.keyboardMetrics.firstRowGap : host.keyboardMetrics.rowGap);
            }
        } else {
            String[] rows = host.keyboardMode == KeyboardMode.ENGLISH ? KeyboardLayout.ENGLISH
                    : (moreSymbols ? KeyboardLayout.MORE_SYMBOLS : KeyboardLayout.SYMBOLS);
            for (int row = 0; row < rows.length; row++) {
                LinearLayout keys = host.row();
                // The English middle row is inset by half a grid column on each side. With
                // availableWidth 1080, outer 12 and gap 8, the inset is round((1080 - 24 + 8) /
                // 20) = 53 px per side.
                int side = host.keyboardMode == KeyboardMode.ENGLISH && row == 1
                        ? Math.round(
                                (host.keyboardMetrics.availableWidth
                                        - 2f * host.keyboardMetrics.outer
                                        + host.keyboardMetrics.horizontalGap) / 20f)
                        : Integer.MIN_VALUE;
                if (side != Integer.MIN_VALUE) keys.setPadding(side, 0, side, 0);
                // Row 2 begins with a 1.5-column shift key in English mode, or a 1.5-column key
                // that switches symbol sets in the symbols mode.
                if (row == 2 && host.keyboardMode == KeyboardMode.ENGLISH) {
                    Button shift = addManualKey(keys, capsLock ? "⇪" : "⇧",
                            host.getString(R.string.ime_text_175), 1.5f, this::toggleShift);
                    shiftButton = shift;
                    styleFunctionKey(shift);
                    ((VectorKeyButton) shift).setIcon(VectorKeyButton.Icon.SHIFT);
                    configureImmediateKey(shift);
                } else if (row == 2) {
                    styleFunctionKey(addManualKey(keys, moreSymbols ? "123" : "#+=",
                            host.getString(R.string.ime_text_176), 1.5f, this::toggleMoreSymbolSet));
                }
                // English letter keys keep their lowercase label in the tag; commitEnglishKey and
                // refreshEnglishKeyLabels derive the shown and typed case from it.
                for (int i = 0; i < rows[row].length(); i++) {
                    String label = String.valueOf(rows[row].charAt(i));
                    boolean englishKey = host.keyboardMode == KeyboardMode.ENGLISH;
                    Button key = addManualKey(keys, label, host.getString(R.string.ime_text_171) + label, 1,
                            () -> commitEnglishKey(englishKey, label));
                    if (englishKey) {
                        key.setTag(label);
                        key.setTextSize(host.keyboardMetrics.englishTextSp);
                        englishLetterButtons.add(key);
                    }
                    // Flick symbols are taken from ENGLISH_FLICKS only for English keys whose row
                    // has a non-empty flick string, so that string must be at least as long as its
                    // row; all other keys get no flick symbol.
                    configureFlickKey(key, englishKey && !KeyboardLayout.ENGLISH_FLICKS[row].isEmpty()
                            ? String.valueOf(KeyboardLayout.ENGLISH_FLICKS[row].charAt(i)) : "");
                }
                // English puts its delete key at the end of row 2; the other modes put it in the
                // bottom row.
                if (row == 2 && host.keyboardMode == KeyboardMode.ENGLISH) {
                    Button delete = addManualKey(keys, "⌫", host.getString(R.string.ime_text_177), 1.5f, this::backspace);
                    styleFunctionKey(delete);
                    ((VectorKeyButton) delete).setIcon(VectorKeyButton.Icon.BACKSPACE);
                    configureDeleteRepeat(delete);
                }
                host.addRow(host.keyArea, keys,
                        row == 0 ? host.keyboardMetrics.firstRowGap
                                : host.keyboardMode == KeyboardMode.ENGLISH
                                ? host.keyboardMetrics.englishRowGap
                                : host.keyboardMetrics.rowGap);
            }
        }
        LinearLayout bottom = host.row(); boolean bopomofoBottom = host.keyboardMode == KeyboardMode.BOPOMOFO;
        boolean englishBottom = host.keyboardMode == KeyboardMode.ENGLISH;
        // The bottom row totals 10 columns before the AI key is added: Bopomofo
        // 1.5+1+3.75+1.25+1+1.5, English 1.5+1+5+1+1.5 without delete, and symbols
        // 1.5+1+4+1+1+1.5.
        Button modeButton = host.keyboardMode == KeyboardMode.SYMBOLS
                ? addBottomKey(bottom, "ABC", host.getString(R.string.ime_text_011), 1.5f, this::openEnglish)
                : addBottomKey(bottom, "?123", host.getString(R.string.ime_text_013), 1.5f, this::openSymbols);
        styleFunctionKey(modeButton); modeButton.setTextSize(host.keyboardMetrics.symbolTextSp);
        modeButton.setBackground(host.keyBackground(host.FUNCTION));
        // The key next to the mode key follows the field type; see bottomPunctuation.
        String punctuation = bottomPunctuation(bopomofoBottom);
        Button punctuationKey = addBottomKey(bottom, punctuation, host.getString(R.string.ime_text_171) + punctuation, 1, () -> insertManual(punctuation));
        styleFunctionKey(punctuationKey); ((VectorKeyButton) punctuationKey)
                .setLabelOffset(punctuation.equals(".") || punctuation.equals(",") ? 0.075f
                        : 0f);
        configureImmediateKey(punctuationKey);
        Button space = addBottomKey(bottom, bopomofoBottom ? host.getString(R.string.ime_text_178) : englishBottom ? "QWERTY" : host.getString(R.string.ime_text_179),
                host.getString(R.string.ime_text_179),
                bopomofoBottom ? 3.75f : englishBottom ? 5f : 4f, this::space);
        space.setTextSize(host.keyboardMetrics.spaceTextSp); space.setTextColor(host.MUTED);
        ((VectorKeyButton) space).setLabelOffset(-0.018f);
        configureSpaceKey(space);
        // The Bopomofo tone key registers code 45 in phoneticKeys, the same code processToneKey
        // sends, so it can also appear among nearby-key alternatives.
        if (bopomofoBottom) {
            Button tone = addBottomKey(bottom, "ㄦ", host.getString(R.string.ime_text_180), 1.25f,
                    this::processToneKey);
            tone.setTypeface(bopomofoTypeface());
            ((VectorKeyButton) tone).setLabelOffset(-0.055f);
            tone.setTag("bopomofo");
            phoneticKeys.put(tone, 45);
            configureFlickKey(tone, "。");
        } else {
            Button period = addBottomKey(bottom, ".", host.getString(R.string.ime_text_181), 1,
                    this::commitPeriod);
            styleFunctionKey(period);
            ((VectorKeyButton) period).setLabelOffset(0.075f);
            configureImmediateKey(period);
        }
        if (!englishBottom) {
            Button delete = addBottomKey(bottom, "⌫", host.getString(R.string.ime_text_177), 1, this::backspace);
            styleFunctionKey(delete);
            ((VectorKeyButton) delete).setIcon(VectorKeyButton.Icon.BACKSPACE);
            configureDeleteRepeat(delete);
        }
        enterButton = addBottomKey(bottom, "Enter", "Enter", 1.5f, this::enter);
        styleFunctionKey(enterButton); enterButton.setBackground(host.keyBackground(host.ACCENT));
        enterButton.setTextColor(host.ACCENT_TEXT); enterButton.setTextSize(host.keyboardMetrics.spaceTextSp);
        configureEnterKey(enterButton);
        refreshEnterKey();
        // The AI key is placed in column 11 at first, then moved to the front with the punctuation
        // key's width. The space key is narrowed by that width plus one gap, so the row again
        // spans 10 columns.
        if (bopomofoBottom || englishBottom) {
            aiButton = addBottomKey(bottom, "AI", host.getString(R.string.ime_ai_keyboard), 1, host::handleAiButton);
            // This replaces the guarded listener set by addBottomKey, so the AI click neither
            // checks canEdit nor finishes the text composition first.
            aiButton.setOnClickListener(this::onAiButton);
            aiButton.setBackground(host.keyBackground(host.ACCENT));
            aiButton.setTextColor(host.ACCENT_TEXT);
            aiButton.setTextSize(host.keyboardMetrics.symbolTextSp);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) aiButton.getLayoutParams();
            params.width = ((LinearLayout.LayoutParams) punctuationKey.getLayoutParams()).width;
            params.leftMargin = 0;
            bottom.removeView(aiButton);
            bottom.addView(aiButton, 0, params);
            ((LinearLayout.LayoutParams) modeButton.getLayoutParams()).leftMargin =
                    host.keyboardMetrics.bottomGap;
            ((LinearLayout.LayoutParams) space.getLayoutParams()).width -=
                    params.width + host.keyboardMetrics.bottomGap;
        }
        host.addRow(host.keyArea, bottom,
                englishBottom ? host.keyboardMetrics.englishRowGap : host.keyboardMetrics.rowGap);
        refreshEnglishKeyLabels();
    }

    /**
     * Switches modes only when editing is possible, and never into Bopomofo in a password field.
     * It cancels transitions and pending gestures, commits any composition, resets English, shift
     * and predictions, then rebuilds the keys and status.
     */
    public void changeMode(KeyboardMode mode) {
        if (host.lingxi != null && host.lingxi.defer(!host.composingText.isEmpty(),
                () -> changeMode(mode))) return;
        // After a deferred call returns, the lingxi defer lambda reruns this whole method, so
        // these checks also apply to the replay.
        if (!host.canEdit() || (host.passwordField && mode == KeyboardMode.BOPOMOFO)) return;
        cancelModeTransition();
        cancelPendingSpace();
        stopDeleteRepeat();
        finishManualComposition();
        host.resetEnglish();
        host.keyboardMode = mode; clearPredictions(); shifted = false; capsLock = false; host.clearPreview();
        rebuildManualKeys(); host.renderCandidates();
        // Entering Bopomofo without an engine shows one of two messages, chosen by
        // host.bopomofoUnavailable, in place of the default status.
        host.setStatus(mode == KeyboardMode.BOPOMOFO && host.bopomofo == null
                ? host.getString(host.bopomofoUnavailable
                ? R.string.ime_text_173
                : R.string.ime_text_174)
                : host.defaultStatus());
        host.updateUi();
        host.syncLanguageSubtype();
    }

    private void openSymbols() { changeMode(KeyboardMode.SYMBOLS); }
    static void switchToSymbols(KeyGridBuilder builder) { builder.openSymbols(); }
    private void openEnglish() { changeMode(KeyboardMode.ENGLISH); }
    static void switchToEnglish(KeyGridBuilder builder) { builder.openEnglish(); }
    private void returnFromPunctuation() { changeMode(host.punctuationReturnMode); }
    static void returnFromPunctuation(KeyGridBuilder builder) { builder.returnFromPunctuation(); }

    static void toggleMorePunctuation(KeyGridBuilder builder) { builder.toggleMorePunctuation(); }

    private void toggleMorePunctuation() {
        host.morePunctuation = !host.morePunctuation; rebuildManualKeys(); host.updateUi();
    }

    /**
     * Walks back from the end by code points while they are Han, stopping after 16, so surrogate
     * pairs stay whole. "abc中文" gives "中文", and "中文a" gives "".
     */
    public static String hanContext(String value) {
        int start = value.length();
        for (int count = 0; start > 0 && count < 16; count++) {
            int candidate = value.codePointBefore(start);
            if (Character.UnicodeScript.of(candidate) != Character.UnicodeScript.HAN) break;
            start -= Character.charCount(candidate);
        }
        return value.substring(start);
    }

    /**
     * Adds committed text to all three contexts. If the prediction context already has 15 code
     * points and "abc" is added, 18 results and the first 2 are dropped to keep 16.
     */
    public void appendPredictionContext(String text) {
        rememberTyped(text);
        predictionContext = new StringBuilder(predictionContext).append(text).toString();
        int length = predictionContext.codePointCount(0, predictionContext.length());
        if (length > 16) {
            predictionContext = predictionContext.substring(
                    predictionContext.offsetByCodePoints(0, length - 16));
        }
        phoneticContext = hanContext(new StringBuilder(phoneticContext).append(text).toString());
        if (host.lingxi != null && host.lingxi.permitted()) rerankContext =
                last64(new StringBuilder(rerankContext).append(text).toString());
    }

    /**
     * Keeps the last 64 code points; offsetByCodePoints keeps surrogate pairs whole at the cut.
     */
    public static String last64(String value) {
        int count = value.codePointCount(0, value.length());
        return count <= 64 ? value : value.substring(value.offsetByCodePoints(0, count - 64));
    }

    /**
     * Field memory survives only when the new field produces the same non-empty key as the last
     * one; a null field gives an empty key and clears it.
     */
    public void startFieldMemory(EditorInfo field) {
        String key = field == null ? "" : TypingCorrectionBuffer.fieldKey(
                field.packageName, field.fieldId, field.fieldName,
                field.hintText == null ? null : field.hintText.toString());
        if (key.isEmpty() || !key.equals(fieldMemoryKey)) fieldMemory = "";
        fieldMemoryKey = key;
    }

    /**
     * Appends typed text to the field memory, which stays empty in password fields and fields
     * where LingxiSettings does not permit it.
     */
    public void rememberTyped(String text) {
        if (host.passwordField || !LingxiSettings.permitted(host.getCurrentInputEditorInfo())) {
            fieldMemory = "";
        } else fieldMemory = last64(new StringBuilder(fieldMemory).append(text).toString());
    }

    /**
     * Removes the last code point from the field memory, matching one backspace, and resets the
     * committed-use review.
     */
    public void forgetLastTyped() {
        host.reviews.resetCommittedUse();
        if (!fieldMemory.isEmpty()) fieldMemory = fieldMemory.substring(
                0, fieldMemory.offsetByCodePoints(fieldMemory.length(), -1));
    }

    static void toggleMoreSymbols(KeyGridBuilder builder) { builder.toggleMoreSymbolSet(); }

    private void toggleMoreSymbolSet() {
        moreSymbols = !moreSymbols; rebuildManualKeys(); host.updateUi();
    }

    static void handleShiftTap(KeyGridBuilder builder) { builder.toggleShift(); }

    /**
     * A tap while caps lock is on clears both flags. A second tap within 450 ms of a tap that left
     * shift on turns on caps lock. Otherwise a tap toggles shift. Taps at 0 and 300 ms give caps
     * lock; taps at 0 and 600 ms turn shift on and then off.
     */
    private void toggleShift() {
        long now = SystemClock.uptimeMillis();
        if (capsLock) { capsLock = false; shifted = false; }
        else if (shifted && now - lastShiftTap < 450) capsLock = true;
        else shifted = !shifted;
        lastShiftTap = now;
        refreshEnglishKeyLabels(); host.updateUi();
    }

    /**
     * The held delete key may repeat only while it is still visible, enabled and attached, no
     * second finger has blocked it, and the editor, epoch and connection are the same as at press
     * time.
     */
    public boolean canRepeatDelete() {
        View key = repeatingDeleteKey;
        return key != null && !deleteGestureBlocked && key.isEnabled() && key.isAttachedToWindow()
                && key.isShown() && host.canEdit() && repeatingDeleteEpoch == host.epoch
                && repeatingDeleteConnection != null
                && repeatingDeleteConnection == host.activeConnection;
    }

    /**
     * Removes the scheduled repeat and clears every trace of the held key, so a later callback or
     * MOVE event finds no key and does nothing.
     */
    public void stopDeleteRepeat() {
        host.main.removeCallbacks(deleteRepeater);
        if (repeatingDeleteKey != null) repeatingDeleteKey.setPressed(false);
        repeatingDeleteKey = null;
        repeatingDeleteConnection = null;
        repeatingDeletePointer = -1;
    }

    public void configureDeleteRepeat(Button key) {
        key.setOnTouchListener(deleteTouch(key));
    }

    static boolean handleDeleteTouch(KeyGridBuilder builder, Button key, View view, MotionEvent event) { return builder.deleteTouch(key).onTouch(view, event); }

    /**
     * Delete acts on press, not on release. The first delete runs at ACTION_DOWN through
     * performClick, and the repeat is scheduled after it. The listener returns true for every
     * event, so the button never produces its own click on release.
     */
    private View.OnTouchListener deleteTouch(Button key) {
        return (view, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                cancelPendingSpace();
                stopDeleteRepeat();
                // Only a single-finger press that is not blocked starts deleting.
                if (deleteGestureBlocked || event.getPointerCount() != 1) return true;
                if (!key.isEnabled() || !host.canEdit()) return true;
                repeatingDeleteKey = key;
                repeatingDeleteConnection = host.activeConnection;
                repeatingDeleteEpoch = host.epoch;
                repeatingDeletePointer = event.getPointerId(0);
                key.setPressed(true);
                key.performClick();
                // The click may have switched editors or disabled the key, so the conditions are
                // checked again before scheduling.
                if (canRepeatDelete()) host.main.postDelayed(deleteRepeater, DELETE_REPEAT_DELAY_MS);
                else stopDeleteRepeat();
                return true;
            }
            // Events after the press are ignored unless this key is the one being held.
            if (repeatingDeleteKey != key) return true;
            // Repeat stops if the tracked pointer vanishes, a second finger appears, or the finger
            // slides off the key.
            if (action == MotionEvent.ACTION_MOVE) {
                int index = event.findPointerIndex(repeatingDeletePointer);
                if (index < 0 || event.getPointerCount() != 1 || event.getX(index) < 0
                        || event.getY(index) < 0 || event.getX(index) >= key.getWidth()
                        || event.getY(index) >= key.getHeight()) stopDeleteRepeat();
            } else if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_OUTSIDE
                    || action == MotionEvent.ACTION_POINTER_DOWN
                    || action == MotionEvent.ACTION_POINTER_UP) stopDeleteRepeat();
            return true;
        };
    }

    /**
     * Re-checks the conditions before and after each click; the click itself may end editing, in
     * which case no further repeat is posted.
     */
    final Runnable deleteRepeater = new Runnable() {
        @Override public void run() {
            if (!canRepeatDelete()) { stopDeleteRepeat(); return; }
            repeatingDeleteKey.performClick();
            if (canRepeatDelete()) host.main.postDelayed(this, DELETE_REPEAT_INTERVAL_MS);
            else stopDeleteRepeat();
        }
    };

    public void configureEnterKey(Button key) {
        // One-element arrays let the listener lambda keep mutable per-key state for the connection
        // and epoch seen at the press.
        final InputConnection[] pressConnection = new InputConnection[1];
        final long[] pressEpoch = new long[]{-1L};
        key.setOnTouchListener(enterTouch(pressConnection, pressEpoch, key));
    }

    static boolean handleEnterTouch(KeyGridBuilder builder, InputConnection[] pressConnection, long[] pressEpoch, Button key, View view, MotionEvent event) { return builder.enterTouch(pressConnection, pressEpoch, key).onTouch(view, event); }

    /**
     * Returns false for normal events so the button keeps its own press and click handling. Only a
     * release in a different editor than the press is consumed, with the key unpressed, so no
     * click fires there.
     */
    private View.OnTouchListener enterTouch(InputConnection[] pressConnection, long[] pressEpoch, Button key) {
        return (view, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                pressConnection[0] = host.activeConnection;
                pressEpoch[0] = host.epoch;
            } else if (action == MotionEvent.ACTION_UP) {
                // Drop the release if the editor changed since the press.
                boolean sameEditor = host.canEdit()
                        && pressConnection[0] == host.activeConnection
                        && pressEpoch[0] == host.epoch;
                pressConnection[0] = null;
                if (!sameEditor) {
                    key.setPressed(false);
                    key.cancelLongPress();
                    return true;
                }
            } else if (action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_OUTSIDE) {
                pressConnection[0] = null;
            }
            return false;
        };
    }

    /**
     * Steps through KeyboardMode values with wrap-around; adding the length keeps delta -1 from
     * going negative, so from ordinal 0 it lands on the last mode. Password fields skip Bopomofo
     * by one more step.
     */
    public void cycleKeyboardMode(int delta) {
        KeyboardMode[] modes = KeyboardMode.values();
        int next = (host.keyboardMode.ordinal() + delta + modes.length) % modes.length;
        if (host.passwordField && modes[next] == KeyboardMode.BOPOMOFO) {
            next = (next + delta + modes.length) % modes.length;
        }
        // Entering punctuation records the mode to return to, starts on the first punctuation
        // page, and turns off full-width symbols in password fields.
        if (modes[next] == KeyboardMode.PUNCTUATION) {
            host.punctuationReturnMode = host.keyboardMode;
            host.morePunctuation = false;
            if (host.passwordField) host.fullWidthSymbols = false;
        }
        changeMode(modes[next]);
    }

    /**
     * Without animators or a key area, the mode changes at once. Otherwise the keys slide 42% of
     * the width toward the swipe and fade for 85 ms, the mode changes, and the new keys enter from
     * 22% on the other side and settle over 230 ms. With a 1000 px width and direction 1, they
     * slide to -420 px, jump to +220 px, then settle to 0.
     */
    public void animateModeSwipe(int direction) {
        if (host.keyArea == null || !ValueAnimator.areAnimatorsEnabled()) {
            cancelModeTransition(); cycleKeyboardMode(direction); return;
        }
        LinearLayout view = host.keyArea; long epoch = host.epoch; int generation = ++modeTransitionGeneration;
        float width = Math.max(1, view.getWidth()); modeTransitioning = true;
        view.animate().cancel();
        view.animate().translationX(-direction * width * 0.42f).alpha(0.12f).setDuration(85)
                .setInterpolator(new AccelerateInterpolator()).withEndAction(() -> {
                    // A newer transition or a replaced key area makes this end action stale; an
                    // editor change cancels instead of switching modes.
                    if (generation != modeTransitionGeneration || host.keyArea != view) return;
                    if (host.epoch != epoch || !host.canEdit()) { cancelModeTransition(); return; }
                    // Changing the mode calls cancelModeTransition, which clears modeTransitioning
                    // and resets translation, so both are set again for the settle phase.
                    cycleKeyboardMode(direction);
                    host.keyArea.setTranslationX(direction * width * 0.22f); host.keyArea.setAlpha(0.48f);
                    modeTransitioning = true;
                    // Changing the mode bumps the generation; track the new one.
                    int settleGeneration = modeTransitionGeneration;
                    host.keyArea.animate().translationX(0).alpha(1).setDuration(230)
                            .setInterpolator(new DecelerateInterpolator())
                            .withEndAction(() -> {
                                if (settleGeneration == modeTransitionGeneration) cancelModeTransition();
                            }).start();
                }).start();
    }

    /**
     * Moves the keys by 18% of the finger travel, capped at 18% of the width, and fades by at most
     * 0.18. With a 1000 px width, dx -500 gives -90 px and alpha 0.91; dx -2000 is capped at -180
     * px and alpha 0.82.
     */
    public void previewModeSwipe(float dx) {
        if (host.keyArea == null) return;
        float width = Math.max(1, host.keyArea.getWidth());
        float travel = width * 0.18f;
        float offset = Math.max(-travel, Math.min(travel, dx * 0.18f));
        host.keyArea.setTranslationX(offset); host.keyArea.setAlpha(1 - Math.abs(offset) * 0.18f / travel);
    }

    public void restoreSwipePreview() {
        if (host.keyArea == null) return;
        host.keyArea.animate().cancel();
        host.keyArea.animate().translationX(0).alpha(1).setDuration(180)
                .setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * Bumping the generation makes any running end action return early, and the key area is put
     * back in place at once.
     */
    public void cancelModeTransition() {
        modeTransitionGeneration++; modeTransitioning = false;
        if (host.keyArea != null) { host.keyArea.animate().cancel(); host.keyArea.setTranslationX(0); host.keyArea.setAlpha(1); }
    }

    /**
     * True only if the point falls on an enabled, visible key outside the bottom row whose
     * description starts with either typing prefix that addManualKey uses for character and
     * Bopomofo keys. Shift, delete and page keys use other descriptions and so never start a
     * swipe.
     */
    public boolean isModeSwipeStart(ViewGroup root, MotionEvent event) {
        if (host.keyArea == null || host.keyArea.getChildCount() < 2) return false;
        View bottom = host.keyArea.getChildAt(host.keyArea.getChildCount() - 1);
        for (Button key : host.textEdit.editButtons) {
            if (key.getParent() == bottom || !key.isEnabled() || !key.isShown()) continue;
            CharSequence label = key.getContentDescription();
            if (label == null || (!label.toString().startsWith(
                    host.getString(R.string.ime_text_171))
                    && !label.toString().startsWith(
                            host.getString(R.string.ime_text_172)))) continue;
            android.graphics.Rect bounds = new android.graphics.Rect();
            key.getDrawingRect(bounds);
            root.offsetDescendantRectToMyCoords(key, bounds);
            if (bounds.contains((int) event.getX(), (int) event.getY())) return true;
        }
        return false;
    }

    /**
     * Symbols without alternatives become plain keys with no flick symbol. Otherwise a "⋯" mark is
     * shown, long press opens a menu of alternatives, and accessibility announces that long-press
     * action.
     */
    public void configureSymbolKey(Button key, String symbol) {
        String[] choices = SymbolLayout.alternatives(symbol);
        if (choices.length == 0) {
            configureFlickKey(key, "");
            return;
        }
        ((VectorKeyButton) key).setFlickSymbol("\u22ef", host.MUTED);
        key.setOnTouchListener(this::symbolTouch);
        key.setOnLongClickListener(view -> symbolLongClick(key, choices, view));
        key.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                info.setHintText(host.getString(R.string.ime_text_189));
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        AccessibilityNodeInfo.ACTION_LONG_CLICK, host.getString(R.string.ime_text_190)));
            }
        });
    }

    /**
     * The menu remembers the epoch and connection; each item id is the index of its choice, which
     * symbolMenuItemClicked uses to look it up.
     */
    private boolean symbolLongClick(Button key, String[] choices, View view) {
        if (!host.canEdit() || !key.isEnabled() || !key.isAttachedToWindow() || !key.isShown()) {
            return false;
        }
        host.dismissSymbolMenus();
        long epoch = host.epoch;
        InputConnection connection = host.activeConnection;
        ImePopupMenu menu = new ImePopupMenu(host, key);
        host.symbolAlternativesPopup = menu;
        for (int index = 0; index < choices.length; index++) {
            menu.getMenu().add(0, index, index, choices[index]);
        }
        menu.setOnMenuItemClickListener(item -> symbolMenuItemClicked(epoch, connection, key, choices, item));
        menu.setOnDismissListener(new PopupDismissListener(0, this));
        menu.show();
        return true;
    }

    static void clearSymbolPopup(KeyGridBuilder builder, PopupMenu dismissed) {
        // Clears the host's popup reference only if it still points at the menu being dismissed,
        // so a newer popup is left in place.
        if (builder.host.symbolAlternativesPopup == dismissed) builder.host.symbolAlternativesPopup = null;
    }

    private boolean symbolMenuItemClicked(long epoch, InputConnection connection,
                                          Button key, String[] choices, MenuItem item) {
        // A choice is inserted only if the same editor is still active, the keyboard is still in
        // punctuation mode, and the key is still shown.
        if (!host.canEdit() || epoch != host.epoch
                || connection == null || connection != host.activeConnection
                || host.keyboardMode != KeyboardMode.PUNCTUATION
                || !key.isAttachedToWindow() || !key.isShown()) return false;
        insertManual(choices[item.getItemId()]);
        return true;
    }

    /**
     * A long press marks the pending space as consumed, so releasing inserts no space. In
     * punctuation mode it also opens the symbol width menu.
     */
    public void configureSpaceKey(Button key) {
        key.setHapticFeedbackEnabled(KeyboardFeedback.isEnabled(host));
        key.setOnTouchListener(spaceTouch(key));
        key.setOnLongClickListener(view -> {
            if (pendingSpaceKey == key && !pendingSpaceConsumed && canFlushPendingSpace()) {
                pendingSpaceConsumed = true;
                if (host.keyboardMode == KeyboardMode.PUNCTUATION) {
                    host.showSymbolWidthMenu(view);
                }
            }
            return true;
        });
    }

    static boolean handleSpaceTouch(KeyGridBuilder builder, Button key, View view, MotionEvent event) { return builder.spaceTouch(key).onTouch(view, event); }

    /**
     * Space is inserted on release, not on press. ACTION_DOWN returns false so the button handles
     * press feedback, haptics and long-press timing. Release performs one click and returns true
     * so the button adds no click of its own. Sliding off the key cancels, and a second finger
     * inserts the space at once.
     */
    private View.OnTouchListener spaceTouch(Button key) {
        return (view, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                cancelPendingSpace();
                key.setHapticFeedbackEnabled(KeyboardFeedback.isEnabled(host));
                if (!key.isEnabled() || !host.canEdit()) return true;
                pendingSpaceKey = key;
                pendingSpaceConnection = host.activeConnection;
                pendingSpaceEpoch = host.epoch;
                pendingSpaceConsumed = false;
                return false; // Let the platform perform its standard haptic.
            }
            // A listener whose key is not the pending one unpresses its key and consumes the
            // event.
            if (pendingSpaceKey != key) { key.cancelLongPress(); key.setPressed(false); return true; }
            if (action == MotionEvent.ACTION_UP) {
                flushPendingSpace(); cancelPendingSpace(); return true;
            }
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE
                    || (action == MotionEvent.ACTION_MOVE
                    && (event.getX() < 0 || event.getY() < 0
                    || event.getX() >= key.getWidth()
                    || event.getY() >= key.getHeight()))) {
                cancelPendingSpace(); return true;
            }
            if (action == MotionEvent.ACTION_POINTER_DOWN) { flushPendingSpace(); return true; }
            // Later events reach the button until a long press consumed the space.
            return pendingSpaceConsumed;
        };
    }

    /**
     * A pending space may fire only while its key is still usable and the editor, epoch and
     * connection are the same as at press time.
     */
    public boolean canFlushPendingSpace() {
        return pendingSpaceKey != null && pendingSpaceKey.isEnabled()
                && pendingSpaceKey.isAttachedToWindow() && pendingSpaceKey.isShown()
                && host.canEdit() && pendingSpaceEpoch == host.epoch
                && pendingSpaceConnection != null
                && pendingSpaceConnection == host.activeConnection;
    }

    /**
     * The space is marked consumed before performClick, so a nested call triggered by the click
     * returns at once.
     */
    public void flushPendingSpace() {
        if (pendingSpaceKey == null || pendingSpaceConsumed) return;
        if (!canFlushPendingSpace()) { cancelPendingSpace(); return; }
        Button key = pendingSpaceKey;
        pendingSpaceConsumed = true;
        key.cancelLongPress();
        key.setPressed(false);
        key.performClick();
    }

    public void cancelPendingSpace() {
        if (pendingSpaceKey != null) {
            pendingSpaceKey.cancelLongPress();
            pendingSpaceKey.setPressed(false);
        }
        pendingSpaceKey = null;
        pendingSpaceConnection = null;
        pendingSpaceConsumed = false;
    }

    static boolean handleSymbolTouch(KeyGridBuilder builder, View view, MotionEvent event) { return builder.symbolTouch(view, event); }

    /**
     * Flushes pending flick and space on press, then returns false so the button still handles
     * click and long press.
     */
    private boolean symbolTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            flushPendingFlick();
            flushPendingSpace();
        }
        return false;
    }

    /**
     * Keys with a flick symbol also get an accessibility action that inserts the symbol directly.
     * Every flick key gets flickTouch, which always consumes events, so its clicks come only from
     * flushPendingFlick.
     */
    public void configureFlickKey(Button key, String symbol) {
        final VectorKeyButton flickKey = (VectorKeyButton) key;
        flickKey.setFlickSymbol(symbol, host.MUTED);
        if (!symbol.isEmpty()) {
            key.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(
                        View view, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(view, info);
                    info.setHintText(host.getString(R.string.ime_text_199) + symbol);
                    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                            R.id.key_flick_symbol, host
                                    .getString(R.string.ime_text_171) + symbol));
                }
                @Override public boolean performAccessibilityAction(
                        View view, int action, Bundle args) {
                    if (action != R.id.key_flick_symbol) {
                        return super.performAccessibilityAction(view, action, args);
                    }
                    // The accessibility action is refused when the key or editor is unusable, and
                    // otherwise clears any pending flick and flushes pending space before
                    // inserting.
                    if (!key.isEnabled() || !key.isAttachedToWindow() || !key.isShown()
                            || !host.canEdit()) return false;
                    cancelPendingFlick(); flushPendingSpace();
                    KeyboardFeedback.perform(key); insertFlick(symbol);
                    return true;
                }
            });
        }
        key.setOnTouchListener(flickTouch(key, symbol, flickKey));
    }

    static boolean handleFlickTouch(KeyGridBuilder builder, Button key, String symbol, VectorKeyButton flickKey, View view, MotionEvent event) { return builder.flickTouch(key, symbol, flickKey).onTouch(view, event); }

    /**
     * On press, the previous flick is committed and a FlickTouch records the pointer and start
     * point. Moves of that pointer update the gesture's choice and preview, and its release
     * commits the choice through flushPendingFlick. Releases of other pointers are ignored.
     */
    private View.OnTouchListener flickTouch(Button key, String symbol, VectorKeyButton flickKey) {
        return (view, event) -> {
            int action = event.getActionMasked();
            int index = event.getActionIndex();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                flushPendingFlick();
                // Presses outside the key's bounds or while editing is impossible start nothing,
                // but are still consumed.
                if (!key.isEnabled() || !host.canEdit()
                        || event.getX(index) < 0 || event.getY(index) < 0
                        || event.getX(index) >= key.getWidth()
                        || event.getY(index) >= key.getHeight()) return true;
                flushPendingSpace();
                pendingFlick = new FlickTouch(key, symbol, event, index);
                key.setPressed(true); return true;
            }
            if (pendingFlick == null || pendingFlick.key != key) return true;
            // If the editor changed since the press, the flick is dropped rather than committed
            // into another field.
            if (!pendingFlick.current() || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_OUTSIDE) { cancelPendingFlick(); return true; }
            boolean finish = action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_POINTER_UP;
            if (finish && event.getPointerId(index) != pendingFlick.pointer) return true;
            int primary = event.findPointerIndex(pendingFlick.pointer);
            if (primary < 0) return true;
            if (action == MotionEvent.ACTION_MOVE || finish) {
                pendingFlick.gesture.move(event.getX(primary), event.getY(primary));
                // A key without a flick symbol cannot choose one.
                if (symbol.isEmpty() && pendingFlick.gesture.choice
                        == KeyFlick.Choice.SYMBOL) {
                    pendingFlick.gesture.choice = KeyFlick.Choice.NONE;
                }
                flickKey.setFlickPreview(
                        pendingFlick.gesture.choice == KeyFlick.Choice.SYMBOL);
                key.setPressed(pendingFlick.gesture.choice != KeyFlick.Choice.NONE);
            }
            if (finish) flushPendingFlick();
            return true;
        };
    }

    /**
     * The key fires on press, with nearby-key data staged for Bopomofo; release only clears the
     * pressed state.
     */
    public void configureImmediateKey(Button key) {
        key.setOnTouchListener(immediateTouch(key));
    }

    static boolean handleImmediateTouch(KeyGridBuilder builder, Button key, View view, MotionEvent event) { return builder.immediateTouch(key).onTouch(view, event); }

    private View.OnTouchListener immediateTouch(Button key) {
        return (view, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                int index = event.getActionIndex();
                if (!key.isEnabled() || !host.canEdit()
                        || event.getX(index) < 0 || event.getY(index) < 0
                        || event.getX(index) >= key.getWidth()
                        || event.getY(index) >= key.getHeight()) return true;
                flushPendingSpace(); key.setPressed(true);
                preparePhoneticTouch(key, event.getX(index), event.getY(index));
                try {
                    key.performClick();
                } finally {
                    // Touch data is cleared even if the click throws, so it never attaches to a
                    // later key.
                    touchPrimary = -1; touchAlternatives = null; touchCosts = null;
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_OUTSIDE) key.setPressed(false);
            else if (action == MotionEvent.ACTION_MOVE && (event.getX() < 0 || event.getY() < 0
                    || event.getX() >= key.getWidth() || event.getY() >= key.getHeight()))
                key.setPressed(false);
            return true;
        };
    }

    /**
     * Every manual key's click first checks canEdit and finishes any text composition. Keys are
     * registered in editButtons, which isModeSwipeStart scans. In SYMBOLS mode keys use weighted
     * widths with no margin before the first key; other modes use the 10-column grid.
     */
    public Button addManualKey(LinearLayout root, String label, String description,
                               float width, Runnable action) {
        Button key = host.button(label, host.SURFACE, host.TEXT);
        key.setBackground(host.keyBackground(host.SURFACE));
        // Multi-character labels use a smaller text size.
        key.setTextSize(label.length() > 1 ? 14 : host.keyboardMetrics.keyTextSp);
        ((VectorKeyButton) key).setLabelOffset(-0.04f);
        key.setContentDescription(description);
        key.setOnClickListener(view -> {
            if (host.canEdit()) {
                host.finishTextComposition();
                action.run();
            }
        });
        host.textEdit.editButtons.add(key);
        if (host.keyboardMode == KeyboardMode.SYMBOLS) {
            host.addWeighted(root, key, host.keyboardMetrics.keyWeight(width, host.keyboardMetrics.horizontalGap),
                    keyHeight(), root.getChildCount() == 0 ? 0 : host.keyboardMetrics.horizontalGap);
        } else {
            addGridKey(root, key, width, keyHeight(), host.keyboardMetrics.horizontalGap);
        }
        return key;
    }

    /**
     * Bottom-row keys use the grid with the bottom row's height and gap; labels longer than two
     * characters, such as "?123", get 13 sp text.
     */
    public Button addBottomKey(LinearLayout row, String label, String description,
                               float width, Runnable action) {
        Button key = host.button(label, host.SURFACE, host.TEXT);
        key.setBackground(host.keyBackground(host.SURFACE)); key.setTextSize(label.length() > 2 ? 13 : host.keyboardMetrics.bottomTextSp);
        key.setContentDescription(description);
        key.setOnClickListener(view -> guardedBottomAction(action, view));
        host.textEdit.editButtons.add(key);
        addGridKey(row, key, width, host.keyboardMetrics.bottomHeight, host.keyboardMetrics.bottomGap); return key;
    }

    static void runManualAction(KeyGridBuilder builder, Runnable action, View view) { builder.guardedBottomAction(action, view); }
    static void runBottomAction(KeyGridBuilder builder, Runnable action, View view) { builder.guardedBottomAction(action, view); }

    private void guardedBottomAction(Runnable action, View view) {
        if (host.canEdit()) {
            host.finishTextComposition();
            action.run();
        }
    }

    /**
     * Places keys by column so rounding errors do not add up along the row. With a usable width of
     * 1000 and a gap of 10, a column is 101 px: a 1.5-column key spans 0 to 142, and the next
     * 1-column key spans 152 to 243 after a 10 px margin. A full 10-column row ends exactly at
     * 1000.
     */
    public void addGridKey(LinearLayout row, Button key, float width, int height, int gap) {
        // The row's tag holds the columns used so far as a Float; a row without one starts at
        // column 0.
        float consumed = row.getTag() instanceof Float ? (Float) row.getTag() : 0f;
        KeyboardMetrics metrics = host.keyboardMetrics;
        float usableWidth = metrics.availableWidth - 2f * metrics.outer;
        // Keys are placed on a 10-column grid; the row tag holds the columns used so far.
        float unitWidth = (usableWidth + gap) / 10f;
        int startX = Math.round(consumed * unitWidth);
        int nextX = Math.round((consumed + width) * unitWidth - gap);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(Math.max(1, nextX - startX), height);
        params.leftMargin = row.getChildCount() == 0 ? 0 : gap;
        row.addView(key, params);
        row.setTag(consumed + width);
    }

    /**
     * Builds punctuation mode, in which addManualKey uses the grid. Row 2 has a page toggle and a
     * delete key around the symbols. The bottom row is 1.5+1+5+1+1.5 = 10 columns, and its return
     * key is labelled for punctuationReturnMode.
     */
    public void buildSymbolKeyboard() {
        String[][] rows = SymbolLayout.rows(host.fullWidthSymbols, host.morePunctuation);
        for (int r = 0; r < rows.length; r++) {
            LinearLayout line = host.row();
            if (r == 2) {
                Button pageButton = addManualKey(line, host.morePunctuation ? "?123" : "#+=",
                        host.getString(host.morePunctuation ? R.string.ime_text_182 : R.string.ime_text_176), 1.5f,
                        this::toggleMorePunctuation);
                styleFunctionKey(pageButton);
            }
            for (String symbol : rows[r]) {
                configureSymbolKey(addManualKey(line, symbol,
                        host.getString(R.string.ime_text_171) + symbol, 1,
                        () -> insertManual(symbol)), symbol);
            }
            if (r == 2) {
                Button delete = addManualKey(line, "⌫", host.getString(R.string.ime_text_177), 1.5f,
                        this::backspace);
                styleFunctionKey(delete);
                ((VectorKeyButton) delete).setIcon(VectorKeyButton.Icon.BACKSPACE);
                configureDeleteRepeat(delete);
            }
            host.addRow(host.keyArea, line,
                    r == 0 ? host.keyboardMetrics.firstRowGap : host.keyboardMetrics.englishRowGap);
        }
        LinearLayout bottom = host.row();
        String modeName = host.punctuationReturnMode == KeyboardMode.BOPOMOFO
                ? host.getString(R.string.ime_text_178)
                : host.punctuationReturnMode == KeyboardMode.SYMBOLS ? "123" : "ABC";
        String modeDescription = host.punctuationReturnMode == KeyboardMode.BOPOMOFO
                ? host.getString(R.string.ime_text_183)
                : host.getString(host.punctuationReturnMode == KeyboardMode.SYMBOLS
                        ? R.string.ime_text_184 : R.string.ime_text_185);
        Button returnButton = addBottomKey(bottom, modeName, modeDescription, 1.5f,
                this::returnFromPunctuation);
        styleFunctionKey(returnButton);
        returnButton.setTextSize(host.keyboardMetrics.symbolTextSp);
        returnButton.setBackground(host.keyBackground(host.FUNCTION));
        // Comma and period follow the full-width setting and, like the other symbols, may have
        // long-press alternatives.
        String comma = host.fullWidthSymbols ? "，" : ",";
        Button commaKey = addBottomKey(bottom, comma, host.getString(R.string.ime_text_171) + comma, 1,
                () -> insertManual(comma));
        styleFunctionKey(commaKey);
        configureSymbolKey(commaKey, comma);
        Button space = addBottomKey(bottom,
                host.getString(host.fullWidthSymbols ? R.string.ime_text_186 : R.string.ime_text_187),
                host.getString(R.string.ime_text_179), 5, this::space);
        space.setTextSize(host.keyboardMetrics.spaceTextSp);
        space.setTextColor(host.MUTED);
        configureSpaceKey(space);
        // Announce the long-press action of the space key.
        space.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(
                    View view, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                info.setHintText(host.getString(R.string.ime_text_188));
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        AccessibilityNodeInfo.ACTION_LONG_CLICK,
                        host.getString(R.string.ime_text_014)));
            }
        });
        String period = host.fullWidthSymbols ? "。" : ".";
        Button periodKey = addBottomKey(bottom, period, host.getString(R.string.ime_text_171) + period, 1,
                () -> insertManual(period));
        styleFunctionKey(periodKey);
        configureSymbolKey(periodKey, period);
        enterButton = addBottomKey(bottom, "Enter", "Enter", 1.5f, this::enter);
        styleFunctionKey(enterButton);
        enterButton.setBackground(host.keyBackground(host.ACCENT));
        enterButton.setTextColor(host.ACCENT_TEXT);
        enterButton.setTextSize(host.keyboardMetrics.spaceTextSp);
        configureEnterKey(enterButton);
        refreshEnterKey();
        host.addRow(host.keyArea, bottom, host.keyboardMetrics.englishRowGap);
    }

    static void insertEnglishKey(KeyGridBuilder builder, String lowerCase, boolean letter) { builder.commitEnglishKey(letter, lowerCase); }

    /**
     * Only English letters are uppercased, with Locale.ROOT so the result does not depend on the
     * device locale; symbol keys pass through unchanged.
     */
    private void commitEnglishKey(boolean letter, String lowerCase) {
        insertManual(letter && shifted ? lowerCase.toUpperCase(Locale.ROOT) : lowerCase);
    }

    /**
     * Views are touched only when a text, description or selected state actually changes. The
     * shift key's selected state follows shifted, and its icon shows caps lock.
     */
    public void refreshEnglishKeyLabels() {
        for (Button key : englishLetterButtons) {
            String lowerCase = (String) key.getTag();
            String value = shifted ? lowerCase.toUpperCase(Locale.ROOT) : lowerCase;
            VoiceImeService.setTextIfChanged(key, value);
            String desired = host.getString(R.string.ime_text_171) + value;
            if (!TextUtils.equals(key.getContentDescription(), desired)) {
                key.setContentDescription(desired);
            }
        }
        if (shiftButton != null) {
            VoiceImeService.setTextIfChanged(shiftButton, capsLock ? "⇪" : "⇧");
            ((VectorKeyButton) shiftButton).setIcon(capsLock
                    ? VectorKeyButton.Icon.CAPS_LOCK : VectorKeyButton.Icon.SHIFT);
            if (shiftButton.isSelected() != shifted) {
                shiftButton.setSelected(shifted);
                shiftButton.setTextColor(shifted ? host.ACCENT_TEXT : host.FUNCTION_TEXT);
                shiftButton.setBackground(host.keyBackground(shifted ? host.ACCENT : host.FUNCTION));
            }
        }
    }

    public void styleFunctionKey(Button key) {
        key.setBackground(host.keyBackground(host.FUNCTION));
        key.setTextColor(host.FUNCTION_TEXT);
    }

    /**
     * The label comes from the field: a newline label for multiline fields, otherwise "Enter",
     * replaced by the field's action label (or "Enter" if it is empty) or by a standard action
     * name. A custom label shows no icon; each standard action has its own icon.
     */
    public void refreshEnterKey() {
        if (enterButton == null) return;
        EditorInfo field = host.getCurrentInputEditorInfo();
        boolean multiline = enterInsertsNewline(field);
        CharSequence label = multiline ? host.getString(R.string.ime_text_191) : "Enter";
        if (hasEnterAction(field)) {
            if (field.actionLabel != null) label = TextUtils.isEmpty(field.actionLabel)
                    ? "Enter" : field.actionLabel;
            else switch (field.imeOptions & EditorInfo.IME_MASK_ACTION) {
                case EditorInfo.IME_ACTION_GO: label = host.getString(R.string.ime_text_192); break;
                case EditorInfo.IME_ACTION_SEARCH: label = host.getString(R.string.ime_text_193); break;
                case EditorInfo.IME_ACTION_SEND: label = host.getString(R.string.ime_text_194); break;
                case EditorInfo.IME_ACTION_NEXT: label = host.getString(R.string.ime_text_196); break;
                case EditorInfo.IME_ACTION_DONE: label = host.getString(R.string.ime_text_195); break;
                case EditorInfo.IME_ACTION_PREVIOUS: label = host.getString(R.string.ime_text_197); break;
            }
        }
        VoiceImeService.setTextIfChanged(enterButton, label.toString());
        VectorKeyButton.Icon icon = VectorKeyButton.Icon.RETURN;
        if (hasEnterAction(field)) {
            if (field.actionLabel != null && !TextUtils.isEmpty(field.actionLabel))
                icon = VectorKeyButton.Icon.NONE;
            else switch (field.imeOptions & EditorInfo.IME_MASK_ACTION) {
                case EditorInfo.IME_ACTION_GO:
                case EditorInfo.IME_ACTION_NEXT: icon = VectorKeyButton.Icon.ARROW_RIGHT; break;
                case EditorInfo.IME_ACTION_SEARCH: icon = VectorKeyButton.Icon.SEARCH; break;
                case EditorInfo.IME_ACTION_SEND: icon = VectorKeyButton.Icon.SEND; break;
                case EditorInfo.IME_ACTION_DONE: icon = VectorKeyButton.Icon.DONE; break;
                case EditorInfo.IME_ACTION_PREVIOUS: icon = VectorKeyButton.Icon.ARROW_LEFT; break;
            }
        }
        ((VectorKeyButton) enterButton).setIcon(icon);
        if (!TextUtils.equals(enterButton.getContentDescription(), label)) {
            enterButton.setContentDescription(label);
        }
    }

    /**
     * True for fields that opt out of an enter action, or for multiline text fields; TYPE_NULL and
     * null fields get false.
     */
    public static boolean enterInsertsNewline(EditorInfo field) {
        return field != null && field.inputType != EditorInfo.TYPE_NULL
                && ((field.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0
                || ((field.inputType & InputType.TYPE_MASK_CLASS)
                == InputType.TYPE_CLASS_TEXT
                && (field.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0));
    }

    /**
     * A non-null action label alone counts as an action; otherwise only the six standard actions
     * do, so unspecified or none masks return false. A multiline field with a send action still
     * has an action, so Enter performs it.
     */
    public static boolean hasEnterAction(EditorInfo field) {
        if (field == null || field.inputType == EditorInfo.TYPE_NULL
                || (field.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            return false;
        }
        if (field.actionLabel != null) return true;
        switch (field.imeOptions & EditorInfo.IME_MASK_ACTION) {
            case EditorInfo.IME_ACTION_GO:
            case EditorInfo.IME_ACTION_SEARCH:
            case EditorInfo.IME_ACTION_SEND:
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_DONE:
            case EditorInfo.IME_ACTION_PREVIOUS:
                return true;
            default:
                return false;
        }
    }

    public int keyHeight() {
        return host.keyboardMetrics.keyHeight;
    }

    public Typeface bopomofoTypeface() {
        return Typeface.DEFAULT;
    }

    static void processBopomofoToneKey(KeyGridBuilder builder) { builder.processToneKey(); }

    private void processToneKey() {
        processBopomofo(45);
    }

    static void processKey(KeyGridBuilder builder, int key) { builder.processPhoneticKey(key); }

    private void processPhoneticKey(int key) {
        processBopomofo(key);
    }

    static int compareNearbyKeys(NearbyPhoneticKey first, NearbyPhoneticKey second) { return compareByCost(first, second); }

    private static int compareByCost(NearbyPhoneticKey first, NearbyPhoneticKey second) {
        return Float.compare(first.cost, second.cost);
    }

    /**
     * Stages up to four neighbouring Bopomofo keys, each with a cost, for the engine to consider
     * in place of the pressed key. Distances are scaled by the pressed key's size, and neighbours
     * whose rectangle lies more than 0.65 key-units from the touch are skipped.
     */
    public void preparePhoneticTouch(Button key, float localX, float localY) {
        touchPrimary = -1; touchAlternatives = null; touchCosts = null;
        Integer primary = phoneticKeys.get(key);
        if (primary == null || host.keyboardMode != KeyboardMode.BOPOMOFO) return;
        int width = key.getWidth(), height = key.getHeight();
        if (width <= 0 || height <= 0) return;
        int[] location = new int[2];
        key.getLocationOnScreen(location);
        float screenX = location[0] + localX;
        float screenY = location[1] + localY;
        float primaryNormalizedX = localX / width - .5f;
        float primaryNormalizedY = localY / height - .5f;
        float minimumCenterDistance = primaryNormalizedX * primaryNormalizedX
                + primaryNormalizedY * primaryNormalizedY;
        ArrayList<NearbyPhoneticKey> nearby = new ArrayList<>();
        int[] neighbourLocation = new int[2];
        for (Map.Entry<Button, Integer> entry : phoneticKeys.entrySet()) {
            Button neighbour = entry.getKey();
            if (neighbour == key || !neighbour.isShown() || !neighbour.isEnabled()) continue;
            neighbour.getLocationOnScreen(neighbourLocation);
            // The distance is zero along an axis where the touch lies within the neighbour's span,
            // and otherwise is the gap to its nearest edge.
            float distanceX = Math.max(0, Math.max(
                    neighbourLocation[0] - screenX,
                    screenX - neighbourLocation[0] - neighbour.getWidth())) / width;
            float distanceY = Math.max(0, Math.max(
                    neighbourLocation[1] - screenY,
                    screenY - neighbourLocation[1] - neighbour.getHeight())) / height;
            float nearbyDistance = distanceX * distanceX + distanceY * distanceY;
            if (nearbyDistance > .65f * .65f) continue;
            float centerX = (screenX - neighbourLocation[0] - neighbour.getWidth() * .5f)
                    / width;
            float centerY = (screenY - neighbourLocation[1] - neighbour.getHeight() * .5f)
                    / height;
            float centerDistance = centerX * centerX + centerY * centerY;
            // The cost grows with how much farther the touch is from the neighbour's centre than
            // from its own. On a 100 by 150 key, a touch at (90, 75) is 0.16 from its own centre;
            // a right neighbour 10 px away is at 0.36, so its cost is 0.15 + 1.5 × 0.2 = 0.45.
            float cost = .15f + 1.5f * Math.max(0, centerDistance - minimumCenterDistance);
            nearby.add(new NearbyPhoneticKey(entry.getValue(), cost));
        }
        // List.sort is stable, so equal costs keep layout order.
        nearby.sort(KeyGridBuilder::compareByCost);
        int count = Math.min(4, nearby.size());
        // With no neighbours in range, the touch fields stay unset and the key is processed
        // without alternatives.
        if (count == 0) return;
        touchPrimary = primary;
        touchAlternatives = new int[count]; touchCosts = new float[count];
        for (int i = 0; i < count; i++) {
            touchAlternatives[i] = nearby.get(i).ascii;
            touchCosts[i] = nearby.get(i).cost;
        }
    }

    /**
     * Sends one key code to the engine and applies the result. Code 8 comes from backspace and 13
     * from composition commits; 32 comes from space.
     */
    public void processBopomofo(int key) {
        host.onManualKey();
        host.finishTextComposition();
        // Enter, or Space after a finished syllable, commits the composition.
        boolean flushBeforeKey = key == 13
                || (key == 32
                && host.bopomofoSnapshot != null && !host.bopomofoSnapshot.rawInput.isEmpty()
                && " 6347".indexOf(host.bopomofoSnapshot.rawInput.charAt(
                host.bopomofoSnapshot.rawInput.length() - 1)) >= 0);
        // Before a committing key, a changed user-phrase set is pushed and the current snapshot
        // re-applied without correction learning, so the commit uses current phrases.
        if (flushBeforeKey && host.lingxi != null && host.lingxi.permitted()
                && !host.lingxi.waitingForCommit() && !host.composingText.isEmpty()) {
            if (syncUserPhrases()) applyBopomofo(host.bopomofo.snapshot(), false);
        }
        // The touch fields are cleared as soon as the click returns, so copies are kept for a
        // deferred replay.
        int stagedPrimary = touchPrimary;
        int[] stagedAlternatives = touchAlternatives;
        float[] stagedCosts = touchCosts;
        if (host.lingxi != null && host.lingxi.defer(flushBeforeKey,
                () -> retryWithTouch(stagedPrimary, stagedAlternatives, stagedCosts, key))) return;
        if (!host.canEdit() || host.passwordField || host.bopomofo == null
                || host.keyboardMode != KeyboardMode.BOPOMOFO) return;
        // Typing Bopomofo confirms any tracked English word first.
        if (!host.suggestions.englishWord.isEmpty()) host.confirmEnglish(false);
        host.suggestions.englishPeriodWord = "";
        host.suggestions.englishSensitiveToken = false;
        if (host.lingxi != null) host.lingxi.lastKeyStarted = SystemClock.elapsedRealtimeNanos();
        try {
            BopomofoEngine.Snapshot beforeSnapshot = host.bopomofoSnapshot;
            // Codes 8 and 13 count only as activity; other keys open a typing review at the
            // composition origin while a syllable is unfinished, or at the selection start
            // otherwise.
            if (key == 8 || key == 13) host.reviews.keyboardActivity();
            else {
                boolean midSyllable = beforeSnapshot != null && !beforeSnapshot.rawInput.isEmpty()
                        && " 6347".indexOf(beforeSnapshot.rawInput.charAt(
                        beforeSnapshot.rawInput.length() - 1)) < 0;
                int selectionStart = host.compositionOrigin >= 0 && midSyllable
                        ? host.compositionOrigin : host.localSelectionStart;
                if (host.composingText.isEmpty()) host.reviews.typingInput(selectionStart,
                        midSyllable ? host.localSelectionEnd : selectionStart, false);
            }
            beforeSnapshot = host.bopomofoSnapshot;
            if (host.lingxi != null && (key == 13 || (key == 32
                    && beforeSnapshot != null
                    && !beforeSnapshot.rawInput.isEmpty()
                    && " 6347".indexOf(beforeSnapshot.rawInput.charAt(
                    beforeSnapshot.rawInput.length() - 1)) >= 0))) host.lingxi.beforeCommit();
            syncUserPhrases();
            boolean typingBigramsEnabled = BigramSettings.enabled(host);
            beforeSnapshot = host.bopomofoSnapshot;
            // Context is read from the editor only when a composition starts; mid-composition the
            // existing phoneticContext is kept. It stays empty when bigrams are off and lingxi is
            // not permitted.
            if (beforeSnapshot == null || beforeSnapshot.rawInput.isEmpty())
                phoneticContext = !typingBigramsEnabled && (host.lingxi == null || !host.lingxi.permitted())
                        ? "" : readPhoneticContext();
            host.bopomofo.setNearSound(FuzzySoundSettings.enabled(host));
            host.bopomofo.setContext(phoneticContext, typingBigramsEnabled);
            // Use the staged touch alternatives only for the key that staged them.
            BopomofoEngine.Snapshot next = touchPrimary == key && touchAlternatives != null
                    ? host.bopomofo.processTouch(key, touchAlternatives, touchCosts)
                    : host.bopomofo.process(key);
            applyBopomofo(next); host.touchChineseReview();
        } catch (Exception | LinkageError e) {
            clearManualComposition(); host.setStatus(host.getString(R.string.ime_text_198));
        }
    }

    /**
     * Puts the staged touch values back for the deferred replay and restores whatever was there
     * afterwards.
     */
    private void retryWithTouch(int primary, int[] alternatives, float[] costs, int key) {
        int savedPrimary = touchPrimary; int[] savedAlternatives = touchAlternatives;
        float[] savedCosts = touchCosts;
        touchPrimary = primary; touchAlternatives = alternatives; touchCosts = costs;
        try { processBopomofo(key); }
        finally { touchPrimary = savedPrimary; touchAlternatives = savedAlternatives;
            touchCosts = savedCosts; }
    }

    public void space() {
        host.onManualKey();
        host.finishTextComposition();
        if (!host.canEdit()) return;
        // In Bopomofo with text composing, space goes to the engine as code 32 instead of
        // inserting a space.
        if (host.keyboardMode == KeyboardMode.BOPOMOFO && !host.composingText.isEmpty()) {
            processBopomofo(32);
            return;
        }
        insertManual(" ");
    }

    /**
     * Enter commits the composition if there is one, otherwise sends a pending AI instruction,
     * otherwise performs the field's action, inserts a newline, or sends an Enter key pair, in
     * that order.
     */
    public void enter() {
        host.onManualKey();
        host.finishTextComposition();
        if (host.lingxi != null && host.lingxi.defer(!host.composingText.isEmpty(),
                () -> enter())) return;
        if (!host.canEdit()) return;
        host.reviews.finishCommittedUse();
        host.suggestions.englishPeriodWord = "";
        host.confirmEnglish(false);
        InputConnection connection = host.activeConnection;
        long epoch = host.epoch;
        boolean noComposition = host.composingText.isEmpty();
        // A pending space is inserted first. That can change the composition or editor, so the
        // editor is checked again and the composition re-read afterwards.
        flushPendingSpace();
        if (!host.canEdit() || host.epoch != epoch || host.activeConnection != connection) return;
        if (!noComposition || !host.composingText.isEmpty()) {
            finishManualComposition();
            return;
        }
        if (host.textEdit.instructionConnection != null) {
            host.textEdit.sendAiInstruction();
            return;
        }
        LexiconReviewCoordinator.VoiceReviewSubmission voiceReview = host.takeVoiceReview();
        clearPredictions();
        host.localSelectionEnd = -1; host.localSelectionStart = -1;
        host.renderCandidates();
        EditorInfo field = host.getCurrentInputEditorInfo();
        if (hasEnterAction(field)) {
            // With a custom label the field's actionId is used; otherwise the action bits of
            // imeOptions are.
            int action = field.actionLabel != null ? field.actionId
                    : field.imeOptions & EditorInfo.IME_MASK_ACTION;
            LexiconReviewCoordinator.ChineseReviewSubmission chineseReview = host.takeChineseReview();
            // The Chinese and voice reviews are dispatched only if the editor accepted the action,
            // newline or key events.
            if (connection.performEditorAction(action)) {
                host.dispatchChineseReview(chineseReview);
                host.dispatchVoiceReview(voiceReview);
            }
        } else if (enterInsertsNewline(field)) {
            LexiconReviewCoordinator.ChineseReviewSubmission chineseReview = host.takeChineseReview();
            if (connection.commitText("\n", 1)) {
                host.dispatchChineseReview(chineseReview);
                host.dispatchVoiceReview(voiceReview);
            }
        } else {
            long now = SystemClock.uptimeMillis();
            LexiconReviewCoordinator.ChineseReviewSubmission chineseReview = host.takeChineseReview();
            // Both events share the down time and carry the soft keyboard and virtual-device
            // flags, so the editor treats them as an on-screen keypress.
            boolean downDelivered = connection.sendKeyEvent(new KeyEvent(now, now,
                    KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
            boolean upDelivered = connection.sendKeyEvent(new KeyEvent(now, SystemClock.uptimeMillis(),
                    KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
            if (downDelivered && upDelivered) {
                host.dispatchChineseReview(chineseReview);
                host.dispatchVoiceReview(voiceReview);
            }
        }
        host.clearPreview();
        host.updateUi();
    }

    public void applyBopomofo(BopomofoEngine.Snapshot snapshot) { applyBopomofo(snapshot, true); }

    /**
     * Makes the editor match an engine snapshot: committed text is committed, and the rest is
     * shown as composing text at compositionOrigin, in one batch edit. Learning, staged
     * corrections, reviews, predictions and candidates are then updated from the result.
     */
    public void applyBopomofo(BopomofoEngine.Snapshot snapshot, boolean correctionPermitted) {
        if (!host.canEdit() || host.passwordField) return;
        host.finishTextComposition();
        InputConnection connection = host.activeConnection;
        boolean textComposition = host.composingConnection == connection
                && !host.composingText.isEmpty();
        // A fresh composition (none shown and nothing committed) records how much selected text it
        // replaces and drops corrections staged for earlier text.
        if (!textComposition && snapshot.committed.isEmpty()) {
            compositionReplacedLength = Math.max(0, host.localSelectionEnd
                    - host.localSelectionStart);
            pendingTypingCorrections.clear();
        }
        int displayOrigin = textComposition
                ? host.compositionOrigin : Math.min(host.localSelectionStart, host.localSelectionEnd);
        int selectionStart = host.localSelectionStart, selectionEnd = host.localSelectionEnd;
        // The composition origin is set once, at the start of a composition, from the lower end of
        // the selection.
        if (!textComposition && host.compositionOrigin < 0 && selectionStart >= 0 && selectionEnd >= 0) host.compositionOrigin = Math.min(selectionStart, selectionEnd);
        host.composingText = displayComposition(snapshot);
        if (!host.composingText.isEmpty()) {
            hostPreedit = PhoneticPreedit.of(snapshot);
            hostPreeditOrigin = host.compositionOrigin; hostPreeditEpoch = host.epoch;
        }
        // The generation bump marks this apply as newer than any pending composition work; the
        // composing connection is cleared once nothing is composing.
        host.compositionGeneration++; host.composingConnection = host.composingText.isEmpty() ? null : connection;
        host.bopomofoSnapshot = snapshot;
        boolean committed = false;
        connection.beginBatchEdit();
        try {
            if (!snapshot.committed.isEmpty()) {
                if (connection.commitText(snapshot.committed, 1)) {
                    host.reviews.displayedTyping(displayOrigin,
                            compositionReplacedLength, snapshot.committed);
                    learnCommit(snapshot, host.compositionOrigin,
                            correctionPermitted);
                    flushTypingCorrections(snapshot.committed,
                            host.compositionOrigin);
                    host.lastManualCommit = snapshot.committed;
                    // The caret moves past the committed text, and the origin follows it so the
                    // remaining composition starts after it. From origin 10, committing two
                    // characters puts the caret and origin at 12; one composing character then
                    // leaves the caret at 13.
                    if (host.compositionOrigin >= 0) {
                        host.localSelectionStart = host.localSelectionEnd = host.compositionOrigin
                                + host.lastManualCommit.length();
                    }
                    // Committed phrases feed the next-word prediction context.
                    appendPredictionContext(snapshot.committed);
                    host.compositionOrigin = host.localSelectionEnd;
                    committed = true;
                } else clearPredictions();
            }
            if (!host.composingText.isEmpty()) {
                // The penalty uses the selection from before this apply and is allowed only when
                // this apply started the composition.
                if (connection.setComposingText(host.composingText, 1)) penalizeTypingEdit(false, selectionStart, selectionEnd, !textComposition);
                if (host.compositionOrigin >= 0) host.localSelectionStart = host.localSelectionEnd = host.compositionOrigin + host.composingText.length();
                nextWords = Collections.emptyList();
            } else {
                // A composition emptied without a commit removes its shown text and puts the caret
                // back at the origin.
                if (snapshot.committed.isEmpty() && textComposition) {
                    connection.setComposingText("", 1);
                    host.reviews.displayedTyping(displayOrigin,
                            compositionReplacedLength, "");
                    pendingTypingCorrections.clear();
                    hostPreedit = null;
                    if (host.compositionOrigin >= 0) {
                        host.localSelectionEnd = host.compositionOrigin; host.localSelectionStart = host.localSelectionEnd;
                    }
                }
                connection.finishComposingText();
                host.compositionOrigin = -1;
            }
        } finally { connection.endBatchEdit(); }
        if (committed && host.composingText.isEmpty()) {
            host.reviews.confirmedTyping();
            LexiconReviewCoordinator reviews = host.reviews;
            if (reviews.voiceCorrection != null) {
                boolean editInProgress = reviews.voiceCorrectionEditInProgress;
                reviews.voiceCorrectionEditInProgress = false;
                if (editInProgress) reviews.voiceCorrectionNoticed = false;
                host.observeVoiceCorrection();
            }
        }
        // Only when nothing was committed, picks no longer matching a user-selected segment of the
        // snapshot are forgotten; on a commit, learnCommit handles them.
        if (snapshot.committed.isEmpty())
            segmentPicks.entrySet().removeIf(entry -> stalePickCheck(snapshot, entry));
        if (host.composingText.isEmpty()) refreshPredictions();
        if (committed) host.touchChineseReview();
        // Each pending correction is staged at the composing length minus its preceding
        // characters: with 5 composing characters and 2 preceding, the offset is 3.
        for (BopomofoEngine.Correction correction : snapshot.pendingCorrections)
            stageTypingCorrection(correction.reading, correction.phonetic,
                    correction.before, correction.after,
                    snapshot.composing.length() - correction.precedingCharacters);
        // Speech's preview bar must not survive into Bopomofo composition.
        host.clearPreview(); host.renderCandidates(); host.updateUi();
        if (host.lingxi != null) host.lingxi.onEngineState(snapshot);
    }

    public static String displayComposition(BopomofoEngine.Snapshot snapshot) {
        return PhoneticPreedit.of(snapshot).text;
    }

    // Shows the finished syllables of the last segment followed by the raw
    // zhuyin of the syllable still being typed.
    public static String conversionPreview(BopomofoEngine.Snapshot snapshot) {
        // Returns the composition unchanged unless the raw input ends mid-syllable and the engine
        // has converted the unfinished keys into the last segment's text. In that case the last
        // segment keeps one character per finished syllable and the rest is shown as raw zhuyin.
        String rawInput = snapshot.rawInput;
        if (rawInput.isEmpty() || " 6347".indexOf(rawInput.charAt(rawInput.length() - 1)) >= 0
                || snapshot.segments.isEmpty()) return snapshot.composing;
        // Per the existing comment in processBopomofo, characters in " 6347" end a finished
        // syllable; the keys after the last one form the pending syllable.
        int start = rawInput.length();
        while (start > 0 && " 6347".indexOf(rawInput.charAt(start - 1)) < 0) start--;
        String pendingKeys = rawInput.substring(start);
        String pendingZhuyin = CandidateBarController.rawZhuyin(pendingKeys);
        if (snapshot.composing.endsWith(pendingZhuyin)) return snapshot.composing;
        BopomofoEngine.Segment last = snapshot.segments.get(snapshot.segments.size() - 1);
        // User-picked segments are shown as picked, and the rewrite needs the last segment to end
        // both the raw keys and the composing text.
        if (last.fromUserSelection || !last.rawKeys.endsWith(pendingKeys)
                || !snapshot.composing.endsWith(last.text)) return snapshot.composing;
        int finishedSyllables = 0;
        // For a last segment whose keys hold two finished syllables before the pending keys and
        // whose text has three characters, the first two characters are kept and the pending
        // zhuyin follows.
        for (int i = 0; i < last.rawKeys.length() - pendingKeys.length(); i++) {
            if (" 6347".indexOf(last.rawKeys.charAt(i)) >= 0) finishedSyllables++;
        }
        int characters = last.text.codePointCount(0, last.text.length());
        return new StringBuilder()
                .append(snapshot.composing.substring(0, snapshot.composing.length() - last.text.length()))
                .append(last.text.substring(0, last.text.offsetByCodePoints(0, Math.min(characters, finishedSyllables))))
                .append(pendingZhuyin)
                .toString();
    }

    /**
     * Returns true, meaning remove the pick, unless a user-selected segment at the same syllable
     * start still has the same reading and text.
     */
    static boolean stalePickCheck(BopomofoEngine.Snapshot snapshot,
                                  Map.Entry<Integer, String> entry) {
        for (BopomofoEngine.Segment segment : snapshot.segments) {
            if (segment.fromUserSelection && segment.syllableStart == entry.getKey()
                    && entry.getValue().equals(segment.reading + '\t' + segment.text)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Records each staged correction whose replacement text appears in the committed string at its
     * offset, placed relative to the composition origin; all staged corrections are cleared either
     * way.
     */
    private void flushTypingCorrections(String committed, int phoneticOrigin) {
        for (PendingTypingCorrection correction : pendingTypingCorrections) {
            if (phoneticOrigin < 0 || !committed.startsWith(correction.after, correction.offset)) continue;
            host.reviews.recordTypingCorrection(correction.reading,
                    correction.phonetic, correction.before, correction.after,
                    phoneticOrigin + correction.offset);
        }
        pendingTypingCorrections.clear();
    }

    /**
     * Skips negative offsets, text still containing phonetic symbols, and entries that match a
     * staged one in offset, reading, before and after.
     */
    public void stageTypingCorrection(String reading, String phonetic, String before, String after, int offset) {
        if (offset < 0 || PhoneticPreedit.containsPhonetic(before)
                || PhoneticPreedit.containsPhonetic(after)) return;
        for (PendingTypingCorrection staged : pendingTypingCorrections) {
            if (staged.offset == offset && staged.reading.equals(reading)
                    && staged.before.equals(before) && staged.after.equals(after)) return;
        }
        pendingTypingCorrections.add(new PendingTypingCorrection(reading, phonetic, before, after, offset));
    }

    public void learnCommit(BopomofoEngine.Snapshot snapshot, int phoneticOrigin) {
        learnCommit(snapshot, phoneticOrigin, true);
    }

    /**
     * Learns phrases from committed segments when the field and personal settings allow it;
     * otherwise the recent phrase list is cleared. A segment is learned when corrections are
     * permitted, it is learnable, and it was not chosen by the model unless the user picked it.
     */
    private void learnCommit(BopomofoEngine.Snapshot snapshot, int phoneticOrigin,
                             boolean correctionPermitted) {
        if (!PersonalLexicon.permitsLearning(host.getCurrentInputEditorInfo()) || !host.personal.enabled()) {
            recentPhrases.clear(); return;
        }
        long now = SystemClock.uptimeMillis(); recentPhrases.removeIf(item -> isExpiredPhrase(now, item));
        int textOffset = phoneticOrigin;
        for (BopomofoEngine.Segment segment : snapshot.committedSegments) {
            boolean learn = correctionPermitted && segment.learnable
                    && (!segment.modelChosen
                    || segment.fromUserSelection);
            // A user pick learns with weight 1, unless learnSegmentPick already learned the same
            // reading and text at that syllable; removing the map entry prevents a third count.
            if (learn && segment.fromUserSelection) {
                String pick = segment.reading + '\t' + segment.text;
                if (!pick.equals(segmentPicks.remove(segment.syllableStart))) {
                    userPhrases.learn(segment.reading, segment.text, 1, true);
                }
            } else if (learn && segment.text.codePointCount(0, segment.text.length()) > 1) {
                userPhrases.learn(segment.reading, segment.text, 0.25, true);
            }
            if (learn && textOffset >= 0) {
                recentPhrases.add(new CommittedPhrase(segment, textOffset, now, host.epoch));
            }
            if (!learn) segmentPicks.remove(segment.syllableStart);
            // Offsets advance by UTF-16 length so they match editor positions; once unknown (-1)
            // they stay unknown.
            textOffset = textOffset < 0 ? -1 : textOffset + segment.text.length();
        }
        host.reviews.recordTypedCommit(snapshot.committed, snapshot.committedSegments, phoneticOrigin);
        for (BopomofoEngine.Correction correction : snapshot.corrections)
            host.reviews.recordTypingCorrection(correction.reading,
                    correction.phonetic, correction.before, correction.after,
                    phoneticOrigin < 0 ? -1 : phoneticOrigin +
                            snapshot.committed.length() - correction.precedingCharacters);
        if (snapshot.rawInput.isEmpty()) segmentPicks.clear();
        while (recentPhrases.size() > 32) recentPhrases.remove(0);
    }

    private boolean isExpiredPhrase(long now, CommittedPhrase item) {
        return item.epoch != host.epoch || now - item.time > 5000;
    }

    /**
     * Penalizes a recent phrase, with weight -0.5, when an editor text change removed it.
     * before.text starts at before.offset; a phrase at 120 with offset 100 is expected at index
     * 20, and finding it anywhere from index 4 to 36 counts as moved rather than edited.
     */
    public void observeTypingChanges(EditorObservation before, boolean composingChanged) {
        if (!composingChanged
                || !PersonalLexicon.permitsLearning(host.getCurrentInputEditorInfo())) return;
        long now = SystemClock.uptimeMillis();
        Iterator<CommittedPhrase> iterator = recentPhrases.iterator();
        while (iterator.hasNext()) {
            CommittedPhrase phrase = iterator.next();
            if (phrase.epoch != host.epoch || now - phrase.time > 5000) {
                iterator.remove(); continue;
            }
            int expected = phrase.start - before.offset;
            // Do not infer an edit when the phrase has merely moved nearby.
            int restored = before.text.indexOf(phrase.text, Math.max(0, expected - 16));
            if (restored >= 0 && restored <= expected + 16) continue;
            if (expected < 0 || expected > before.text.length()) continue;
            if (expected + phrase.text.length() <= before.text.length()
                    && before.text.regionMatches(expected, phrase.text, 0,
                    phrase.text.length())) continue;
            userPhrases.learn(phrase.reading, phrase.text, -0.5, true);
            iterator.remove();
        }
    }

    /**
     * Commits a final snapshot on the connection that was composing, learning from it, and then
     * clears the host's composition state. Nothing happens if there is no composing connection or
     * nothing to commit.
     */
    public void finishLifecycleComposition(BopomofoEngine.Snapshot finalRead) {
        if (host.textComposition) {
            host.finishTextComposition();
            return;
        }
        InputConnection connection = host.composingConnection;
        if (connection == null || finalRead.committed.isEmpty()) return;
        int start = host.compositionOrigin;
        connection.beginBatchEdit();
        try {
            if (connection.commitText(finalRead.committed, 1)) {
                host.reviews.displayedTyping(start, compositionReplacedLength,
                        finalRead.committed);
                learnCommit(finalRead, start);
                flushTypingCorrections(finalRead.committed, start);
                rememberTyped(finalRead.committed);
            }
            connection.finishComposingText();
        } finally { connection.endBatchEdit(); }
        host.composingConnection = null; host.composingText = ""; host.compositionOrigin = -1;
        host.bopomofoSnapshot = finalRead;
    }

    /**
     * Penalizes, with weight -0.5, recent phrases hit by an edit: a selection overlapping the
     * phrase, or a caret delete inside or at the end of it. For a phrase spanning 10 to 12,
     * backspace at 12 counts but at 10 does not. One penalty clears the whole list.
     */
    public void penalizeTypingEdit(boolean deletion, int before, int after,
                                   boolean allowed) {
        if (!PersonalLexicon.permitsLearning(host.getCurrentInputEditorInfo())) {
            recentPhrases.clear(); return;
        }
        int start = Math.min(before, after), end = Math.max(before, after);
        if (start < 0 || !allowed) return;
        long now = SystemClock.uptimeMillis();
        Iterator<CommittedPhrase> iterator = recentPhrases.iterator();
        boolean penalized = false;
        while (iterator.hasNext()) {
            CommittedPhrase phrase = iterator.next();
            if (phrase.epoch != host.epoch || now - phrase.time > 5000) {
                iterator.remove(); continue;
            }
            boolean selectionEdit = start < end && start < phrase.end && end > phrase.start;
            boolean caretDelete = start == end && deletion && start > phrase.start && start <= phrase.end;
            if (!selectionEdit && !caretDelete) continue;
            userPhrases.learn(phrase.reading, phrase.text, -0.5, true);
            iterator.remove(); penalized = true;
        }
        if (penalized) recentPhrases.clear();
    }

    /**
     * The pick is learned at once with weight 1, with the permission flag passed through; the
     * recorded pick keeps learnCommit from counting it again.
     */
    public void learnSegmentPick(int syllableStart, String reading, String text) {
        userPhrases.learn(reading, text, 1, PersonalLexicon.permitsLearning(
                host.getCurrentInputEditorInfo()));
        segmentPicks.put(syllableStart, reading + '\t' + text);
    }

    public void insertFlick(String symbol) {
        insertManual(symbol, host.keyboardMode == KeyboardMode.BOPOMOFO);
    }

    public void finishForHostSelection(boolean clearComposingText) {
        finishDisplayedComposition(true, clearComposingText);
    }

    /**
     * Commits the current candidate path by sending 13 to the engine until the composition is
     * empty or the raw input stops shrinking, ignoring engine failures, then clears what remains
     * while keeping next-word predictions.
     */
    public void finishManualComposition() {
        if (host.textComposition) {
            host.finishTextComposition();
            return;
        }
        if (host.composingText.isEmpty()) return;
        if (host.lingxi != null) host.lingxi.beforeCommit();
        // Commit the current candidate path; stop once the raw input no longer shrinks.
        if (host.canEdit() && !host.passwordField && host.bopomofo != null
                && !host.composingText.isEmpty()) {
            try {
                int previous = host.bopomofoSnapshot == null ? 0 : host.bopomofoSnapshot.rawInput.length();
                while (previous > 0 && !host.composingText.isEmpty()) {
                    applyBopomofo(host.bopomofo.process(13));
                    int next = host.bopomofoSnapshot == null ? 0 : host.bopomofoSnapshot.rawInput.length();
                    if (next >= previous) break;
                    previous = next;
                }
            } catch (Exception | LinkageError ignored) { }
        }
        clearManualComposition(true);
    }

    public void clearManualComposition() { clearManualComposition(false); }

    public void finishDisplayedComposition() {
        finishDisplayedComposition(false, true);
    }

    /**
     * Accepts the composing text as shown. Host state is cleared before the connection call, and
     * learning happens only if the editor finished the composition and the engine's final read
     * commits exactly the shown text with no raw input left.
     */
    private void finishDisplayedComposition(boolean hostOwnsSelection,
                                            boolean clearComposingText) {
        // Invalidate pending composition work before the fallible connection calls below.
        boolean textComposition = host.textComposition;
        host.compositionGeneration++;
        if (host.lingxi != null) {
            if (hostOwnsSelection) host.lingxi.hostSelectionChanged();
            else if (!textComposition) host.lingxi.beforeCommit();
        }
        if (hostOwnsSelection) { cancelPendingSpace(); cancelPendingFlick(); }
        InputConnection connection = host.composingConnection;
        String shownText = host.composingText;
        int finalPhoneticOrigin = host.compositionOrigin;
        host.composingConnection = null; host.composingText = ""; host.compositionOrigin = -1;
        host.textComposition = false; clearPredictions();
        boolean finished = false;
        if (connection != null && clearComposingText) {
            try { finished = connection.finishComposingText(); }
            catch (RuntimeException ignored) { finished = false; }
        }
        // Learn only after the host accepted the displayed text.
        if (finished && !textComposition && host.bopomofo != null) {
            try {
                BopomofoEngine.Snapshot finalRead = host.bopomofo.process(13);
                if (finalRead.rawInput.isEmpty() && finalRead.committed.equals(shownText))
                    learnCommit(finalRead, finalPhoneticOrigin);
            } catch (Exception | LinkageError ignored) { }
        }
        if (host.bopomofo != null) try {
            host.bopomofoSnapshot = host.bopomofo.reset();
        } catch (Exception | LinkageError ignored) {
            host.bopomofoSnapshot = null;
        }
        segmentPicks.clear();
        pendingTypingCorrections.clear();
        host.renderCandidates();
    }

    /**
     * Removes the shown composing text from the editor and puts the caret back at the origin, then
     * resets the engine; next-word predictions survive only when asked.
     */
    public void clearManualComposition(boolean preserveNextWordPredictions) {
        if (host.textComposition) {
            host.finishTextComposition();
            return;
        }
        segmentPicks.clear();
        host.candidates.leaveSegment();
        host.candidates.dismissCandidateMenu();
        pendingTypingCorrections.clear(); hostPreedit = null; hostPreeditOrigin = -1; hostPreeditEpoch = -1;
        cancelPendingSpace();
        InputConnection connection = host.composingConnection;
        boolean hadComposition = !host.composingText.isEmpty(); int origin = host.compositionOrigin;
        host.composingConnection = null; host.composingText = ""; host.compositionOrigin = -1;
        if (!preserveNextWordPredictions) clearPredictions();
        if (connection != null && hadComposition) {
            connection.setComposingText("", 1);
            connection.finishComposingText();
            host.localSelectionEnd = origin;
            host.localSelectionStart = origin;
        }
        if (host.bopomofo != null) {
            try { host.bopomofoSnapshot = host.bopomofo.reset(); }
            catch (Exception | LinkageError ignored) { host.bopomofoSnapshot = null; }
        }
        host.renderCandidates();
    }

    /**
     * Pushes personal entries followed by automatic phrases to the engine, and returns true when
     * it pushed. The push is skipped only mid-composition and when the phrase revision, hour,
     * permission and personal revision all match the last push, so an hour change forces a fresh
     * push.
     */
    public boolean syncUserPhrases() {
        if (host.bopomofo == null) return false;
        boolean learning = PersonalLexicon.permitsUse(
                host.getCurrentInputEditorInfo()) && host.personal.enabled();
        long phraseRevision = userPhrases.model.revision();
        long hour = System.currentTimeMillis() / 3600000L;
        byte[] personal = learning && host.personal != null
                ? host.personal.phoneticEntries() : new byte[0];
        long personalRevision = learning && host.personal != null
                ? host.personal.phoneticRevision() : -2;
        if (phraseRevision == appliedPhraseRevision
                && hour == appliedPhraseHour
                && learning == appliedPhrasePermission
                && personalRevision == appliedPersonalRevision
                && host.bopomofoSnapshot != null && !host.bopomofoSnapshot.rawInput.isEmpty()) return false;
        byte[] auto = userPhrases.packed(learning);
        byte[] entries = new byte[personal.length + auto.length];
        System.arraycopy(personal, 0, entries, 0, personal.length);
        System.arraycopy(auto, 0, entries, personal.length, auto.length);
        host.bopomofo.setUserPhrases(entries);
        appliedPersonalRevision = personalRevision;
        appliedPhraseRevision = phraseRevision; appliedPhraseHour = hour;
        appliedPhrasePermission = learning;
        return true;
    }

    /**
     * Predicts next words only in Bopomofo with nothing composing and a non-empty context; any
     * engine failure gives an empty list.
     */
    public void refreshPredictions() {
        if (!host.canEdit() || host.passwordField || host.keyboardMode
                != KeyboardMode.BOPOMOFO || host.bopomofo == null
                || predictionContext.isEmpty() || !host.composingText.isEmpty()) {
            nextWords = Collections.emptyList(); return;
        }
        try { nextWords = host.bopomofo.predict(predictionContext); }
        catch (Exception | LinkageError ignored) { nextWords = Collections.emptyList(); }
    }

    public void clearPredictions() {
        predictionContext = ""; phoneticContext = ""; rerankContext = "";
        nextWords = Collections.emptyList();
        host.candidates.renderedPredictionContext = null;
        if (host.bopomofo != null) try {
            host.bopomofo.setContext("", BigramSettings.enabled(host));
        } catch (Exception | LinkageError ignored) { }
    }

    /**
     * Inserts a prediction only if the epoch and context it was shown for are still current,
     * nothing is composing, and the word is still among the predictions.
     */
    public void insertPrediction(String word, String expectedContext, long epoch) {
        if (!host.canEdit() || host.epoch != epoch || !host.composingText.isEmpty()
                || !predictionContext.equals(expectedContext) || !nextWords.contains(word)) return;
        if (host.activeConnection.commitText(word, 1)) {
            if (host.localSelectionEnd >= 0) host.localSelectionStart
                    = host.localSelectionEnd = host.localSelectionEnd + word.length();
            appendPredictionContext(word); refreshPredictions();
        } else clearPredictions();
        host.renderCandidates(); host.updateUi();
    }

    /**
     * Replaces the AI target's text with the text as it would read with the current preedit; text
     * still containing phonetic symbols is sent as empty, with a status message.
     */
    public AiEditTarget projectAiTarget(AiEditTarget target) {
        String text = hostPreedit != null && hostPreeditEpoch == host.epoch
                ? hostPreedit.project(target.sourceText, target.start, target.end, hostPreeditOrigin)
                : target.sourceText;
        if (PhoneticPreedit.containsPhonetic(text)) {
            host.setStatus("\u8acb\u5148\u78ba\u8a8d\u6ce8\u97f3\u5f8c\u518d\u4f7f\u7528 AI");
            text = "";
        }
        return target.withText(text);
    }

    /**
     * Field initializers run before the constructor body, so the connection and epoch are taken
     * when the finger goes down; current() compares them and the key's state with the present.
     */
    public final class FlickTouch {
        final Button key; final String symbol; final int pointer; final KeyFlick gesture;
        final InputConnection connection = host.activeConnection;
        final long inputEpoch = host.epoch;
        public FlickTouch(Button key, String symbol, MotionEvent event, int index) {
            this.key = key; this.symbol = symbol; pointer = event.getPointerId(index);
            gesture = new KeyFlick(event.getX(index), event.getY(index), key.getWidth(),
                    key.getHeight(), host.getResources().getDisplayMetrics().density,
                    ViewConfiguration.get(host).getScaledTouchSlop());
        }
        public boolean current() {
            return key.isEnabled() && key.isAttachedToWindow() && key.isShown()
                    && host.canEdit() && inputEpoch == host.epoch && connection != null
                    && connection == host.activeConnection;
        }
    }

    /**
     * Clears the pending flick first so nested calls see none. A symbol choice inserts the flick
     * symbol, a tap clicks the key with nearby-key data staged, and any other choice does nothing.
     */
    public void flushPendingFlick() {
        FlickTouch pending = pendingFlick;
        if (pending == null) return;
        cancelPendingFlick();
        if (!pending.current()) return;
        if (pending.gesture.choice == KeyFlick.Choice.SYMBOL) {
            KeyboardFeedback.perform(pending.key);
            insertFlick(pending.symbol);
            return;
        }
        if (pending.gesture.choice != KeyFlick.Choice.TAP) return;
        // A plain tap types the key with its nearby-key alternatives staged.
        preparePhoneticTouch(pending.key, pending.gesture.downX, pending.gesture.downY);
        try {
            pending.key.performClick();
        } finally {
            touchPrimary = -1; touchAlternatives = null; touchCosts = null;
        }
    }

    public void cancelPendingFlick() {
        FlickTouch pending = pendingFlick; if (pending == null) return;
        pending.key.setPressed(false); ((VectorKeyButton) pending.key).setFlickPreview(false); pendingFlick = null;
    }

    /**
     * URI fields get "." in Bopomofo and "/" otherwise, email fields get "@", and other fields get
     * the full-width comma in Bopomofo or "," otherwise.
     */
    public String bottomPunctuation(boolean bopomofo) {
        EditorInfo field = host.getCurrentInputEditorInfo();
        int input = field == null ? 0 : field.inputType;
        int variation = input & InputType.TYPE_MASK_VARIATION;
        if ((input & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
            if (variation == InputType.TYPE_TEXT_VARIATION_URI) return bopomofo ? "." : "/";
            if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) return "@";
        }
        return bopomofo ? "，" : ",";
    }

    static void insertPeriod(KeyGridBuilder builder) { builder.commitPeriod(); }

    private void commitPeriod() {
        insertManual(".");
    }

    public void insertManual(String text) { insertManual(text, false); }

    static void insertManualText(KeyGridBuilder builder, String text, boolean phonetic) { builder.insertManual(text, phonetic); }

    /**
     * Commits typed text after committing any composition, keeps the English word tracker and
     * local caret in step, updates learning and reviews, and ends one-shot shift.
     */
    private void insertManual(String text, boolean phonetic) {
        host.onManualKey();
        if (host.lingxi != null && host.lingxi.defer(!host.composingText.isEmpty(),
                () -> insertManual(text, phonetic))) return;
        if (!host.canEdit()) return;
        boolean hadComposition = !host.composingText.isEmpty();
        finishManualComposition(); clearPredictions();
        // Read the caret once when no English word is tracked yet.
        if (host.localSelectionStart < 0 && host.suggestions.englishWord.isEmpty()
                && !EnglishWordBoundary.append("", -1, -1, text).isEmpty()) {
            boolean privateField = host.passwordField || phonetic
                    && !PersonalLexicon.permitsUse(host.getCurrentInputEditorInfo());
            if (EnglishWordBoundary.acceptsSource(host.keyboardMode == KeyboardMode.ENGLISH,
                    phonetic, hadComposition, privateField)) {
                ExtractedTextRequest request = new ExtractedTextRequest();
                request.hintMaxChars = 1; request.hintMaxLines = 1;
                ExtractedText extracted = host.activeConnection.getExtractedText(request, 0);
                if (extracted != null && extracted.startOffset >= 0
                        && extracted.selectionStart >= 0 && extracted.selectionEnd >= 0) {
                    host.localSelectionStart = extracted.startOffset + extracted.selectionStart;
                    host.localSelectionEnd = extracted.startOffset + extracted.selectionEnd;
                }
            }
        }
        int oldStart = host.localSelectionStart >= 0 && host.localSelectionEnd >= 0
                ? Math.min(host.localSelectionStart, host.localSelectionEnd) : -1;
        boolean privateField = host.passwordField || phonetic
                && !PersonalLexicon.permitsUse(host.getCurrentInputEditorInfo());
        boolean continues = EnglishWordBoundary.acceptsSource(host.keyboardMode == KeyboardMode.ENGLISH, phonetic,
                hadComposition, privateField)
                && !EnglishWordBoundary.append(host.suggestions.englishWord, host.suggestions.englishStart,
                oldStart, text).isEmpty();
        host.suggestions.beforeChar(text, continues);
        int oldSelectionStart = host.localSelectionStart, oldSelectionEnd = host.localSelectionEnd;
        // Local state moves only when the editor accepts the text; an unknown caret stays -1.
        boolean committed = host.activeConnection.commitText(text, 1);
        if (committed) {
            host.reviews.typingInput(oldStart, oldStart, false);
            host.reviews.recordCommittedUse(text, oldStart);
        }
        if (committed) penalizeTypingEdit(false, oldSelectionStart,
                oldSelectionEnd, true);
        if (committed && host.localSelectionStart >= 0 && host.localSelectionEnd >= 0) {
            // The caret moves to the lower end of the old selection plus the text length, so
            // typing "ab" over a selection 5 to 8 leaves the caret at 7.
            int start = Math.min(host.localSelectionStart, host.localSelectionEnd);
            host.localSelectionStart = host.localSelectionEnd = start + text.length();
        } else {
            // Unknown caret: wait for the next selection update.
            host.localSelectionEnd = -1; host.localSelectionStart = -1;
        }
        host.suggestions.onChar(text, continues, oldStart, committed);
        if (committed) {
            rememberTyped(text); host.touchChineseReview();
            LexiconReviewCoordinator reviews = host.reviews;
            if (reviews.voiceCorrection != null) {
                boolean editInProgress = reviews.voiceCorrectionEditInProgress;
                reviews.voiceCorrectionEditInProgress = false;
                if (editInProgress) reviews.voiceCorrectionNoticed = false;
                host.observeVoiceCorrection();
            }
        }
        host.renderCandidates(); host.clearPreview();
        // In English, one shifted letter turns shift off unless caps lock is on.
        if (host.keyboardMode == KeyboardMode.ENGLISH && shifted && !capsLock) {
            shifted = false;
            refreshEnglishKeyLabels();
        }
        host.updateUi();
    }

    /**
     * A learned phrase with its editor range, epoch and commit time; end is start plus UTF-16
     * length, making the range half-open.
     */
    public static final class CommittedPhrase {
        final String reading;
        final String text;
        final int start;
        final int end;
        final long time;
        final long epoch;

        public CommittedPhrase(BopomofoEngine.Segment segment, int start, long time, long epoch) {
            this(segment.reading, segment.text, start, time, epoch);
        }

        public CommittedPhrase(String reading, String text, int start, long time, long epoch) {
            this.reading = reading;
            this.text = text;
            this.start = start;
            this.end = start + text.length();
            this.time = time;
            this.epoch = epoch;
        }
    }

    /**
     * A correction waiting for its text to be committed; offset is measured from the composition
     * origin.
     */
    public static final class PendingTypingCorrection {
        final String reading;
        final String phonetic;
        final String before;
        final String after;
        final int offset;

        public PendingTypingCorrection(String reading, String phonetic, String before, String after, int offset) {
            this.reading = reading;
            this.phonetic = phonetic;
            this.before = before;
            this.after = after;
            this.offset = offset;
        }
    }

    /**
     * A neighbouring Bopomofo key code with its cost; lower costs sort first.
     */
    public static final class NearbyPhoneticKey {
        final int ascii;
        final float cost;
        public NearbyPhoneticKey(int ascii, float cost) {
            this.ascii = ascii;
            this.cost = cost;
        }
    }
}
