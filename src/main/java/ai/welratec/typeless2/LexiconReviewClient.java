package ai.welratec.typeless2;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Voice and typing correction reviews on the speech routes' /v1/lexicon-review. The request
 * carries the corrected text and the current vocabulary; the reply names words to learn, words to
 * remove and, for typing, a verdict per correction pair.
 */
final class LexiconReviewClient {
    private LexiconReviewClient() {}

    /** Told of each route attempt of a typing review; may throw an unchecked exception to stop it. */
    interface TypingSent {
        void sent(String routeLabel, String body);
    }

    /** One Zhuyin candidate choice: the composing text, the committed text, its keys and reading. */
    static final class Event {
        final String before;
        final String after;
        final String code;
        final String reading;

        Event(String before, String after, String code, String reading) {
            this.before = before;
            this.after = after;
            this.code = code;
            this.reading = reading;
        }
    }

    static final class VoiceWord {
        final String word;
        final String reading;
        final String category;
        final String description;
        final String mistake;

        VoiceWord(JSONObject item) {
            word = item.optString("word").trim();
            reading = item.optString("reading").trim();
            category = item.optString("category").trim();
            description = item.optString("description").trim();
            mistake = item.optString("mistake").trim();
        }
    }

    static class ReviewResult {
        final List<VoiceWord> words = new ArrayList<>();
        /** Word to the server's reason for removing it. */
        final Map<String, String> remove = new LinkedHashMap<>();
        final List<String> notAdded = new ArrayList<>();
        /** The voice original and corrected text; null for typing reviews. */
        final String original;
        final String sentence;

        ReviewResult(JSONObject reply, String original, String sentence) {
            this.original = original;
            this.sentence = sentence;
            JSONArray list = reply.optJSONArray("words");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null) words.add(new VoiceWord(item));
            }
            list = reply.optJSONArray("remove");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null && !item.optString("word").isEmpty()) remove.put(item.optString("word"), item.optString("reason"));
            }
            list = reply.optJSONArray("not_added");
            for (int i = 0; list != null && i < list.length(); i++) {
                if (!list.optString(i).isEmpty()) notAdded.add(list.optString(i));
            }
        }

        /**
         * A word the server also removes is never added. A voice word must overlap the part of
         * the sentence that the user changed.
         */
        boolean permitsAddition(String word) {
            if (word == null || remove.containsKey(word)) return false;
            return original == null || PersonalLexiconPolicy.changedTerm(original, sentence, word);
        }
    }

    static final class TypingResult extends ReviewResult {
        final Map<String, String> categories = new HashMap<>();
        final Map<String, String> notes = new HashMap<>();
        final HashSet<String> proposedFullNames = new HashSet<>();
        final Map<String, VoiceWord> fullNames = new HashMap<>();
        final Map<String, VoiceWord> givenNames = new HashMap<>();
        /** The raw reply, kept for the debug review panel. */
        final String response;

        TypingResult(JSONObject reply) {
            super(reply, null, null);
            response = reply.toString();
            JSONArray list = reply.optJSONArray("pairs");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item == null || item.optString("key").isEmpty()) continue;
                String key = item.optString("key");
                categories.put(key, item.optString("category"));
                notes.put(key, item.optString("note"));
                if (item.optBoolean("propose_full_name")) proposedFullNames.add(key);
                JSONObject full = item.optJSONObject("full_name");
                if (full != null) fullNames.put(key, new VoiceWord(full));
                JSONObject given = item.optJSONObject("given_name");
                if (given != null) givenNames.put(key, new VoiceWord(given));
            }
        }
    }

    static ReviewResult reviewVoice(Context context, String original, String sentence, Network.Request request)
            throws Exception {
        JSONObject body = new JSONObject().put("operation", "voice").put("original", original).put("sentence", sentence);
        return new ReviewResult(post(context, body, request, null), original, sentence);
    }

    static TypingResult reviewTyping(Context context, TypingCorrectionBuffer.Message message,
            Network.Request request, TypingSent sent) throws Exception {
        JSONArray pairs = new JSONArray();
        for (TypingCorrectionBuffer.Pair pair : message.sending) {
            pairs.put(new JSONObject().put("key", pair.key()).put("before", pair.before).put("after", pair.after)
                    .put("reading", pair.reading).put("phonetic", pair.phonetic));
        }
        JSONObject body = new JSONObject().put("operation", "typing").put("text", message.text).put("pairs", pairs);
        return new TypingResult(post(context, body, request, sent));
    }

    private static JSONObject post(Context context, JSONObject body, Network.Request request, TypingSent sent)
            throws Exception {
        new PersonalLexicon(context).reviewVocabulary(body);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        Network.Response reply = SpeechEndpoints.route(request,
                new LexiconReviewAttempt(sent, bytes, request, new HashMap<>(TranscriptionClient.selfHostedHeaders(context, ""))));
        if (reply.status != 200 || reply.json == null) throw new IOException("詞庫審核暫時無法使用。");
        return reply.json;
    }

    /** "ru:3,1j:4" gives "ㄐㄧˇㄅㄨˋ". Tone 1 gives "ˉ", tone 0 no mark. */
    static String displayReading(String reading) {
        return bopomofo(reading, "");
    }

    /** As displayReading, with a space between syllables. */
    static String spacedReading(String reading) {
        return bopomofo(reading, " ");
    }

    private static String bopomofo(String reading, String separator) {
        if (reading == null || reading.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        for (String part : reading.split("(?<=:[0-5]),")) {
            int colon = part.lastIndexOf(':');
            if (out.length() > 0) out.append(separator);
            for (char key : part.substring(0, Math.max(0, colon)).toCharArray()) {
                int index = "1qaz2wsxedcrfv5tgbyhnujm8ik,9ol.0p;/-".indexOf(key);
                if (index >= 0) out.append("ㄅㄆㄇㄈㄉㄊㄋㄌㄍㄎㄏㄐㄑㄒㄓㄔㄕㄖㄗㄘㄙㄧㄨㄩㄚㄛㄜㄝㄞㄟㄠㄡㄢㄣㄤㄥㄦ".charAt(index));
            }
            char tone = colon >= 0 && colon + 1 < part.length() ? part.charAt(colon + 1) : '0';
            if (tone >= '1' && tone <= '5') out.append("ˉˊˇˋ˙".charAt(tone - '1'));
        }
        return out.toString();
    }
}
