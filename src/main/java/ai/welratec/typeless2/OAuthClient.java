/*
 * Signs a user in to a ChatGPT account through the device-code flow and keeps the stored session
 * fresh. begin() obtains a user code. An awaitLogin overload then polls the token endpoint until
 * the browser approves, exchanges the returned authorization code and code verifier for tokens,
 * and saves them only if the AuthStore revision captured at the start is still current.
 * validSession() is the read path: under the static sessionLock it returns the stored tokens,
 * refreshing them when they expire within five minutes. Network steps go through a Transport whose
 * check() is called between steps, and cancel() marks the client cancelled and cancels that
 * transport.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class OAuthClient {
    public static final String VERIFY_URL = "https://auth.openai.com/codex/device";
    /**
     * Serializes validSession across all instances, so two callers cannot read the same snapshot
     * and each spend the same refresh token.
     */
    public static final Object sessionLock = new Object();
    // The system property typeless2.auth.base may point the sign-in service elsewhere (a
    // stand-in on this machine); Network still requires https and this host.
    static final String ISSUER = System.getProperty("typeless2.auth.base", "https://auth.openai.com");
    static final String CLIENT = "YOUR_CLIENT_ID";
    public final Transport transport;
    /**
     * Volatile because cancel() may run on a different thread from the polling loop, which reads
     * this flag in its catch blocks.
     */
    volatile boolean cancelled;

    public OAuthClient() {
        this(new RequestTransport());
    }

    public OAuthClient(Transport transport) {
        if (transport == null) throw new IllegalArgumentException("Missing login transport");
        this.transport = transport;
    }

    /**
     * Returns the stored tokens, refreshing them first when needed. It throws IOException when
     * nobody is signed in, when the refresh fails, or when AuthStore moved to another revision
     * during the refresh. Private-trial provisioning runs before the lock is taken.
     */
    public static JSONObject validSession(Context context, Network.Request transport) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (PrivateTrial.enabled()) PrivateTrial.ensureProvisioned(context);
        synchronized (sessionLock) {
            transport.check();
            AuthStore.Snapshot snapshot = AuthStore.snapshot(context);
            JSONObject t = snapshot.tokens;
            if (!AuthStore.isSignedIn(t)) throw new IOException("請先登入自己的 ChatGPT 帳號。");
            if (t.optBoolean("private_trial")) {
                PrivateTrial.checkActive(t, System.currentTimeMillis() / 1000);
                return t;
            }
            // Refresh only when the token expires within the next five minutes
            long expiresAt = AuthStore.expiresAt(t);
            // An expiry of zero or less counts as unknown and is returned unrefreshed. For
            // example, at now = 1000 s an expires_at of 1200 triggers a refresh, while 1400 does
            // not.
            if (expiresAt <= 0 || expiresAt > System.currentTimeMillis() / 1000 + 300) return t;
            String refresh = t.optString("refresh_token");
            if (refresh.isEmpty()) throw new IOException("登入已到期，請重新登入。");
            JSONObject body = new JSONObject().put("client_id", CLIENT).put("grant_type", "refresh_token").put("refresh_token", refresh);
            transport.check();
            Network.Response response = new Network.Request(false).json(ISSUER + "/oauth/token", body);
            if (response.status != 200 || response.json.optString("access_token").isEmpty()) {
                throw new IOException("登入更新失敗（HTTP " + response.status + "）。請重新登入。");
            }
            // Only non-empty reply fields overwrite stored ones, so a reply without a new
            // refresh_token keeps the previous one.
            for (String key : new String[]{"id_token", "access_token", "refresh_token"})
                if (!response.json.optString(key).isEmpty()) t.put(key, response.json.getString(key));
            if (response.json.optLong("expires_in", 0) > 0) {
                t.put("expires_in", response.json.getLong("expires_in"));
                t.put("expires_at", System.currentTimeMillis() / 1000 + response.json.getLong("expires_in"));
            }
            // The save is tied to the revision read at the start. A false result is treated as the
            // account having changed, and the caller must retry rather than overwrite newer state.
            if (!AuthStore.refreshIfCurrent(context, t, snapshot.revision)) throw new IOException("帳號狀態已變更，請重試。");
            transport.check();
            if (t.optString("access_token").isEmpty()) throw new IOException("登入更新未回傳有效憑證。");
            return t;
        }
    }

    public DeviceCode begin() throws IOException, JSONException {
        JSONObject body = new JSONObject().put("client_id", CLIENT);
        Network.Response response = transport.json(ISSUER + "/api/accounts/deviceauth/usercode", body);
        if (response.status != 200)
            throw new IOException("無法開始裝置登入（HTTP " + response.status + "）。請確認 ChatGPT 帳號安全設定已允許 Codex 裝置碼登入。");
        // Either spelling of the user-code key is accepted.
        String code = response.json.optString("user_code", response.json.optString("usercode"));
        String auth = response.json.optString("device_auth_id");
        if (code.isEmpty() || auth.isEmpty()) throw new IOException("服務未回傳有效登入碼。");
        int interval;
        try {
            // optString turns a numeric interval into text. A non-integer such as "2.5" fails to
            // parse and falls back to 5, and the result is clamped to 1..60 seconds.
            interval = Integer.parseInt(response.json.optString("interval", "5"));
        } catch (NumberFormatException e) {
            interval = 5;
        }
        return new DeviceCode(auth, code, Math.max(1, Math.min(60, interval)));
    }

    public void awaitLogin(Context context, DeviceCode code) throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        awaitLogin(context, code, AuthStore.revision(context), NO_PROGRESS);
    }

    /** Polls with the AuthStore revision the progress carries; after cancel() it ends with
     * AuthenticationCancelledException. */
    public void pollForAuthorization(DeviceCode code, LoginProgress progress) throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        try {
            // The revision carried by the progress is the one the final save is checked against.
            awaitLogin(progress.coordinator.appContext, code, progress.revision, progress);
        } catch (IOException e) {
            if (cancelled) throw new AuthenticationCancelledException();
            throw e;
        }
    }

    /** Polling stops once hooks.shouldContinue() is false; the exchange, which uses up the code,
     * is the cleanup. */
    public void awaitLogin(Context context, DeviceCode code, long operation, AttemptHooks hooks) throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // A one-element array lets the anonymous Progress set a flag that the finally block reads.
        boolean[] started = new boolean[1];
        boolean succeeded = false;
        try {
            awaitLogin(context, code, operation, new Progress() {
                public void waiting(String message) {
                    // Declining to continue cancels the client. Any IOException that follows is
                    // reported below as AuthenticationCancelledException because cancelled is now
                    // set.
                    if (!hooks.shouldContinue()) cancel();
                }

                public void exchanging() throws IOException {
                    if (!hooks.shouldContinue()) cancel();
                    started[0] = true;
                    hooks.cleanupStarted();
                }
            });
            succeeded = true;
        } catch (IOException e) {
            if (cancelled) throw new AuthenticationCancelledException();
            throw e;
        } finally {
            // cleanupFinished is paired with cleanupStarted only when the exchange was reached,
            // and it receives false for any exception after that point.
            if (started[0]) hooks.cleanupFinished(succeeded);
        }
    }

    public void awaitLogin(Context context, DeviceCode code, long operation, Progress progress) throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (code == null || code.authId == null || code.authId.isEmpty()
                || code.code == null || code.code.isEmpty()) {
            throw new IOException("登入碼資料不完整，請重新開始。");
        }
        Progress reporter = progress == null ? NO_PROGRESS : progress;
        JSONObject tokenRequest = new JSONObject().put("device_auth_id", code.authId)
                .put("user_code", code.code);
        int transientFailures = 0;
        // The deadline is measured on the elapsedRealtime clock, so wall-clock changes do not
        // stretch or cut the polling window.
        while (SystemClock.elapsedRealtime() < code.deadline) {
            transport.check();
            Network.Response poll;
            try {
                poll = transport.json(ISSUER + "/api/accounts/deviceauth/token", tokenRequest);
            } catch (IOException transientFailure) {
                transport.check();
                if (SystemClock.elapsedRealtime() >= code.deadline) break;
                // Failures are counted consecutively: attempts 1 to 5 report progress and retry,
                // and the sixth throws.
                if (++transientFailures >= 6) {
                    throw new IOException("登入確認連續 6 次連線失敗，已停止等候。請確認網路後重新開始登入。");
                }
                reporter.waiting("連線暫時中斷，正在重試登入確認（第 "
                        + transientFailures + "/6 次）；登入碼仍有效。");
                pause(code);
                continue;
            }
            if (SystemClock.elapsedRealtime() >= code.deadline) break;
            // Authorization still pending in the browser
            if (poll.status == 403 || poll.status == 404) {
                // A pending reply shows the connection works, so the consecutive-failure count
                // restarts.
                transientFailures = 0;
                reporter.waiting("等待官方網頁完成授權。登入碼仍有效，完成後請回到 App。");
                pause(code);
                continue;
            }
            // Rate limits and server errors share the counter with connection failures, so three
            // timeouts followed by three HTTP 503 replies also stop the loop.
            if (poll.status == 429 || poll.status >= 500 && poll.status <= 599) {
                if (++transientFailures >= 6) {
                    throw new IOException("登入確認連續 6 次暫時失敗（HTTP " + poll.status + "），已停止等候。請稍後重新開始登入。");
                }
                reporter.waiting("登入確認暫時無法完成（HTTP " + poll.status
                        + "），正在重試（第 " + transientFailures + "/6 次）；登入碼仍有效。");
                pause(code);
                continue;
            }
            // Any other status, such as 400, ends the attempt immediately.
            if (poll.status != 200)
                throw new IOException("登入確認失敗（HTTP " + poll.status + "），請重新登入。");
            String grant = poll.json.optString("authorization_code");
            String pkceVerifier = poll.json.optString("code_verifier");
            if (grant.isEmpty() || pkceVerifier.isEmpty()) throw new IOException("登入確認資料不完整。");
            // The redirect URI is derived from ISSUER, so it follows the same base as the other
            // endpoints.
            String form = "grant_type=authorization_code&code=" + URLEncoder.encode(grant, "UTF-8")
                    + "&redirect_uri=" + URLEncoder.encode(ISSUER + "/deviceauth/callback", "UTF-8")
                    + "&client_id=" + URLEncoder.encode(CLIENT, "UTF-8")
                    + "&code_verifier=" + URLEncoder.encode(pkceVerifier, "UTF-8");
            transport.check();
            // exchanging() runs before the post, so hooks can still veto and record that cleanup
            // began. The exchange is sent once and is not retried.
            reporter.exchanging();
            transport.check();
            Network.Response tokenReply = transport.post(ISSUER + "/oauth/token", "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8), Collections.emptyMap());
            // Both an access token and a refresh token are required, because validSession later
            // depends on the refresh token.
            if (tokenReply.status != 200 || tokenReply.json.optString("access_token").isEmpty() || tokenReply.json.optString("refresh_token").isEmpty()) {
                throw new IOException("登入換證失敗（HTTP " + tokenReply.status + "）。未自動重送，請重新登入。");
            }
            JSONObject stored = tokenReply.json;
            // expires_at is in epoch seconds, the unit validSession compares against. For example,
            // expires_in 3600 at now = 1000 gives 4600.
            if (stored.optLong("expires_in", 0) > 0)
                stored.put("expires_at", System.currentTimeMillis() / 1000 + stored.getLong("expires_in"));
            // cancel() also locks this, so a cancel cannot slip in between the final check and the
            // save.
            synchronized (this) {
                transport.check();
                if (!AuthStore.saveIfCurrent(context, tokenReply.json, operation)) {
                    throw new IOException("帳號狀態已變更，請重新登入。");
                }
            }
            return;
        }
        // Reached once the deadline passes, whether during polling, during a retry or before the
        // first request.
        throw new IOException("登入碼已超過 15 分鐘，請重新開始。");
    }

    // Waits one polling interval (capped at the deadline), checking for cancellation every 200 ms
    public final void pause(DeviceCode code) throws IOException, InterruptedException {
        long start = SystemClock.elapsedRealtime();
        // For example, an interval of 5 waits up to 5000 ms in 200 ms slices, but stops early at
        // the code's deadline.
        long sleepUntil = Math.min(code.deadline, start + code.interval * 1000L);
        while (true) {
            transport.check();
            long remaining = sleepUntil - SystemClock.elapsedRealtime();
            if (remaining <= 0) return;
            Thread.sleep(Math.min(200, remaining));
        }
    }

    /**
     * Synchronized so it cannot interleave with the token save in awaitLogin.
     */
    public synchronized void cancel() {
        cancelled = true;
        transport.cancel();
    }

    public static class AuthenticationCancelledException extends IOException {
        public AuthenticationCancelledException() {
            super("已取消登入。");
        }
    }

    public interface AttemptHooks {
        boolean shouldContinue();

        void cleanupStarted();

        void cleanupFinished(boolean succeeded);
    }

    public interface Transport {
        Network.Response json(String url, JSONObject body) throws IOException;

        Network.Response post(String url, String contentType, byte[] body, Map<String, String> headers) throws IOException;

        void check() throws IOException;

        void cancel();
    }

    public interface Progress {
        void waiting(String message);

        void exchanging() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException;
    }

    public static final class RequestTransport implements Transport {
        public final Network.Request request = new Network.Request();

        @Override
        public Network.Response json(String url, JSONObject body) throws IOException {
            return request.json(url, body);
        }

        @Override
        public Network.Response post(String url, String contentType, byte[] body,
                                     Map<String, String> headers) throws IOException {
            return request.post(url, contentType, body, headers);
        }

        @Override
        public void check() throws IOException {
            request.check();
        }

        @Override
        public void cancel() {
            request.cancel();
        }
    }

    /**
     * Holds the device authorization id, the user code, the clamped polling interval and a
     * deadline on the elapsedRealtime clock.
     */
    public static final class DeviceCode {
        public final String code;
        final String authId;
        final int interval;
        final long deadline;
        public final long expiresAtMillis;

        public DeviceCode(String authId, String code, int interval) {
            this(authId, code, interval, System.currentTimeMillis() + 15 * 60_000L);
        }

        public DeviceCode(String authId, String code, int interval, long expiresAtMillis) {
            this.authId = authId;
            this.code = code;
            this.interval = Math.max(1, Math.min(60, interval));
            long now = System.currentTimeMillis();
            long limit = 15 * 60_000L;
            // For example, an expiry 20 minutes ahead is cut to 15 minutes. An expiry already past
            // gives remaining = 0, so the polling loop never runs and awaitLogin reports expiry.
            this.expiresAtMillis = Math.min(expiresAtMillis, now + limit);
            long remaining = this.expiresAtMillis > now ? this.expiresAtMillis - now : 0;
            this.deadline = SystemClock.elapsedRealtime() + remaining;
        }
    }

    /**
     * Ignores all notifications; used when no progress is supplied.
     */
    public static final Progress NO_PROGRESS = new Progress() {
        public void waiting(String status) {
        }

        public void exchanging() {
        }
    };
}
