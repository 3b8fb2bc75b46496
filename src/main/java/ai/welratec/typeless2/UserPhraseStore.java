/*
 * Keeps one process-wide UserPhraseModel of reading and word pairs and persists it to an
 * AtomicFile in the no-backup directory. prepare loads the file once, and learn, reject,
 * acceptReview, packed and save do nothing until it has run. Each mutation compares the model
 * revision before and after, and if it moved, schedules a debounced save on a single background
 * thread. save takes a byte snapshot under the instance lock and writes it to disk outside the
 * lock.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class UserPhraseStore {
    private static final long SAVE_DELAY_MILLIS = 500L;
    private static final String LEGACY_PREFS = "zhuyin_character_frequency_v1";
    public static UserPhraseStore instance;

    public final Context context;
    final UserPhraseModel model = new UserPhraseModel();
    /**
     * A single thread, so save and clear tasks never run concurrently with one another.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public AtomicFile file;
    /**
     * The most recently scheduled delayed save; it is cancelled and replaced on each new schedule,
     * so a burst of edits ends in one write.
     */
    public ScheduledFuture<?> pendingSave;
    public boolean loaded;
    /**
     * Rises by exactly one per clear or clearReady call, because clearReady's unloaded branch
     * delegates to clear instead of incrementing itself.
     */
    public long generation;

    public UserPhraseStore(Context context) {
        this.context = context;
    }

    /**
     * Built from the application context, so the singleton holds no activity; synchronizing on the
     * class stops two first callers from creating two instances.
     */
    public static synchronized UserPhraseStore get(Context context) {
        if (instance == null) instance = new UserPhraseStore(context.getApplicationContext());
        return instance;
    }

    public synchronized void prepare() {
        if (loaded) return;
        // The file is assigned only here; save reads it only after seeing loaded set, which
        // happens later in this method.
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "typing-phrases-v1.dat"));
        // On first run openRead throws FileNotFoundException, which is an IOException, so a
        // missing file lands in the empty catch.
        try (DataInputStream input = new DataInputStream(file.openRead())) {
            model.read(input);
        } catch (IOException ignored) {
            // Missing or unreadable file: keep whatever the model already holds.
        }
        // The legacy preferences are deleted on the first prepare in each process, whether or not
        // the read succeeded.
        context.deleteSharedPreferences(LEGACY_PREFS);
        // Set even after a failed read, so the next save replaces an unreadable file with the
        // model's current contents.
        loaded = true;
    }

    public synchronized long clearGeneration() {
        return generation;
    }

    /**
     * Ignored until prepare has run or when allowed is false. A save is scheduled only if
     * the model's revision actually moved.
     */
    public synchronized void learn(String reading, String word, double amount, boolean allowed) {
        if (!loaded || !allowed) return;
        long revision = model.revision();
        model.learn(reading, word, amount, true);
        if (model.revision() != revision) scheduleSave();
    }

    public synchronized void reject(String reading, String word, boolean allowed) {
        if (!loaded || !allowed) return;
        long revision = model.revision();
        model.reject(reading, word, true);
        if (model.revision() != revision) scheduleSave();
    }

    public synchronized void acceptReview(String reading, String word) {
        if (!loaded) return;
        long revision = model.revision();
        model.acceptReview(reading, word, true);
        if (model.revision() != revision) scheduleSave();
    }

    /**
     * Emits one line per entry: reading, tab, word, tab, score as text, newline, all in UTF-8. The
     * result is also an empty array when the model has no entries.
     */
    public synchronized byte[] packed(boolean enabled) {
        if (!loaded || !enabled) return new byte[0];
        StringBuilder source = new StringBuilder();
        for (UserPhraseModel.Phrase phrase : model.entries()) {
            source.append(phrase.reading).append('\t').append(phrase.word).append('\t')
                    .append(phrase.score).append('\n');
        }
        return source.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Clears the correction store and queues task variant 1 to run at once, not after the save
     * delay; the in-memory model is left as it is.
     */
    public synchronized void clear() {
        TypingCorrectionStore.clear(context);
        generation++;
        executor.execute(new UserPhraseSaveTask(this, 1));
    }

    public synchronized void clearReady() {
        TypingCorrectionStore.clear(context);
        if (!loaded) {
            clear();
            return;
        }
        // Once loaded, the model is emptied in memory and the empty state reaches disk through the
        // usual debounced save.
        generation++;
        model.clear();
        scheduleSave();
    }

    /**
     * Queues an immediate save and blocks for up to five seconds, throwing TimeoutException past
     * that; a pending delayed save is not cancelled and still runs.
     */
    public void flush() throws InterruptedException, ExecutionException, TimeoutException {
        executor.submit(new UserPhraseSaveTask(this, 0)).get(5, TimeUnit.SECONDS);
    }

    public final void scheduleSave() {
        // cancel(false) drops only a save that has not started, so a write already in progress
        // finishes; after 500 ms of quiet, one write covers the whole burst.
        if (pendingSave != null) pendingSave.cancel(false);
        pendingSave = executor.schedule(new UserPhraseSaveTask(this, 0),
                SAVE_DELAY_MILLIS, TimeUnit.MILLISECONDS);
    }

    public void save() {
        byte[] bytes;
        AtomicFile target;
        // Serializing under the lock gives a consistent snapshot; the disk write happens outside
        // it, so mutators are not held up by I/O.
        synchronized (this) {
            if (!loaded) return;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try {
                model.write(new DataOutputStream(buffer));
            } catch (IOException ignored) {
                return;
            }
            bytes = buffer.toByteArray();
            target = file;
        }
        FileOutputStream output = null;
        try {
            output = target.startWrite();
            output.write(bytes);
            target.finishWrite(output);
        } catch (IOException ignored) {
            // failWrite discards the partial new file, so the previous file contents stay in
            // place.
            if (output != null) target.failWrite(output);
        }
    }
}
