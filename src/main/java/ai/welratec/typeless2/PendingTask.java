/*
 * Runs one of two deferred jobs, chosen by kind: 0 hands typed text and candidates to
 * EnglishSuggestionController.acceptCandidates, and any other kind drives a device-code login for
 * a LoginCoordinator. The login path gets or reuses a device code, saves it as a waiting
 * PendingLoginStore entry, posts a WAITING state, blocks in awaitLogin, then checks AuthStore for
 * a session and posts the signed-in state. Each step that touches stored state first checks under
 * the coordinator's lock that revision still equals the captured generation, so a superseded
 * attempt stops without overwriting newer state. Failures are saved as a failed entry and posted
 * as a failed state.
 */
package ai.welratec.typeless2;

import java.io.IOException;
import java.util.List;

public final class PendingTask implements Runnable {
    /**
     * 0 selects the suggestion path; the login constructor sets 1, but run treats every non-zero
     * value as login.
     */
    public final int kind;
    public final Object owner;
    public final Object arg;
    public final Object extra;
    public final long generation;
    public final long timestamp;

    /**
     * A null code makes run request a fresh one from client.begin(); resumedAt is kept in
     * timestamp and saved with every pending entry.
     */
    public PendingTask(LoginCoordinator owner, OAuthClient.DeviceCode code, OAuthClient client,
                long generation, long resumedAt) {
        kind=1;
        this.owner=owner;
        this.arg=code;
        this.extra=client;
        this.generation=generation;
        this.timestamp=resumedAt;
    }

    public PendingTask(EnglishSuggestionController owner, long generation,
                long generatedAtMillis, String typedText,
                List<String> candidates) {
        kind=0;
        this.owner=owner;
        this.generation=generation;
        timestamp=generatedAtMillis;
        arg=typedText;
        extra=candidates;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:EnglishSuggestionController.acceptCandidates( (EnglishSuggestionController) owner, generation,
                    timestamp, (String) arg, (List<String>) extra);
                break;
            default: {
                LoginCoordinator owner = (LoginCoordinator) this.owner;
                OAuthClient.DeviceCode code = (OAuthClient.DeviceCode) arg;
                OAuthClient client = (OAuthClient) extra;
                long generation = this.generation;
                long resumedAt = timestamp;
                // A one-element array so the anonymous hooks can set a flag that the catch block
                // reads afterwards.
                boolean[] cleanupPending = new boolean[]{false};
                OAuthClient.DeviceCode resumed = code;
                try {
                    // If begin throws, resumed stays null, so the failure path saves and posts no
                    // code.
                    if (resumed == null) resumed = client.begin();
                    synchronized (owner) {
                        if (owner.revision != generation) return;
                        PendingLoginStore.save(owner.appContext,
                                new PendingLoginStore.Entry(resumed,
                                        resumedAt, "waiting", ""));
                    }
                    // false keeps the coordinator's exchanging flag and client in place while the
                    // wait is under way.
                    owner.postState(generation, new LoginCoordinator.State(
                            LoginCoordinator.Phase.WAITING, resumed.code,
                            "開啟官方登入網頁，輸入下方代碼並完成授權。完成後請回到此 App。",
                            resumed.expiresAtMillis), false);
                    client.awaitLogin(owner.appContext, resumed, resumedAt,
                            new OAuthClient.AttemptHooks(){
                                @Override
                                public boolean shouldContinue(){
                                    // Lets awaitLogin check, without taking the lock, whether this
                                    // attempt is still the current one.
                                    return owner.revision==generation;
                                }
                                @Override
                                public void cleanupStarted(){
                                    cleanupPending[0]=true;
                                }
                                @Override
                                public void cleanupFinished(boolean succeeded){
                                    cleanupPending[0]=succeeded;
                                }
                            });
                    synchronized (owner) {
                        if (owner.revision != generation) return;
                        // awaitLogin returning is not taken as success on its own; a missing
                        // session throws an IOException whose message the catch block shows.
                        if (!AuthStore.hasSession(owner.appContext))
                            throw new IOException("登入資料未能保存，請重新登入。");
                        try {
                            // A failure to drop the pending entry is ignored, so it cannot turn a
                            // completed sign-in into a failure.
                            PendingLoginStore.clear(owner.appContext);
                        } catch (Exception ignored) {}
                    }
                    // true clears exchanging and client as the signed-in state is published.
                    owner.postState(generation, LoginCoordinator.signedInState(), true);
                } catch (Exception e) {
                    synchronized (owner) {
                        if (owner.revision == generation) {
                            // Only IOException messages reach the user; other exceptions, and
                            // IOExceptions with a null or empty message, get a fixed fallback.
                            String message = e instanceof IOException
                                    ? e.getMessage() : "登入未完成，請重新開始。";
                            if (message == null || message.isEmpty()) {
                                message = "登入未完成，請重新開始。";
                            }
                            // The code is kept for a later resume only when no cleanup started or
                            // cleanup finished with succeeded false; a started-but-unfinished or
                            // successful cleanup drops it.
                            OAuthClient.DeviceCode pending=cleanupPending[0]?null:resumed;
                            try {
                                PendingLoginStore.save(owner.appContext,
                                        new PendingLoginStore.Entry(pending,
                                                resumedAt, "failed", message));
                            } catch (Exception persistenceError) {
                                // The failed state is still posted when saving fails, with a note
                                // appended to the message.
                                message += " 登入進度也未能保存。";
                            }
                            owner.postState(generation, LoginCoordinator.failedState(
                                    pending,message), true);
                        }
                    }
                }
                break;
            }
        }
    }
}
