package ai.welratec.typeless2;

/**
 * Mode 0 runs the runnable through runPostedDelayed, and any other mode runs it through runPosted.
 */
public final class VoiceImeRunnable implements Runnable {
    public final int mode;
    public final VoiceImeService service;
    public final Runnable runnable;
    public VoiceImeRunnable(VoiceImeService service, Runnable runnable, int mode) {
        this.mode = mode;
        this.service = service;
        this.runnable = runnable;
    }
    public final void run() {
        switch (mode) {
            case 0:
                VoiceImeService.runPostedDelayed(service, runnable);
                return;
        }
        VoiceImeService.runPosted(service, runnable);
    }
}
