/*
 * Keeps one status line and its write time in a private preferences file. set overwrites both;
 * message reads them back, falls back to a default line when nothing is stored, and swaps stale
 * review or tracking lines for a fixed timeout notice.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.content.SharedPreferences;

final class VoiceReviewStatus {
    public VoiceReviewStatus() {}

    public static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("voice_review_status", Context.MODE_PRIVATE);
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so message
     * sees the new line straight away.
     */
    public static void set(Context context, String message) {
        preferences(context).edit()
                .putString("message", message)
                .putLong("updated_at", System.currentTimeMillis())
                .apply();
    }

    public static String message(Context context) {
        SharedPreferences preferences = preferences(context);
        String value = preferences.getString("message", "聽寫修正：尚無學習紀錄");
        // A missing timestamp counts as zero, which gives a very large age.
        long ageMs = System.currentTimeMillis()
                - preferences.getLong("updated_at", 0);

        boolean review = value.startsWith("詞庫 AI 審核中")
                || value.startsWith("修正已交詞庫 AI");
        boolean correction = value.startsWith("可追蹤此欄位")
                || value.startsWith("偵測到聽寫修正")
                || value.startsWith("聽寫文字暫時刪空")
                || value.startsWith("等待輸入框同步")
                || value.startsWith("尚未確認這段聽寫");

        // Old review and tracking messages are replaced by a timed-out notice.
        if (review && ageMs > 120_000L) {
            return "上次詞庫審核未完成；沒有確認學到新詞。";
        }
        if (correction && ageMs > 360_000L) {
            return "上次修正追蹤已結束；沒有確認學到新詞。";
        }
        return value;
    }
}
