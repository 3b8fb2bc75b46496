/*
 * Loads private-trial credentials from a bundled JSON asset, checks them, and installs them into
 * AuthStore. ensureProvisioned reads the asset, runs it through parseSnapshot, records the clamped
 * expiry in expiresAt for expiryLabel, rejects it through checkActive once expired, and saves it
 * only when the stored credentials differ. status turns that outcome into a message.
 */
package ai.welratec.typeless2;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

final class PrivateTrial {
    static final String EXPIRED =
            "私人試用已到期，請取得新的私人試用 APK。此版本不提供登入或自動更新憑證。";
    public static long expiresAt;

    public static boolean enabled() {
        return false;
    }

    public static synchronized void ensureProvisioned(Context context)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (!enabled()) return;
        JSONObject provisioned;
        try (InputStream input = context.getAssets().open("private-trial.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int read;
            while ((read = input.read(data)) != -1) {
                // The check runs before writing, so the buffer never passes 65536 bytes: 61440
                // buffered plus a 4096-byte read is kept, and any further byte throws.
                if (buffer.size() + read > 64 * 1024) throw new IOException("私人試用設定過大。");
                buffer.write(data, 0, read);
            }
            provisioned = parseSnapshot(new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8)));
        }
        expiresAt = provisioned.getLong("expires_at");
        // This runs before the save, so an expired snapshot is never written to AuthStore.
        checkActive(provisioned, System.currentTimeMillis() / 1000);
        JSONObject current = null;
        // A failed load counts as no stored credentials, which forces a save.
        try { current = AuthStore.load(context); } catch (Exception ignored) {}
        if (current == null || !current.optBoolean("private_trial")
                || !provisioned.getString("access_token").equals(current.optString("access_token"))) {
            AuthStore.save(context, provisioned);
        }
    }
    public static void checkActive(JSONObject snapshot, long now) throws IOException {
        // A missing expires_at defaults to 0, which makes the snapshot expired for any positive
        // now.
        long expiry = Math.min(
                snapshot.optLong("expires_at", 0),
                AuthStore.expiresAt(snapshot));
        if (expiry <= now) throw new IOException(EXPIRED);
    }

    public static String expiryLabel() {
        if (expiresAt <= 0) return "有效期限無法讀取。";
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        // expiresAt is in seconds, so it is scaled to milliseconds for Date and shown in Taipei
        // time whatever the device zone.
        return "試用到期：" + format.format(new Date(expiresAt * 1000)) + "（台北時間）";
    }

    public static JSONObject parseSnapshot(JSONObject source) throws IOException, JSONException {
        // Any key other than the three allowed ones rejects the whole object.
        for (Iterator<String> keys = source.keys(); keys.hasNext();) {
            String key = keys.next();
            if (!key.equals("access_token") && !key.equals("expires_at") && !key.equals("private_trial"))
                throw new IOException("私人試用設定包含不允許的欄位。");
        }
        // private_trial must be the boolean true, and access_token must be a non-empty String.
        if (!Boolean.TRUE.equals(source.opt("private_trial"))
                || !(source.opt("access_token") instanceof String)
                || source.optString("access_token").isEmpty()
                || source.optLong("expires_at", 0) <= 0) {
            throw new IOException("私人試用設定不完整。");
        }
        long providerExpiry = AuthStore.expiresAt(source);
        // The earlier expiry wins: an asset value of 2000 with a provider value of 1500 stores
        // 1500.
        long expiry = Math.min(source.getLong("expires_at"), providerExpiry);
        return new JSONObject()
                .put("access_token", source.getString("access_token"))
                .put("expires_at", expiry)
                .put("private_trial", true);
    }

    public static String status(Context context) {
        try {
            ensureProvisioned(context);
            return "私人試用，已設定目前帳號。";
        } catch (Exception expired) {
            // Only an exception whose message equals EXPIRED counts as expiry; any other failure
            // reports a load problem.
            return EXPIRED.equals(expired.getMessage())
                    ? "私人試用已到期，請取得新的私人試用 APK。此版本不提供登入或自動更新憑證。"
                    : "私人試用設定無法載入，請取得新的私人試用 APK。";
        }
    }
}
