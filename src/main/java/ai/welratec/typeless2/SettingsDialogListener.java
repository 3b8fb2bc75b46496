package ai.welratec.typeless2;

import android.content.DialogInterface;

/**
 * Shared dialog click handler. Kind 0 goes to the withdraw confirmation and every other kind goes
 * to the lexicon dialogs. The page must be of the matching subclass, or the cast throws
 * ClassCastException.
 */
public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final SettingsPage page;
    public SettingsDialogListener(SettingsPage settingsPage, int kind) { this.kind = kind; this.page = settingsPage; }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int kind = this.kind;
        SettingsPage settingsPage = this.page;
        switch (kind) {
            case 0:
                GeneralSettingsPage.onWithdrawConfirmed((GeneralSettingsPage) settingsPage, dialogInterface, which);
                return;
            default:
                LexiconDialogs.onDialogClick((LexiconDialogs) settingsPage, dialogInterface, which);
                return;
        }
    }
}
