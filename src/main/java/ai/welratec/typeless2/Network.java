/*
 * Sends one HTTPS call at a time through OkHttp for a Request, with cancellation, a deadline and
 * service-consent checks at each step. execute accepts only the issuer host or the tunnel or relay
 * host with an allowed path, requires consent for the latter two, picks a client, sends a GET or
 * POST, and reads either an event stream up to its "final" message or a body capped at 2 MiB
 * parsed as JSON. Response pairs the status with that JSON.
 */
package ai.welratec.typeless2;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONObject;

final class Network {
    public Network() {}

    /**
     * Exact matches only, so a trailing slash or extra segment is rejected.
     */
    public static boolean isAllowedPath(String path) {
        return path.equals("/v1/transcribe")
                || path.equals("/v1/transcribe-stream")
                || path.equals("/v1/lexicon-review")
                || path.equals("/v1/translate")
                || path.equals("/v1/capabilities")
                || path.equals("/v1/edit-text");
    }

    public static final class Response {
        final int status;
        final JSONObject json;

        public Response(int status, JSONObject json) {
            this.status = status;
            this.json = json;
        }
    }

    public static final class Request {
        /**
         * Call in flight, published so cancel on another thread can abort it.
         */
        public volatile Call call;
        public volatile boolean cancelRequested;
        /**
         * When false, cancel does nothing and cancelled always returns false.
         */
        public final boolean enforced;
        /**
         * Registered with ServiceConsent while a tunnel or relay call runs and removed in
         * execute's finally block.
         */
        public final DeferredCallRunnable consentTracker =
                new DeferredCallRunnable(4, this);
        public volatile boolean consentRequired;
        /**
         * Consent epoch captured by execute; check passes it back to ServiceConsent.require.
         */
        public long epoch;
        /**
         * 0 means no deadline.
         */
        public long deadlineNanos;
        public Context appContext;
        /**
         * Replaced at each attempt, so callers reading acceptance see the latest call's record.
         */
        public volatile SpeechEndpoints.Acceptance acceptance = new SpeechEndpoints.Acceptance();
        public OkHttpClient httpClient;

        public Request() { this(null, true); }
        public Request(boolean tracked) { this(null, tracked); }
        public Request(Context context, boolean tracked) {
            appContext = context == null ? null : context.getApplicationContext();
            enforced = tracked;
        }
        public Request(Context context) { this(context, true); }
        public Request(Context context, OkHttpClient client) {
            this(context, true);
            httpClient = client;
        }

        public SpeechEndpoints.Acceptance acceptance() { return acceptance; }
        public void beginAttempt() { acceptance = new SpeechEndpoints.Acceptance(); }
        public void bind(Context context) { appContext = context.getApplicationContext(); }
        public Context context() { return appContext; }

        public void cancel() {
            if (!enforced) return;
            cancelRequested = true;
            Call current = call;
            if (current != null) current.cancel();
        }

        public boolean cancelled() {
            // An interrupt of the calling thread also counts as cancellation.
            return enforced && (cancelRequested || Thread.currentThread().isInterrupted());
        }

        public void check() throws IOException {
            // The deadline is tested first, so an expired request reports a timeout even if it was
            // also cancelled.
            if (deadlineNanos != 0 && System.nanoTime() >= deadlineNanos) {
                throw new SocketTimeoutException("辨識逾時。");
            }
            if (cancelled()) throw new IOException("已取消。");
            // Consent is checked again on every step once a tunnel or relay call has required it.
            if (consentRequired) ServiceConsent.require(appContext, epoch);
        }

        public void deadlineAfter(long millis) {
            // Example: deadlineAfter(1500) puts the deadline 1,500,000,000 ns past the current
            // nanoTime.
            deadlineNanos = System.nanoTime() + millis * 1_000_000L;
        }

        public Response get(String path, Map<String, String> headers) throws IOException {
            return execute(path, "application/json", null, headers, false);
        }

        /**
         * The body is sent as UTF-8 with no extra headers.
         */
        public Response json(String path, JSONObject body) throws IOException {
            return post(path, "application/json",
                    body.toString().getBytes(StandardCharsets.UTF_8),
                    Collections.emptyMap());
        }

        public Response post(String path, String type, byte[] body, Map<String, String> headers) throws IOException {
            return post(path, type, RequestBody.create(body, MediaType.parse(type)), headers);
        }

        public Response post(String path, String type, RequestBody body, Map<String, String> headers) throws IOException {
            return execute(path, type, body, headers, false);
        }

        public Response postStream(String path, String type, byte[] body, Map<String, String> headers) throws IOException {
            return execute(path, type, RequestBody.create(body, MediaType.parse(type)), headers, true);
        }

        public final Response execute(String path, String type, RequestBody body, Map<String, String> headers, boolean stream) throws IOException {
            // A request already cancelled or past its deadline never opens a connection.
            check();
            beginAttempt();
            // A local reference, since the field can be replaced by another beginAttempt while
            // this call runs; this attempt gets the status and is closed in finally.
            SpeechEndpoints.Acceptance attempt = acceptance;
            // path is a full URL; only its host, port and path decide the route.
            URL url = new URL(path);
            // A tunnel port of -1 means no explicit port, so only the default https port passes.
            boolean tunnel = url.getHost().equals(SpeechEndpoints.TUNNEL_HOST)
                    && url.getPort() == SpeechEndpoints.TUNNEL_PORT && Network.isAllowedPath(url.getPath());
            // The relay serves the same API paths below a fixed prefix.
            boolean macRelay = url.getHost().equals(SpeechEndpoints.RELAY_HOST)
                    && url.getPort() == SpeechEndpoints.RELAY_PORT
                    && url.getPath().startsWith(SpeechEndpoints.RELAY_PREFIX)
                    && Network.isAllowedPath(url.getPath().substring(SpeechEndpoints.RELAY_PREFIX.length()))
                    && url.getUserInfo() == null
                    && url.getQuery() == null
                    && url.getRef() == null;
            // Consent must hold before any tunnel or relay traffic, and the epoch recorded here is
            // what later checks compare against.
            if (tunnel || macRelay) {
                ServiceConsent.require(appContext);
                epoch = ServiceConsent.epoch(appContext);
                consentRequired = true;
            }
            // Example: an http URL, or an https URL to another host that matched neither route, is
            // refused before any request is built.
            if (!url.getProtocol().equals("https") || (!url.getHost().equals(new URL(OAuthClient.ISSUER).getHost()) && !tunnel && !macRelay)) {
                throw new IOException("拒絕非預期的服務位址。");
            }
            // An injected client takes precedence over the route clients.
            OkHttpClient bootstrapClient = httpClient;
            if (bootstrapClient == null) {
                bootstrapClient = tunnel || macRelay ? SpeechEndpoints.client(macRelay ? SpeechEndpoints.Route.RELAY : SpeechEndpoints.Route.TUNNEL) : SpeechEndpoints.shared();
            }
            // Tunnel and relay calls are wrapped with this attempt as event listener; the relay
            // also gets a 3 second connect timeout.
            if (macRelay || tunnel) bootstrapClient = SpeechEndpoints.queued(bootstrapClient).eventListener(attempt).build();
            if (macRelay) bootstrapClient = bootstrapClient.newBuilder().connectTimeout(3, TimeUnit.SECONDS).build();
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
            builder.url(path);
            builder.header("Content-Type", type);
            builder.header("Accept", stream ? "text/event-stream" : "application/json");
            // A null body means GET; any body means POST.
            if (body == null) builder.method("GET", null); else builder.method("POST", body);
            if (tunnel || macRelay) builder.header("User-Agent", "TingKey/0.9.119 Android");
            // Caller headers come last; since header replaces existing values, they override
            // Content-Type, Accept and User-Agent.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            Call current = bootstrapClient.newCall(builder.build());
            // The OkHttp call timeout ends at the same instant as check's deadline.
            if (deadlineNanos != 0) current.timeout().deadlineNanoTime(deadlineNanos);
            // Set before the call starts so cancel can abort it while it blocks.
            call = current;
            if (consentRequired) ServiceConsent.track(consentTracker);
            try {
                check();
                try (okhttp3.Response response = current.execute()) {
                    int statusCode = response.code();
                    attempt.response(statusCode);
                    check();
                    // Tunnel and relay error statuses return an empty JSON object without reading
                    // the body.
                    if ((macRelay || tunnel) && statusCode >= 400 && statusCode <= 599) {
                        return new Response(statusCode, new JSONObject());
                    }
                    if (stream && statusCode == 200) {
                        JSONObject finalMessage = null;
                        int received = 0;
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                                response.body().byteStream(), StandardCharsets.UTF_8))) {
                            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                                check();
                                // Counts line characters, not bytes, and leaves out line breaks;
                                // the limit is 2,097,152.
                                if ((received += line.length()) > 2 * 1024 * 1024) {
                                    throw new IOException("服務回應過大。");
                                }
                                // Blank lines and lines starting with ":" are skipped, a "data:"
                                // prefix is stripped, and the rest must be a JSON object. Example:
                                // data: {"type":"final"} stops the read with that object.
                                if (line.isEmpty() || line.startsWith(":")) continue;
                                if (line.startsWith("data:")) line = line.substring(5).trim();
                                JSONObject message;
                                try {
                                    message = new JSONObject(line);
                                } catch (Exception e) {
                                    throw new IOException("無法讀取串流辨識結果。");
                                }
                                String messageType = message.optString("type");
                                if (messageType.equals("final")) { finalMessage = message; break; }
                                if (messageType.equals("error")) throw new IOException("自架辨識暫時失敗。");
                            }
                        }
                        // A stream that ends without a "final" message is treated as a failure.
                        if (finalMessage == null) {
                            throw new IOException("自架辨識未回傳最後文字。");
                        }
                        return new Response(200, finalMessage);
                    }
                    byte[] out;
                    try (InputStream in = response.body().byteStream()) {
                        ByteArrayOutputStream collected = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        // A missing stream reads as an empty body.
                        for (int read = in == null ? -1 : in.read(buffer); read != -1;
                             read = in.read(buffer)) {
                            check();
                            // Example: with 2,097,000 bytes collected, a 4096-byte read would
                            // exceed 2,097,152 and throws.
                            if (collected.size() + read > 2 * 1024 * 1024) {
                                throw new IOException("服務回應過大。");
                            }
                            collected.write(buffer, 0, read);
                        }
                        out = collected.toByteArray();
                    }
                    check();
                    JSONObject json;
                    try {
                        // A body that is not a JSON object becomes an empty object, and the status
                        // is still returned.
                        json = new JSONObject(new String(out, StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        json = new JSONObject();
                    }
                    return new Response(statusCode, json);
                }
            } catch (IOException e) {
                // Any IOException after cancellation is reported as the plain cancelled message.
                if (cancelled()) throw new IOException("已取消。");
                throw e;
            } finally {
                attempt.close();
                // The call is always cancelled afterwards, and the field is cleared only if a
                // later call has not taken its place.
                current.cancel();
                if (call == current) call = null;
                ServiceConsent.untrack(consentTracker);
            }
        }
    }
}
