/*
 * Holds back a commit until an awaited future finishes and lines up follow-up actions behind it.
 * defer either runs the commit at once, or stores the future with an ActionRunnable built from
 * commit and follow-up, or appends only the follow-up to the deque while a commit is pending.
 * finishPending blocks on the stored future and runs the stored task. cancel drops all of this
 * state.
 */
package ai.welratec.typeless2;

import java.util.ArrayDeque;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

final class LingxiCommitQueue {
    public final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    public final Executor executor;
    public ActionRunnable pendingTask;
    public CompletableFuture<?> pending;
    public boolean bypassNext;

    public LingxiCommitQueue(Executor executor) {
        this.executor = executor;
    }

    public void cancel() {
        pending = null;
        pendingTask = null;
        queue.clear();
        bypassNext = false;
    }

    // Commits right away unless a rerank result is still outstanding; follow-ups queue behind a pending commit.
    public boolean defer(CompletableFuture<?> wait, Runnable commit, Runnable followUp) {
        // A set bypassNext is consumed by exactly one call, which then neither commits nor queues
        // anything and returns false.
        if (bypassNext) {
            bypassNext = false;
            return false;
        }
        // While a commit is pending, this call's commit is not run and only its follow-up is
        // queued, so it stays ordered behind the pending one.
        if (waiting()) {
            queue.addLast(followUp);
            return true;
        }
        if (wait == null || wait.isDone()) {
            commit.run();
            return false;
        }
        // The future is still running, so it is remembered and a completion callback is registered
        // that receives the same task.
        pending = wait;
        pendingTask = new ActionRunnable(this, commit, followUp, 1);
        wait.whenComplete(new CommitCallback(this, pendingTask));
        return true;
    }

    public void finishPending() {
        while (waiting()) {
            try {
                // Failure or cancellation of the future is swallowed so the stored task still
                // runs; the loop ends only once pending has been cleared.
                pending.join();
            } catch (CompletionException | CancellationException ignored) {
            }
            if (pendingTask != null)
                pendingTask.run();
        }
    }

    public boolean waiting() {
        return pending != null;
    }

    public int queuedCount() {
        return queue.size();
    }

}
