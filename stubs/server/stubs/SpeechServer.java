/*
 * A plain stand-in for the speech and AI service, not part of the app. It serves the relay and
 * the tunnel route on this machine (localhost, bound to 127.0.0.1) over TLS (StubTls) and points
 * the app at them through the system properties typeless2.speech.relay and
 * typeless2.speech.tunnel, which must be set before the app first uses SpeechEndpoints (the test
 * Application StandIns starts it first). In place of speech recognition it "hears" the
 * hypotheses it was started with, and only when audio arrived; everything else is computed from
 * the request: the editor adds the closing full stop, an edit applies a replace or case
 * instruction, a lexicon review proposes the words the user corrected, a profile update appends
 * the sentence. A request without the user's access token (X-Speech-Access-Token) is answered
 * 401, except a profile update, which the app sends without one.
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SpeechServer {
    private static SpeechServer running;

    /** Each request served, e.g. "relay /speech-relay/v1/edit-text 200" or "tunnel /v1/audio-upload 101". */
    public final List<String> served = new CopyOnWriteArrayList<>();
    /** The X-Speech-Audio-Codec header of each audio upload. */
    public final List<String> codecs = new CopyOnWriteArrayList<>();
    /** The field context that each audio upload's stop message carried. */
    public final List<String> contexts = new CopyOnWriteArrayList<>();
    private volatile List<String> hypotheses = Collections.emptyList();
    private volatile List<String> unavailable = Collections.emptyList();

    private SpeechServer() {
    }

    /**
     * Starts both routes once per JVM and sets the properties; later calls only change what the
     * recogniser hears (first the best hypothesis, then the alternatives).
     */
    public static synchronized SpeechServer start(String... hypotheses) throws IOException {
        if (running == null) {
            SpeechServer server = new SpeechServer();
            int relay = server.serve("relay", "/speech-relay");
            int tunnel = server.serve("tunnel", "");
            // Named localhost, so that the speech routes stay apart from a sign-in stand-in on 127.0.0.1.
            System.setProperty("typeless2.speech.relay", "https://localhost:" + relay + "/speech-relay");
            System.setProperty("typeless2.speech.tunnel", "https://localhost:" + tunnel);
            running = server;
        }
        running.hypotheses = Arrays.asList(hypotheses);
        running.unavailable = Collections.emptyList();
        running.served.clear();
        running.contexts.clear();
        return running;
    }

    /**
     * Requests whose "route path" starts with one of these (e.g. "relay" or "tunnel
     * /v1/audio-upload") are answered with 503, as when that part of the service is away.
     */
    public void unavailable(String... routesAndPaths) {
        unavailable = Arrays.asList(routesAndPaths);
    }

    private int serve(String route, String prefix) throws IOException {
        MockWebServer server = new MockWebServer();
        server.useHttps(StubTls.server().sslSocketFactory(), false);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath() == null ? "" : request.getPath();
                MockResponse response;
                try {
                    response = !path.startsWith(prefix) ? json(404, error("not found"))
                            : unavailable.stream().anyMatch((route + " " + path)::startsWith)
                            ? json(503, error("unavailable"))
                            : answer(route, path.substring(prefix.length()), request);
                } catch (JSONException | RuntimeException e) {
                    response = json(400, error("bad request"));
                }
                served.add(route + " " + path + " " + response.getStatus().split(" ")[1]);
                return response;
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server.getPort();
    }

    private MockResponse answer(String route, String path, RecordedRequest request) throws JSONException {
        String token = request.getHeader("X-Speech-Access-Token");
        boolean signedIn = token != null && !token.isEmpty();
        if (path.equals("/v1/audio-upload")) {
            if (!signedIn) return json(401, error("sign-in required"));
            codecs.add(request.getHeader("X-Speech-Audio-Codec"));
            return new MockResponse().withWebSocketUpgrade(new Upload(request.getHeader("X-Speech-Request-ID")));
        }
        if (!"POST".equals(request.getMethod())) return json(405, error("method not allowed"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        if (!signedIn && !"profile".equals(body.optString("operation"))) return json(401, error("sign-in required"));
        switch (path) {
            case "/v1/transcribe-stream": {
                JSONObject metadata = body.optJSONObject("metadata");
                if (metadata == null) metadata = new JSONObject();
                byte[] audio = Base64.getDecoder().decode(body.optString("audio"));
                if (audio.length == 0) return json(422, error("no audio"));
                JSONObject result = transcript(metadata.optString("request_id"), metadata.optJSONArray("lexicon"));
                return new MockResponse().setHeader("Content-Type", "text/event-stream")
                        .setBody("data: {\"type\":\"received\",\"bytes\":" + audio.length + "}\n\n"
                                + "data: " + result + "\n\n");
            }
            case "/v1/edit-text":
                return json(200, new JSONObject().put("request_id", body.optString("request_id"))
                        .put("text", edit(body.getString("text"), body.getString("instruction"))));
            case "/v1/lexicon-review":
                return json(200, review(body));
            default:
                return json(404, error("not found"));
        }
    }

    /** The final result: what the recogniser heard, and the editor's version of it. */
    private JSONObject transcript(String requestId, JSONArray lexicon) throws JSONException {
        List<String> heard = hypotheses;
        if (heard.isEmpty()) return new JSONObject().put("type", "error").put("message", "nothing heard");
        String text = punctuate(heard.get(0));
        JSONArray alternatives = new JSONArray();
        for (String hypothesis : heard.subList(1, heard.size())) alternatives.put(punctuate(hypothesis));
        JSONArray used = new JSONArray();
        for (int i = 0; lexicon != null && i < lexicon.length(); i++) {
            if (text.contains(lexicon.optString(i, "\u0000"))) used.put(lexicon.getString(i));
        }
        return new JSONObject().put("type", "final").put("schema_version", 1).put("request_id", requestId)
                .put("text", text).put("raw_text", heard.get(0)).put("alternatives", alternatives)
                .put("lexicon_used", used).put("source", "remote")
                .put("editor_status", text.equals(heard.get(0)) ? "unchanged" : "edited");
    }

    /** The editor's rule: Chinese text ends with a full stop. */
    private static String punctuate(String raw) {
        String text = raw.trim();
        return text.isEmpty() || "。！？.!?".indexOf(text.charAt(text.length() - 1)) >= 0
                || !text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN)
                ? text : text + "。";
    }

    private static final Pattern REPLACE = Pattern.compile("(?:把|將)(.+?)(?:改成|改為|換成)(.+?)[。.！!]*");

    private static String edit(String text, String instruction) {
        Matcher replace = REPLACE.matcher(instruction.trim());
        if (replace.matches()) return text.replace(replace.group(1), replace.group(2));
        if (instruction.contains("大寫") || instruction.toLowerCase(Locale.ROOT).contains("uppercase")) {
            return text.toUpperCase(Locale.ROOT);
        }
        return text;
    }

    private static JSONObject review(JSONObject body) throws JSONException {
        String operation = body.getString("operation");
        JSONArray known = body.optJSONArray("lexicon") == null ? new JSONArray() : body.getJSONArray("lexicon");
        JSONObject reply = new JSONObject().put("words", new JSONArray()).put("remove", new JSONArray())
                .put("not_added", new JSONArray());
        if (operation.equals("profile")) {
            String profile = body.optString("profile_text");
            String sentence = body.optString("sentence").trim();
            String status = sentence.isEmpty() ? "excluded" : profile.contains(sentence) ? "unchanged" : "updated";
            return new JSONObject().put("event_id", body.getString("event_id"))
                    .put("base_version", body.getLong("base_version")).put("status", status)
                    .put("profile_text", status.equals("updated") ? (profile + "\n" + sentence).trim() : profile);
        }
        if (operation.equals("voice")) {
            // The corrected span of the sentence is the word; the span it replaced is the mistake.
            String original = body.getString("original");
            String sentence = body.getString("sentence");
            int start = 0;
            int end = 0;
            while (start < Math.min(original.length(), sentence.length()) && original.charAt(start) == sentence.charAt(start)) start++;
            while (end < Math.min(original.length(), sentence.length()) - start
                    && original.charAt(original.length() - 1 - end) == sentence.charAt(sentence.length() - 1 - end)) end++;
            propose(reply, known, sentence.substring(start, sentence.length() - end),
                    original.substring(start, original.length() - end), "");
            return reply;
        }
        JSONArray pairs = body.getJSONArray("pairs");
        JSONArray verdicts = new JSONArray();
        for (int i = 0; i < pairs.length(); i++) {
            JSONObject pair = pairs.getJSONObject(i);
            boolean word = propose(reply, known, pair.getString("after"), pair.getString("before"), pair.optString("reading"));
            verdicts.put(new JSONObject().put("key", pair.getString("key")).put("category", word ? "term" : "")
                    .put("note", word ? "" : "不是詞語").put("propose_full_name", false));
        }
        return reply.put("pairs", verdicts);
    }

    /** Proposes word when it is 2 to 12 Han characters and not yet known; true when proposed. */
    private static boolean propose(JSONObject reply, JSONArray known, String word, String mistake, String reading)
            throws JSONException {
        int length = word.codePointCount(0, word.length());
        if (length < 2 || length > 12 || !word.matches("\\p{IsHan}+")) return false;
        for (int i = 0; i < known.length(); i++) {
            if (word.equals(known.optString(i))) {
                reply.getJSONArray("not_added").put(word);
                return false;
            }
        }
        reply.getJSONArray("words").put(new JSONObject().put("word", word).put("reading", reading)
                .put("category", "專有名詞").put("description", "使用者修正後的用字")
                .put("mistake", mistake.matches("\\p{IsHan}+") ? mistake : ""));
        return true;
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("type", "error").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }

    /** One /v1/audio-upload socket: counts the audio and answers stop with the final result. */
    private final class Upload extends WebSocketListener {
        private final String requestId;
        private JSONArray lexicon;
        private long audioBytes;

        Upload(String requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
            audioBytes += bytes.size();
            socket.send("{\"type\":\"received\",\"bytes\":" + audioBytes + "}");
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                String type = message.optString("type");
                if (message.optJSONArray("lexicon") != null) lexicon = message.getJSONArray("lexicon");
                if (!type.equals("stop")) return;
                contexts.add(message.optString("context"));
                socket.send((audioBytes == 0 ? error("no audio") : transcript(requestId, lexicon)).toString());
            } catch (JSONException e) {
                socket.send(error("bad message").toString());
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(code, null);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable error, Response response) {
        }
    }
}
