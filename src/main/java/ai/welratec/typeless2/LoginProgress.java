/*
 * Progress callback given to the poll of one login run. Each report is tagged with that run's
 * generation so the coordinator drops it once the run is superseded. exchanging checks the run
 * under the coordinator's lock, rewrites the pending entry with status "exchanging" and the
 * AuthStore revision taken when the code was posted, then reports EXCHANGING; waiting only reports
 * WAITING with the poll's message.
 */
package ai.welratec.typeless2;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

class LoginProgress implements OAuthClient.Progress {
    final LoginCoordinator coordinator;
    /**
     * Coordinator run id this progress belongs to.
     */
    final long generation;
    final OAuthClient.DeviceCode current;
    /**
     * Single-element array set when the exchange begins; it is separate from the coordinator's
     * exchanging field.
     */
    final boolean[] exchangingFlag;
    /**
     * AuthStore revision read when the code was first saved, carried into each later pending
     * entry.
     */
    final long revision;

    public LoginProgress(LoginCoordinator coordinator, long generation, OAuthClient.DeviceCode current, boolean[] exchangingFlag, long revision) {
        this.coordinator = coordinator;
        this.generation = generation;
        this.current = current;
        this.exchangingFlag = exchangingFlag;
        this.revision = revision;
    }

    @Override
    public void exchanging() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (coordinator) {
            // Throwing here aborts the poll, so a cancelled or replaced run never starts the token
            // exchange.
            if (coordinator.revision != generation) throw new IOException("已取消。");
            exchangingFlag[0] = true;
            PendingLoginStore.save(coordinator.appContext, new PendingLoginStore.Entry(
                    current,
                    revision,
                    "exchanging",
                    ""));
        }
        // Posted after leaving the lock; postState checks the run again on the main thread before
        // publishing.
        coordinator.postState(generation, new LoginCoordinator.State(
                LoginCoordinator.Phase.EXCHANGING,
                current.code,
                "官方授權已完成，正在完成 App 登入…",
                current.expiresAtMillis), false);
    }

    @Override
    public void waiting(String message) {
        coordinator.postState(generation, new LoginCoordinator.State(
                LoginCoordinator.Phase.WAITING,
                current.code,
                message,
                current.expiresAtMillis), false);
    }
}
