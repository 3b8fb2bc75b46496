/*
 * Streams dictation audio to a speech service over a WebSocket and waits for one final JSON
 * transcription. The constructor prepares metadata, opens the Opus encoder and connects on the
 * RELAY route. Until onOpen accepts the socket, offered PCM is buffered in pendingPcm. onOpen then
 * sends a meta message, replays the buffer in 3200-byte slices, flushes pause segments and sends
 * the stop message if finish() already ran. finish() blocks on doneLatch, which the final message,
 * fail() or cancel() releases. Shared state is read and changed under lock, and consent is
 * re-checked against the epoch captured at construction.
 */
package ai.welratec.typeless2;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AudioUploadStream {
    /**
     * Lets tests or callers replace how the socket is opened; a null connector given to the
     * five-argument constructor becomes a SpeechBackendFactory.
     */
    interface Connector {
        WebSocket open(SpeechEndpoints.Route route, Request request, WebSocketListener listener);
    }

    /**
     * Monitor held by offer, finish, cancel and the listener callbacks while they read or change
     * connection and upload state.
     */
    private final Object lock = new Object();
    /**
     * Counted down by the final message, fail() or cancel(); extra countDowns have no effect, and
     * finish() waits on it without a timeout.
     */
    private final CountDownLatch doneLatch = new CountDownLatch(1);
    /**
     * Accumulates one route-and-reason entry per closure or failure across reconnects, so the
     * diagnostic for a later route still shows the earlier ones.
     */
    private String diagnosticTrail = "";
    // Audio captured before the socket is accepted.
    private final ByteArrayOutputStream pendingPcm = new ByteArrayOutputStream();
    private final PauseSegmenter segmenter = new PauseSegmenter();
    /**
     * Segment offsets waiting to be sent; flushSegments sends one only once the encoder's
     * decodedBytes has reached it.
     */
    final ArrayList<Long> pendingSegments = new ArrayList<>();
    final Context appContext;
    /**
     * Consent epoch at construction; isConsentValid and finish compare against it, so any later
     * consent change ends this stream.
     */
    private final long epoch;
    private final String context;
    private final JSONObject metadata;
    private final Map<String, String> headers;
    private final Connector connector;
    private final OpusFrames frames;
    /**
     * Sent as a header and required to match request_id in the final message.
     */
    private final String requestId = SpeechBackend.newRequestId();
    /**
     * Passed to SpeechEndpoints.fallback; onOpen marks it accepted so fallback decisions know a
     * route once opened.
     */
    private final SpeechEndpoints.Acceptance acceptance = new SpeechEndpoints.Acceptance();
    private final DeferredCallRunnable lifecycleToken = new DeferredCallRunnable(0, this);
    private List<String> lexicon = Collections.emptyList();
    /**
     * Volatile so receivedBytes can read it without the lock; each "received" message overwrites
     * it.
     */
    private volatile int ackedBytes;
    private int segmentCount;
    private SpeechEndpoints.Route route;
    /**
     * Holds the first error only; fail and cancel leave it unchanged once a failure or a result
     * exists.
     */
    volatile IOException failure;
    WebSocket socket;
    /**
     * True only while the current socket has opened; connect resets it for each new route.
     */
    private boolean accepted;
    private boolean finishRequested;
    private boolean closed;
    private volatile JSONObject result;
    private volatile boolean rejected;
    /**
     * httpCode and error keep the last failure's details for canFallback and markClosed.
     */
    private int httpCode;
    private Throwable error;
    private boolean cancelled;
    private RemoteSpeechStatus status = new RemoteSpeechStatus();
    private Consumer<RemoteSpeechStatus> statusListener;

    AudioUploadStream(Context context, String fieldNamespace) throws IOException, JSONException {
        this(context, fieldNamespace, "");
    }

    AudioUploadStream(Context context, String fieldNamespace, String fieldContext) throws IOException, JSONException {
        this(context, fieldNamespace, fieldContext, Collections.emptyList());
    }

    /**
     * Self-hosted path: builds metadata and headers from settings and leaves connector null, so
     * the default factory opens the socket.
     */
    AudioUploadStream(Context context, String fieldNamespace, String fieldContext, List<String> words) throws IOException, JSONException {
        this(context, contextValue(fieldNamespace, fieldContext), selfHostedMetadata(context, words), TranscriptionClient.selfHostedHeaders(context, fieldNamespace), null);
    }

    private static String contextValue(String fieldNamespace, String fieldContext) {
        // The context text is kept only when fieldNamespace is non-empty and fieldContext is
        // non-null. Otherwise it is "".
        return fieldNamespace == null || fieldNamespace.isEmpty() || fieldContext == null ? "" : fieldContext;
    }

    /**
     * Consent and the self-hosted key are checked before any metadata is built; a JSONException is
     * rewrapped so callers handle only IOException.
     */
    private static JSONObject selfHostedMetadata(Context context, List<String> words) throws IOException {
        ServiceConsent.require(context);
        if (!SpeechSettings.hasSelfHostedKey()) {
            throw new IOException("沒有自架服務憑證。");
        }
        try {
            return TranscriptionClient.speechMetadata(context, new JSONObject())
                    .put("lexicon", new JSONArray(PersonalLexicon.limitedWords(words)));
        } catch (JSONException e) {
            throw new IOException("聽寫資料無效。", e);
        }
    }

    AudioUploadStream(Context context, String contextText, JSONObject metadata, Map<String, String> headers, Connector connector) throws IOException {
        ServiceConsent.require(context);
        // Copies at most 100 String entries from the caller's lexicon, skipping non-strings,
        // before limitedWords and dictationMetadata rewrite the metadata.
        JSONArray lexiconArray = metadata.optJSONArray("lexicon");
        ArrayList<String> words = new ArrayList<>();
        if (lexiconArray != null) {
            for (int i = 0; i < lexiconArray.length() && words.size() < 100; i++) {
                if (lexiconArray.opt(i) instanceof String) {
                    words.add(lexiconArray.optString(i));
                }
            }
        }
        TranscriptionClient.dictationMetadata(PersonalLexicon.limitedWords(words), contextText, metadata);
        this.appContext = context.getApplicationContext();
        this.epoch = ServiceConsent.epoch(context);
        this.context = contextText;
        this.metadata = metadata;
        this.headers = headers;
        // The encoder must exist before connect, which reads its codec and pre-skip into request
        // headers.
        this.frames = OpusFrames.open(new SpeechBackendFactory(), new CallbackConsumer(0, this));
        this.connector = connector == null ? new SpeechBackendFactory() : connector;
        ServiceConsent.track(this.lifecycleToken);
        try {
            // Holding the lock while connect assigns socket makes an early onOpen wait, so its
            // identity check sees the new socket.
            synchronized (lock) {
                connect(SpeechEndpoints.Route.RELAY);
            }
            // Consent can change while connecting; cancel tears down the socket before the
            // constructor throws.
            if (!isConsentValid()) {
                cancel();
                throw new IOException("請先開啟 TingKey App，同意免費服務、個人摘要與未來廣告用途條件。");
            }
        } catch (IOException e) {
            // A failed construction releases the encoder and untracks the token so nothing stays
            // registered.
            releaseFrames();
            ServiceConsent.untrack(this.lifecycleToken);
            throw e;
        }
    }

    /**
     * Records a closure with no result as code 0 and an EOFException, the same inputs canFallback
     * reads later, and switches the route to TUNNEL when fallback allows; it does not reconnect.
     */
    static void markClosed(AudioUploadStream stream, SpeechEndpoints.Route route) {
        stream.diagnosticTrail += route.label() + "_closed;";
        SpeechEndpoints.diagnostic(stream.appContext, route, stream.diagnosticTrail);
        stream.httpCode = 0;
        stream.error = new EOFException("closed");
        if (SpeechEndpoints.fallback(route, stream.acceptance, stream.httpCode, stream.error, true)) {
            stream.route = SpeechEndpoints.Route.TUNNEL;
        }
    }

    private void releaseFrames() {
        // Idempotent: the closed flag makes a second call return early, and a null encoder is
        // skipped.
        if (this.closed || this.frames == null) {
            return;
        }
        this.closed = true;
        this.frames.close();
    }

    /**
     * Callers hold lock. Throws when cancelled or consent changed; otherwise builds headers from
     * the request id, caller headers, codec and pre-skip and opens a socket whose callbacks report
     * the route it was opened on.
     */
    private void connect(SpeechEndpoints.Route route) throws IOException {
        if (this.cancelled || !isConsentValid()) {
            throw new IOException("請先開啟 TingKey App，同意免費服務、個人摘要與未來廣告用途條件。");
        }
        this.route = route;
        this.accepted = false;
        Request.Builder builder = new Request.Builder();
        builder.url(route.upload);
        builder.addHeader("User-Agent", "TingKey/0.9.119 Android");
        builder.addHeader("X-Speech-Request-ID", this.requestId);
        for (Map.Entry<String, String> entry : this.headers.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        builder.addHeader("X-Speech-Audio-Codec", OpusFrames.codec(this.frames));
        if (this.frames != null) {
            builder.addHeader("X-Speech-Opus-Pre-Skip", Integer.toString(this.frames.preSkip));
        }
        this.socket = this.connector.open(route, builder.build(), new WebSocketListener() {
            @Override // okhttp3.WebSocketListener
            public void onOpen(WebSocket webSocket, Response response) {
                synchronized (AudioUploadStream.this.lock) {
                    // Drops a stale socket from an earlier route, or one opened after cancel,
                    // failure or a consent change.
                    if (webSocket != AudioUploadStream.this.socket || AudioUploadStream.this.cancelled || AudioUploadStream.this.failure != null || !AudioUploadStream.this.isConsentValid()) {
                        webSocket.cancel();
                        return;
                    }
                    SpeechEndpoints.diagnostic(AudioUploadStream.this.appContext, route, AudioUploadStream.this.diagnosticTrail);
                    AudioUploadStream.this.accepted = true;
                    AudioUploadStream.this.acceptance.accepted = true;
                    AudioUploadStream.this.status = AudioUploadStream.this.status.update(route, new RemoteSpeechStatus.Fields(null));
                    Consumer consumer = AudioUploadStream.this.statusListener;
                    if (consumer != null) {
                        consumer.accept(AudioUploadStream.this.status);
                    }
                    // With no lexicon keys in metadata this sends
                    // {"type":"meta","lexicon":[],"lexicon_details":[]}.
                    StringBuilder sb = new StringBuilder();
                    sb.append("{\"type\":\"meta\",\"lexicon\":");
                    sb.append(AudioUploadStream.this.metadata.optJSONArray("lexicon") == null ? "[]" : AudioUploadStream.this.metadata.optJSONArray("lexicon"));
                    sb.append(",\"lexicon_details\":");
                    sb.append(AudioUploadStream.this.metadata.optJSONArray("lexicon_details") == null ? "[]" : AudioUploadStream.this.metadata.optJSONArray("lexicon_details"));
                    sb.append("}");
                    String meta = sb.toString();
                    try {
                        // Enforces the DICTATION_TEXT_BYTES limit; Exceeded fails the stream with
                        // its own message.
                        SpeechRequestLimits.encode(meta, SpeechRequestLimits.DICTATION_TEXT_BYTES);
                        if (!webSocket.send(meta)) {
                            AudioUploadStream.this.fail("串流資料未送達。");
                            return;
                        }
                        // Replays buffered audio in slices, e.g. 8000 bytes as 3200, 3200 and
                        // 1600, stopping as soon as a slice fails.
                        byte[] buffered = AudioUploadStream.this.pendingPcm.toByteArray();
                        AudioUploadStream.this.pendingPcm.reset();
                        for (int i = 0; i < buffered.length; i += 3200) {
                            AudioUploadStream.this.sendPcm(buffered, i, Math.min(3200, buffered.length - i));
                            if (AudioUploadStream.this.failure != null) {
                                return;
                            }
                        }
                        // Segments go after the replayed audio so their offsets are already
                        // encoded; stop is sent here when finish() ran before the socket opened.
                        AudioUploadStream.this.flushSegments();
                        if (AudioUploadStream.this.finishRequested) {
                            AudioUploadStream.this.sendStop();
                        }
                    } catch (SpeechRequestLimits.Exceeded e) {
                        AudioUploadStream.this.fail(e.getMessage());
                    }
                }
            }

            @Override // okhttp3.WebSocketListener
            public void onMessage(WebSocket webSocket, String text) {
                synchronized (AudioUploadStream.this.lock) {
                    // Only the state check holds the lock; parsing and consent checks run outside
                    // it.
                    if (webSocket != AudioUploadStream.this.socket || AudioUploadStream.this.cancelled || AudioUploadStream.this.failure != null || AudioUploadStream.this.result != null) {
                        return;
                    }
                }
                if (!AudioUploadStream.this.isConsentValid()) {
                    AudioUploadStream.this.cancel();
                    return;
                }
                try {
                    JSONObject message = new JSONObject(text);
                    String type = message.optString("type");
                    if (type.equals("received")) {
                        AudioUploadStream.this.ackedBytes = message.optInt("bytes");
                        return;
                    }
                    if (type.equals("final")) {
                        // A wrong schema_version or request_id throws here and is reported by the
                        // catch below as a malformed reply.
                        if (message.optInt("schema_version", 0) != 1 || !AudioUploadStream.this.requestId.equals(message.optString("request_id"))) {
                            throw new IOException("串流回應不符。");
                        }
                        // result is set before the latch is released so finish() reads it after
                        // await.
                        AudioUploadStream.this.result = message;
                        // A finished stream no longer needs cancelling when consent is withdrawn.
                        ServiceConsent.untrack(AudioUploadStream.this.lifecycleToken);
                        synchronized (AudioUploadStream.this.lock) {
                            AudioUploadStream.this.status = AudioUploadStream.this.status.update(route, new RemoteSpeechStatus.Fields(message));
                            if (AudioUploadStream.this.statusListener != null) {
                                AudioUploadStream.this.statusListener.accept(AudioUploadStream.this.status);
                            }
                            AudioUploadStream.this.releaseFrames();
                        }
                        AudioUploadStream.this.doneLatch.countDown();
                        // After a result the normal close reaches onClosed with result set, so it
                        // is not treated as a drop.
                        webSocket.close(1000, "done");
                        return;
                    }
                    // Message types other than received, final and error are ignored.
                    if (type.equals("error")) {
                        synchronized (AudioUploadStream.this.lock) {
                            AudioUploadStream.this.fail("自架串流辨識失敗。");
                        }
                    }
                } catch (Exception e) {
                    synchronized (AudioUploadStream.this.lock) {
                        AudioUploadStream.this.fail("串流回應格式錯誤。");
                    }
                }
            }

            @Override // okhttp3.WebSocketListener
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Runs the closed handling first, then echoes the close with the same code and
                // reason.
                onClosed(webSocket, code, reason);
                webSocket.close(code, reason);
            }

            @Override // okhttp3.WebSocketListener
            public void onClosed(WebSocket webSocket, int code, String reason) {
                synchronized (AudioUploadStream.this.lock) {
                    if (webSocket != AudioUploadStream.this.socket || AudioUploadStream.this.cancelled) {
                        return;
                    }
                    // A close with neither result nor failure counts as a dropped connection.
                    if (AudioUploadStream.this.result == null && AudioUploadStream.this.failure == null) {
                        AudioUploadStream.markClosed(AudioUploadStream.this, route);
                        AudioUploadStream.this.fail("串流連線中斷。");
                    }
                }
            }

            @Override // okhttp3.WebSocketListener
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                synchronized (AudioUploadStream.this.lock) {
                    if (webSocket != AudioUploadStream.this.socket || AudioUploadStream.this.cancelled || AudioUploadStream.this.failure != null || AudioUploadStream.this.result != null) {
                        return;
                    }
                    if (!AudioUploadStream.this.isConsentValid()) {
                        AudioUploadStream.this.cancel();
                        return;
                    }
                    AudioUploadStream.this.httpCode = response == null ? 0 : response.code();
                    AudioUploadStream.this.error = t;
                    // Only 4xx codes mark rejection, e.g. 403 gives true while 500 or no response
                    // (code 0) gives false.
                    AudioUploadStream.this.rejected = AudioUploadStream.this.httpCode >= 400 && AudioUploadStream.this.httpCode < 500;
                    boolean fallback = SpeechEndpoints.fallback(route, AudioUploadStream.this.acceptance, AudioUploadStream.this.httpCode, t, true);
                    AudioUploadStream.this.diagnosticTrail += route.label() + "_" + SpeechEndpoints.reason(AudioUploadStream.this.httpCode, t) + ";";
                    SpeechEndpoints.diagnostic(AudioUploadStream.this.appContext, route, AudioUploadStream.this.diagnosticTrail);
                    // Reconnects on TUNNEL only when this socket never opened and the route is not
                    // already TUNNEL; if connect throws, the stream fails. An opened socket still
                    // updates route for fallbackRoute.
                    if (fallback && route != SpeechEndpoints.Route.TUNNEL) {
                        AudioUploadStream.this.route = SpeechEndpoints.Route.TUNNEL;
                        if (!AudioUploadStream.this.accepted) {
                            try {
                                AudioUploadStream.this.connect(SpeechEndpoints.Route.TUNNEL);
                                return;
                            } catch (IOException unused) {
                            }
                        }
                    }
                    AudioUploadStream.this.fail("串流連線失敗。");
                }
            }
        });
    }

    /**
     * Evaluates fallback as if on RELAY, using the last recorded HTTP code and error.
     */
    boolean canFallback() {
        boolean fallback;
        synchronized (this.lock) {
            fallback = SpeechEndpoints.fallback(SpeechEndpoints.Route.RELAY, this.acceptance, this.httpCode, this.error, true);
        }
        return fallback;
    }

    /**
     * Untracks before taking the lock. Sets a cancelled failure unless a result or failure exists,
     * and releases the latch so a blocked finish() wakes; later listener callbacks return early
     * because cancelled is set.
     */
    void cancel() {
        ServiceConsent.untrack(this.lifecycleToken);
        synchronized (this.lock) {
            this.cancelled = true;
            releaseFrames();
            if (this.failure == null && this.result == null) {
                this.failure = new IOException("已取消。");
            }
            if (this.socket != null) {
                this.socket.cancel();
            }
            this.doneLatch.countDown();
        }
    }

    private boolean isConsentValid() {
        // Valid only while consent is still accepted and its epoch equals the one captured at
        // construction.
        return ServiceConsent.accepted(this.appContext) && ServiceConsent.epoch(this.appContext) == this.epoch;
    }

    private void flushSegments() {
        // Sends offsets in order and stops at the first not yet decoded, e.g. pending [16000,
        // 48000] with decodedBytes 32000 sends 16000 and keeps 48000; without an encoder every
        // offset is sent. Callers reach it only after acceptance, so socket is set.
        while (!this.pendingSegments.isEmpty() && this.failure == null) {
            if (this.frames == null || this.pendingSegments.get(0).longValue() <= this.frames.decodedBytes()) {
                long offset = this.pendingSegments.remove(0).longValue();
                if (this.failure == null) {
                    if (!this.socket.send("{\"type\":\"segment\",\"bytes\":" + offset + "}")) {
                        fail("分段資料未送達。");
                    } else {
                        this.segmentCount++;
                        RecognitionDiagnostics.record(this.appContext, "UPLOAD_SEGMENTS", "count=" + this.segmentCount);
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * Records the message unless a failure or result already exists, then releases the encoder and
     * latch and cancels the socket; later calls are harmless.
     */
    void fail(String message) {
        ServiceConsent.untrack(this.lifecycleToken);
        if (this.failure == null && this.result == null) {
            this.failure = new IOException(message);
        }
        releaseFrames();
        this.doneLatch.countDown();
        if (this.socket != null) {
            this.socket.cancel();
        }
    }

    /**
     * Returns "" when there is no failure.
     */
    String failureMessage() {
        if (this.failure == null) {
            return "";
        }
        return this.failure.getMessage();
    }

    SpeechEndpoints.Route fallbackRoute() {
        synchronized (this.lock) {
            return this.route;
        }
    }

    /**
     * With an encoder, PCM is handed to frames.offer with an UploadFilterPredicate bound to this
     * stream; otherwise it is sent as a raw binary message. Encoder runtime or linkage errors end
     * the stream.
     */
    private void sendPcm(byte[] pcm, int offset, int length) {
        try {
            if (this.frames != null) {
                this.frames.offer(pcm, offset, length, new UploadFilterPredicate(0, this));
            } else if (!this.socket.send(ByteString.of(pcm, offset, length))) {
                fail("串流上傳失敗。");
            }
        } catch (RuntimeException e) {
            fallbackPcm(e);
        } catch (LinkageError e) {
            fallbackPcm(e);
        }
    }

    private void fallbackPcm(Throwable cause) {
        RecognitionDiagnostics.record(this.appContext, "OPUS_ENCODER_FALLBACK", "websocket " + cause.getClass().getSimpleName());
        fail("Opus 編碼失敗。");
    }

    private void sendStop() {
        // Consent is checked again because stop may be sent from onOpen long after finish();
        // nothing is sent once the stream has failed.
        if (!isConsentValid()) {
            fail("請先開啟 TingKey App，同意免費服務、個人摘要與未來廣告用途條件。");
        } else if (this.failure != null) {
        } else {
            try {
                if (this.frames != null) {
                    // Finishing the encoder can advance decodedBytes, which is why segments are
                    // flushed after it.
                    this.frames.finish(new UploadFilterPredicate(0, this));
                }
            } catch (RuntimeException | LinkageError e) {
                RecognitionDiagnostics.record(this.appContext, "OPUS_ENCODER_FALLBACK", "websocket " + e.getClass().getSimpleName());
                fail("Opus 編碼失敗。");
                return;
            }
            flushSegments();
            if (this.failure != null) {
                return;
            }
            // With empty lexicon and context this yields
            // {"type":"stop","pcm_bytes":N,"lexicon_details":...}, where N is the encoder's input
            // byte count.
            StringBuilder sb = new StringBuilder();
            sb.append("{\"type\":\"stop\"");
            if (this.frames != null) {
                sb.append(",\"pcm_bytes\":");
                sb.append(this.frames.inputBytes());
            }
            if (!this.lexicon.isEmpty()) {
                sb.append(",\"lexicon\":");
                sb.append(new JSONArray(this.lexicon));
            }
            if (!this.context.isEmpty()) {
                sb.append(",\"context\":");
                sb.append(JSONObject.quote(this.context));
            }
            sb.append(",\"lexicon_details\":");
            sb.append(this.metadata.optJSONArray("lexicon_details"));
            sb.append('}');
            try {
                SpeechRequestLimits.encode(sb.toString(), SpeechRequestLimits.DICTATION_TEXT_BYTES);
                if (!this.socket.send(sb.toString())) {
                    fail("最後一段音訊與欄位前文未送達。");
                }
            } catch (SpeechRequestLimits.Exceeded e) {
                fail(e.getMessage());
            }
        }
    }

    JSONObject finish() throws IOException {
        return finish(Collections.emptyList());
    }

    JSONObject finish(List<String> words) throws IOException {
        // Consent is checked before sending stop and again after the wait, so a change during
        // recognition still throws.
        ServiceConsent.require(this.appContext, this.epoch);
        synchronized (this.lock) {
            if (this.cancelled) {
                throw new IOException("已取消。");
            }
            // The limited words are kept for the stop message; if the socket has not opened yet,
            // onOpen sends stop later.
            this.lexicon = PersonalLexicon.limitedWords(words);
            TranscriptionClient.dictationMetadata(this.lexicon, this.context, this.metadata);
            this.finishRequested = true;
            if (this.accepted) {
                sendStop();
            }
        }
        try {
            this.doneLatch.await();
            // failure is checked before result; a cancel after the final message leaves failure
            // unset because result is already non-null.
            if (this.failure != null) {
                throw this.failure;
            }
            ServiceConsent.require(this.appContext, this.epoch);
            if (this.result == null) {
                throw new IOException("串流辨識未回傳結果。");
            }
            return this.result;
        } catch (InterruptedException e) {
            // Restores the interrupt flag and cancels the stream so the socket and encoder are
            // released.
            Thread.currentThread().interrupt();
            cancel();
            throw new IOException("已取消。", e);
        }
    }

    /**
     * pcm is read from offset 0 for length bytes. Audio offered after finish() is dropped.
     */
    void offer(byte[] pcm, int length) {
        // Lost consent cancels even for empty input; a length of zero or less is otherwise
        // ignored.
        if (!isConsentValid()) {
            cancel();
        } else if (length <= 0) {
        } else {
            synchronized (this.lock) {
                if (this.cancelled || this.failure != null || this.finishRequested) {
                    return;
                }
                if (this.accepted) {
                    // Back-pressure limit: with 524000 bytes queued, a 3200-byte chunk exceeds
                    // 524288 and fails the stream.
                    if (this.socket.queueSize() + length > 524288) {
                        fail("串流上傳速度不足。");
                        return;
                    }
                    sendPcm(pcm, 0, length);
                    if (this.failure != null) {
                        return;
                    }
                } else if (this.pendingPcm.size() + length <= 524288) {
                    this.pendingPcm.write(pcm, 0, length);
                } else {
                    fail("串流連線太慢。");
                    return;
                }
                // The segmenter sees every chunk that was sent or buffered, whether or not the
                // socket has opened.
                this.segmenter.offer(pcm, length, new UploadTimestampConsumer(this));
                // Before acceptance segments wait in pendingSegments until onOpen flushes them.
                if (this.accepted) {
                    flushSegments();
                }
            }
        }
    }

    int receivedBytes() {
        // 0 until the first "received" message arrives.
        return this.ackedBytes;
    }

    boolean rejectedByClient() {
        return this.rejected;
    }

    int segmentsSent() {
        int count;
        synchronized (this.lock) {
            count = this.segmentCount;
        }
        return count;
    }

    /**
     * Stores the listener and delivers the current status at once; passing null removes it.
     */
    void onRemoteStatus(Consumer<RemoteSpeechStatus> consumer) {
        synchronized (this.lock) {
            this.statusListener = consumer;
            if (consumer != null) {
                consumer.accept(waitingStatus());
            }
        }
    }

    RemoteSpeechStatus waitingStatus() {
        // Before any status update this builds a status for the current route without storing it.
        synchronized (this.lock) {
            if (this.status.route != null) {
                return this.status;
            }
            return this.status.update(this.route, new RemoteSpeechStatus.Fields(null));
        }
    }
}
