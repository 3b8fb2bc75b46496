/*
 * Holds one process-wide TypingCorrectionBuffer for typing-review-v1.json in the app files
 * directory, created lazily by get and replaced by reload.
 */
package ai.welratec.typeless2;

import android.content.Context;

import java.io.File;

final class TypingCorrectionStore {
    public static TypingCorrectionBuffer store;

    public TypingCorrectionStore() {}

    public static synchronized TypingCorrectionBuffer get(Context context) {
        if (store == null) {
            store = new TypingCorrectionBuffer(
                    new File(context.getFilesDir(), "typing-review-v1.json"),
                    new CurrentTimeSupplier());
        }
        return store;
    }

    /**
     * Replaces the shared buffer with a new one for the same file; references returned earlier by
     * get still point at the old instance.
     */
    public static synchronized TypingCorrectionBuffer reload(Context context) {
        return store = new TypingCorrectionBuffer(
                new File(context.getFilesDir(), "typing-review-v1.json"),
                new CurrentTimeSupplier());
    }

    public static void clear(Context context) {
        get(context).clear();
    }
}
