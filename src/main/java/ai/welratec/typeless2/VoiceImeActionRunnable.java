/*
 * Runnable bound to one VoiceImeService that performs the action chosen by its kind each time it
 * runs, so the service can pass one class wherever a Runnable is needed instead of writing one
 * class per action. It reads the service's live fields, so each run sees the service's state at
 * that moment.
 */
package ai.welratec.typeless2;

/**
 * Kinds 0 to 15 each map to one service action; any kind above 15 expires the toolbar notice.
 */
public final class VoiceImeActionRunnable implements Runnable {
    public final int kind;
    public final VoiceImeService service;
    public VoiceImeActionRunnable(VoiceImeService service, int kind) { this.kind = kind; this.service = service; }

    @Override
    public final void run() {
        switch (this.kind) {
            // Hides the AI input, then redraws; updateUi runs last so the screen reflects the
            // hidden state.
            case 0:
                this.service.textEdit.hideAiInput();
                this.service.updateUi();
                return;
            // Same as kind 0, but the cancelled status is set before updateUi so the refresh
            // already shows it.
            case 1:
                this.service.textEdit.hideAiInput();
                // getString resolves the resource through the service's own context, so the text
                // follows its current configuration.
                this.service.setStatus(this.service.getString(R.string.ime_ai_cancelled));
                this.service.updateUi();
                return;
            case 2:
                this.service.handleAiButton();
                return;
            case 3:
                this.service.undoTextEdit();
                return;
            case 4:
                this.service.showRawTranscript();
                return;
            case 5:
                VoiceImeService.refreshCandidateWindow(this.service);
                return;
            case 6:
                VoiceImeService.bopomofoFailed(this.service);
                return;
            case 7:
                VoiceImeService.consentChanged(this.service);
                return;
            case 8:
                this.service.clearCompositionFromKey();
                return;
            case 9:
                this.service.showLexiconMaintenanceStatus();
                return;
            case 10:
                VoiceImeService.showVoiceReviewNotice(this.service);
                return;
            case 11:
                VoiceImeService.authSessionChanged(this.service);
                return;
            // Redraw only, with no state change first.
            case 12:
                this.service.updateUi();
                return;
            case 13:
                VoiceImeService.refreshKeyTextScale(this.service);
                return;
            case 14:
                VoiceImeService.prepareChineseIndex(this.service);
                return;
            case 15:
                VoiceImeService.loadBopomofo(this.service);
                return;
            default:
                VoiceImeService.toolbarNoticeExpired(this.service);
                return;
        }
    }
}
