package ai.welratec.typeless2;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies the Lingxi reranker model out of the assets once, so the native side can open it by path.
 */
final class LingxiAssets {
    private static final String MODEL = "lingxi/reranker.bin";

    private LingxiAssets() {}

    public static synchronized String prepare(Context context) throws IOException {
        File dir = new File(context.getNoBackupFilesDir(), "lingxi-v1");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("無法建立靈犀模型目錄。");
        File target = new File(dir, "reranker.bin");
        if (target.isFile()) return target.getAbsolutePath();
        File temporary = new File(dir, "reranker.bin.tmp");
        try (InputStream source = context.getAssets().open(MODEL);
             FileOutputStream out = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[32 * 1024];
            for (int read; (read = source.read(buffer)) != -1;) out.write(buffer, 0, read);
            out.getFD().sync();
        }
        if (!temporary.renameTo(target)) throw new IOException("無法儲存靈犀模型。");
        return target.getAbsolutePath();
    }
}
