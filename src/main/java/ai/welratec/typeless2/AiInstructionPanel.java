/*
 * Shows an in-keyboard panel where the user types an AI instruction, temporarily pointing the
 * keyboard's input connection at a private EditText instead of the app's field. The constructor
 * snapshots the host's connection, composition, selection and keyboard mode, then clears the
 * host's composition state, builds the views and installs a wrapper connection. close() undoes
 * this, restoring the saved composition only when the same external field is still current and
 * otherwise finishing it. While the panel is open, externalSelection() follows the app field's
 * selection and commits the saved composition once the cursor leaves it.
 */
package ai.welratec.typeless2;

import android.content.res.Configuration;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.Iterator;
import java.util.List;

final class AiInstructionPanel {
    public final VoiceImeService host;
    /**
     * The app field's connection, given back to the host in close.
     */
    final InputConnection external;
    /**
     * Compared with the host's epoch in close to tell whether the same field is still active.
     */
    final long epoch;
    public final VoiceImeService.KeyboardMode savedKeyboardMode;
    final LinearLayout panel;
    final EditText input;
    final String composing;
    final int origin;
    final InputConnection composingConnection;
    final long generation;
    /**
     * Updated by externalSelection while the panel is open, then copied back to the host in close.
     */
    public int selectionStart;
    public int selectionEnd;
    /**
     * True while the saved composition is neither restored nor finished; cleared before each
     * finishComposingText call so the commit happens once.
     */
    public boolean composingActive;

    public AiInstructionPanel(VoiceImeService host) {
        this.host = host;
        this.external = host.activeConnection;
        this.epoch = host.epoch;
        this.composing = host.composingText;
        this.origin = host.compositionOrigin;
        this.composingConnection = host.composingConnection;
        this.generation = host.compositionGeneration;
        this.selectionStart = host.localSelectionStart;
        this.selectionEnd = host.localSelectionEnd;
        // A composition counts only with both a connection and non-empty text.
        this.composingActive = this.composingConnection != null && !this.composing.isEmpty();
        this.savedKeyboardMode = host.keyboardMode;
        // Everything above is snapshotted before the host state below is cleared. Reversing the
        // order would save the cleared values.
        host.cancelPendingSpace();
        host.keys.stopDeleteRepeat();
        if (host.lingxi != null) {
            host.lingxi.cancel("ai_instruction");
        }

        host.composingConnection = null;
        host.composingText = "";
        host.compositionOrigin = -1;
        host.textComposition = false;
        host.clearManualComposition();
        host.resetEnglish();
        host.reviews.typedSentence.reset();
        host.clearVoiceReview();
        host.clearChineseReview();
        this.panel = host.column();
        host.stylePanel(this.panel);
        boolean landscape = host.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Compact below 650dp of screen height. Landscape padding is applied afterwards, so it
        // overrides the compact padding.
        boolean compact = host.getResources().getConfiguration().screenHeightDp < 650;
        if (compact) {
            this.panel.setPadding(host.dp(8), host.dp(4), host.dp(8), host.dp(4));
        }

        if (landscape) {
            this.panel.setPadding(host.dp(8), 0, host.dp(8), 0);
        }

        host.addPanelHeader(this.panel, host.getString(R.string.ime_ai_title), new VoiceImeActionRunnable(this.host, 0));
        // Relies on addPanelHeader placing the header as the panel's first child.
        LinearLayout header = (LinearLayout) this.panel.getChildAt(0);
        if (compact) {
            header.getLayoutParams().height = host.dp(32);
        }

        this.input = new EditText(host) {
            @Override
            public void onSelectionChanged(int selStart, int selEnd) {
                super.onSelectionChanged(selStart, selEnd);
                host.postMain(new MultiTaskRunnable(this, host, 1));
            }
        };
        this.input.setTextColor(host.TEXT);
        this.input.setHintTextColor(host.MUTED);
        this.input.setBackground(host.inputBackground());
        this.input.setPadding(host.dp(12), host.dp(compact ? 6 : 12), host.dp(12), host.dp(compact ? 6 : 12));
        this.input.setHighlightColor(host.palette.SECONDARY);
        // getTextCursorDrawable exists only from API 29; the drawable is mutated so the tint does
        // not touch other fields sharing it.
        if (Build.VERSION.SDK_INT >= 29 && this.input.getTextCursorDrawable() != null) {
            this.input.getTextCursorDrawable().mutate().setTint(host.ACCENT_LABEL);
        }

        this.input.setTextSize(15.0F);
        this.input.setSingleLine(false);
        this.input.setMaxLines(2);
        this.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // This keyboard supplies the input itself, so focusing the field must not request a soft
        // keyboard.
        this.input.setShowSoftInputOnFocus(false);
        // Caps the instruction at 600 characters.
        this.input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(600)});
        this.input.setHint(host.getString(compact ? R.string.ime_ai_compact_hint : R.string.ime_ai_instruction));
        this.input.setContentDescription(host.getString(R.string.ime_ai_instruction));
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, host.dp(compact ? 48 : 80));
        inputParams.bottomMargin = host.dp(compact ? 4 : 8);
        this.panel.addView(this.input, inputParams);
        // Each saved instruction becomes a chip that runs a task carrying its text.
        List<String> instructionHistory = AiInstructionHistory.load(host);
        if (!instructionHistory.isEmpty()) {
            ViewGroup row = host.row();
            Iterator<String> iterator = instructionHistory.iterator();

            while (iterator.hasNext()) {
                String instructionText = iterator.next();
                Button item = host.compactMenuAction(instructionText, host.getString(R.string.ime_ai_recent) + instructionText, new MultiTaskRunnable(this, instructionText, 0));
                item.setMaxWidth(host.dp(180));
                item.setPadding(host.dp(compact ? 6 : 12), 0, host.dp(compact ? 6 : 12), 0);
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, host.dp(32));
                itemParams.setMarginEnd(host.dp(compact ? 4 : 8));
                row.addView(item, itemParams);
            }

            HorizontalScrollView historyScroll = new HorizontalScrollView(host);
            historyScroll.setHorizontalScrollBarEnabled(false);
            historyScroll.addView(row);
            LinearLayout.LayoutParams historyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            historyParams.bottomMargin = host.dp(compact ? 4 : 8);
            // In landscape the title shrinks to its content and the history row takes the rest of
            // the header, giving up a separate row to save height.
            if (landscape) {
                header.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                header.addView(historyScroll, 1, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F));
            } else {
                this.panel.addView(historyScroll, historyParams);
            }
        }

        ViewGroup actions = host.row();
        // Send hands off to textEdit.sendAiInstruction, which reads the instruction through the
        // connection installed below.
        Button send = host.compactMenuAction(host.getString(R.string.ime_ai_send), host.getString(R.string.ime_ai_send), this.host.textEdit::sendAiInstruction);
        Button cancel = host.compactMenuAction(host.getString(R.string.ime_text_016), host.getString(R.string.ime_ai_cancel), new VoiceImeActionRunnable(this.host, 1));
        send.setBackground(host.pressable(host.ACCENT, host.dp(20)));
        send.setTextColor(host.ACCENT_TEXT);
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(0, host.dp(40), 1.0F);
        sendParams.setMarginEnd(host.dp(8));
        actions.addView(send, sendParams);
        cancel.setBackground(host.pressable(host.palette.SECONDARY, host.dp(20)));
        actions.addView(cancel, new LinearLayout.LayoutParams(0, host.dp(40), 1.0F));
        // In landscape the input leaves its own row and shares one line with the actions, which
        // are fixed at 220dp.
        if (landscape) {
            this.panel.removeView(this.input);
            ViewGroup composer = host.row();
            composer.addView(this.input, new LinearLayout.LayoutParams(0, host.dp(40), 1.0F));
            LinearLayout.LayoutParams horizontalControlsParams = new LinearLayout.LayoutParams(host.dp(220), host.dp(40));
            horizontalControlsParams.setMarginStart(host.dp(8));
            composer.addView(actions, horizontalControlsParams);
            this.panel.addView(composer);
        } else {
            this.panel.addView(actions);
        }

        LinearLayout.LayoutParams panelParams = host.panelLayout(LinearLayout.LayoutParams.WRAP_CONTENT);
        panelParams.topMargin = panelParams.bottomMargin = host.dp(compact ? 4 : 8);
        if (landscape) {
            panelParams.topMargin = panelParams.bottomMargin = 0;
        }

        // The panel goes just above keyArea. The candidate panel is then removed and reinserted at
        // keyArea's new index, so the order ends as panel, candidates, keys.
        host.keyboardRoot.addView(this.panel, host.keyboardRoot.indexOfChild(host.keyArea), panelParams);
        View candidatePanel = host.candidates.expandedCandidatePanel;
        ViewGroup.LayoutParams candidateParams = candidatePanel.getLayoutParams();
        host.keyboardRoot.removeView(candidatePanel);
        host.keyboardRoot.addView(candidatePanel, host.keyboardRoot.indexOfChild(host.keyArea), candidateParams);
        EditorInfo editor = new EditorInfo();
        // onCreateInputConnection fills editor for this field; imeOptions and packageName are
        // overwritten afterwards, so their values come from the lines below.
        InputConnection base = this.input.onCreateInputConnection(editor);
        // Key events from the keyboard go straight to the instruction field.
        InputConnection inner = new InputConnectionWrapper(base, false) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                return input.dispatchKeyEvent(event);
            }
        };
        // The action reported for this field is Send, and personalized learning is turned off for
        // instruction text.
        editor.imeOptions = EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
        editor.packageName = host.getPackageName();
        host.textEdit.instructionInfo = editor;
        host.textEdit.instructionConnection = inner;
        // From here on, host typing reaches the instruction field. The local selection starts at 0
        // because the new field is empty.
        host.activeConnection = inner;
        host.localSelectionEnd = host.localSelectionStart = 0;
        this.input.requestFocus();
        host.renderCandidates();
        host.updateUi();
    }

    /**
     * Detaches the instruction connection before handing the external connection back. The
     * selection restored is the last one seen by externalSelection, not the one captured at open.
     */
    public void close() {
        this.host.keys.stopDeleteRepeat();
        this.host.cancelPendingSpace();
        this.host.clearManualComposition();
        this.host.resetEnglish();
        this.host.textEdit.instructionConnection = null;
        this.host.textEdit.instructionInfo = null;
        this.host.keyboardRoot.removeView(this.panel);
        this.host.activeConnection = this.external;
        this.host.localSelectionStart = this.selectionStart;
        this.host.localSelectionEnd = this.selectionEnd;
        this.host.keyboardMode = this.savedKeyboardMode;
        this.host.keys.rebuildManualKeys();
        // Restore the saved composition only if the same external field is still active.
        if (this.composingActive && this.host.epoch == this.epoch && this.external == this.host.externalInputConnection()) {
            this.host.composingText = this.composing;
            this.host.composingConnection = this.composingConnection;
            this.host.compositionOrigin = this.origin;
            this.host.compositionGeneration = this.generation;
            this.host.textComposition = true;
        } else if (this.composingActive) {
            // If the field changed, the saved text is committed on its own connection; a failing
            // connection does not stop close.
            this.composingActive = false;

            try {
                this.composingConnection.finishComposingText();
            } catch (RuntimeException ignored) {
            }
        }

        this.host.reviews.typedSentence.reset();
        this.host.renderCandidates();
        this.host.updateUi();
    }

    /**
     * Example: origin 10 and "abc" give an old candidate end of 13. If the app still reports
     * 10..13 and the cursor moves to 5..5, or it reports no composition while the old cursor sat
     * at 13..13, the composition is finished. Either way, the new selection is then recorded.
     */
    public void externalSelection(int oldStart, int oldEnd, int newStart, int newEnd, int candidateStart, int candidateEnd) {
        int oldCandidateEnd = this.origin < 0 ? -1 : this.origin + this.composing.length();
        // Commit the saved composition once the external cursor moves away from it or the composition is dropped.
        if (this.composingActive && (candidateStart >= 0 && candidateStart == this.origin && candidateEnd == oldCandidateEnd && (newStart != oldCandidateEnd || newEnd != oldCandidateEnd) || candidateStart < 0 && oldCandidateEnd >= 0 && oldStart == oldCandidateEnd && oldEnd == oldCandidateEnd) && this.composingActive) {
            this.composingActive = false;

            try {
                this.composingConnection.finishComposingText();
            } catch (RuntimeException ignored) {
            }
        }

        this.selectionStart = newStart;
        this.selectionEnd = newEnd;
    }

    /**
     * Replaces the current selection with the dictated text. A missing selection (-1) is clamped
     * to 0, so the text is then inserted at the start.
     */
    public void insertDictation(String text) {
        Editable editable = this.input.getText();
        int start = Math.max(0, Math.min(this.input.getSelectionStart(), this.input.getSelectionEnd()));
        int end = Math.max(0, Math.max(this.input.getSelectionStart(), this.input.getSelectionEnd()));
        editable.replace(start, end, text);
    }

    /**
     * Hardware keys go to the EditText's own handlers rather than through the wrapper connection.
     */
    public boolean keyDown(int code, KeyEvent event) {
        return this.input.onKeyDown(code, event);
    }

    public boolean keyUp(int code, KeyEvent event) {
        return this.input.onKeyUp(code, event);
    }
}
