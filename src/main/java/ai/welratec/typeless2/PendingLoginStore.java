/*
 * Keeps one in-progress device-code login across process restarts as an AES-GCM encrypted JSON
 * record in the private pending_login preferences, with the ciphertext under data and its IV under
 * iv. save serializes an Entry, encrypts it with a key held in the Android Keystore and commits
 * both values together. read reverses this and validates the result, and clear removes everything.
 * The static synchronized methods share the class lock, so within the process reads, saves and
 * clears run one at a time.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

final class PendingLoginStore {
	public PendingLoginStore() {
	}

	/**
	 * read only builds an Entry whose stage is waiting, exchanging or failed. device may be null,
	 * and its fields are then left out of the stored JSON.
	 */
	public static final class Entry {
		final OAuthClient.DeviceCode device;
		final long revision;
		final String stage;
		final String message;

		public Entry(
				OAuthClient.DeviceCode device,
				long revision,
				String stage,
				String message) {
			this.device = device;
			this.revision = revision;
			this.stage = stage;
			this.message = message;
		}
	}

	public static synchronized Entry read(Context context)
			throws IOException,
			InvalidAlgorithmParameterException,
			InvalidKeyException,
			KeyStoreException,
			NoSuchAlgorithmException,
			NoSuchProviderException,
			UnrecoverableKeyException,
			CertificateException,
			BadPaddingException,
			IllegalBlockSizeException,
			NoSuchPaddingException,
			JSONException {
		SharedPreferences prefs = context.getApplicationContext()
				.getSharedPreferences("pending_login", Context.MODE_PRIVATE);
		String encoded = prefs.getString("data", "");
		// No stored data means no login in progress, so the result is null rather than an error.
		if (encoded.isEmpty()) return null;
		// Base64 text over 32 KiB is rejected before any decryption or parsing.
		if (encoded.length() > 32 * 1024) {
			throw new IOException("登入進度無法讀取，請重新開始。");
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The IV saved beside the ciphertext is used with a 128-bit tag. A wrong key, a wrong IV
		// or altered data makes doFinal throw AEADBadTagException, which is a BadPaddingException.
		cipher.init(
				Cipher.DECRYPT_MODE,
				getOrCreateKey(),
				new GCMParameterSpec(
						128,
						Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)));
		JSONObject item = new JSONObject(
				new String(
						cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)),
						StandardCharsets.UTF_8));
		String stage = item.optString("stage");
		// Any other stage is treated as corrupt, including a missing one, which optString turns
		// into an empty string.
		if (!stage.equals("waiting")
				&& !stage.equals("exchanging")
				&& !stage.equals("failed")) {
			throw new IOException("登入進度無法讀取，請重新開始。");
		}
		OAuthClient.DeviceCode device = null;
		// A device code is rebuilt only when both auth_id and code are present; otherwise the
		// entry keeps a null device.
		if (!item.optString("auth_id").isEmpty()
				&& !item.optString("code").isEmpty()) {
			long expires = item.optLong("expires_at", 0L);
			// An expiry more than 15 minutes ahead of the current clock means the clock moved back
			// after saving. For example, a code saved with 10 minutes left and read after the
			// clock is set back 20 minutes appears 30 minutes ahead and is refused.
			if (expires > System.currentTimeMillis() + 15L * 60L * 1000L) {
				throw new IOException("裝置時間已變更，請重新開始登入。");
			}
			// interval defaults to 5 when missing, and a missing expiry becomes 0, which is
			// already past.
			device = new OAuthClient.DeviceCode(
					item.getString("auth_id"),
					item.getString("code"),
					item.optInt("interval", 5),
					expires);
		}
		// getLong throws JSONException when revision is missing, so such a record fails instead of
		// reading as revision 0.
		return new Entry(
				device,
				item.getLong("revision"),
				stage,
				item.optString("message"));
	}

	public static synchronized void save(Context context, Entry entry)
			throws IOException,
			InvalidAlgorithmParameterException,
			InvalidKeyException,
			KeyStoreException,
			NoSuchAlgorithmException,
			NoSuchProviderException,
			UnrecoverableKeyException,
			CertificateException,
			BadPaddingException,
			IllegalBlockSizeException,
			NoSuchPaddingException,
			JSONException {
		JSONObject item = new JSONObject()
				.put("revision", entry.revision)
				.put("stage", entry.stage)
				.put("message", entry.message);
		if (entry.device != null) {
			item.put("auth_id", entry.device.authId)
					.put("code", entry.device.code)
					.put("interval", entry.device.interval)
					.put("expires_at", entry.device.expiresAtMillis);
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// No IV is passed, so the cipher picks a fresh random one for each save. It is read back
		// after doFinal and stored beside the ciphertext.
		cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
		byte[] encrypted = cipher.doFinal(
				item.toString().getBytes(StandardCharsets.UTF_8));
		// Both strings go in one commit, which writes synchronously and returns false on failure,
		// so data and iv are stored as a pair.
		boolean saved = context.getApplicationContext()
				.getSharedPreferences("pending_login", Context.MODE_PRIVATE)
				.edit()
				.putString("data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
				.putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
				.commit();
		if (!saved) throw new IOException("無法儲存登入進度，請稍後再試。");
	}

	/**
	 * A waiting or exchanging login whose code has not expired. Unreadable progress counts as
	 * inactive.
	 */
	public static boolean hasActive(Context context) {
		try {
			Entry entry = read(context);
			return entry != null && !entry.stage.equals("failed") && entry.device != null
					&& entry.device.expiresAtMillis > System.currentTimeMillis();
		} catch (Exception unreadable) {
			return false;
		}
	}

	/**
	 * Clears the stored progress while coordinator run runId is still current. A stop or a newer
	 * start has already cleared or replaced it otherwise, and that stays as it is.
	 */
	static void discardLoginProgress(Context context, long runId, String message) {
		LoginCoordinator coordinator = LoginCoordinator.get(context);
		// Holding the coordinator's lock across both the comparison and the clear stops revision
		// from changing in between. The locks are taken coordinator first, then this class.
		synchronized (coordinator) {
			if (coordinator.revision != runId) return;
			try {
				// If the clear fails, the failure is ignored and the stored record stays.
				clear(context);
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Clears the whole pending_login file, both data and iv.
	 */
	public static synchronized void clear(Context context) throws IOException {
		boolean cleared = context.getApplicationContext()
				.getSharedPreferences("pending_login", Context.MODE_PRIVATE)
				.edit()
				.clear()
				.commit();
		if (!cleared) throw new IOException("無法清除登入進度，請稍後再試。");
	}

	public static SecretKey getOrCreateKey()
			throws IOException,
			InvalidAlgorithmParameterException,
			KeyStoreException,
			NoSuchAlgorithmException,
			NoSuchProviderException,
			UnrecoverableKeyException,
			CertificateException {
		KeyStore store = KeyStore.getInstance("AndroidKeyStore");
		// AndroidKeyStore must be loaded before use, and it takes no stream or password.
		store.load(null);
		// The same alias is reused across saves, so records written earlier stay readable; a new
		// key is generated only when the alias is absent.
		if (store.containsAlias("typeless2.pending-login.v1")) {
			return (SecretKey) store.getKey("typeless2.pending-login.v1", null);
		}
		KeyGenerator generator = KeyGenerator.getInstance(
				KeyProperties.KEY_ALGORITHM_AES,
				"AndroidKeyStore");
		// The key is limited to GCM with no padding, matching the AES/GCM/NoPadding cipher used by
		// read and save.
		generator.init(new KeyGenParameterSpec.Builder(
				"typeless2.pending-login.v1",
				KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.build());
		return generator.generateKey();
	}
}
