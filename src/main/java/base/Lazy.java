/*
 * Holds a value computed once, on the first getValue(), by a Producer, using double-checked
 * locking. A volatile read serves the fast path, and a synchronized recheck guards the single run
 * of the initializer. Uninitialized.INSTANCE marks the unset state, and the initializer reference
 * is cleared once the value is stored.
 */
package base;

import java.io.Serializable;

public final class Lazy implements Serializable {
    public volatile Object _value;
    public internal.FunctionBase initializer;
    public final Object lock;

    public Lazy(functions.Producer initializer) {
        this.initializer = (internal.FunctionBase) initializer;
        this._value = Uninitialized.INSTANCE;
        this.lock = this;
    }

    public final Object getValue() {
        Object value = this._value;
        Uninitialized uninitialized = Uninitialized.INSTANCE;
        if (value != uninitialized) {
            return value;
        }
        Object networkService;
        // Rechecking under the lock means concurrent first callers run produce() only once. If
        // produce() throws, _value stays unset and the initializer is kept, so a later call tries
        // again.
        synchronized (this.lock) {
            networkService = this._value;
            if (networkService == uninitialized) {
                internal.FunctionBase pendingInitializer = this.initializer;
                internal.Preconditions.checkNotNull(pendingInitializer);
                networkService = ((functions.Producer) pendingInitializer).produce();
                this._value = networkService;
                this.initializer = null;
            }
        }
        return networkService;
    }

    @Override
    public final String toString() {
        // Checks the sentinel first so printing never triggers initialization.
        return this._value != Uninitialized.INSTANCE ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
