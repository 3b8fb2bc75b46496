/*
 * Runnable tied to one GeneralSettingsPage: kind 0 handles a version tap, 1 and 2 show the two
 * notice screens, and any other kind opens the withdraw dialog, each through the page.
 */
package ai.welratec.typeless2;

public final class SettingsActionRunnable implements Runnable {
    public final int kind;
    public final GeneralSettingsPage page;
    public SettingsActionRunnable(GeneralSettingsPage page, int kind) { this.kind = kind; this.page = page; }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                GeneralSettingsPage.onVersionTap(this.page);
                return;
            case 1:
                this.page.showOpenSourceNotices();
                return;
            case 2:
                this.page.showSelectionNotices();
                return;
            default:
                GeneralSettingsPage.showWithdrawDialog(this.page);
                return;
        }
    }
}
