/*
 * Chooses where speech requests go and decides whether a failed attempt may be retried on the next
 * route. route() runs the caller's Attempt on each Route in enum order, starting from a given
 * route. It checks the request before and after each try and records failed routes in a
 * diagnostic. fallback() allows moving on only from RELAY, and only when the request's Acceptance
 * listener shows the server cannot have received the request, so a request that may already have
 * been processed is not repeated elsewhere. The OkHttp clients all derive from one shared base
 * client, and queued() strips its per-call limits.
 */
package ai.welratec.typeless2;

import android.content.Context;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;

import okio.BufferedSource;

final class SpeechEndpoints {
    /**
     * The system properties typeless2.speech.relay and typeless2.speech.tunnel may point the
     * routes elsewhere (a test server on this machine). Only host, port and path are taken from
     * them; the scheme stays https and Network checks requests against these values.
     */
    private static final URI RELAY_SETTING = URI.create(System.getProperty(
            "typeless2.speech.relay", "https://relay.example:8080/speech-relay"));
    private static final URI TUNNEL_SETTING = URI.create(System.getProperty(
            "typeless2.speech.tunnel", "https://speech.example"));
    static final String RELAY_HOST = RELAY_SETTING.getHost();
    static final int RELAY_PORT = RELAY_SETTING.getPort();
    static final String RELAY_PREFIX = RELAY_SETTING.getPath();
    static final String RELAY = "https://" + RELAY_HOST + ":" + RELAY_PORT + RELAY_PREFIX;
    static final String TUNNEL_HOST = TUNNEL_SETTING.getHost();
    static final int TUNNEL_PORT = TUNNEL_SETTING.getPort();
    /**
     * getPort() gives -1 when the setting has no port; in that case the port is left out, so a
     * setting without a port yields just scheme and host.
     */
    static final String TUNNEL = "https://" + TUNNEL_HOST + (TUNNEL_PORT == -1 ? "" : ":" + TUNNEL_PORT);
    /**
     * Replacing the first five characters, "https", with "wss" turns the base into a secure
     * WebSocket address for the upload path.
     */
    static final String TUNNEL_UPLOAD = "wss" + TUNNEL.substring(5) + "/v1/audio-upload";

    public SpeechEndpoints() {}

    /**
     * route() walks these in declaration order from the first route, so RELAY is tried before
     * TUNNEL. The URLs are built from the constants above.
     */
    public enum Route {
        /**
         * The relay upload address is derived the same way as TUNNEL_UPLOAD, from the relay base,
         * including its path prefix.
         */
        RELAY(SpeechEndpoints.RELAY,
                "wss" + SpeechEndpoints.RELAY.substring(5) + "/v1/audio-upload"),
        TUNNEL(SpeechEndpoints.TUNNEL,
                TUNNEL_UPLOAD);

        final String base;
        final String upload;
        Route(String base, String upload) { this.base = base; this.upload = upload; }
        /**
         * Used in diagnostic and reason strings, for example "relay".
         */
        public String label() { return name().toLowerCase(Locale.ROOT); }
    }

    public static final class Shared {
        /**
         * The base client makes no automatic retries and follows no redirects, so each attempt
         * reaches exactly one host and only route() decides on retrying. Its 90-second read
         * timeout also sets the delay of the handshake task in Acceptance.
         */
        static final OkHttpClient CLIENT = new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .build();
    }

    public static final class Relay {
        /**
         * Relay calls get a 3-second connect timeout on top of the unlimited read, write and call
         * times from queued(), so an unreachable relay fails quickly and the tunnel can be tried.
         */
        static final OkHttpClient CLIENT = queued(Shared.CLIENT)
                .connectTimeout(3, TimeUnit.SECONDS)
                .build();
    }

    public static OkHttpClient client(Route route) {
        // Tunnel clients are rebuilt from the shared base on each call. newBuilder keeps the base
        // client's connection pool and dispatcher.
        return route == Route.RELAY ? relay() : queued(shared()).build();
    }

    /**
     * Event listener that tracks whether a request may already have reached the server. fallback()
     * reads mayHaveBeenAccepted and forceFallback, and the secure flag decides whether TLS errors
     * still permit fallback.
     */
    public static final class Acceptance extends EventListener {
        public static final ScheduledExecutorService scheduler =
                Executors.newSingleThreadScheduledExecutor(
                        new SpeechThreadFactory());

        public boolean secure;
        public boolean inFlight;
        public ScheduledFuture timeoutTask;
        public BufferedSource inputStream;
        volatile boolean accepted;
        public volatile boolean forceFallback;

        /**
         * Schedules a task on the single scheduler thread, due after the base read timeout of 90
         * seconds. secureConnectEnd and close cancel it, so it runs only if the handshake has not
         * finished by then.
         */
        @Override public synchronized void secureConnectStart(Call call) {
            timeoutTask = scheduler.schedule(
                    new MultiTaskRunnable(this, call, 17),
                    Shared.CLIENT.readTimeoutMillis(), TimeUnit.MILLISECONDS);
        }
        @Override public synchronized void secureConnectEnd(Call call, Handshake handshake) {
            // A finished handshake marks the connection secure, so later SSLExceptions no longer
            // allow fallback.
            secure = true;
            close();
        }
        public synchronized void close() {
            if (timeoutTask != null) {
                timeoutTask.cancel(false);
                timeoutTask = null;
            }
        }
        @Override public void connectionAcquired(Call call,
                Connection connection) {
            // The |= keeps secure true once it is set. A pooled connection that has already done
            // TLS reports a handshake here without secureConnectEnd firing.
            secure |= connection.handshake() != null;
            inputStream = null;
            // Connections that are not HTTP/1.1 count as in flight from the moment they are
            // acquired, so mayHaveBeenAccepted is true and fallback is ruled out.
            inFlight = connection.protocol() != Protocol.HTTP_1_1;
            if (!inFlight) {
                // On HTTP/1.1, find the connection's response source so buffered bytes can be checked.
                for (Class<?> type = connection.getClass(); type != null; type = type.getSuperclass()) {
                    for (Field field : type.getDeclaredFields()) {
                        if (!BufferedSource.class.isAssignableFrom(field.getType())) continue;
                        try {
                            field.setAccessible(true);
                            inputStream = (BufferedSource) field.get(connection);
                            return;
                        } catch (ReflectiveOperationException ignored) {
                        } catch (RuntimeException ignored) { }
                    }
                }
            }
        }
        @Override public void requestFailed(Call call,
                IOException ignored) {
            // Any request-side failure counts as possibly delivered.
            inFlight = true;
        }
        @Override public void responseHeadersStart(Call call) {
            // Set first so that, with no source to inspect, the request counts as possibly
            // delivered.
            inFlight = true;
            if (inputStream == null) return;
            try {
                // request(1) waits until at least one response byte is available or the stream
                // ends. Any byte means the server answered, so accepted is set. If reading throws,
                // bytes already buffered still count.
                accepted |= inputStream.request(1);
                inFlight = false;
            } catch (IOException unknownState) {
                accepted |= inputStream.getBuffer().size() > 0;
                inFlight = false;
            }
        }
        /**
         * Overrides earlier byte evidence. For example, code 503 sets accepted false and clears
         * inFlight, so mayHaveBeenAccepted is false and fallback can happen; code 200 or 404 sets
         * accepted true.
         */
        public void response(int code) {
            // A 5xx response is treated as not accepted.
            accepted = code < 500 || code > 599;
            inFlight = false;
        }
        @Override public void responseHeadersEnd(Call call,
                Response response) {
            response(response.code());
        }
        /**
         * A true result makes fallback() refuse to try another route.
         */
        public boolean mayHaveBeenAccepted() { return accepted || inFlight; }
    }

    public interface Attempt {
        Network.Response run(Route route) throws IOException;
    }

    public static Network.Response route(Network.Request source, Attempt attempt) throws IOException {
        return route(Route.RELAY, source, attempt);
    }

    public static Network.Response route(Route first, Network.Request source, Attempt attempt) throws IOException {
        // Collects one "label_reason;" entry per failed route. The finally block logs the list
        // after every try, whether it succeeded or not.
        String attemptedRoutes = "";
        for (Route route : Route.values()) {
            // Skips routes declared before first; for example, starting from TUNNEL runs only
            // TUNNEL.
            if (route.ordinal() < first.ordinal()) continue;
            // Any exception from check() propagates and ends routing before another route is
            // tried.
            source.check();
            source.beginAttempt();
            try {
                Network.Response response = attempt.run(route);
                source.check();
                // The response is returned unless fallback allows the next route. For example, a
                // relay answer of 502 leaves accepted false, adds "relay_http_502;" and moves on
                // to the tunnel.
                if (!fallback(route, source.acceptance(), response.status, null, false)) return response;
                attemptedRoutes += route.label() + "_http_" + response.status + ";";
            } catch (IOException error) {
                source.check();
                // Errors that do not permit fallback, including every error on TUNNEL, are
                // rethrown unchanged.
                if (!fallback(route, source.acceptance(), 0, error, false)) throw error;
                attemptedRoutes += route.label() + "_" + reason(0, error) + ";";
            } finally {
                diagnostic(source.context(), route, attemptedRoutes);
            }
        }
        throw new IOException("沒有可用的語音路由。");
    }

    /**
     * A zero read timeout means OkHttp never times out while waiting for data.
     */
    public static OkHttpClient uploadClient(Route route) {
        return client(route).newBuilder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                // Only the relay route gets a bounded call time.
                .callTimeout(route == Route.RELAY
                                ? 3 : 0,
                        TimeUnit.SECONDS)
                .build();
    }

    public static OkHttpClient relay() { return Relay.CLIENT; }

    public static OkHttpClient shared() { return Shared.CLIENT; }

    /**
     * Copies a client's settings, including its pool, and sets each per-call limit to 0, which
     * OkHttp treats as no limit. The connect timeout is kept, and callers add any limits they
     * need.
     */
    public static OkHttpClient.Builder queued(OkHttpClient reference) {
        return reference.newBuilder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                .callTimeout(0, TimeUnit.MILLISECONDS)
                .pingInterval(0, TimeUnit.MILLISECONDS);
    }

    /**
     * Records, for example, "route=tunnel fallback=relay_timeout;", or "fallback=none" when
     * nothing has failed yet. Nothing is recorded without a context.
     */
    public static void diagnostic(Context context, Route route, String attemptedRoutes) {
        if (context != null) {
            RecognitionDiagnostics.record(
                    context,
                    "speech_route",
                    "route=" + route.label()
                            + " fallback=" + (attemptedRoutes.isEmpty()
                            ? "none"
                            : attemptedRoutes));
        }
    }

    public static boolean fallback(Route route, Acceptance acceptance, int status,
            Throwable error, boolean providerModeError) {
        // Only RELAY can fall back, and never once the request may have reached the server.
        if (route != Route.RELAY || acceptance.mayHaveBeenAccepted()) return false;
        // With an HTTP status, only 5xx moves on, or a status below 400 when the caller reports a
        // provider mode error; 404, for example, does not.
        if (status > 0) {
            boolean serverError = status >= 500 && status <= 599;
            boolean explicitModeFailure = providerModeError && status < 400;
            return serverError || explicitModeFailure;
        }
        // forceFallback is checked only for transport errors, not when a status was received.
        if (acceptance.forceFallback) return true;
        // Only connection-level failures allow trying the next route; TLS failures only before a secure connection.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            // The whole cause chain is searched, so a ConnectException wrapped in another
            // IOException still counts.
            if (cause instanceof ConnectException || cause instanceof SocketTimeoutException
                    || cause instanceof NoRouteToHostException || cause instanceof UnknownHostException
                    || cause instanceof SSLException && !acceptance.secure
                    || cause instanceof InterruptedIOException
                    || cause instanceof SocketException || cause instanceof EOFException
                    || providerModeError && cause instanceof ProtocolException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Causes are checked in chain order and the first TLS or timeout cause wins. For example, a
     * SocketTimeoutException, which is an InterruptedIOException, gives "timeout", and an
     * UnknownHostException gives "connection".
     */
    public static String reason(int status, Throwable error) {
        if (status > 0) return "http_" + status;
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof SSLException) return "tls";
            if (cause instanceof InterruptedIOException) return "timeout";
        }
        return "connection";
    }
}
