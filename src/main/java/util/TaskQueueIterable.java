/*
 * One class with two unrelated uses of its backing field: a list that iterator() walks, or a
 * thread pool built from a thread factory. iterator() casts backing to List, so it needs an
 * instance built from a list.
 */
package util;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskQueueIterable implements sequences.ElementSequence {
    public final Object backing;

    public TaskQueueIterable(List list) {
        this.backing = list;
    }

    @Override
    public final Iterator iterator() {
        return ((List) this.backing).iterator();
    }

    public TaskQueueIterable(netutil.WorkerThreadFactory threadFactory) {
        // Zero core threads, no practical maximum, a 60-second idle timeout and a SynchronousQueue
        // mean each task goes straight to an idle or new thread rather than waiting in a queue.
        this.backing = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue(), threadFactory);
    }
}
