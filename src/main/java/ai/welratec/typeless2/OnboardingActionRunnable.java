/*
 * Runnable bound to one OnboardingPage whose fixed kind picks the page action performed on each
 * run, so a single class can serve as several different callbacks.
 */
package ai.welratec.typeless2;

public final class OnboardingActionRunnable implements Runnable {
    public final int kind;
    public final OnboardingPage page;
    public OnboardingActionRunnable(OnboardingPage page, int kind) { this.kind = kind; this.page = page; }

    @Override
    public final void run() {
        // Kinds 0 to 3 go through static helpers that take the page, 4 and 5 call instance
        // methods, and any value above 5 shows the current setup guide.
        switch (this.kind) {
            case 0:
                OnboardingPage.showDemoKeyboard(this.page);
                return;
            case 1:
                OnboardingPage.postTrialStatus(this.page);
                return;
            case 2:
                OnboardingPage.launchStepOne(this.page);
                return;
            case 3:
                OnboardingPage.launchStepTwo(this.page);
                return;
            case 4:
                this.page.requestMicrophone();
                return;
            case 5:
                this.page.focusDemo();
                return;
            default:
                this.page.showCurrentSetupGuide();
                return;
        }
    }
}
