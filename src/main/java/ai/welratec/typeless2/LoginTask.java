/*
 * Runnable that runs one login step on a LoginCoordinator, chosen by mode: 0 resumes a login saved
 * in PendingLoginStore, 1 starts a new login, 2 calls stop(false), and any other value calls
 * stop(true). Modes 0 and 1 hold the coordinator's lock while they check and set its shared
 * fields: exchanging, stopped, revision and client. When a PendingTask is needed, they bump
 * revision into a generation number, store a fresh client from clientFactory, set exchanging and
 * hand the task to the coordinator's worker. Every outcome is reported by publishing a State.
 */
package ai.welratec.typeless2;

public final class LoginTask implements Runnable {
    public final int mode;
    public final LoginCoordinator coordinator;
    public LoginTask(LoginCoordinator coordinator, int mode) {
        this.mode = mode;
        this.coordinator = coordinator;
    }
    public final void run() {
        switch (mode) {
            case 0:
                synchronized (coordinator) {
                    // A PendingTask is already in flight for this coordinator, so resuming now
                    // would start a second one.
                    if (coordinator.exchanging) {
                        return;
                    }
                    // An existing session takes priority over saved progress. The saved entry is
                    // cleared on a best-effort basis, so a failed clear is ignored, and the
                    // signed-in state is published.
                    if (AuthStore.hasSession(coordinator.appContext)) {
                        try {
                            PendingLoginStore.clear(coordinator.appContext);
                        } catch (Exception ignored) {
                        }
                        coordinator.stopped = true;
                        coordinator.publish(LoginCoordinator.signedInState());
                        return;
                    }
                    // Resume is attempted at most once while stopped is set. On later calls the
                    // only work is to move a leftover SIGNED_IN state back to IDLE, because the
                    // session check above has just failed.
                    if (coordinator.stopped) {
                        if (coordinator.state.phase == LoginCoordinator.Phase.SIGNED_IN) {
                            coordinator.publish(new LoginCoordinator.State(
                                    LoginCoordinator.Phase.IDLE,
                                    "",
                                    "尚未登入。請使用自己的 ChatGPT 帳號。",
                                    0
                            ));
                        }
                        return;
                    }
                    // stopped is set before the store is read, so a read failure below still
                    // counts as the one resume attempt.
                    coordinator.stopped = true;
                    try {
                        PendingLoginStore.Entry entry = PendingLoginStore.read(coordinator.appContext);
                        if (entry == null) {
                            return;
                        }
                        // A saved entry is valid only against the AuthStore revision it was
                        // created under. If that revision has changed, the entry is discarded
                        // instead of resumed.
                        if (entry.revision != AuthStore.revision(coordinator.appContext)) {
                            PendingLoginStore.clear(coordinator.appContext);
                            coordinator.publish(LoginCoordinator.failedState(
                                    null, "帳號狀態已變更，請重新開始登入。"
                            ));
                            return;
                        }
                        if (entry.stage.equals("failed")) {
                            coordinator.publish(LoginCoordinator.failedState(entry.device, entry.message));
                            return;
                        }
                        // An entry still in the exchanging stage means an earlier exchange was
                        // interrupted. It is not retried: it is rewritten as a failed entry with
                        // no device code, so the failed branch above reports it on later reads.
                        if (entry.stage.equals("exchanging")) {
                            PendingLoginStore.save(coordinator.appContext, new PendingLoginStore.Entry(
                                    null,
                                    entry.revision,
                                    "failed",
                                    "官方授權已完成，但 App 換證中斷。為避免重複換證，請重新開始登入。"
                            ));
                            coordinator.publish(LoginCoordinator.failedState(
                                    null, "官方授權已完成，但 App 換證中斷。為避免重複換證，請重新開始登入。"
                            ));
                            return;
                        }
                        // A missing device code, or one whose expiry is at or before the current
                        // time, cannot be resumed, so the entry is cleared.
                        if (entry.device == null || entry.device.expiresAtMillis <= System.currentTimeMillis()) {
                            PendingLoginStore.clear(coordinator.appContext);
                            coordinator.publish(LoginCoordinator.failedState(
                                    null, "登入碼已到期，請重新開始登入。"
                            ));
                            return;
                        }
                        OAuthClient.DeviceCode device = entry.device;
                        coordinator.publish(new LoginCoordinator.State(
                                LoginCoordinator.Phase.WAITING,
                                device.code,
                                "已恢復登入進度，正在確認官方授權結果…",
                                device.expiresAtMillis
                        ));
                        // generation comes from the coordinator's own counter, while revision here
                        // is the AuthStore revision recorded in the saved entry.
                        long generation = ++coordinator.revision;
                        long revision = entry.revision;
                        OAuthClient client = LoginCoordinator.clientFactory.get();
                        coordinator.client = client;
                        // exchanging is set while the lock is still held and before execute. A
                        // concurrent mode 0 or 1 therefore returns at its first check.
                        coordinator.exchanging = true;
                        coordinator.worker.execute(new PendingTask(coordinator, device, client, generation, revision));
                    } catch (Exception e) {
                        coordinator.publish(LoginCoordinator.failedState(
                                null, "登入進度無法讀取，請重新開始登入。"
                        ));
                    }
                    return;
                }
            case 1:
                synchronized (coordinator) {
                    if (coordinator.exchanging) {
                        return;
                    }
                    // A new login is refused while a session exists; the signed-in state is
                    // published again instead.
                    if (AuthStore.hasSession(coordinator.appContext)) {
                        coordinator.publish(LoginCoordinator.signedInState());
                        return;
                    }
                    long generation = ++coordinator.revision;
                    // Setting stopped here keeps a later mode 0 from resuming the entry that this
                    // start is about to replace.
                    coordinator.stopped = true;
                    try {
                        // Old progress must be cleared before a new request. If clearing throws,
                        // the task publishes a failure and starts no request.
                        PendingLoginStore.clear(coordinator.appContext);
                    } catch (Exception exception) {
                        coordinator.publish(LoginCoordinator.failedState(
                                null, "無法清除舊登入進度，請稍後再試。"
                        ));
                        return;
                    }
                    coordinator.publish(new LoginCoordinator.State(
                            LoginCoordinator.Phase.REQUESTING,
                            "",
                            "正在取得一次性登入碼…",
                            0
                    ));
                    // For a fresh start, the current AuthStore revision is passed to the task
                    // together with the new generation and a null device.
                    long revision = AuthStore.revision(coordinator.appContext);
                    OAuthClient client = LoginCoordinator.clientFactory.get();
                    coordinator.client = client;
                    coordinator.exchanging = true;
                    coordinator.worker.execute(new PendingTask(coordinator, null, client, generation, revision));
                    return;
                }
            // Mode 2 and every other mode both end in stop; they differ only in the boolean
            // passed.
            case 2:
                this.coordinator.stop(false);
                return;
        }
        this.coordinator.stop(true);
    }
}
