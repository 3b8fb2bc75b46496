/*
 * Runnable that edits a LoginCoordinator's listener list by mode: mode 0 registers the listener,
 * and any other mode removes it.
 */
package ai.welratec.typeless2;

public final class LoginListenerRunnable implements Runnable {
    public final int mode;
    public final LoginCoordinator coordinator;
    public final LoginCoordinator.Listener listener;
    public LoginListenerRunnable(LoginCoordinator coordinator, LoginCoordinator.Listener listener, int mode) {
        this.mode = mode;
        this.coordinator = coordinator;
        this.listener = listener;
    }
    public final void run() {
        switch (mode) {
            case 0:
                this.coordinator.listeners.add(listener);
                // The current state is replayed right after registering, so a new listener learns
                // the state without waiting for the next publish.
                listener.onState(this.coordinator.state);
                return;
        }
        this.coordinator.listeners.remove(listener);
    }
}
