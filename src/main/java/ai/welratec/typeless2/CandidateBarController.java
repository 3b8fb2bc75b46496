/*
 * Drives the keyboard's candidate bar, which shows one of three things: English word corrections,
 * next-word predictions, or the segment strip for the open Bopomofo composition. Candidate buttons
 * are added in pages, up to 30 at first and 20 more as the strip scrolls. Tapping a segment hides
 * the key area and fills an expanded panel with a word row, per-syllable reading rows, a
 * single-reading grid and a raw-input cell. Each deferred action captures the raw input and epoch
 * it was built for and rechecks them through current() before touching the engine. The selected
 * syllable span, render signatures and strip counters are shared state that leaveSegment and
 * resetCandidateWindow clear whenever the composition moves on.
 */
package ai.welratec.typeless2;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Holds all candidate-bar views and the state of the selected segment; each method reads and
 * writes these fields directly, so the order of calls matters.
 */
final class CandidateBarController {
    PopupWindow candidateMenu;
    /**
     * Syllable index whose single-reading panel is open; -1 until openReading sets it, and
     * honoured only while it falls inside the selected span.
     */
    private int readingTarget = -1;
    /**
     * The typeface the glyph cache below was filled for; when the button paint's typeface object
     * changes, the cache is emptied.
     */
    private Typeface candidateGlyphTypeface;
    /**
     * Caches, per code point, whether the expand button's paint can draw that character, so
     * hasGlyph is not asked again for repeated characters.
     */
    private final SparseBooleanArray candidateGlyphs = new SparseBooleanArray();
    /**
     * Bumped on every expanded render and on collapse; a scroll restore posted earlier runs only
     * if the generation it captured is still current.
     */
    private int readingRenderGeneration;
    final ReadingPanelState readingPanel = new ReadingPanelState();
    private final VoiceImeService host;
    private final CandidateGapTouchRouter outerGaps = new CandidateGapTouchRouter();
    /**
     * The button whose long-press menu was opened; candidateClicked ignores clicks on it until the
     * next ACTION_DOWN clears the field.
     */
    View longPressedCandidate;
    /**
     * X position of the ACTION_DOWN that may start an expand swipe; NaN while no swipe is being
     * tracked.
     */
    private float stripDownX = Float.NaN;
    HorizontalScrollView candidateScroll;
    LinearLayout segmentBar, candidateRow;
    View candidateBar, segmentDivider;
    HorizontalScrollView segmentScroll;
    TextView composingView;
    PhoneticBackdrop phoneticBackdrop;
    Button expandCandidatesButton, clearCompositionButton, collapseCandidatesButton, confirmCompositionButton;
    LinearLayout segmentRow;
    LinearLayout expandedCandidatePanel, expandedReadingHeader;
    ScrollView expandedCandidateScroll;
    LinearLayout expandedCandidateList;
    boolean candidatesExpanded;
    /**
     * Half-open syllable span [start, end) of the focused segment, -1 for both when nothing is
     * selected; many paths branch on selectedStart >= 0.
     */
    int selectedStart = -1, selectedEnd = -1;
    /**
     * segmentRaw and segmentEpoch record which composition the selection belongs to; current()
     * compares them with the live engine state.
     */
    String segmentRaw = "";
    String segmentReading = "";
    /**
     * Signature of the last segment-strip build; an empty string forces renderSegments to rebuild.
     */
    String renderedSegments = "";
    long segmentEpoch = -1;
    /**
     * The list the candidate row was last built from, compared with equals; null forces the next
     * render to rebuild the row.
     */
    List<String> renderedCandidates;
    /**
     * Choices shown for the selected span, after candidates with undrawable characters are
     * filtered out and the model's original is moved forward.
     */
    List<String> segmentChoices = Collections.emptyList();
    List<BopomofoEngine.Candidate> segmentCandidateDetails = Collections.emptyList();
    /**
     * Maps a fuzzy candidate's text to its readable reading, which is added to the button's spoken
     * description.
     */
    Map<String, String> segmentNearSounds = Collections.emptyMap();
    List<ZhuyinCandidateGroups.Group> segmentReadingGroups = Collections.emptyList();
    String segmentTypedFirstSyllable = "";
    /**
     * Counts of buttons already appended for the English list and for the segment list;
     * renderedCandidateWidth is the available width at the last segment render.
     */
    int englishStripCount, segmentStripCount, renderedCandidateWidth;
    /**
     * candidateRendering is true while an append loop runs, so maybePreloadCandidatePages cannot
     * start a nested append.
     */
    boolean candidatePreloading, candidateRendering, renderedPrediction, segmentInteraction;
    int candidateStripPages;
    String renderedPredictionContext;
    List<String> renderedPersonalCandidates = Collections.emptyList();
    String candidateWindowRaw = "";
    long candidateWindowEpoch = -1;

    public CandidateBarController(VoiceImeService host) {
        this.host = host;
    }

    /**
     * Static forwarder so code outside the class can reach the private gap finder with an explicit
     * instance; the forwarders below follow the same pattern.
     */
    static float[] mapOuterGapPoint(CandidateBarController bar, ViewGroup keyArea, float x, float y) { return bar.findOuterGapPoint(keyArea, x, y); }

    // Moves touches that land in the outer margin left of a candidate scroller onto its left edge.
    private float[] findOuterGapPoint(ViewGroup keyArea, float keyX, float keyY) {
        // Checks the strip scroller first, then the expanded panel; hidden or not-yet-measured
        // scrollers are skipped, and the first one hit wins.
        for (View scroller : new View[]{candidateScroll, expandedCandidateScroll}) {
            if (scroller == null || !scroller.isShown() || scroller.getWidth() <= 0) {
                continue;
            }
            Rect viewport = new Rect();
            // The drawing rect includes the scroller's own scroll offset, and converting it to
            // key-area coordinates removes that offset, so viewport.left is the scroller's visible
            // left edge.
            scroller.getDrawingRect(viewport);
            keyArea.offsetDescendantRectToMyCoords(scroller, viewport);
            int visualLeft = viewport.left;
            // Returns a shift, not a point: dx moves the touch half a pixel inside the left edge
            // and dy is 0. For example, with visualLeft 40, an outer margin of 16 and keyX 30, the
            // touch is in the band and the result is {10.5, 0}.
            if (keyX >= visualLeft - host.keyboardMetrics.outer && keyX < visualLeft
                    && keyY >= viewport.top && keyY < viewport.bottom) return new float[]{visualLeft + .5f - keyX, 0f};
        }
        // Null means the touch lies in no outer band.
        return null;
    }

    static boolean onCandidateTouch(CandidateBarController c, View view, MotionEvent event) { return c.candidateTouched(view, event); }

    private boolean candidateTouched(View view, MotionEvent event) {
        // A fresh press clears the long-press mark so this button can be clicked again, and
        // freezes lingxi while the finger is down.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            longPressedCandidate = null;
            if (host.lingxi != null) host.lingxi.freeze();
        }
        // Returning false leaves click and long-click detection to the button itself.
        return false;
    }

    static void scrollToSelectedSegment(CandidateBarController c) { c.scrollSegmentIntoView(); }

    private void scrollSegmentIntoView() {
        // Scrolls only while the selection still belongs to the live composition and the segment
        // row is shown.
        if (!current(segmentRaw, segmentEpoch) || segmentRow.getVisibility() != View.VISIBLE) return;
        View selected = null;
        // If several children report selected, the last one wins.
        for (int i = 0; i < segmentRow.getChildCount(); i++)
            if (segmentRow.getChildAt(i).isSelected()) selected = segmentRow.getChildAt(i);
        if (selected == null) return;
        // Adds the row's left to the chip's edges, placing the chip in the coordinate space that
        // candidateScroll's scroll position is measured in.
        int start = segmentRow.getLeft() + selected.getLeft();
        int end = segmentRow.getLeft() + selected.getRight();
        // When the last segment is selected, the target end extends over the first candidate, so
        // the top suggestion is visible next to the chip.
        if (selected == segmentRow.getChildAt(segmentRow.getChildCount() - 1) && candidateRow.getChildCount() > 0)
            end = candidateRow.getLeft() + candidateRow.getChildAt(0).getWidth();
        int visibleEnd = candidateScroll.getWidth() - candidateScroll.getPaddingRight();
        // Scrolls just far enough to show the end, but never past the chip's start and never below
        // 0. For example, start 300, end 500 and a visible width of 360 give 140; start 100, end
        // 600 and width 360 give 100.
        candidateScroll.scrollTo(Math.max(0, Math.min(start, end - visibleEnd)), 0);
    }

    /**
     * Shared builder for every candidate cell: the touch listener resets the long-press mark, and
     * clicks go through candidateClicked's guards and error handling.
     */
    public Button candidateButton(String text, String description, Runnable action) {
        Button b = host.button(text, 0, host.TEXT); styleCandidate(b, false);
        b.setTextSize(host.keyboardMetrics.keyTextSp); b.setPadding(host.dp(12), 0, host.dp(12), 0);
        b.setContentDescription(description);
        b.setOnTouchListener((v, e) -> candidateTouched(v, e));
        b.setOnClickListener(v -> candidateClicked(b, action));
        return b; }

    private boolean readingGlyph(ZhuyinCandidateGroups.Choice choice) {
        // The cache is keyed by the choice's first code point, while hasGlyph is asked about the
        // whole text.
        int codePoint = choice.text.codePointAt(0); int index = candidateGlyphs.indexOfKey(codePoint);
        if (index >= 0) return candidateGlyphs.valueAt(index);
        boolean available = expandCandidatesButton.getPaint().hasGlyph(choice.text);
        candidateGlyphs.put(codePoint, available); return available; }

    /**
     * Appends buttons from segmentStripCount up to end, which must not exceed
     * segmentChoices.size(). Each button captures the span, raw input and epoch current when it
     * was built, so chooseSegment rejects it once the selection or composition has moved.
     */
    public void appendSegmentStrip(int end) { candidateRendering = true; final int start = selectedStart, stop = selectedEnd;
        final String raw = segmentRaw; final long epoch = segmentEpoch; try {
        while (segmentStripCount < end) { String text = segmentChoices.get(segmentStripCount); String description = host.getString(R.string.candidate_segment_choice, text);
            // Fuzzy matches announce their near-sound reading after the choice text.
            String nearSound = segmentNearSounds.get(text); if (nearSound != null) {
                description += "，" + host.getString(R.string.candidate_near_sound, nearSound);
            } Button b = addCandidateButton(text, description, () -> chooseSegment(start, stop, text, raw, epoch));
            // The reading for the long-press menu is computed only when the menu opens, through
            // spanReading for the captured span.
            candidateLongPress(b, text, raw, epoch, () -> host.bopomofo.spanReading(start, stop, text)); segmentStripCount++; }
        } finally { candidateRendering = false; } }

    public void candidateLongPress(Button button, final String text, final String raw, final long epoch,
                                    final Supplier<String> readingSource) {
        // Returns true even for an outdated button, so a long press there neither opens the menu
        // nor falls through to a click.
        button.setOnLongClickListener(v -> { if (!current(raw, epoch)) return true;
            host.cancelPendingSpace();
            // Keeps at most one menu open; the pressed button is then marked so the release does
            // not also pick the candidate.
            dismissCandidateMenu();
            longPressedCandidate = button;
            final String reading = readingSource.get();
            LinearLayout menu = host.column(); host.stylePanel(menu);
            // 240 by 112 dp, and not focusable, so the editor keeps its input connection while the
            // menu is up.
            PopupWindow popup = new PopupWindow(menu, host.dp(240), host.dp(112), false);
            candidateMenu = popup; popup.setBackgroundDrawable(host.panelBackground(14));
            // A touch outside closes the menu, and the popup does not interact with the input
            // method window.
            popup.setElevation(host.dp(8)); popup.setOutsideTouchable(true); popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            Button never = host.button(host.getString(R.string.candidate_never_recommend), 0, host.TEXT);
            Button cancel = host.button(host.getString(R.string.candidate_cancel), 0, host.TEXT);
            menu.addView(never, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(44))); menu.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(44)));
            cancel.setOnClickListener(view -> popup.dismiss());
            // The popup closes first, then freshness is checked again, because the composition may
            // have changed while the menu was open.
            never.setOnClickListener(ignored -> { popup.dismiss(); if (!current(raw, epoch)) return;
                // A word stored in the personal lexicon under the key "zh:" plus its text is not
                // rejected; a hint toast is shown instead.
                if (host.personal != null && host.personal.entries().contains("zh:" + text)) { Toast.makeText(host, R.string.candidate_personal_hint, Toast.LENGTH_SHORT).show(); return; }
                // Rejects the reading and word pair as a user phrase, then clears the segment
                // signature, candidate window and row list so the reapplied snapshot rebuilds
                // everything without the word.
                if (UserPhraseModel.valid(reading, text)) { host.keys.userPhrases.reject(reading, text, PersonalLexicon.permitsLearning(host.getCurrentInputEditorInfo()));
                    host.keys.syncUserPhrases(); renderedSegments = ""; resetCandidateWindow(); renderedCandidates = null; host.applyBopomofo(host.bopomofo.snapshot()); }});
            // The dismiss listener clears candidateMenu only if it still points to this popup, so
            // a newer menu is not lost. The y offset places the 112 dp popup directly above the
            // button.
            popup.setOnDismissListener(() -> { if (candidateMenu == popup) candidateMenu = null; }); popup.showAsDropDown(button, 0, -button.getHeight() - host.dp(112));
            return true; }); }

    public Button addCandidateButton(String text, String description, Runnable action) {
        Button b = candidateButton(text, description, action);
        // Appends the button to the strip at toolbar-button height and returns it so callers can
        // attach a long press.
        candidateRow.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, host.keyboardMetrics.toolbarButtonHeight)); return b; }

    /**
     * Safe to call repeatedly; it does nothing when no menu is open.
     */
    public void dismissCandidateMenu() { if (candidateMenu != null) { candidateMenu.dismiss(); candidateMenu = null; } }

    // Turns typed keys back into the Bopomofo symbols printed on them; space and '-' map to their own symbols.
    public static String rawZhuyin(String rawInput) {
        StringBuilder out = new StringBuilder();
        for (int position = 0; position < rawInput.length(); position++) {
            char key = rawInput.charAt(position); boolean written = false;
            // Rows are searched in order and the first row containing the key wins; the label at
            // the same column of the same row is emitted, so each label row must be at least as
            // long as its key row.
            for (int row = 0; row < KeyboardLayout.BOPOMOFO_KEYS.length; row++) {
                int column = KeyboardLayout.BOPOMOFO_KEYS[row].indexOf(key); if (column < 0) continue;
                out.append(KeyboardLayout.BOPOMOFO_LABELS[row].charAt(column)); written = true; break; }
            // Any key found in no row passes through unchanged, apart from space and '-'.
            if (!written) out.append(key == ' ' ? 'ˉ' : key == '-' ? 'ㄦ' : key); }
        return out.toString(); }

    public void renderSegmentCandidates() {
        // Rebuilds when the choices differ from what is on screen, when a composing view occupies
        // the row, or when the available width changed; refreshTextScale forces the last case with
        // a width of -1.
        if (!segmentChoices.equals(renderedCandidates) || composingView != null
                || renderedCandidateWidth != host.keyboardMetrics.availableWidth) {
            candidateRow.removeAllViews();
            composingView = null;
            candidateRow.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
            // Stores a copy to compare against on the next call.
            renderedCandidates = new ArrayList<>(segmentChoices);
            renderedCandidateWidth = host.keyboardMetrics.availableWidth;
            segmentStripCount = 0;
            candidateScroll.setContentDescription(host.getString(R.string.candidate_segment_choices));
            // Adds only the first page of up to 30 buttons; maybePreloadCandidatePages adds the
            // rest as the user scrolls.
            appendSegmentStrip(Math.min(30, segmentChoices.size()));
            // Posted, so the scroll is computed after layout has given the new chips their widths.
            candidateScroll.post(this::scrollSegmentIntoView);
            // Keeps an open expanded panel in step with the new choices.
            if (candidatesExpanded) renderExpandedCandidates();
        }
    }

    private void appendEnglishCandidates(int newEnd) {
        // The word and epoch are captured at build time; applyEnglishCandidate ignores the tap if
        // either has changed since.
        final String shownWord = host.suggestions.englishWord; final long epoch = host.epoch;
        candidateRendering = true; try {
        while (englishStripCount < newEnd) { final String candidate = renderedCandidates.get(englishStripCount); Button b = host.button(candidate, 0, host.TEXT);
            // The word currently in the text is drawn bold on a panel background.
            styleCandidate(b, candidate.equals(shownWord)); b.setTextSize(18); b.setPadding(host.dp(12), 0, host.dp(12), 0);
            b.setContentDescription(host.getString(R.string.ime_text_216) + candidate);
            b.setOnClickListener(v -> applyEnglishCandidate(epoch, shownWord, candidate));
            // englishStripCount advances with each button, so a later call continues where this
            // one stopped.
            candidateRow.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, host.keyboardMetrics.toolbarButtonHeight)); englishStripCount++; }
        } finally { candidateRendering = false; } }

    /**
     * Shows the bar instead of the toolbar, with no expand button and a × clear button. The row is
     * rebuilt and scrolled back to the start only when the suggestion list changed or a composing
     * view sits in it.
     */
    public void renderEnglishCandidates() {
        host.candidateSeparators(candidateRow);
        candidateBar.setVisibility(View.VISIBLE); host.toolbarRow.setVisibility(View.GONE); expandCandidatesButton.setVisibility(View.GONE);
        clearCompositionButton.setVisibility(View.VISIBLE);
        candidateScroll.setContentDescription(host.getString(R.string.ime_text_214));
        VoiceImeService.setTextIfChanged(clearCompositionButton, "×");
        clearCompositionButton.setContentDescription(host.getString(R.string.ime_text_215));
        if (composingView != null || !host.suggestions.englishCandidates.equals(renderedCandidates)) {
            candidateRow.removeAllViews(); composingView = null; renderedCandidates = new ArrayList<>(host.suggestions.englishCandidates);
            englishStripCount = 0; appendEnglishCandidates(Math.min(30, renderedCandidates.size())); candidateScroll.scrollTo(0, 0); } }

    public void renderCandidates() {
        // English suggestions win only when they are enabled, the field is not a password, nothing
        // is being composed, the keyboard is English (or Bopomofo with personal-lexicon use
        // permitted), a current English word exists and dictation is idle.
        if (candidateRow == null) return; boolean english = EnglishSuggestions.enabled(host) && !host.passwordField
                && host.composingText.isEmpty() && (host.keyboardMode == VoiceImeService.KeyboardMode.ENGLISH || (host.keyboardMode == VoiceImeService.KeyboardMode.BOPOMOFO
                && PersonalLexicon.permitsUse(host.getCurrentInputEditorInfo()))) && !host.suggestions.englishWord.isEmpty() && host.dictation.state == DictationSession.State.IDLE;
        // renderSegments(false) hides the segment row and drops any selection before the English
        // row is drawn.
        if (english) { resetCandidateWindow(); renderSegments(false); renderEnglishCandidates(); return; }
        // Predictions need an empty composition, at least one next word and idle dictation.
        boolean predict = host.composingText.isEmpty() && !host.keys.nextWords.isEmpty() && host.dictation.state == DictationSession.State.IDLE;
        // The Bopomofo bar appears only in Bopomofo mode, outside password fields and text
        // composition, and only when there is either a composition or a prediction.
        boolean bopomofo = host.keyboardMode == VoiceImeService.KeyboardMode.BOPOMOFO && !host.passwordField
                && !host.textComposition && (!host.composingText.isEmpty() || predict);
        candidateBar.setVisibility(bopomofo ? View.VISIBLE : View.GONE);
        host.toolbarRow.setVisibility(bopomofo ? View.GONE : View.VISIBLE);
        // Segment chips are shown only while composing, not while predicting.
        renderSegments(bopomofo && !predict);
        if (!bopomofo) { resetCandidateWindow(); return; }
        // The label switches between × and 清 with the mode, but the clear button is visible only
        // for predictions.
        VoiceImeService.setTextIfChanged(clearCompositionButton, predict ? "×" : "清");
        clearCompositionButton.setContentDescription(host.getString(predict ? R.string.ime_text_201 : R.string.ime_text_007));
        clearCompositionButton.setVisibility(predict ? View.VISIBLE : View.GONE);
        expandCandidatesButton.setVisibility(predict ? View.GONE : View.VISIBLE); updateExpandButton();
        // With a segment selected, the strip shows that segment's choices and nothing else.
        if (selectedStart >= 0) { expandCandidatesButton.setEnabled(true); renderSegmentCandidates(); return; }
        // Otherwise the row is cleared and rebuilt on every call.
        candidateRow.removeAllViews(); composingView = null;
        if (predict) {
            host.candidateSeparators(candidateRow);
            // The prediction context and epoch are captured here and passed to insertPrediction
            // with each word.
            String context = host.keys.predictionContext; long epoch = host.epoch;
            for (int word = 0; word < host.keys.nextWords.size(); word++) {
                String predicted = host.keys.nextWords.get(word);
                // Spoken descriptions number the predictions from 1.
                addCandidateButton(predicted, host.getString(R.string.ime_text_208) + (word + 1) + " " + predicted,
                        () -> host.insertPrediction(predicted, context, epoch)); }
        } else { expandCandidatesButton.setEnabled(!host.composingText.isEmpty()); } }

    static void insertCandidatePrediction(long epoch, CandidateBarController c, String predicted, String context) { c.host.insertPrediction(predicted, context, epoch); }

    static void onCandidateClick(CandidateBarController c, Button button, Runnable action, View view) { c.candidateClicked(button, action); }

    private void candidateClicked(Button button, Runnable action) {
        // Drops the click that ends a long press, and any click when editing is not possible, in a
        // password field or with no engine.
        if (longPressedCandidate == button || !host.canEdit() || host.passwordField || host.bopomofo == null) return;
        host.cancelPendingSpace();
        // Any exception, or a LinkageError, clears the manual composition and shows a status
        // message instead of crashing the keyboard.
        try { action.run(); } catch (Exception | LinkageError fault) {
            host.clearManualComposition(); host.setStatus(host.getString(R.string.ime_text_213)); host.updateUi(); }
    }

    /**
     * A width of -1 makes the next renderSegmentCandidates call rebuild the strip for the new text
     * size.
     */
    public void refreshTextScale() { renderedCandidateWidth = -1; renderCandidates(); }

    public void renderSegments(boolean visibleInBar) {
        if (segmentScroll == null) return; BopomofoEngine.Snapshot snap = host.bopomofoSnapshot;
        // The strip appears only when the editor's composing text equals what the engine snapshot
        // would display and the snapshot has raw input and segments.
        boolean visible = visibleInBar && host.keyboardMode == VoiceImeService.KeyboardMode.BOPOMOFO && !host.passwordField
                && snap != null && !snap.rawInput.isEmpty() && !host.composingText.isEmpty()
                && host.composingText.equals(KeyGridBuilder.displayComposition(snap))
                && !snap.segments.isEmpty();
        segmentRow.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Hiding the strip also drops the selection and any open long-press menu.
        if (!visible) { leaveSegment(); dismissCandidateMenu(); return; }
        // A new epoch or different raw input means the old selection refers to another
        // composition.
        if (segmentEpoch != host.epoch || !segmentRaw.equals(snap.rawInput)) {
            leaveSegment();
            dismissCandidateMenu();
        }
        boolean selectionStillVisible = false;
        // The selection survives if any segment fully contains it; otherwise focus falls back to
        // the last segment.
        for (BopomofoEngine.Segment segment : snap.segments) {
            if (segment.syllableStart <= selectedStart && segment.syllableEnd >= selectedEnd) selectionStillVisible = true;
        }
        if (!selectionStillVisible) {
            int[] focus = focusPolicy(snap.segments, -1); selectedStart = focus[0]; selectedEnd = focus[1];
        }
        segmentEpoch = host.epoch; segmentRaw = snap.rawInput;
        // The signature covers the epoch, raw input, selection, and each segment's text and model
        // fields; if none changed, the rebuild below is skipped.
        String signature = host.epoch + ":" + snap.rawInput + ":" + selectedStart + ":" + selectedEnd;
        for (BopomofoEngine.Segment segment : snap.segments) {
            signature += ":" + segment.text + ":" + segment.modelOriginal + ":" + segment.modelChosen;
        }
        if (signature.equals(renderedSegments)) return;
        List<String> choices = new ArrayList<>(); List<BopomofoEngine.Candidate> details = new ArrayList<>();
        // Engine candidates for the whole selected span, which feed the strip choices.
        BopomofoEngine.SpanCandidates span = host.bopomofo.spanCandidateDetails(selectedStart, selectedEnd);
        Typeface currentTypeface = expandCandidatesButton.getPaint().getTypeface();
        // Compared by identity: any new typeface object empties the glyph cache.
        if (candidateGlyphTypeface != currentTypeface) {
            candidateGlyphTypeface = currentTypeface;
            candidateGlyphs.clear();
        }
        Paint measure = expandCandidatesButton.getPaint();
        // Skip candidates containing a character the current font cannot draw.
        candidates: for (BopomofoEngine.Candidate candidate : span.candidates) {
            String value = candidate.text;
            for (int index = 0; index < value.length(); ) {
                int codePoint = value.codePointAt(index);
                index += Character.charCount(codePoint);
                int glyphIndex = candidateGlyphs.indexOfKey(codePoint);
                // Each code point is looked up in the cache first; only an uncached one costs a
                // hasGlyph call, and its result is stored.
                boolean available = glyphIndex >= 0
                        ? candidateGlyphs.valueAt(glyphIndex)
                        : measure.hasGlyph(new String(Character.toChars(codePoint)));
                if (glyphIndex < 0) candidateGlyphs.put(codePoint, available);
                // One undrawable code point skips the whole candidate.
                if (!available) continue candidates;
            }
            choices.add(value); details.add(candidate); }
        String original = "";
        String typedSurface = "";
        // Only a segment whose span matches the selection exactly supplies the model's original
        // and the typed surface.
        for (BopomofoEngine.Segment segment : snap.segments)
            if (segment.syllableStart == selectedStart && segment.syllableEnd == selectedEnd) {
                original = segment.modelOriginal;
                typedSurface = segment.text;
            }
        // Moves the model's original word to second place, or first when the list is empty. For
        // example, [A, B, C] with original C becomes [A, C, B]; an original missing from the list
        // is inserted anyway.
        if (!original.isEmpty()) { choices.remove(original); choices.add(Math.min(1, choices.size()), original); }
        // segmentCandidateDetails keeps the engine's full list, including glyph-filtered entries,
        // while the near-sound map below uses only the kept ones.
        segmentChoices = Collections.unmodifiableList(choices); segmentCandidateDetails = span.candidates;
        Map<String, String> fuzzyReadings = new HashMap<>();
        for (BopomofoEngine.Candidate candidate : details)
            if (candidate.edgeClass == BopomofoEngine.EdgeClass.FUZZY)
                fuzzyReadings.put(candidate.text, LexiconReviewClient.displayReading(candidate.reading).replace("ˉ", ""));
        segmentNearSounds = fuzzyReadings;
        // Groups single-character candidates by reading for the expanded panel, given the typed
        // surface.
        segmentReadingGroups = ZhuyinCandidateGroups.singleCharacters(segmentCandidateDetails, span.readingRows, typedSurface);
        segmentTypedFirstSyllable = span.typedFirstSyllable;
        // Clearing renderedCandidates makes the next renderSegmentCandidates call rebuild the
        // strip from the new choices.
        renderedCandidates = null; renderedSegments = signature; segmentRow.removeAllViews();
        String raw = snap.rawInput; long epoch = host.epoch;
        for (var segment : snap.segments) {
            // A chip counts as selected when its segment contains the selected span.
            boolean selected = segment.syllableStart <= selectedStart && segment.syllableEnd >= selectedEnd;
            Button b = host.button(segment.text, 0, selected ? host.ACCENT_LABEL : host.TEXT);
            b.setBackground(host.pressable(Color.TRANSPARENT)); b.setTypeface(Typeface.DEFAULT, Typeface.BOLD); b.setSelected(selected); b.setTextSize(host.keyboardMetrics.keyTextSp);
            b.setMinHeight(0); b.setMinimumHeight(0); b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(host.dp(6), 0, host.dp(6), 0);
            b.setContentDescription(host.getString(R.string.candidate_segment, segment.text)
                    + (segment.modelOriginal.isEmpty() ? "" : "，" + host.getString(R.string.lingxi_changed)));
            // Segments the model changed get a dot and an extra spoken note.
            if (!segment.modelOriginal.isEmpty()) b.setForeground(new LingxiChipDot(host.getResources().getDisplayMetrics().density, host.ACCENT, host.SURFACE));
            b.setOnTouchListener((view, event) -> segmentTouched(view, event));
            // Each chip captures the raw input and epoch of this build, so a tap after the
            // composition changed does nothing.
            b.setOnClickListener(v -> segmentClicked(raw, epoch, segment));
            segmentRow.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)); } }

    public void collapseExpandedCandidates() {
        // Bumping the generation cancels scroll restores still queued from the last render.
        candidatesExpanded = false; updateExpandButton(); readingPanel.reset();
        ++readingRenderGeneration;
        if (expandedReadingHeader != null) { expandedReadingHeader.setVisibility(View.GONE); }
        if (expandedCandidatePanel != null) expandedCandidatePanel.setVisibility(View.GONE);
        if (expandedCandidateScroll != null) expandedCandidateScroll.setVisibility(View.GONE);
        if (expandedCandidateList != null) expandedCandidateList.removeAllViews();
        // The key area comes back only if no raw panel is open in its place.
        if (host.keyArea != null && host.textEdit.rawPanel == null) host.keyArea.setVisibility(View.VISIBLE); }

    public void setCandidatesExpanded(boolean expanded) {
        if (!expanded) { collapseExpandedCandidates(); return; }
        // Opens only with a selected segment, at least one choice and an editable field.
        if (selectedStart < 0 || segmentChoices.isEmpty() || !host.canEdit()) return;
        candidatesExpanded = true; host.keyArea.setVisibility(View.GONE);
        expandedCandidatePanel.setVisibility(View.VISIBLE); expandedCandidateScroll.setVisibility(View.VISIBLE);
        // The key area was just hidden, but getHeight still reports its last layout, so the panel
        // takes over the same height; with no measured height it keeps its own.
        expandedCandidatePanel.getLayoutParams().height =
                host.keyArea.getHeight() > 0 ? host.keyArea.getHeight()
                        : expandedCandidatePanel.getLayoutParams().height;
        updateExpandButton(); renderExpandedCandidates(); expandedCandidateScroll.scrollTo(0, 0); }

    private void updateExpandButton() {
        // The cast requires the expand button to be a VectorKeyButton; its icon and description
        // are always set to confirm.
        if (expandCandidatesButton == null) return;
        ((VectorKeyButton) expandCandidatesButton).setIcon(VectorKeyButton.Icon.DONE);
        expandCandidatesButton.setContentDescription(host.getString(R.string.candidate_confirm)); }

    private int readingLabelWidth(List<ZhuyinCandidateGroups.Group> groups) {
        // Measures the widest reading at 15 sp in the Bopomofo typeface, adds 10 dp, then clamps
        // to at least 56 dp and at most a third of the panel, and never below 1. At density 3 on a
        // 1080 px panel, a widest reading of 80 px gives 110, which is raised to 168.
        Paint measuringPaint = new Paint();
        measuringPaint.setTypeface(host.bopomofoTypeface());
        measuringPaint.setTextSize(15 * host.getResources().getDisplayMetrics().scaledDensity);
        float widest = 0;
        for (ZhuyinCandidateGroups.Group group : groups)
            widest = Math.max(widest, measuringPaint.measureText(group.reading));
        int panelWidth = expandedCandidateScroll.getWidth();
        // Before layout the panel width is estimated from the keyboard width minus both outer
        // margins.
        if (panelWidth <= 0) panelWidth = host.keyboardMetrics.availableWidth - 2 * host.keyboardMetrics.outer;
        int maximum = panelWidth / 3;
        int minimum = host.dp(56);
        int measured = (int) Math.ceil(widest) + host.dp(10);
        // When a third of the panel is narrower than 56 dp, the third wins.
        return Math.max(1, Math.min(maximum, Math.max(minimum, measured)));
    }

    private void addReadingRow(ZhuyinCandidateGroups.Group group, int syllable, String raw, long epoch, int labelWidth,
                               boolean selectedRow) {
        // Each cell covers one syllable, [syllable, syllable + 1); characters the font cannot draw
        // are dropped, and tapping the row label opens that reading's own panel.
        List<Button> cells = new ArrayList<>();
        for (ZhuyinCandidateGroups.Choice choice : group.candidates) {
            if (!readingGlyph(choice)) continue;
            cells.add(readingGridCell(group, choice, syllable, syllable + 1, raw, epoch));
        }
        addHorizontalCandidateRow(group.reading, labelWidth, selectedRow, () -> openReading(group.canonical, syllable), cells);
    }

    private void renderSingleReading(ZhuyinCandidateGroups.Group group, int syllable, int finish, String raw,
                                     long epoch) {
        // The grid geometry comes from the panel width, a cell size of at least 56 dp or 1.25 key
        // heights, and the number of choices.
        List<ZhuyinCandidateGroups.Choice> candidates = new ArrayList<>(group.candidates);
        int panelWidth = expandedCandidateScroll.getWidth();
        if (panelWidth <= 0) panelWidth = host.keyboardMetrics.availableWidth - 2 * host.keyboardMetrics.outer;
        ReadingPanelState.Grid readingGrid = new ReadingPanelState.Grid(
                panelWidth, Math.max(host.dp(56), Math.round(host.keyboardMetrics.keyHeight * 1.25f)),
                candidates.size());
        expandedReadingHeader.setVisibility(View.VISIBLE);
        LinearLayout backColumn = host.column();
        // The back control returns to the list of all readings; its text shrinks between 8 and 14
        // sp to fit on one line.
        Button back = host.button(host.getString(R.string.candidate_all_readings), 0, host.ACCENT_LABEL);
        back.setTextSize(14);
        back.setPadding(host.dp(2), 0, host.dp(2), 0);
        back.setSingleLine(true);
        back.setEllipsize(null);
        back.setAutoSizeTextTypeUniformWithConfiguration(8, 14, 1, 2);
        back.setContentDescription(host.getString(R.string.candidate_all_readings));
        back.setOnClickListener(v -> backToReadings());
        // The reading label gets at least 22 dp or a third of a cell, and the back button takes
        // the rest of the cell height.
        int labelHeight = Math.max(host.dp(22), readingGrid.cellSize / 3);
        backColumn.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, readingGrid.cellSize - labelHeight));
        ZhuyinReadingLabel readingLabel = new ZhuyinReadingLabel(
                host, group.reading, 18, host.ACCENT_LABEL);
        readingLabel.setContentDescription(host.getString(R.string.candidate_all_readings) + " " + group.reading);
        readingLabel.setOnClickListener(v -> backToReadings());
        backColumn.addView(readingLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, labelHeight));
        expandedReadingHeader.addView(backColumn, new LinearLayout.LayoutParams(readingGrid.backWidth, readingGrid.cellSize));
        // The first pinnedCount choices sit in the fixed header next to the back column; the rest
        // scroll in the grid below.
        for (int i = 0; i < readingGrid.pinnedCount; i++) {
            expandedReadingHeader.addView(readingGridCell(group, candidates.get(i), syllable, finish, raw, epoch),
                    new LinearLayout.LayoutParams(readingGrid.cellSize, readingGrid.cellSize));
        }
        CandidateGapTouchRouter.Grid grid = new CandidateGapTouchRouter.Grid(host);
        grid.setOrientation(LinearLayout.VERTICAL);
        int gap = host.keyboardMetrics.horizontalGap;
        // The index advances only when a choice is placed, so the last row is padded with empty
        // views up to the column count.
        for (int i = readingGrid.pinnedCount; i < candidates.size(); ) {
            LinearLayout row = host.row();
            for (int column = 0; column < readingGrid.columns; column++) {
                View cell = i < candidates.size()
                        ? readingGridCell(group, candidates.get(i++), syllable, finish, raw, epoch) : new View(host);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, readingGrid.cellSize - gap, 1);
                // Splits the gap so an odd gap still adds up: with a gap of 5, the left and top
                // margins are 2 and the right and bottom are 3.
                params.setMargins(gap / 2, gap / 2, gap - gap / 2, gap - gap / 2);
                row.addView(cell, params);
            }
            grid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, readingGrid.cellSize));
        }
        expandedCandidateList.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void addGridSection(String label, List<Button> choices) {
        // An empty label adds the grid without a header; the raw-input cell uses it that way.
        if (!label.isEmpty()) {
            ZhuyinReadingLabel header = new ZhuyinReadingLabel(host, label, 15, host.MUTED);
            header.setContentDescription("候選區段 " + label);
            expandedCandidateList.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(28)));
        }
        int panelWidth = expandedCandidateScroll.getWidth();
        if (panelWidth <= 0) panelWidth = host.keyboardMetrics.availableWidth - 2 * host.keyboardMetrics.outer;
        // About one column per 52 dp, but at least 3; a 360 dp panel gets 6.
        int columns = Math.max(3, panelWidth / host.dp(52));
        int cellHeight = Math.max(host.dp(44), host.keyboardMetrics.keyHeight);
        CandidateGapTouchRouter.Grid grid = new CandidateGapTouchRouter.Grid(host);
        grid.setOrientation(LinearLayout.VERTICAL);
        // Start "full" so the first choice opens a new row; longer words take two columns.
        LinearLayout row = null; int used = columns;
        for (Button choice : choices) {
            // Choices longer than two code points take two columns.
            int span = choice.getText().toString().codePointCount(0, choice.getText().length()) > 2 ? 2 : 1;
            if (used + span > columns) {
                // Before a new row starts, an empty view with the leftover weight fills the row,
                // so cells keep their column width. With 6 columns, 5 used and a two-column choice
                // next, a weight-1 spacer is added.
                if (row != null && used < columns) row.addView(new View(host), new LinearLayout.LayoutParams(
                        0, cellHeight, Math.max(1, columns - used)));
                row = host.row(); grid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight)); used = 0;
            }
            choice.setTextSize(22); choice.setSingleLine(true); choice.setMinWidth(0); choice.setMinimumWidth(0);
            choice.setPadding(host.dp(2), 0, host.dp(2), 0); choice.setHorizontallyScrolling(false);
            choice.setAutoSizeTextTypeUniformWithConfiguration(6, 22, 1, 2);
            row.addView(choice, new LinearLayout.LayoutParams(0, cellHeight, span));
            used += span;
        }
        // The last row is padded the same way.
        if (row != null && used < columns) row.addView(new View(host), new LinearLayout.LayoutParams(
                0, cellHeight, Math.max(1, columns - used)));
        expandedCandidateList.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private Button readingGridCell(ZhuyinCandidateGroups.Group group, ZhuyinCandidateGroups.Choice choice,
                                   int start, int finish, String raw, long epoch) {
        // A tap goes through chooseSyllable, which narrows the selection to this one syllable; the
        // long-press menu uses the choice's own reading.
        String description = host.getString(R.string.candidate_reading_prefix, group.reading)
                + host.getString(R.string.candidate_segment_choice, choice.text);
        Button cell = candidateButton(choice.text, description, () ->
                chooseSyllable(start, choice, raw, epoch));
        cell.setTextSize(30);
        cell.setSingleLine(true);
        cell.setMinWidth(0);
        cell.setMinimumWidth(0);
        cell.setPadding(0, 0, 0, 0);
        candidateLongPress(cell, choice.text, raw, epoch, () -> choice.reading);
        return cell;
    }

    private void addHorizontalCandidateRow(String label, int labelWidth, boolean selectedRow, Runnable open,
                                           List<Button> candidates) {
        // Builds one row of the expanded panel: a fixed-width label cell, then a horizontally
        // scrolling strip of choices with thin dividers between them.
        CandidateGapTouchRouter.Scroll scroller = new CandidateGapTouchRouter.Scroll(host);
        CandidateGapTouchRouter.ReadingRow row = new CandidateGapTouchRouter.ReadingRow(host, scroller);
        int cellHeight = host.keyboardMetrics.toolbarButtonHeight;
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout labelCell = host.row();
        ZhuyinReadingLabel heading = new ZhuyinReadingLabel(
                host, label, 15, host.MUTED);
        heading.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        labelCell.addView(heading, new LinearLayout.LayoutParams(0, cellHeight, 1));
        View selection = new View(host);
        selection.setBackgroundColor(host.ACCENT);
        // INVISIBLE rather than GONE keeps the 2 dp slot, so labels line up across selected and
        // unselected rows.
        selection.setVisibility(selectedRow ? View.VISIBLE : View.INVISIBLE);
        labelCell.addView(selection, new LinearLayout.LayoutParams(host.dp(2), cellHeight));
        // A row without an open action is the word row; its label is not focusable.
        labelCell.setContentDescription(open == null ? "候選區段 詞"
                : host.getString(R.string.candidate_open_reading, label));
        if (open != null) {
            labelCell.setFocusable(true);
            labelCell.setOnClickListener(v -> open.run());
        }
        row.addView(labelCell, new LinearLayout.LayoutParams(labelWidth, cellHeight));
        LinearLayout choices = host.row();
        for (Button choice : candidates) {
            if (choices.getChildCount() > 0) {
                View divider = new View(host);
                divider.setBackgroundColor(host.palette.DIVIDER);
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                        Math.max(1, Math.round(host.getResources().getDisplayMetrics().density * 0.5f)),
                        Math.round(cellHeight * 0.6f));
                dividerParams.gravity = Gravity.CENTER_VERTICAL;
                choices.addView(divider, dividerParams);
            }
            choice.setTextSize(22);
            choice.setSingleLine(true);
            choice.setEllipsize(null);
            choice.setMinWidth(host.dp(48));
            choice.setMinimumWidth(host.dp(48));
            choices.addView(choice, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, cellHeight));
        }
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setFillViewport(false);
        scroller.addView(choices, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, cellHeight));
        row.addView(scroller, new LinearLayout.LayoutParams(0, cellHeight, 1));
        expandedCandidateList.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight));
    }

    private void restoreReadingScroll(int y, int generation) {
        // Posted so it runs after the new content is laid out; skipped if the panel was collapsed
        // or re-rendered in the meantime.
        expandedCandidateScroll.post(() -> {
            if (candidatesExpanded && generation == readingRenderGeneration) {
                expandedCandidateScroll.scrollTo(0, y);
            }
        });
    }

    private void openReading(ZhuyinCandidateGroups.Group group) {
        // Uses the first selected syllable as the target.
        openReading(group.canonical, selectedStart);
    }

    private void openReading(String canonical, int syllable) {
        if (!current(segmentRaw, segmentEpoch)) return;
        // The panel receives the current scroll offset; backToReadings later restores the offset
        // that back() returns.
        readingTarget = syllable;
        readingPanel.open(canonical, expandedCandidateScroll.getScrollY());
        renderExpandedCandidates();
        // A newly opened reading starts at the top; the generation is read after the render that
        // bumped it.
        restoreReadingScroll(0, readingRenderGeneration);
    }

    public boolean backToReadings() {
        // Returns false when no single-reading panel is open, leaving the view unchanged.
        if (!readingPanel.isSingle()) return false;
        int y = readingPanel.back();
        dismissCandidateMenu();
        renderExpandedCandidates();
        restoreReadingScroll(y, readingRenderGeneration);
        return true;
    }

    public void renderExpandedCandidates() {
        if (!candidatesExpanded || expandedCandidateList == null || selectedStart < 0) return;
        // The scroll offset is read before the views are cleared, so the rebuilt panel can return
        // to it.
        int y = expandedCandidateScroll.getScrollY();
        int generation = ++readingRenderGeneration;
        expandedCandidateList.removeAllViews();
        expandedReadingHeader.removeAllViews();
        expandedReadingHeader.setVisibility(View.GONE);
        int start = selectedStart, finish = selectedEnd; String raw = segmentRaw; long epoch = segmentEpoch;
        // The single-reading view is kept only while its target syllable is inside the selection
        // and a group with the same canonical reading still exists; otherwise the panel resets to
        // the full list.
        if (readingPanel.isSingle() && readingTarget >= start && readingTarget < finish) {
            BopomofoEngine.SpanCandidates targetSyllable = host.bopomofo.spanCandidateDetails(
                    readingTarget, readingTarget + 1);
            for (ZhuyinCandidateGroups.Group group : ZhuyinCandidateGroups.singleCharacters(
                    targetSyllable.candidates, targetSyllable.readingRows)) {
                if (group.canonical.equals(readingPanel.canonical)) {
                    renderSingleReading(group, readingTarget, readingTarget + 1, raw, epoch);
                    restoreReadingScroll(y, generation);
                    return;
                }
            }
            readingPanel.reset();
        }
        List<Button> words = new ArrayList<>();
        for (BopomofoEngine.Candidate candidate : segmentCandidateDetails) {
            // The word row takes only candidates of two or more code points, and at most 10 of
            // them.
            if (candidate.text.codePointCount(0, candidate.text.length()) <= 1) continue;
            Button cell = candidateButton(candidate.text,
                    "詞區 " + host.getString(R.string.candidate_segment_choice, candidate.text),
                    () -> chooseSegment(start, finish, candidate.text, raw, epoch));
            candidateLongPress(cell, candidate.text, raw, epoch, () -> choiceReading(candidate));
            words.add(cell);
            if (words.size() == 10) break;
        }
        if (!words.isEmpty()) {
            // The word row's label width is computed from the first syllable's groups, so it
            // matches the label width of that syllable's reading rows.
            BopomofoEngine.SpanCandidates firstSyllable = host.bopomofo.spanCandidateDetails(
                    start, start + 1);
            addHorizontalCandidateRow("詞", readingLabelWidth(ZhuyinCandidateGroups.singleCharacters(
                    firstSyllable.candidates, firstSyllable.readingRows)), false, null, words);
        }
        // One block per syllable in the span; the first reading group of each syllable gets the
        // selection bar.
        for (int syllable = start; syllable < finish; syllable++) {
            BopomofoEngine.SpanCandidates syllableCandidates = host.bopomofo.spanCandidateDetails(
                    syllable, syllable + 1);
            var groups = ZhuyinCandidateGroups.singleCharacters(syllableCandidates.candidates,
                    syllableCandidates.readingRows);
            int labelWidth = readingLabelWidth(groups);
            for (int group = 0; group < groups.size(); group++) {
                addReadingRow(groups.get(group), syllable, raw, epoch, labelWidth, group == 0);
            }
        }
        // Uses the raw keys of the segment that matches the span exactly, converted to Bopomofo
        // symbols; without such a segment it falls back to the span's typed first syllable.
        String rawSyllable = ""; for (BopomofoEngine.Segment segment : host.bopomofoSnapshot.segments) {
            if (segment.syllableStart == start && segment.syllableEnd == finish) rawSyllable = segment.rawKeys; }
        if (rawSyllable.isEmpty()) rawSyllable = segmentTypedFirstSyllable;
        else rawSyllable = rawZhuyin(rawSyllable);
        addGridSection("", Collections.singletonList(candidateButton(rawSyllable, "原始注音 " + rawSyllable, () -> {
            if (!current(raw, epoch)) return;
            // Keeps the span as raw Bopomofo, then moves focus to the first segment at or after
            // the span's end.
            BopomofoEngine.Snapshot snapshot = host.bopomofo.fixRawSpan(start, finish);
            collapseExpandedCandidates(); leaveSegment();
            int[] focus = focusPolicy(snapshot.segments, finish); selectedStart = focus[0]; selectedEnd = focus[1];
            // Set after leaveSegment, which would otherwise clear them again.
            segmentRaw = snapshot.rawInput; segmentEpoch = host.epoch;
            // If no segment remains at or after the span, the manual composition is finished.
            host.keys.applyBopomofo(snapshot, false); if (focus[0] < 0) host.keys.finishManualComposition(); })));
    }

    private void chooseSyllable(int start, ZhuyinCandidateGroups.Choice choice, String raw, long epoch) {
        // Narrows the selection to one syllable before chooseSegment, whose guard needs an exact
        // match, and passes the old end as the focus anchor. With a selection of 2..5 and a pick
        // at syllable 3, the selection becomes 3..4 and focus resumes at 5 or later.
        if (!current(raw, epoch)) return;
        int previousSelectionEnd = selectedEnd;
        selectedStart = start; selectedEnd = start + 1;
        chooseSegment(start, selectedEnd, choice.text, raw, epoch, choice, previousSelectionEnd);
    }

    public void chooseSegment(int start, int end, String surface, String raw, long epoch) {
        chooseSegment(start, end, surface, raw, epoch, null);
    }

    private void chooseSegment(int start, int end, String word, String raw, long epoch,
                               ZhuyinCandidateGroups.Choice single) {
        // By default focus resumes at the current selection's end.
        chooseSegment(start, end, word, raw, epoch, single, selectedEnd);
    }

    private void chooseSegment(int start, int end, String word, String raw, long epoch,
                               ZhuyinCandidateGroups.Choice single, int selectionAnchor) {
        // Does nothing for an outdated composition or a span that is no longer the selection.
        if (!current(raw, epoch) || selectedStart != start || selectedEnd != end) return;
        // When lingxi defers, the same call is queued with the same arguments and passes through
        // these guards again when it runs.
        if (host.lingxi != null && host.lingxi.defer(true, () ->
                chooseSegment(start, end, word, raw, epoch, single, selectionAnchor))) return;
        if (host.lingxi != null) host.lingxi.beforeCommit();
        // The reading is taken before the engine changes, from the span or from the single choice.
        String reading = single == null ? host.bopomofo.spanReading(start, end, word) : single.reading;
        BopomofoEngine.Snapshot prior = host.bopomofoSnapshot;
        if (host.lingxi != null) host.lingxi.freeze();
        BopomofoEngine.Snapshot snapshot; boolean engineOriginal = false;
        // Picking exactly the model's original word for a matching segment restores it through
        // fixEngineOriginal.
        for (BopomofoEngine.Segment segment : prior.segments)
            if (segment.syllableStart == start && segment.syllableEnd == end && word.equals(segment.modelOriginal))
                engineOriginal = true;
        // Otherwise a word or an in-lattice single character fixes the span; a single character
        // outside the lattice is fixed by its own reading.
        if (engineOriginal) snapshot = host.bopomofo.fixEngineOriginal(start, end);
        else if (single == null || single.inLattice) snapshot = host.bopomofo.fixSpan(start, end, word);
        else snapshot = host.bopomofo.fixSyllable(start, word, single.reading);
        // The follow-up steps run only while the composition is still open, meaning nothing was
        // committed and raw input remains. Otherwise the snapshot alone is applied.
        if (snapshot.committed.isEmpty() && !snapshot.rawInput.isEmpty()) {
            // Looks for the user-chosen segment that now covers the start syllable and carries the
            // chosen word.
            BopomofoEngine.Segment selected = null; for (BopomofoEngine.Segment segment : snapshot.segments)
                if (segment.fromUserSelection && segment.text.equals(word) && segment.syllableStart <= start && segment.syllableEnd > start) { selected = segment; break; }
            // Without such a segment, only a status message is shown; selection and snapshot stay
            // as they were.
            if (selected == null) { host.setStatus("無法套用候選字"); host.updateUi(); return; }
            // Find the text the chosen word replaces and its UTF-16 offset in the previous composition.
            String learnedSurface = ""; int learnedUnits = 0;
            // learnedUnits adds up the UTF-16 lengths of earlier segments, plus the offset inside
            // the segment holding the start. With segments 你好 (0..2) and 世界 (2..4) and a span of
            // 3..4, it becomes 3 and learnedSurface becomes 界.
            for (BopomofoEngine.Segment old : prior.segments) {
                if (old.syllableStart <= start && old.syllableEnd > start) {
                    int length = old.text.codePointCount(0, old.text.length());
                    // Clamped, so a segment with fewer characters than syllables cannot push the
                    // offset past its end.
                    int skip = Math.min(start - old.syllableStart, length);
                    int learnedStart = old.text.offsetByCodePoints(0, skip);
                    learnedUnits += learnedStart;
                    // Only the part of the span that fits inside this old segment is taken as the
                    // replaced text.
                    int editable = Math.min(end - start, old.text.codePointCount(learnedStart, old.text.length()));
                    learnedSurface = old.text.substring(learnedStart, old.text.offsetByCodePoints(learnedStart, editable));
                    break;
                } learnedUnits += old.text.length(); }
            // The old selection is dropped, then focus moves to the first segment at or after the
            // anchor.
            collapseExpandedCandidates(); leaveSegment(); int[] focus = focusPolicy(snapshot.segments, selectionAnchor);
            selectedStart = focus[0]; selectedEnd = focus[1]; segmentRaw = snapshot.rawInput; segmentEpoch = host.epoch; segmentInteraction = true;
            // Learning needs the personal lexicon enabled, a choice that allows learning and a
            // learnable segment.
            if (host.personal.enabled() && (single == null || single.learn) && selected.learnable)
                host.keys.learnSegmentPick(selected.syllableStart, selected.reading, word);
            host.keys.applyBopomofo(snapshot, single == null || single.learn);
            if (host.lingxi != null) host.lingxi.freeze();
            // A typing correction is staged only when the replaced text differs from the chosen
            // word.
            if (!learnedSurface.isEmpty() && !learnedSurface.equals(word))
                host.keys.stageTypingCorrection(reading, LexiconReviewClient.displayReading(reading), learnedSurface, word, learnedUnits);
            // When no segment lies at or after the anchor, the manual composition is finished.
            if (focus[0] < 0) host.keys.finishManualComposition(); }
        else { collapseExpandedCandidates(); leaveSegment(); host.keys.applyBopomofo(snapshot, single == null || single.learn); } }

    // Picks the first segment at or after the anchor syllable, or the last segment when there is no anchor.
    public static int[] focusPolicy(List<BopomofoEngine.Segment> segments, int anchor) {
        // Segments are checked in list order; an anchor past every segment start gives {-1, -1}.
        // For [0,2), [2,3), [3,5): anchor 3 gives {3, 5}, anchor 4 gives {-1, -1}, and anchor -1
        // gives {3, 5}.
        if (segments.isEmpty()) return new int[]{-1, -1};
        if (anchor < 0) { BopomofoEngine.Segment segment = segments.get(segments.size() - 1);
            return new int[]{segment.syllableStart, segment.syllableEnd}; }
        for (BopomofoEngine.Segment segment : segments) if (segment.syllableStart >= anchor) return new int[]{segment.syllableStart, segment.syllableEnd};
        return new int[]{-1, -1}; }

    static boolean onSegmentTouch(CandidateBarController c, View view, MotionEvent event) { return c.segmentTouched(view, event); }

    private boolean segmentTouched(android.view.View view, android.view.MotionEvent event) {
        // Freezes lingxi while a chip is pressed; returning false keeps normal click handling.
        if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN && host.lingxi != null) host.lingxi.freeze();
        return false; }

    static void onSegmentClick(CandidateBarController c, String raw, long epoch, BopomofoEngine.Segment segment, View view) { c.segmentClicked(raw, epoch, segment); }

    private void segmentClicked(String raw, long epoch, BopomofoEngine.Segment segment) {
        // Tapping a different segment drops the old selection before taking the new span; tapping
        // the selected one only reopens the panel.
        if (!current(raw, epoch)) return; host.cancelPendingSpace();
        if (selectedStart != segment.syllableStart || selectedEnd != segment.syllableEnd) {
            leaveSegment(); selectedStart = segment.syllableStart; selectedEnd = segment.syllableEnd;
            segmentRaw = raw; segmentEpoch = epoch; segmentReading = segment.reading; }
        // Every tap on a current chip re-renders the bar and opens the expanded panel.
        segmentInteraction = true; renderCandidates(); setCandidatesExpanded(true); host.updateUi(); }

    public void maybePreloadCandidatePages() {
        // Skips while an append is running, and until the right visible edge reaches half the
        // strip's content width. With content 2000 px wide and a view 400 px wide, this happens at
        // scrollX 600.
        if (candidateRendering || candidateScroll == null) return;
        if (candidateScroll.getScrollX() + candidateScroll.getWidth() < candidateScroll.getChildAt(0).getWidth() / 2) return;
        // Appends up to 20 more segment choices, or 20 more English words if the row still shows
        // the current English list.
        if (selectedStart >= 0) appendSegmentStrip(Math.min(segmentChoices.size(), segmentStripCount + 20));
        else if (renderedCandidates != null && renderedCandidates.equals(host.suggestions.englishCandidates))
            appendEnglishCandidates(Math.min(renderedCandidates.size(), englishStripCount + 20)); }

    public void maybePreloadExpandedCandidatePages() { }

    public void commitPersonalChinese(String word, String raw, long epoch) {
        // Commits only for the same editable composition, and only a word that passes
        // PersonalLexicon.safeChinese.
        if (!host.canEdit() || host.epoch != epoch || host.bopomofoSnapshot == null
                || !host.bopomofoSnapshot.rawInput.equals(raw) || !PersonalLexicon.safeChinese(word)) return;
        InputConnection connection = host.activeConnection; int origin = host.compositionOrigin;
        connection.beginBatchEdit();
        // If commitText fails, the method returns with host state untouched; the batch edit is
        // closed in either case.
        try { if (!connection.commitText(word, 1)) return; connection.finishComposingText(); } finally { connection.endBatchEdit(); }
        host.composingText = ""; host.composingConnection = null; host.compositionOrigin = -1;
        // The cursor goes after the word, counted in UTF-16 units from the composition origin, or
        // -1 when the origin is unknown.
        host.localSelectionStart = host.localSelectionEnd = origin >= 0 ? origin + word.length() : -1;
        if (host.reviews.voiceCorrection != null) {
            boolean editing = host.reviews.voiceCorrectionEditInProgress;
            // An unfinished voice-correction edit is closed and marked as not noticed before it is
            // observed again.
            host.reviews.voiceCorrectionEditInProgress = false; if (editing) host.reviews.voiceCorrectionNoticed = false;
            host.observeVoiceCorrection(); }
        // Resets the engine and reseeds predictions with the committed word.
        host.lastManualCommit = word; host.bopomofoSnapshot = host.bopomofo.reset();
        host.clearPredictions(); host.appendPredictionContext(word); host.refreshPredictions();
        host.touchChineseReview(); renderCandidates(); host.updateUi(); }

    static void commitEnglishCandidate(CandidateBarController c, long epoch, String shown, String candidate, View view) { c.applyEnglishCandidate(epoch, shown, candidate); }

    private void applyEnglishCandidate(long epoch, String shown, String candidate) {
        // The tap applies only if the cursor is collapsed right after the shown word. With a start
        // of 10 and the word "teh", both selection ends must be 13.
        int start = host.suggestions.englishStart;
        if (!host.canEdit() || host.epoch != epoch || !host.suggestions.englishWord.equals(shown)
                || start < 0 || host.localSelectionStart != start + shown.length() || host.localSelectionEnd != host.localSelectionStart) return;
        InputConnection connection = host.activeConnection; boolean ok = true;
        // Picking the word already in the text makes no edit and only confirms it.
        if (!candidate.equals(shown)) {
            connection.beginBatchEdit();
            // Marks the old word as the composing region and commits the replacement over it;
            // finishComposingText runs even if the commit fails.
            try { ok = connection.setComposingRegion(start, start + shown.length()); if (ok) ok = connection.commitText(candidate, 1);
                connection.finishComposingText(); } finally { connection.endBatchEdit(); }
        } if (ok) { host.localSelectionStart = host.localSelectionEnd = start + candidate.length();
            if (!candidate.equals(shown)) host.reviews.recordCommittedUse(candidate, start); host.reviews.finishCommittedUse();
            host.suggestions.englishWord = candidate; host.confirmEnglish(true); } else host.resetEnglish(); renderCandidates(); host.updateUi(); }

    public boolean leaveSegment() {
        // Returns false and changes nothing when no segment is selected; otherwise it clears all
        // per-segment state and forces the strip to rebuild.
        if (selectedStart < 0) return false; dismissCandidateMenu();
        selectedStart = selectedEnd = -1; segmentChoices = Collections.emptyList(); segmentCandidateDetails = Collections.emptyList();
        segmentTypedFirstSyllable = ""; segmentNearSounds = Collections.emptyMap(); segmentReadingGroups = Collections.emptyList(); segmentInteraction = false;
        renderedSegments = ""; renderedCandidates = null; resetCandidateWindow(); return true; }

    private static String choiceReading(BopomofoEngine.Candidate candidate) { return candidate.reading; }
    static String candidateReading(BopomofoEngine.Candidate candidate) { return choiceReading(candidate); }
    static String choiceReading(ZhuyinCandidateGroups.Choice choice) { return choice.reading; }

    public void confirmComposition(String raw, long epoch) {
        // Freshness is checked first; a lingxi deferral re-runs this call with the same arguments
        // later.
        if (!current(raw, epoch)) return;
        if (host.lingxi != null && host.lingxi.defer(true, () -> confirmComposition(raw, epoch))) return;
        host.cancelPendingSpace();
        if (host.lingxi != null) host.lingxi.beforeCommit();
        // The selection is dropped before the engine confirms its displayed text.
        leaveSegment(); host.applyBopomofo(host.bopomofo.confirmDisplayed()); }

    public void confirmFromBar() {
        if (host.bopomofoSnapshot == null) return;
        // Passes the live raw input and epoch, so only the other conditions in current() can stop
        // it.
        collapseExpandedCandidates(); confirmComposition(host.bopomofoSnapshot.rawInput, host.epoch); }

    public void finishOuterGaps(MotionEvent original, MotionEvent mapped) {
        outerGaps.finish(original, mapped);
    }

    public MotionEvent mapOuterGaps(MotionEvent event, ViewGroup keyArea) {
        // findOuterGapPoint decides the shift for events in the outer margin.
        return outerGaps.map(event, (x, y) -> findOuterGapPoint(keyArea, x, y));
    }

    // A leftward swipe on the segment strip opens the expanded candidate panel.
    public void onStripTouch(android.view.MotionEvent event) { final int action = event.getActionMasked();
        if (action == android.view.MotionEvent.ACTION_DOWN) {
            // A swipe is tracked only if the candidate row has reached the visible part of the
            // strip, the panel is collapsed, and a segment with choices is selected.
            stripDownX = candidateRow != null && candidateScroll != null
                    && candidateRow.getLeft() < candidateScroll.getScrollX() + candidateScroll.getWidth()
                    && !candidatesExpanded && selectedStart >= 0 && !segmentChoices.isEmpty()
                    ? event.getX() : Float.NaN;
        } else if (action == android.view.MotionEvent.ACTION_MOVE) {
            // A leftward move of 56 dp or more expands the panel once, then stops tracking.
            if (!Float.isNaN(stripDownX) && stripDownX - event.getX() >= host.dp(56)) {
                stripDownX = Float.NaN;
                setCandidatesExpanded(true);
                host.updateUi(); } }
        else if (action != android.view.MotionEvent.ACTION_POINTER_DOWN) {
            stripDownX = Float.NaN; } }

    /**
     * Freshness test used throughout: editable, not a password field, same epoch, an engine
     * snapshot with the same raw input, and non-empty composing text.
     */
    public boolean current(String raw, long epoch) { return host.canEdit() && !host.passwordField
            && host.epoch == epoch && host.bopomofoSnapshot != null && !host.composingText.isEmpty()
            && host.bopomofoSnapshot.rawInput.equals(raw); }

    private void styleCandidate(Button button, boolean primary) {
        // Primary candidates get a panel background and bold text; others are transparent and
        // regular.
        button.setBackground(host.pressable(primary ? host.palette.PANEL : Color.TRANSPARENT, host.dp(10)));
        button.setTypeface(Typeface.DEFAULT, primary ? Typeface.BOLD : Typeface.NORMAL); }

    /**
     * Collapses the panel and forces the next segment render to rebuild the strip from its first
     * button.
     */
    public void resetCandidateWindow() { collapseExpandedCandidates(); segmentStripCount = 0; renderedCandidates = null; }
}
