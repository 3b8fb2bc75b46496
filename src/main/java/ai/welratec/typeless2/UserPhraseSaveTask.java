package ai.welratec.typeless2;

import android.util.AtomicFile;

import java.io.File;

/**
 * Runs on the store's executor. Kind 0 saves the model. Kind 1 is a clear queued before the store
 * was loaded: it deletes the stored file, or, when prepare() has read it in the meantime, clears
 * the model and saves that.
 */
final class UserPhraseSaveTask implements Runnable {
    public final UserPhraseStore store;
    public final int kind;

    public UserPhraseSaveTask(UserPhraseStore store, int kind) {
        this.store = store;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            // Under the store lock, so prepare() either ran before (loaded) or finds no file.
            synchronized (store) {
                if (!store.loaded) {
                    new AtomicFile(new File(store.context.getNoBackupFilesDir(), "typing-phrases-v1.dat")).delete();
                    return;
                }
                store.model.clear();
            }
        }
        store.save();
    }
}
