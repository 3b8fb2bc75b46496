package ai.welratec.typeless2;

import android.widget.PopupMenu;
import android.widget.PopupWindow;

/**
 * Clears the popup reference and forwards the dismissal to the menu's listener.
 */
public final class ImePopupDismissListener implements PopupWindow.OnDismissListener {
    public final ImePopupMenu popup;

    public ImePopupDismissListener(ImePopupMenu popup) {
        this.popup = popup;
    }

    @Override
    public final void onDismiss() {
        // The reference is cleared before notifying, so the dismiss listener already sees the
        // popup as closed.
        popup.popupWindow = null;
        PopupMenu.OnDismissListener listener = popup.dismissListener;
        if (listener != null) listener.onDismiss(popup);
    }
}
