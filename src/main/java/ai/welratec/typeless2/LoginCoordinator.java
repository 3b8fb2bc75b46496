/*
 * Runs one device-code sign-in at a time and publishes its progress as State values to listeners.
 * start publishes REQUESTING on the main thread, then the single worker asks clientFactory for a
 * client, obtains a code, saves pending progress, reports WAITING, polls through a LoginProgress,
 * and finally clears that progress and reports SIGNED_IN. The revision counter, read and written
 * under this object's lock, names the current run. start, stop and resetForTests raise it, so a
 * worker or a queued postState from an older run sees the mismatch and drops out. state and
 * listeners are only touched through runOnMain.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.net.ssl.SSLException;

public final class LoginCoordinator {
    /**
     * Read on the worker at the start of each run, so a replacement from setFactoryForTests
     * applies to the next run.
     */
    public static Supplier<OAuthClient> clientFactory = new OAuthClientSupplier();
    /**
     * Process-wide instance created lazily by get and discarded by resetForTests.
     */
    public static LoginCoordinator instance;

    public final Context appContext;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the runs one after another, so a new run's task waits until the
     * previous run's task returns.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final LinkedHashSet<Listener> listeners = new LinkedHashSet<>();
    public OAuthClient client;
    /**
     * Current run id. A run keeps its value and compares it under the lock before every step that
     * saves progress or publishes.
     */
    public long revision;
    /**
     * Last published state; observe replays it to each new listener.
     */
    public State state = new State(
            Phase.IDLE,
            "",
            "尚未登入。請使用自己的 ChatGPT 帳號。",
            0);
    /**
     * When true at stop, the stored session is cleared even on a plain cancel; stop and each
     * worker's finally block reset it.
     */
    public boolean exchanging;
    /**
     * Set by stop and reset by start; together with a revision mismatch it suppresses postState
     * updates.
     */
    public boolean stopped;

    public LoginCoordinator(Context context) {
        appContext = context;
    }

    public interface Listener {
        void onState(State state);
    }

    /**
     * Keeps the application context rather than the caller's, so the shared instance does not hold
     * on to the calling component.
     */
    public static synchronized LoginCoordinator get(Context context) {
        if (instance == null) {
            instance = new LoginCoordinator(context.getApplicationContext());
        }
        return instance;
    }

    public void start() {
        runOnMain(() -> {
            // A saved session with no pending login is reported as signed in without contacting
            // the service.
            if (!PendingLoginStore.hasActive(appContext) && AuthStore.hasSession(appContext)) {
                publish(signedInState());
                return;
            }
            final long runId;
            synchronized (this) {
                // Example: with revision at 4 this run takes 5; a worker still on run 4 then sees
                // 4 != 5 and cancels its client.
                runId = ++revision;
                // A client still polling for an earlier run would hold the worker until its code
                // expires, so it is cancelled as stop does.
                if (client != null) client.cancel();
            }
            stopped = false;
            try {
                // Leftover progress from an earlier run is removed before a new code is requested.
                // If removal throws and no session exists, the auth store is cleared too, FAILED
                // is published and no worker task is queued.
                PendingLoginStore.clear(appContext);
            } catch (Exception error) {
                if (!AuthStore.hasSession(appContext)) AuthStore.clear(appContext);
                publish(failedState(null, "無法安全清除舊登入進度；請重新開啟 App 後再試。"));
                return;
            }
            publish(new State(Phase.REQUESTING, "", "正在建立官方登入碼…", 0));
            worker.execute(() -> {
                // An array so the lambda can set it; it records that this run installed its
                // client, which the catch block uses to tell a superseded run from a real failure.
                boolean[] requestingStarted = new boolean[1];
                OAuthClient oauth = clientFactory.get();
                synchronized (this) {
                    // A stop or newer start that happened while the factory ran leaves this client
                    // unused and cancelled.
                    if (revision != runId || stopped) {
                        oauth.cancel();
                        return;
                    }
                    client = oauth;
                    requestingStarted[0] = true;
                }
                try {
                    OAuthClient.DeviceCode code = oauth.begin();
                    long issuedAt = System.currentTimeMillis();
                    long expiresAt = Math.max(issuedAt, code.expiresAtMillis);
                    // Example: a code whose expiry is already past gives expiresAt equal to
                    // issuedAt, a gap of 0 ms, which throws; safeMessage turns this plain
                    // IOException into the generic failure text.
                    if (expiresAt - issuedAt < 1_000L) {
                        throw new IOException("官方登入碼已逾時；請重新開始登入。");
                    }
                    long revisionWhenPosted;
                    synchronized (this) {
                        // Checked again because begin went to the network and the run may have
                        // been replaced meanwhile.
                        if (revision != runId || stopped) {
                            oauth.cancel();
                            return;
                        }
                        // The entry and the final save carry the AuthStore revision, so a sign-in
                        // or sign-out in between makes the login fail instead of overwriting it.
                        revisionWhenPosted = AuthStore.revision(appContext);
                        // Saving under the lock orders it against stop, which takes the same lock
                        // before clearing the pending store.
                        PendingLoginStore.save(appContext, new PendingLoginStore.Entry(
                                code,
                                revisionWhenPosted,
                                "waiting",
                                ""));
                    }
                    postState(runId, new State(
                            Phase.WAITING,
                            code.code,
                            "請開啟官方頁面並輸入此登入碼。",
                            expiresAt), false);
                    // LoginProgress carries this run's id and the AuthStore revision read above,
                    // so its reports and saves are tied to this run. Reaching the next line means
                    // the poll returned without throwing.
                    oauth.pollForAuthorization(code, new LoginProgress(this, runId, code, new boolean[1], revisionWhenPosted));
                    synchronized (this) {
                        // The session is stored; the progress of this run is no longer needed.
                        if (revision == runId) PendingLoginStore.clear(appContext);
                    }
                    postState(runId, signedInState(), false);
                } catch (OAuthClient.AuthenticationCancelledException ignored) {
                } catch (Exception error) {
                    // A cancelled client or a run replaced after it installed its client records
                    // the failure through discardLoginProgress instead of showing FAILED to
                    // listeners.
                    if (oauth.cancelled || (requestingStarted[0] && revision != runId)) {
                        PendingLoginStore.discardLoginProgress(appContext, runId, safeMessage(error));
                    } else {
                        postState(
                                runId,
                                new State(Phase.FAILED, "", safeMessage(error), 0),
                                false);
                    }
                } finally {
                    synchronized (this) {
                        // Only this run's client is dropped, so a client installed by a newer run
                        // stays reachable for cancel.
                        if (client == oauth) client = null;
                        exchanging = false;
                    }
                }
            });
        });
    }

    public void resume() {
        runOnMain(() -> {
            // With pending progress stored, resume changes nothing; with a session it reports
            // signed in; otherwise it begins a new run.
            if (PendingLoginStore.hasActive(appContext)) return;
            if (AuthStore.hasSession(appContext)) {
                publish(signedInState());
                return;
            }
            start();
        });
    }

    public void cancel() {
        // cancel and logout both end in stop; only logout always clears the stored session.
        runOnMain(() -> stop(false));
    }

    public void logout() {
        runOnMain(() -> stop(true));
    }

    public void observe(Listener listener) {
        // The new listener gets the current state at once, before any later update.
        runOnMain(() -> {
            listeners.add(listener);
            listener.onState(state);
        });
    }

    public void removeObserver(Listener listener) {
        runOnMain(() -> listeners.remove(listener));
    }

    public static State signedInState() {
        return new State(
                Phase.SIGNED_IN,
                "",
                "已登入。可直接使用，不需要電腦或 Codex App。",
                0);
    }

    public final void stop(boolean logout) {
        synchronized (this) {
            // Raising the revision invalidates the running worker and any of its postState updates
            // still queued.
            ++revision;
            // Stopping in the middle of an exchange clears the stored session as well as the
            // pending progress.
            if (logout || exchanging) AuthStore.clear(appContext);
            if (client != null) client.cancel();
            client = null;
            exchanging = false;
            stopped = true;
            try {
                PendingLoginStore.clear(appContext);
            } catch (Exception error) {
                if (!AuthStore.hasSession(appContext)) AuthStore.clear(appContext);
                publish(failedState(
                        null,
                        "登入已停止，但進度清除失敗；請重新開啟 App 後再試。"));
                return;
            }
            // After a cancel that leaves a session in place, listeners see signed in; otherwise
            // IDLE with a message for logout or for cancel.
            publish(AuthStore.hasSession(appContext)
                    ? signedInState()
                    : new State(Phase.IDLE, "", logout ? "已登出，請登入後再使用。" : "已取消登入。", 0));
        }
    }

    // Posts to the main thread; updates from a superseded login run are dropped.
    public final void postState(
            long runId,
            State nextState,
            boolean publishWhenStopped) {
        mainHandler.post(() -> {
            synchronized (this) {
                // publishWhenStopped skips the run check; the callers here all pass false.
                if (!publishWhenStopped && (revision != runId || stopped)) return;
            }
            publish(nextState);
        });
    }

    public final void runOnMain(Runnable action) {
        // On the main thread the action runs immediately, so observe delivers the current state
        // before it returns.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else mainHandler.post(action);
    }

    public final void publish(State nextState) {
        state = nextState;
        // Iterates over a copy, so a listener that removes itself or another during onState does
        // not disturb the loop.
        for (Listener listener : new LinkedHashSet<>(listeners)) {
            listener.onState(nextState);
        }
    }

    /**
     * Maps the exception type to a fixed message and never shows the exception's own text; for
     * example an UnknownHostException gives the connection message and any other IOException the
     * generic one.
     */
    private static String safeMessage(Exception error) {
        if (error instanceof SocketTimeoutException) return "登入逾時；請重新開始登入。";
        if (error instanceof UnknownHostException || error instanceof ConnectException) {
            return "無法連線官方登入服務；請確認網路後再試。";
        }
        if (error instanceof SSLException) return "安全連線建立失敗；已停止登入。";
        return "登入失敗，請稍後再試。";
    }

    public static State failedState(OAuthClient.DeviceCode code, String message) {
        // The code and expiry are kept only while the code is still valid; the calls here pass
        // null, so the code field is always empty.
        boolean active = code != null && code.expiresAtMillis > System.currentTimeMillis();
        return new State(
                Phase.FAILED,
                active ? code.code : "",
                message,
                active ? code.expiresAtMillis : 0);
    }

    /**
     * shutdownNow interrupts the worker, and raising the revision makes any of its pending updates
     * be dropped.
     */
    public static synchronized void resetForTests() {
        if (instance != null) {
            synchronized (instance) {
                ++instance.revision;
                if (instance.client != null) instance.client.cancel();
                instance.worker.shutdownNow();
                instance.listeners.clear();
            }
        }
        instance = null;
        clientFactory = new OAuthClientSupplier();
    }

    public static synchronized void setFactoryForTests(Supplier<OAuthClient> next) {
        clientFactory = next;
    }

    public enum Phase {
        IDLE,
        REQUESTING,
        WAITING,
        EXCHANGING,
        SIGNED_IN,
        FAILED
    }

    /**
     * Immutable snapshot; code and expiresAtMillis are empty and 0 when no valid code is shown.
     */
    public static final class State {
        public final Phase phase;
        public final String code;
        public final String message;
        public final long expiresAtMillis;

        public State(Phase phase, String code, String message, long expiresAtMillis) {
            this.phase = phase;
            this.code = code;
            this.message = message;
            this.expiresAtMillis = expiresAtMillis;
        }
    }

}
