/*
 * Applies one login state to a LoginCoordinator as a Runnable, holding the coordinator's lock so
 * it cannot interleave with other code that synchronizes on it.
 */
package ai.welratec.typeless2;

public final class LoginStateUpdate implements Runnable {
    public final LoginCoordinator coordinator;
    public final long generation;
    public final boolean clear;
    public final LoginCoordinator.State state;

    public LoginStateUpdate(LoginCoordinator coordinator, long generation,
                     boolean clear, LoginCoordinator.State state) {
        this.coordinator=coordinator;
        this.generation=generation;
        this.clear=clear;
        this.state=state;
    }

    @Override
    public final void run() {
        synchronized(coordinator){
            // If revision no longer equals the generation captured at creation, the update belongs
            // to an earlier attempt and is dropped, leaving the newer attempt's client untouched.
            if(coordinator.revision!=generation)return;
            if(clear){coordinator.exchanging=false;coordinator.client=null;}
            coordinator.publish(state);
        }
    }
}
