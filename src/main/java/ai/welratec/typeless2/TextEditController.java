/*
 * Runs three editing actions for the input method: sending the selection, composition or last
 * dictated range to a remote AI edit and writing the reply back; showing the last dictation's raw
 * transcript with copy and restore buttons; and undoing the last recorded text edit. An AI edit
 * goes from showAiInput, which captures a target, to sendAiInstruction, which queues runAiEdit on
 * aiWorker. The worker posts its status, result or failure back to the main thread, where
 * applyAiResult or handleAiFailure acts only if aiRequest still holds that same request. Writes
 * and undo records go through textEdits, keyed by textEditField.
 */
package ai.welratec.typeless2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

// Groups AI editing, raw transcript restoration, and the precise manual-edit undo
// surface. All mutations revalidate the input connection, request epoch, selection,
// and internally captured text snapshot before touching the editor.
final class TextEditController {
    /**
     * A single worker thread, so AI edits never run concurrently and never block the main thread;
     * if it refuses a task, sendAiInstruction rolls the request back.
     */
    final ExecutorService aiWorker = Executors.newSingleThreadExecutor();
    /**
     * Holds the undo record for the latest applied edit; its canUndo gates both undoTextEdit and
     * the speech case in hasAiTarget.
     */
    final TextEditTransaction textEdits = new TextEditTransaction();
    private final VoiceImeService host;
    RemoteSpeechStatus aiStatus = new RemoteSpeechStatus();
    /**
     * The one live AI request, or null. Callbacks compare against it by identity, so results from
     * a cancelled or superseded request are dropped.
     */
    Network.Request aiRequest;
    LinearLayout rawPanel;
    AiInstructionPanel instructionPanel;
    /**
     * True from sendAiInstruction until the result, failure or cancel; it blocks opening another
     * instruction panel or sending again.
     */
    boolean aiInProgress;
    InputConnection instructionConnection;
    EditorInfo instructionInfo;
    /**
     * The four fields below are captured by showAiInput and nulled by hideAiInput, so
     * sendAiInstruction copies them to locals before closing the panel.
     */
    private AiEditTarget aiTarget;
    private InputConnection aiConnection;
    private long aiEpoch;
    private TextEditTransaction.Target aiRangeTarget;
    final List<Button> editButtons = new ArrayList<>();

    public TextEditController(VoiceImeService host) {
        this.host = host;
    }

    /**
     * Re-reads the pending segment's range at 0, 80, 240 and 800 ms, so an editor that reports its
     * text late is still picked up. Each run checks the epoch captured here, so a run after a
     * field change does nothing.
     */
    public void refreshPendingSpeechRange() {
        LastSpeechSegment segment = host.lastSpeechSegment;
        if (segment == null || !segment.awaitingEditor()) {
            return;
        }
        long epoch = host.epoch;
        for (int delay : new int[]{0, 80, 240, 800}) {
            host.postMainDelayed(() -> runPendingSpeechRangeRefresh(epoch, segment), delay);
        }
    }

    /**
     * Static forwarder that takes the controller explicitly and calls the private instance method.
     */
    static void runPendingSpeechRangeRefresh(TextEditController c, long epoch, LastSpeechSegment segment) { c.runPendingSpeechRangeRefresh(epoch, segment); }

    private void runPendingSpeechRangeRefresh(long epoch, LastSpeechSegment segment) {
        // Skipped once the service is destroyed, the input view is inactive, the AI panel is open,
        // the epoch has moved, the segment was replaced or it no longer awaits the editor; the
        // range returned by current is not used here.
        if (!host.destroyed && host.inputViewActive && instructionPanel == null
                && host.epoch == epoch && host.lastSpeechSegment == segment
                && segment.awaitingEditor()) {
            segment.current(host.currentSpeechEditor(host.activeConnection), host.localSelectionStart);
        }
    }

    /**
     * A selection counts only when both ends are set and differ, so 3..3 is a cursor. Composing
     * text counts only on the active connection. The speech case also needs an undo record or a
     * raw transcript.
     */
    public boolean hasAiTarget() {
        boolean selection = host.localSelectionStart >= 0 && host.localSelectionEnd >= 0
                && host.localSelectionStart != host.localSelectionEnd;
        boolean composing = host.composingConnection == host.activeConnection
                && !host.composingText.isEmpty();
        LastSpeechSegment speech = host.lastSpeechSegment;
        return AiEditTarget.available(selection, composing,
                speech != null && speech.cachedRange() != null
                        && (textEdits.canUndo() || host.hasRawTranscript()));
    }

    /**
     * aiRequest is cleared before cancel, so any callback already posted for this request fails
     * its identity check.
     */
    public void cancelAiEdit() {
        Network.Request request = aiRequest;
        aiRequest = null;
        aiInProgress = false;
        if (request != null) request.cancel();
    }

    /**
     * Undo runs only for the current field with dictation idle and a record present. Text
     * composition is ended before the undo reads the editor.
     */
    public void undoTextEdit() {
        if (!host.isCurrent(host.epoch, host.activeConnection)
                || host.dictation.state != DictationSession.State.IDLE || !textEdits.canUndo()) {
            return;
        }
        host.finishTextComposition();
        TextEditTransaction.Outcome outcome = textEdits.undo(
                host.currentSpeechEditor(host.activeConnection), textEditField(),
                host.localSelectionStart, host.localSelectionEnd);
        if (outcome == TextEditTransaction.Outcome.REJECTED) {
            host.setStatus(host.getString(R.string.ime_text_079));
        } else {
            host.clearVoiceReview();
            host.clearSpeechChoices();
            host.lastSpeechSegment = null;
            host.setStatus(outcome == TextEditTransaction.Outcome.APPLIED
                    ? host.getString(R.string.ime_text_080) : host.getString(R.string.ime_text_081));
        }
        host.updateUi();
    }

    /**
     * Needs the current field, idle dictation, a last dictation and a raw transcript. Open panels
     * and pending composition are closed first so the snapshot below sees settled text.
     */
    public void showRawTranscript() {
        if (!host.isCurrent(host.epoch, host.activeConnection)
                || host.dictation.state != DictationSession.State.IDLE
                || host.lastDictation == null || !host.hasRawTranscript()) {
            return;
        }
        hideRawPanel();
        host.cancelPendingSpace();
        host.finishManualComposition();
        String rawText = host.lastDictation.rawText;
        long epoch = host.epoch;
        InputConnection connection = host.activeConnection;
        InputConnection speechEditor = host.currentSpeechEditor(connection);
        TextEditTransaction.Target captured = TextEditTransaction.capture(speechEditor,
                textEditField(), host.localSelectionStart, host.localSelectionEnd,
                host.lastSpeechSegment);
        LastSpeechSegment speechSegment = host.lastSpeechSegment;
        LastSpeechSegment.Range range = speechSegment == null ? null
                : speechSegment.current(speechEditor, host.localSelectionStart);
        // Restore is allowed only when the transaction snapshot and the segment's current range
        // agree on both ends: 10..24 against 10..24 keeps the target, 10..25 drops it to null.
        TextEditTransaction.Target target = captured != null && range != null
                && captured.start == range.start && captured.end == range.end ? captured : null;

        LinearLayout panel = host.column();
        host.stylePanel(panel);
        host.addPanelHeader(panel, host.getString(R.string.ime_text_023), this::hideRawPanel);
        ScrollView scroll = new ScrollView(host);
        TextView preview = new TextView(host);
        preview.setText(rawText);
        preview.setTextColor(host.TEXT);
        preview.setTextSize(15);
        preview.setPadding(0, host.dp(10), 0, host.dp(10));
        scroll.addView(preview);
        // Weight 1 with zero height lets the transcript scroll fill whatever height is left above
        // the note and buttons.
        panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        TextView note = new TextView(host);
        note.setText(host.getString(target == null ? R.string.ime_text_036
                : R.string.ime_text_037));
        note.setTextColor(host.MUTED);
        note.setTextSize(13);
        panel.addView(note);
        LinearLayout actions = new LinearLayout(host);
        Button copy = host.compactMenuAction(host.getString(R.string.ime_text_038),
                host.getString(R.string.ime_text_039), null);
        Button restore = host.compactMenuAction(host.getString(R.string.ime_text_040),
                host.getString(R.string.ime_text_041), null);
        restore.setTextColor(host.ACCENT_TEXT);
        restore.setBackground(host.pressable(host.ACCENT, host.dp(20)));
        // Both buttons get weight 1 at 48dp, so they split the row equally.
        for (Button button : new Button[]{copy, restore}) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, host.dp(48), 1);
            lp.leftMargin = lp.rightMargin = host.dp(3);
            actions.addView(button, lp);
        }
        panel.addView(actions);
        copy.setOnClickListener(v -> {
            onRawCopyClicked(epoch, connection, rawText, note, v);
        });
        // Restore stays disabled without a verified target, or when the raw text already equals
        // the text in that range.
        restore.setEnabled(target != null && !rawText.equals(target.text));
        restore.setOnClickListener(v -> {
            // The panel can stay open while the field changes, so the epoch and connection
            // captured at open time are checked again and a stale panel just closes.
            if (!host.isCurrent(epoch, connection)
                    || host.dictation.state != DictationSession.State.IDLE) {
                hideRawPanel();
                return;
            }
            TextEditTransaction.Outcome outcome = textEdits.apply(
                    host.currentSpeechEditor(connection), textEditField(), target, rawText,
                    host.localSelectionStart, host.localSelectionEnd);
            if (outcome == TextEditTransaction.Outcome.REJECTED) {
                restore.setEnabled(false);
                note.setText(host.getString(R.string.ime_text_044));
                return;
            }
            host.clearVoiceReview();
            host.clearSpeechChoices();
            // The caret moves to the end of the restored text: target.start 10 with a 7-character
            // transcript gives 17. A new speech segment is then started there and its range
            // refresh is scheduled.
            host.localSelectionStart = host.localSelectionEnd = target.start + rawText.length();
            host.lastSpeechSegment = LastSpeechSegment.begin(
                    host.currentSpeechEditor(connection), target.start, rawText,
                    host.localSelectionEnd);
            refreshPendingSpeechRange();
            hideRawPanel();
            host.setStatus(outcome == TextEditTransaction.Outcome.APPLIED
                    ? host.getString(R.string.ime_text_045)
                    : host.getString(R.string.ime_text_046));
            host.updateUi();
        });
        // The panel is at least 250dp tall, or as tall as the key area it replaces; hideRawPanel
        // makes the key area visible again.
        int height = Math.max(host.dp(250), host.keyArea.getHeight());
        host.keyboardRoot.addView(panel, host.panelLayout(height));
        host.keyArea.setVisibility(View.GONE);
        rawPanel = panel;
    }

    static void onRawCopyClicked(TextEditController controller, long epoch, InputConnection connection,
                                 String rawText, TextView note, View copyButton) {
        controller.onRawCopyClicked(epoch, connection, rawText, note, copyButton);
    }

    private void onRawCopyClicked(long epoch, InputConnection connection, String rawText,
                                  TextView note, View copyButton) {
        // If the field changed since the panel opened, it closes without copying. When no
        // clipboard service exists, nothing is copied but the note is still updated.
        if (!host.isCurrent(epoch, connection)) {
            hideRawPanel();
            return;
        }
        ClipboardManager clipboard =
                (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(
                    host.getString(R.string.ime_text_042), rawText));
        }
        note.setText(host.getString(R.string.ime_text_043));
    }

    /**
     * Opens only in an editable, non-password field with idle dictation, no AI edit running, no
     * panel open and a target available. When lingxi.defer returns true, this call stops and hands
     * itself over as the callback.
     */
    public void showAiInput() {
        if (!host.canEdit() || host.passwordField
                || host.dictation.state != DictationSession.State.IDLE
                || aiInProgress || instructionPanel != null || !hasAiTarget()) {
            return;
        }
        LingxiController lingxi = host.lingxi;
        if (lingxi != null && lingxi.defer(true, this::showAiInput)) {
            return;
        }
        hideRawPanel();
        host.cancelPendingSpace();
        aiConnection = host.activeConnection;
        aiEpoch = host.epoch;
        aiTarget = host.keys.projectAiTarget(AiEditTarget.capture(aiConnection,
                host.localSelectionStart, host.localSelectionEnd,
                host.composingConnection != null ? host.composingText : "",
                host.compositionOrigin, host.compositionGeneration));
        aiRangeTarget = null;
        // For a non-text composition, the candidate is confirmed and the committed preview becomes
        // a range from the composition origin. Origin 5 with a 3-character preview gives 5..8, and
        // origin -1 gives -1..-1. It aborts if composing text remains or the preview is empty or
        // phonetic.
        if (aiTarget.kind == AiEditTarget.Kind.COMPOSING && !host.textComposition) {
            int start = host.compositionOrigin;
            host.candidates.confirmFromBar();
            BopomofoEngine.Snapshot snapshot = host.bopomofoSnapshot;
            String preview = snapshot == null ? "" : snapshot.committed;
            if (!host.composingText.isEmpty() || preview.isEmpty()
                    || PhoneticPreedit.containsPhonetic(preview)) {
                return;
            }
            aiTarget = new AiEditTarget(AiEditTarget.Kind.RANGE, preview, start,
                    start < 0 ? -1 : start + preview.length(), host.compositionGeneration);
        } else if (aiTarget.kind == AiEditTarget.Kind.CURSOR
                && host.lastSpeechSegment != null) {
            LastSpeechSegment.Range range = host.lastSpeechSegment.current(aiConnection,
                    host.localSelectionStart);
            if (range != null) {
                aiTarget = new AiEditTarget(AiEditTarget.Kind.RANGE, range.text, range.start,
                        range.end, host.compositionGeneration);
            }
        }
        // A leftover cursor or empty text means there is nothing to edit, so the capture is
        // dropped and the AI buttons are refreshed.
        if (aiTarget.kind == AiEditTarget.Kind.CURSOR || aiTarget.text.isEmpty()) {
            aiTarget = null;
            aiConnection = null;
            host.updateAiButtons();
            return;
        }
        // Range targets also keep a transaction snapshot, which replaceAiTarget later hands to
        // textEdits.apply.
        if (aiTarget.kind == AiEditTarget.Kind.RANGE) {
            aiRangeTarget = TextEditTransaction.captureRange(aiConnection, textEditField(),
                    aiTarget.start, aiTarget.end, host.localSelectionStart,
                    host.localSelectionEnd);
        }
        instructionPanel = new AiInstructionPanel(host);
        host.updateUi();
    }

    /**
     * The panel field is nulled first. A running dictation, such as one filling the instruction
     * box, is cancelled with its ticker, and every captured target field is cleared.
     */
    public void hideAiInput() {
        AiInstructionPanel panel = instructionPanel;
        if (panel == null) return;
        instructionPanel = null;
        if (host.dictation.state != DictationSession.State.IDLE) {
            host.main.removeCallbacks(host.ticker);
            host.dictation.cancel();
        }
        panel.close();
        aiTarget = null;
        aiConnection = null;
        aiRangeTarget = null;
    }

    /**
     * Detaches the panel from its parent. The key area is made visible even when no panel was
     * open.
     */
    public void hideRawPanel() {
        if (rawPanel != null) {
            ViewParent parent = rawPanel.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(rawPanel);
            rawPanel = null;
        }
        if (host.keyArea != null) host.keyArea.setVisibility(View.VISIBLE);
    }

    /**
     * It returns early with no panel, an edit in progress, dictation running, or when lingxi
     * defers it; a deferred call is retried through the passed callback.
     */
    public void sendAiInstruction() {
        if (instructionPanel == null || aiInProgress
                || host.dictation.state != DictationSession.State.IDLE
                || (host.lingxi != null && host.lingxi.defer(true,
                this::sendAiInstruction))) return;
        host.finishManualComposition();
        String instruction = instructionPanel.input.getText().toString().trim();
        // An empty instruction leaves the panel open and shows a prompt instead of sending.
        if (instruction.isEmpty()) {
            host.setStatus(host.getString(R.string.ime_ai_instruction));
            return;
        }
        AiInstructionHistory.remember(host, instruction);
        AiEditTarget target = aiTarget;
        TextEditTransaction.Target range = aiRangeTarget;
        InputConnection connection = aiConnection;
        long epoch = aiEpoch;
        // hideAiInput nulls the captured fields, which is why they were copied into locals just
        // above.
        hideAiInput();
        Network.Request request = new Network.Request(host.getApplicationContext());
        // aiRequest is set before the task is queued, so even a very fast result passes its
        // identity check.
        aiRequest = request;
        aiInProgress = true;
        aiStatus = new RemoteSpeechStatus().update(SpeechEndpoints.Route.RELAY,
                new RemoteSpeechStatus.Fields(null));
        host.setStatus(aiStatus.label(host::getString));
        host.updateUi();
        try {
            aiWorker.execute(() -> runAiEdit(target, instruction, request,
                    connection, epoch, range));
        } catch (RejectedExecutionException error) {
            cancelAiEdit();
            host.showError(host.getString(R.string.ime_ai_failed));
            host.updateUi();
        }
    }

    static void runAiEdit(TextEditController c, AiEditTarget target, String instruction, Network.Request request, InputConnection connection, long epoch, TextEditTransaction.Target range) { c.runAiEdit(target, instruction, request, connection, epoch, range); }

    /**
     * Runs on aiWorker, where TranslationClient.edit may block. Status updates, the output and any
     * exception are all posted to the main thread, where the aiRequest check decides whether they
     * still matter.
     */
    private void runAiEdit(AiEditTarget target, String instruction, Network.Request request,
                           InputConnection connection, long epoch,
                           TextEditTransaction.Target range) {
        try {
            String output = TranslationClient.edit(target.text, instruction, request,
                    status -> host.postMain(() -> onAiStatusChanged(request, status)));
            host.postMain(() -> applyAiResult(request, target, connection, epoch,
                    output, range));
        } catch (Exception failure) {
            host.postMain(() -> handleAiFailure(request, failure));
        }
    }

    static void onAiStatusChanged(TextEditController c, Network.Request request, RemoteSpeechStatus status) { c.onAiStatusChanged(request, status); }

    /**
     * Status from a request that is no longer aiRequest is ignored, so an old call cannot
     * overwrite the current label.
     */
    private void onAiStatusChanged(Network.Request request, RemoteSpeechStatus status) {
        if (aiRequest != request) return;
        aiStatus = status;
        host.setStatus(status.label(host::getString));
    }

    /**
     * Static forwarder whose argument order differs from the instance method: output comes before
     * request here.
     */
    static void applyAiEdit(TextEditController c, AiEditTarget target, String output, Network.Request request, InputConnection connection, long epoch, TextEditTransaction.Target range) { c.applyAiResult(request, target, connection, epoch, output, range); }

    private void applyAiResult(Network.Request request, AiEditTarget target,
                               InputConnection connection, long epoch, String output,
                               TextEditTransaction.Target range) {
        // Request state is cleared before applying. If the text cannot be placed, the output goes
        // to the clipboard instead of being discarded.
        if (aiRequest != request) return;
        aiRequest = null;
        aiInProgress = false;
        if (replaceAiTarget(target, connection, epoch, output, range)) {
            host.setStatus(host.getString(R.string.ime_ai_applied));
        } else {
            copyAiResult(output);
        }
        host.updateUi();
    }

    private boolean replaceAiTarget(AiEditTarget target, InputConnection connection,
                                    long epoch, String output,
                                    TextEditTransaction.Target range) {
        // Writes only when the epoch and connection are still current and the connection is the
        // external editor's.
        if (!host.isCurrent(epoch, connection) || connection != host.externalInputConnection()) {
            return false;
        }
        int replacementStart = target.start;
        // The undo snapshot is taken before any write, so an undo restores the text as it was
        // before the AI output.
        TextEditTransaction.Target undoTarget = TextEditTransaction.captureRange(connection,
                textEditField(), target.start, target.end, host.localSelectionStart,
                host.localSelectionEnd);
        boolean committed;
        try {
            // A selection must be unchanged since capture. Displayed composition is finished
            // first, then commitText replaces the selected text.
            if (target.kind == AiEditTarget.Kind.SELECTION) {
                AiEditTarget current = AiEditTarget.capture(connection, host.localSelectionStart,
                        host.localSelectionEnd, "", -1, host.compositionGeneration);
                if (!target.sameSelection(current)) return false;
                if (host.composingConnection != null) host.keys.finishDisplayedComposition();
                committed = connection.commitText(output, 1);
            } else if (target.kind == AiEditTarget.Kind.COMPOSING) {
                // The composition must match the capture exactly: same connection, generation,
                // origin and text. Otherwise the user has typed since and the edit is abandoned.
                if (host.composingConnection != connection
                        || host.compositionGeneration != target.compositionGeneration
                        || host.compositionOrigin != target.start
                        || !host.composingText.equals(target.sourceText)) return false;
                committed = host.setTextComposition(connection, output, replacementStart);
                if (!committed) host.finishTextComposition();
            } else if (target.kind == AiEditTarget.Kind.RANGE) {
                // The editor's text at the range must still equal the sent source text. The apply
                // uses the snapshot taken when the panel opened.
                if (undoTarget == null || !undoTarget.text.equals(target.sourceText)) return false;
                TextEditTransaction.Outcome outcome = textEdits.apply(connection, textEditField(),
                        range, output, host.localSelectionStart, host.localSelectionEnd);
                committed = outcome != TextEditTransaction.Outcome.REJECTED;
            } else {
                // The cursor case inserts only when AiEditTarget allows it, nothing is composing,
                // and a fresh capture still shows a cursor.
                if (!AiEditTarget.insertAtCursorWhenNoTarget()
                        || !host.composingText.isEmpty()) return false;
                AiEditTarget cursor = AiEditTarget.capture(connection,
                        host.localSelectionStart, host.localSelectionEnd, "", -1,
                        host.compositionGeneration);
                if (cursor.kind != AiEditTarget.Kind.CURSOR) return false;
                replacementStart = cursor.start;
                committed = connection.commitText(output, 1);
            }
        } catch (RuntimeException ignored) {
            // Treat a failed IPC call as unknown app state: do not discard the result.
            return false;
        }
        // A write that returned true still has to be read back. For a selection, an unconfirmed
        // read-back counts as failure because editorCursor is false.
        if (!committed
                || !replacementAcknowledged(connection, replacementStart, output,
                target.kind != AiEditTarget.Kind.SELECTION)) {
            if (target.kind == AiEditTarget.Kind.COMPOSING) host.finishTextComposition();
            return false;
        }
        // The caret is put after the output: start 12 with a 5-character output gives 17. A
        // negative start leaves the local selection unchanged.
        if (replacementStart >= 0) {
            host.localSelectionStart = host.localSelectionEnd =
                    replacementStart + output.length();
        }
        host.clearVoiceReview();
        host.clearChineseReview();
        host.clearSpeechChoices();
        host.lastSpeechSegment = null;
        // Records the pre-edit snapshot, the output and the original text, so undoTextEdit can
        // reverse this replacement.
        textEdits.remember(connection, textEditField(), undoTarget, output,
                host.localSelectionEnd, target.text);
        host.showTemporaryPills();
        host.renderCandidates();
        return true;
    }

    /**
     * Confirms placement in three steps. First it checks the full, non-partial extracted text at
     * the offset, then the text just before the cursor, and finally it returns editorCursor if
     * neither read works.
     */
    private boolean replacementAcknowledged(InputConnection connection, int start, String output,
                                            boolean editorCursor) {
        try {
            ExtractedTextRequest request = new ExtractedTextRequest();
            request.hintMaxChars = 8192;
            ExtractedText extracted = connection.getExtractedText(request, 0);
            if (extracted != null && extracted.text != null
                    && extracted.partialStartOffset < 0 && extracted.partialEndOffset < 0
                    && start >= extracted.startOffset) {
                // Window offset 1000, start 1010 and a 4-character output compare the window's
                // characters 10..14.
                int local = start - extracted.startOffset;
                int end = local + output.length();
                if (end <= extracted.text.length()) {
                    return output.contentEquals(extracted.text.subSequence(local, end));
                }
                // A bounded hint cannot prove placement in a larger document. Falling
                // through to editor-local text must not accept a stale ExtractedText.
                if (extracted.text.length() < request.hintMaxChars) return false;
            }
        } catch (RuntimeException ignored) {
            // Extracted text is not every app's reliable acknowledgement channel.
        }
        try {
            CharSequence before = connection.getTextBeforeCursor(output.length(), 0);
            if (before != null) return output.contentEquals(before);
        } catch (RuntimeException ignored) {
            // Fall back only to the editor-local acknowledgement below.
        }
        // Reached only when neither read gave an answer, so the caller's editorCursor flag
        // decides.
        return editorCursor;
    }

    public void copyAiResult(String output) {
        ClipboardManager clipboard =
                (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            host.setStatus(host.getString(R.string.ime_ai_copy_failed));
        } else {
            try {
                clipboard.setPrimaryClip(ClipData.newPlainText(
                        host.getString(R.string.ime_ai), output));
                host.setStatus(host.getString(R.string.ime_ai_copied));
            } catch (RuntimeException copyFailure) {
                host.setStatus(host.getString(R.string.ime_ai_copy_failed));
            }
        }
    }

    /**
     * Joins the field id with the epoch, so the key changes whenever the epoch changes, even in
     * the same field.
     */
    public String textEditField() {
        return host.textEditFieldId + ":" + host.epoch;
    }

    static void handleAiFailure(TextEditController c, Network.Request request, Exception failure) { c.handleAiFailure(request, failure); }

    /**
     * Ignored for a superseded request. A request-limit failure shows its own message; any other
     * failure shows the generic error.
     */
    private void handleAiFailure(Network.Request request, Exception failure) {
        if (aiRequest != request) return;
        aiRequest = null;
        aiInProgress = false;
        host.showError(failure instanceof SpeechRequestLimits.Exceeded
                ? failure.getMessage() : host.getString(R.string.ime_ai_failed));
        host.updateUi();
    }
}
