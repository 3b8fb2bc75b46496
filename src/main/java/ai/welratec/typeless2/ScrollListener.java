/*
 * Forwards scroll changes to one of two static VoiceImeService handlers chosen by the action
 * number: 0 calls expandedCandidatesScrolled and any other value calls candidatesScrolled, each
 * given the service, view and old and new scroll positions.
 */
package ai.welratec.typeless2;

import android.view.View;

public final class ScrollListener implements View.OnScrollChangeListener{
    public final int action;
    public final VoiceImeService service;

    public ScrollListener(VoiceImeService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        switch (this.action) {
            case 0:
                VoiceImeService.expandedCandidatesScrolled(this.service, view, scrollX, scrollY, oldScrollX, oldScrollY);
                return;
            default:
                VoiceImeService.candidatesScrolled(this.service, view, scrollX, scrollY, oldScrollX, oldScrollY);
                return;
        }
    }
}
