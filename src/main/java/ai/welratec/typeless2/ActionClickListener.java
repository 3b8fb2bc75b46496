/*
 * Routes a view click to one of eight static VoiceImeService handlers, chosen by the action number
 * fixed at construction, passing the service and the clicked view. One listener class serves many
 * buttons, each instance carrying its own number.
 */
package ai.welratec.typeless2;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener{
    public final int action;
    public final VoiceImeService service;

    public ActionClickListener(VoiceImeService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void onClick(View view) {
        // Numbers 0 to 6 each map to a named handler; any other value, negative ones included,
        // falls through to the settings handler.
        switch (this.action) {
            case 0:
                VoiceImeService.clickConfirm(this.service, view);
                return;
            case 1:
                VoiceImeService.clickConsent(this.service, view);
                return;
            case 2:
                VoiceImeService.clickPreview(this.service, view);
                return;
            case 3:
                VoiceImeService.clickSpeechChoicesToggle(this.service, view);
                return;
            case 4:
                VoiceImeService.clickClearComposition(this.service, view);
                return;
            case 5:
                VoiceImeService.clickRecord(this.service, view);
                return;
            case 6:
                VoiceImeService.clickCancel(this.service, view);
                return;
            default:
                VoiceImeService.clickSettings(this.service, view);
                return;
        }
    }
}
