package ai.welratec.typeless2;

import android.view.View;

public final class ScrollListener implements View.OnScrollChangeListener{
    public final int action;
    public final VoiceImeService service;

    public ScrollListener(VoiceImeService voiceImeService, int i) {
        this.action = i;
        this.service = voiceImeService;
    }

    @Override
    public final void onScrollChange(View view, int i, int i2, int i3, int i4) {
        // Action 0 targets the expanded candidate view; any other value goes to the normal
        // candidates handler.
        switch (this.action) {
            case 0:
                VoiceImeService.expandedCandidatesScrolled(this.service, view, i, i2, i3, i4);
                return;
            default:
                VoiceImeService.candidatesScrolled(this.service, view, i, i2, i3, i4);
                return;
        }
    }
}
