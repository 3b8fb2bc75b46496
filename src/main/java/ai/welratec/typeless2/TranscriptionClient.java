/*
 * Dictation requests to a self-hosted speech service. selfHostedHeaders pairs the build's API key
 * with the current OAuth session, and speechMetadata and dictationMetadata fill in the request
 * body. Call.execute first tries to finish a live upload stream. If that fails in a way that
 * allows a retry, it sends the whole recording once through SpeechEndpoints, starting from the
 * route the stream suggests. That reply must echo a fresh request id. The parsed result and its
 * alternatives are kept for later readers. cancel() can arrive from another thread at any point,
 * so the request and stream in flight sit in volatile fields that it reads.
 */
package ai.welratec.typeless2;

import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Dictation requests to the self-hosted speech service: its headers, its metadata and one call. */
final class TranscriptionClient {
    private TranscriptionClient() {
    }

    /**
     * A valid OAuth session is needed before any header is built. A GeneralSecurityException from
     * obtaining one is rethrown as IOException, so callers handle one failure type. A session
     * without access_token makes getString throw JSONException.
     */
    static Map<String, String> selfHostedHeaders(Context context, String fieldNamespace)
            throws IOException, JSONException {
        JSONObject session;
        try {
            session = OAuthClient.validSession(context, new Network.Request(context));
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + BuildConfig.SPEECH_API_KEY);
        headers.put("X-Speech-Access-Token", session.getString("access_token"));
        headers.put("X-Speech-Account-ID", AuthStore.accountId(session));
        return headers;
    }

    static JSONObject speechMetadata(Context context, JSONObject into) throws JSONException {
        // Returns the object it was given, so callers can keep chaining puts, as execute does with
        // request_id.
        return into.put("device_id", SpeechContextStore.deviceId(context));
    }

    /** Writes the lexicon, its details and the field context; never throws a checked exception. */
    static void dictationMetadata(List<String> lexicon, String context, JSONObject metadata) {
        // Each word gets a detail entry tagged "en" when PersonalLexicon.safeEnglish accepts it
        // and "zh" otherwise. An empty lexicon writes empty arrays, and a null context is written
        // as an empty string.
        try {
            JSONArray details = new JSONArray();
            for (String word : lexicon) {
                details.put(new JSONObject().put("word", word)
                        .put("language", PersonalLexicon.safeEnglish(word) ? "en" : "zh"));
            }
            metadata.put("lexicon", new JSONArray(lexicon))
                    .put("context", context == null ? "" : context)
                    .put("lexicon_details", details);
        } catch (JSONException impossible) {
            // put fails only for a null name or a non-finite number.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * One dictation: the live upload's final result when the stream delivers one, otherwise the
     * whole recording sent in one request.
     */
    static final class Call {
        /** The field a request speaks for and the text around its caret. */
        static final class SpeechScope {
            final String field;
            final String context;

            SpeechScope(String field, String context) {
                this.field = field;
                this.context = context;
            }
        }

        /**
         * Set by cancel(). It is checked in execute after the request and stream are published,
         * and before a failed live stream may fall back.
         */
        private volatile boolean cancelled;
        private volatile Network.Request request;
        private volatile AudioUploadStream stream;
        private volatile Consumer<RemoteSpeechStatus> statusListener;
        private volatile DictationResult result;
        private volatile List<String> alternatives = Collections.emptyList();

        /**
         * The listener may be replaced at any time. While it is null, relayRemoteStatus drops
         * statuses.
         */
        void onRemoteStatus(Consumer<RemoteSpeechStatus> listener) {
            statusListener = listener;
        }

        static void relayRemoteStatus(Call call, RemoteSpeechStatus status) {
            Consumer<RemoteSpeechStatus> listener = call.statusListener;
            if (listener != null) listener.accept(status);
        }

        static void logOpusFallback(Context context, String errorType) {
            RecognitionDiagnostics.record(context, "OPUS_ENCODER_FALLBACK", "batch " + errorType);
        }

        String execute(Context context, byte[] wav, String fieldNamespace, AudioUploadStream live,
                       List<String> vocabulary, String fieldContext) throws Exception {
            Network.Request current = new Network.Request(context);
            // request and stream are published before cancelled is read. A cancel() that ran
            // before this point is then replayed on them, and one that runs later finds them
            // already set.
            request = current;
            stream = live;
            if (cancelled) cancel();
            JSONObject json = null;
            // The batch attempt starts on RELAY unless a failed live stream names another route.
            SpeechEndpoints.Route first = SpeechEndpoints.Route.RELAY;
            if (live != null) {
                live.onRemoteStatus(new CallbackConsumer(1, this));
                try {
                    // A successful finish gives the final JSON directly, and the batch request
                    // below is skipped.
                    json = live.finish(vocabulary);
                } catch (IOException failure) {
                    // A cancelled stream, or one the server refused, is not sent again.
                    if (cancelled || live.rejectedByClient()) throw failure;
                    // The bytes received, segments sent and failure message are recorded before
                    // the same recording is sent again in one request.
                    RecognitionDiagnostics.record(context, "LIVE_UPLOAD_FALLBACK",
                            "received=" + live.receivedBytes() + ",segments=" + live.segmentsSent()
                                    + ",error=" + live.failureMessage());
                    first = live.fallbackRoute();
                }
            }
            // Reached when there was no live stream or it failed with a retry allowed.
            if (json == null) {
                String requestId = SpeechBackend.newRequestId();
                HashMap<String, String> headers = new HashMap<>(selfHostedHeaders(context, fieldNamespace));
                headers.put("X-Speech-Request-ID", requestId);
                JSONObject metadata = speechMetadata(context, new JSONObject()).put("request_id", requestId);
                // Field context is sent only when there is a non-empty namespace and a context.
                // Otherwise the scope carries an empty string.
                SpeechScope scope = new SpeechScope(fieldNamespace,
                        fieldNamespace == null || fieldNamespace.isEmpty() || fieldContext == null ? "" : fieldContext);
                Network.Response response = SpeechEndpoints.route(first, current, new SpeechRequestAttempt(this,
                        DictationAudio.encodeWav(wav, new CallbackConsumer(3, context)), headers,
                        PersonalLexicon.limitedWords(vocabulary), scope, metadata));
                // Only HTTP 200 is accepted. Any other status ends the call with an error.
                if (response.status != 200) throw new IOException("自架辨識暫時失敗（HTTP " + response.status + "）。");
                // A reply whose request_id differs from the one just generated is rejected rather
                // than used.
                if (!requestId.equals(response.json.optString("request_id"))) throw new IOException("自架辨識回應不符。");
                json = response.json;
            }
            DictationResult parsed = DictationResult.parse(json);
            ArrayList<String> options = new ArrayList<>();
            // A missing array yields no alternatives. Non-string entries and strings over 32 *
            // 1024 chars are skipped one by one, and the rest are kept.
            JSONArray values = json.optJSONArray("alternatives");
            for (int i = 0; values != null && i < values.length(); i++) {
                Object value = values.opt(i);
                if (value instanceof String && ((String) value).length() <= 32 * 1024) options.add((String) value);
            }
            // alternatives is written before result. A thread that reads a non-null result through
            // the volatile field therefore also sees these alternatives.
            alternatives = options;
            result = parsed;
            return parsed.text;
        }

        /**
         * Posts the recording as base64 JSON to /v1/transcribe-stream on route and reads the
         * server-sent events up to the final result.
         */
        static Network.Response selfHostedBatch(Call call, DictationAudio.Encoded audio, HashMap headers,
                                                List lexicon, SpeechScope scope, JSONObject metadata,
                                                SpeechEndpoints.Route route) throws IOException {
            // The status first reports only the route, before anything is sent. After a 200 it is
            // updated with the response's fields and relayed again.
            RemoteSpeechStatus status = new RemoteSpeechStatus().update(route, new RemoteSpeechStatus.Fields(null));
            relayRemoteStatus(call, status);
            // The metadata object passed in is mutated here to carry the lexicon and context.
            dictationMetadata(PersonalLexicon.limitedWords(lexicon), scope.context, metadata);
            // The JSON opening is built as text. The audio body follows this prefix, and the
            // suffix "\"}" closes the audio string and the object.
            String prefix = "{\"format\":" + JSONObject.quote(audio.format) + ",\"metadata\":" + metadata + ",\"audio\":\"";
            // Only the prefix (format plus metadata) is checked against DICTATION_TEXT_BYTES. The
            // audio is not counted here.
            SpeechRequestLimits.encode(prefix, SpeechRequestLimits.DICTATION_TEXT_BYTES);
            // Uses the request execute stored, so a cancel() during this upload aborts it.
            Network.Response response = call.request.execute(route.base + "/v1/transcribe-stream", "application/json",
                    new StreamingAudioBody(audio.bytes, prefix, "\"}"), headers, true);
            if (response.status == 200) relayRemoteStatus(call, status.update(route, new RemoteSpeechStatus.Fields(response.json)));
            return response;
        }

        void cancel() {
            // The flag is set first, so an execute that has not yet published its request still
            // sees it and cancels itself.
            cancelled = true;
            Network.Request current = request;
            if (current != null) current.cancel();
            AudioUploadStream live = stream;
            if (live != null) live.cancel();
        }

        /**
         * Null until an execute call has parsed a result.
         */
        DictationResult result() {
            return result;
        }

        List<String> alternatives() {
            return alternatives;
        }
    }
}
