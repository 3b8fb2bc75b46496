package ai.welratec.typeless2;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The stored service consent (terms version 2, advertising purpose version 1), kept in
 * ProfileStore's preferences. Withdrawal goes through ProfileStore.setEnabled(false), which bumps
 * service_epoch and calls cancelActive, so work started under the old consent stops.
 */
final class ServiceConsent {
    static final int TERMS_VERSION = 2;
    static final int AD_PURPOSE_VERSION = 1;
    private static final Set<Runnable> active = new LinkedHashSet<>();

    private ServiceConsent() {}

    public static boolean accepted(Context context) {
        return new ProfileStore(context).enabled()
                && ProfileStore.preferences(context).getLong("service_accepted_at", 0) > 0;
    }

    /** Stores the consent; false when it could not be written. */
    public static boolean accept(Context context) {
        ProfileStore store = new ProfileStore(context);
        boolean written;
        synchronized (ProfileStore.lock) {
            written = store.prefs.edit()
                    .putInt("service_terms_version", TERMS_VERSION)
                    .putInt("ad_purpose_version", AD_PURPOSE_VERSION)
                    .putLong("service_accepted_at", System.currentTimeMillis())
                    .commit();
        }
        if (!written) return false;
        store.setEnabled(true);
        return accepted(context);
    }

    public static long epoch(Context context) {
        return ProfileStore.preferences(context).getLong("service_epoch", 0);
    }

    public static void require(Context context) throws IOException {
        if (!accepted(context)) {
            throw new IOException("請先開啟 TingKey App，同意免費服務、個人摘要與未來廣告用途條件。");
        }
    }

    /** Also fails once the consent changed after epoch was read. */
    public static void require(Context context, long epoch) throws IOException {
        require(context);
        if (epoch(context) != epoch) throw new IOException("服務同意已變更，已停止這次處理。");
    }

    /** Registers a cancel action for work that must stop when consent is withdrawn. */
    public static void track(Runnable cancel) {
        synchronized (active) {
            active.add(cancel);
        }
    }

    public static void untrack(Runnable cancel) {
        synchronized (active) {
            active.remove(cancel);
        }
    }

    /** Runs every tracked cancel action outside the lock, since each one untracks itself. */
    public static void cancelActive() {
        ArrayList<Runnable> running;
        synchronized (active) {
            running = new ArrayList<>(active);
            active.clear();
        }
        for (Runnable cancel : running) cancel.run();
    }
}
