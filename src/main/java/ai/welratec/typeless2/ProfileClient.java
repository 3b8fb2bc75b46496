package ai.welratec.typeless2;

import android.content.Context;
import android.view.inputmethod.EditorInfo;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

final class ProfileClient {
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8),
            new ThreadPoolExecutor.AbortPolicy());
    public static volatile Network.Request request;
    public static final Pattern sensitivePattern = Pattern.compile("密碼|密码|驗證碼|验证码|信用卡|身分證|身份证|病歷|病历|診斷|诊断|癌症|懷孕|怀孕|憂鬱症|抑鬱|性取向|宗教|政黨|政党|投票|破產|破产|低收入|種族|种族|\\b(password|otp|diagnosis|cancer|pregnant|religion|sexuality|bankruptcy|political)\\b|[\\w.+-]+@[\\w.-]+\\.[a-z]{2,}|\\d[\\d -]{5,}\\d", Pattern.CASE_INSENSITIVE);

    public ProfileClient() {
    }

    public static boolean allowed(Context context, EditorInfo editor) {
        return new ProfileStore(context).enabled() && PersonalLexicon.permitsLearning(editor);
    }

    public static void cancel() {
        executor.getQueue().clear();
        Network.Request current = request;
        if (current != null) current.cancel();
    }

    public static boolean privateText(String text) {
        return sensitivePattern.matcher(text.replaceAll("\\b\\d{4}-\\d{2}-\\d{2}\\b", "")).find();
    }

    public static boolean safe(String text) {
        return text != null && text.trim().length() >= 2 && text.length() <= 240 && !text.contains("\u0000") && !privateText(text);
    }

    public static void submit(Context context, String beforeCursor, String commit, long generation) {
        Context app = context.getApplicationContext();
        ProfileStore store = new ProfileStore(app);
        if (!store.enabled() || store.generation() != generation || !safe(commit) || !SpeechSettings.hasSelfHostedKey()) return;
        long createdAtMs = System.currentTimeMillis();
        String sessionId = UUID.randomUUID().toString();
        try {
            executor.execute(new DeferredTask(
                    store, generation, app, beforeCursor, commit, sessionId, createdAtMs));
        } catch (RejectedExecutionException expected) {
            store.status(store.snapshot(), "待處理內容較多，本次略過分析。");
        }
    }
}
