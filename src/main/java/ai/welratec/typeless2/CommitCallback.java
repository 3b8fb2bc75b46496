/*
 * Ignores both the result and the error it is given and queues a MultiTaskRunnable, built from the
 * same queue, its task and 12, on the queue's executor.
 */
package ai.welratec.typeless2;

import java.util.function.BiConsumer;

public final class CommitCallback implements BiConsumer {
    public final LingxiCommitQueue queue;
    public final ActionRunnable task;

    public CommitCallback(LingxiCommitQueue queue, ActionRunnable task) {
        this.queue = queue;
        this.task = task;
    }

    @Override
    public final void accept(Object result, Object error) {
        queue.executor.execute(new MultiTaskRunnable(queue, task, 12));
    }
}
