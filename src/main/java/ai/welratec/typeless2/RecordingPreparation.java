/*
 * Holds recorded PCM audio until an AudioUploadStream is available, and lets the recorder wait a
 * bounded time for it. start hands this object to a SpeechSnapshotTask on the given executor.
 * offer, await, cancel and waitingStatus synchronize on the instance, and readyLatch marks
 * readiness or cancellation. Until stream is set and while the latch is open, audio is buffered in
 * pcmBuffer. An overflow, a timeout or a cancel empties that buffer, and offer drops all later
 * audio.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.view.inputmethod.InputConnection;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

final class RecordingPreparation {
    public final CountDownLatch readyLatch = new CountDownLatch(1);
    public final ByteArrayOutputStream pcmBuffer = new ByteArrayOutputStream();
    public AudioUploadStream stream;
    public boolean overflowed;
    public boolean cancelled;
    public volatile String contextText = "";
    public void start(ExecutorService executor, Context context,
                       InputConnection inputConnection, String fieldNamespace,
                       boolean enhance, List<String> recentLatinAlternatives) {
        synchronized (this) {
            // Without enhance, buffering is disabled from the start by marking the preparation
            // overflowed, so offer drops every chunk.
            overflowed = !enhance;
        }
        executor.execute(new SpeechSnapshotTask(this, inputConnection, fieldNamespace, enhance, context, recentLatinAlternatives));
    }

    public synchronized void offer(byte[] data, int count) {
        if (cancelled || overflowed) return;
        // A chunk is buffered only while the latch is open and the total stays within 524288
        // bytes. Example: 524000 bytes already buffered plus a 1000-byte chunk overflows and
        // discards the buffer.
        if (stream != null) {
            stream.offer(data, count);
        } else if (readyLatch.getCount() != 0
                && pcmBuffer.size() + count <= 524288) {
            pcmBuffer.write(data, 0, count);
        } else {
            // Once overflowed, even later chunks that would fit are dropped, because the first
            // check returns early.
            overflowed = true;
            pcmBuffer.reset();
        }
    }

    public AudioUploadStream await() throws InterruptedException {
        // The timed wait's boolean result is ignored. The latch count is checked again under the
        // lock, so a countdown that lands just after the timeout is still seen.
        readyLatch.await(800L, TimeUnit.MILLISECONDS);
        synchronized (this) {
            if (cancelled) return null;
            // Not ready in time: the buffered audio is given up and null is returned, as for a
            // cancel.
            if (readyLatch.getCount() != 0) {
                overflowed = true;
                pcmBuffer.reset();
                return null;
            }
            return stream;
        }
    }

    public synchronized void cancel() {
        cancelled = true;
        pcmBuffer.reset();
        if (stream != null) stream.cancel();
        // Counting down releases any thread blocked in await, which then sees cancelled and
        // returns null.
        readyLatch.countDown();
    }

    public synchronized RemoteSpeechStatus waitingStatus() {
        return stream == null
                ? new RemoteSpeechStatus().update(SpeechEndpoints.Route.RELAY,
                        new RemoteSpeechStatus.Fields(null))
                : stream.waitingStatus();
    }

    public String context() { return contextText; }
}
