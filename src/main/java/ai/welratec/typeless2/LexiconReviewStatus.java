package ai.welratec.typeless2;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Turns the pending lexicon maintenance status into one line, and tells lexicon review notices
 * apart from the idle texts of VoiceReviewStatus.
 */
final class LexiconReviewStatus {
    private LexiconReviewStatus() {}

    /**
     * {"added":[w…], "removed":[{"word","reason"}…], "not_added":[w…]} gives, e.g.,
     * "詞庫已加入：甲乙；已移除：丙丁（誤辨）；未加入：戊己". Every list empty gives "".
     */
    public static String format(JSONObject status) {
        ArrayList<String> parts = new ArrayList<>();
        String added = words(status.optJSONArray("added"));
        if (!added.isEmpty()) parts.add("詞庫已加入：" + added);
        String removed = words(status.optJSONArray("removed"));
        if (!removed.isEmpty()) parts.add("已移除：" + removed);
        String notAdded = words(status.optJSONArray("not_added"));
        if (!notAdded.isEmpty()) parts.add("未加入：" + notAdded);
        return TextUtils.join("；", parts);
    }

    private static String words(JSONArray list) {
        ArrayList<String> words = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            Object item = list.opt(i);
            if (item instanceof JSONObject) {
                String word = ((JSONObject) item).optString("word");
                String reason = ((JSONObject) item).optString("reason");
                if (!word.isEmpty()) words.add(reason.isEmpty() ? word : word + "（" + reason + "）");
            } else if (item != null && !String.valueOf(item).isEmpty()) {
                words.add(String.valueOf(item));
            }
        }
        return TextUtils.join("、", words);
    }

    /**
     * Every stored review or correction message is a notice; the empty text, the default and the
     * expired texts that VoiceReviewStatus.message gives are not.
     */
    public static boolean isNotice(String message) {
        return message != null && !message.trim().isEmpty()
                && !message.equals("聽寫修正：尚無學習紀錄")
                && !message.equals("上次詞庫審核未完成；沒有確認學到新詞。")
                && !message.equals("上次修正追蹤已結束；沒有確認學到新詞。");
    }
}
