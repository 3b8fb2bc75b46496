/*
 * Lets a VectorKeyButton react to a watched setting changing: each change re-evaluates the owner's
 * spinner, then posts a follow-up task to the owner 100 ms later.
 */
package ai.welratec.typeless2;

import android.database.ContentObserver;
import android.os.Handler;

class ScaleObserver extends ContentObserver {
    final VectorKeyButton owner;

    public ScaleObserver(VectorKeyButton owner, Handler handler) {
        super(handler);
        this.owner = owner;
    }

    @Override
    public void onChange(boolean selfChange) {
        owner.refreshSpinner();
        owner.postDelayed(new DeferredCallRunnable(7, this), 100);
    }
}
