/*
 * Dialog button listener that forwards the dialog and the pressed button index to a page-specific
 * handler chosen by kind.
 */
package ai.welratec.typeless2;

import android.content.DialogInterface;

public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final SettingsPage page;
    public SettingsDialogListener(SettingsPage page, int kind) { this.kind = kind; this.page = page; }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0:
                // Kind 0 needs a GeneralSettingsPage and every other kind a LexiconDialogs page; a
                // mismatched page throws ClassCastException on click.
                GeneralSettingsPage.onWithdrawConfirmed((GeneralSettingsPage) page, dialogInterface, which);
                return;
            default:
                LexiconDialogs.onDialogClick((LexiconDialogs) page, dialogInterface, which);
                return;
        }
    }
}
