/*
 * Keeps sign-in tokens as a JSON object encrypted with AES-GCM under an Android Keystore key, and
 * stores the ciphertext, the IV and two counters in a private SharedPreferences file. Every write
 * goes through persist, which encrypts, adds one to the revision and, only when a new session is
 * asked for, adds one to the session generation. saveIfCurrent and refreshIfCurrent first compare
 * the stored revision with one the caller read earlier through snapshot, and they return false
 * rather than overwrite a newer write. load decrypts with the stored IV and rejects private-trial
 * tokens when the trial is off. clear wipes the file but keeps both counters growing and deletes
 * the key, so the next persist generates a new one.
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

public final class AuthStore {
    /**
     * Preference key for the counter that save and clear increase and refreshIfCurrent leaves
     * alone; it is package-visible, unlike the other keys.
     */
    static final String SESSION_GENERATION = "session_generation";
    /**
     * Keystore alias used by both getOrCreateKey and clear; data encrypted under the key stored
     * here can only be decrypted while that same key exists.
     */
    private static final String KEY_ALIAS = "typeless2.auth.v1";
    private static final String PREFS = "private_auth";
    private static final String DATA = "data";
    private static final String IV = "iv";
    private static final String REVISION = "revision";

    /**
     * Pairs loaded tokens with the revision read under the same lock, so the caller can hand that
     * revision back to saveIfCurrent or refreshIfCurrent.
     */
    public static final class Snapshot {
        final JSONObject tokens;
        final long revision;

        public Snapshot(JSONObject tokens, long revision) {
            this.tokens = tokens;
            this.revision = revision;
        }
    }

    /**
     * Any failure from load, such as no stored data, a decryption error or an ended private trial,
     * is reported as false rather than thrown.
     */
    public static synchronized boolean hasSession(Context context) {
        try {
            return isSignedIn(load(context));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * An access token is always required; private-trial tokens then depend only on
     * PrivateTrial.enabled(), and all others also need a non-empty refresh token, so
     * {access_token:"a"} alone gives false.
     */
    public static boolean isSignedIn(JSONObject tokens) {
        if (tokens.optString("access_token").isEmpty()) return false;
        return tokens.optBoolean("private_trial")
                ? PrivateTrial.enabled()
                : !tokens.optString("refresh_token").isEmpty();
    }

    /**
     * Counts as a new session: both the revision and the session generation go up by one.
     */
    public static synchronized void save(Context context, JSONObject tokens)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        persist(context, tokens, true);
    }

    public static synchronized boolean saveIfCurrent(
            Context context, JSONObject tokens, long expectedRevision)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // A write since the caller's snapshot has moved the revision; for example, a snapshot at 4
        // followed by another save that moved it to 5 makes this call return false and store
        // nothing.
        if (revision(context) != expectedRevision) return false;
        save(context, tokens);
        return true;
    }

    public static synchronized boolean refreshIfCurrent(
            Context context, JSONObject tokens, long expectedRevision)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        if (revision(context) != expectedRevision) return false;
        // Same revision check as saveIfCurrent, but the session generation is kept, so only the
        // revision grows.
        persist(context, tokens, false);
        return true;
    }

    /** Encrypts the tokens with the keystore key and bumps the revision (and the session generation when asked). */
    public static void persist(Context context, JSONObject tokens, boolean startNewSession)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Tokens without an access token are refused before the keystore is touched, so persist
        // never stores such an object.
        if (tokens.optString("access_token").isEmpty()) {
            throw new IOException("\u767b\u5165\u6c92\u6709\u56de\u50b3\u5b58\u53d6\u6191\u8b49\u3002");
        }
        // Initialising without parameters lets the cipher choose a fresh IV for each write; it is
        // read back with getIV below, and load needs it to decrypt.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        byte[] encrypted = cipher.doFinal(
                tokens.toString().getBytes(StandardCharsets.UTF_8));
        // All four values go into one commit, so the ciphertext and its IV are written together;
        // both counters are read before the edit, so revision 3 and generation 1 with
        // startNewSession become 4 and 2; a false commit result is raised as IOException.
        if (!preferences(context).edit()
                .putString(DATA, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putLong(REVISION, revision(context) + 1)
                .putLong(SESSION_GENERATION, sessionGeneration(context)
                        + (startNewSession ? 1 : 0))
                .putString(IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .commit()) {
            throw new IOException("\u7121\u6cd5\u5b89\u5168\u5132\u5b58\u767b\u5165\u3002");
        }
    }

    /**
     * load and revision run under one lock, so the tokens and revision belong to the same write;
     * any exception from load propagates.
     */
    public static synchronized Snapshot snapshot(Context context)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        return new Snapshot(load(context), revision(context));
    }

    /**
     * 0 until the first write; persist and clear each add one.
     */
    public static synchronized long revision(Context context) {
        return preferences(context).getLong(REVISION, 0);
    }

    public static synchronized long sessionGeneration(Context context) {
        return preferences(context).getLong(SESSION_GENERATION, 0);
    }

    /**
     * Throws IOException when no ciphertext is stored; otherwise it decrypts with the stored IV
     * and a 128-bit GCM tag, so data encrypted under a different key or altered after storage
     * fails in doFinal.
     */
    public static synchronized JSONObject load(Context context)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        SharedPreferences prefs = preferences(context);
        String encoded = prefs.getString(DATA, "");
        if (encoded.isEmpty()) throw new IOException("\u8acb\u5148\u958b\u555f\u6975\u5149\u8f38\u5165\u6cd5\u4e26\u767b\u5165\u5e33\u865f\u3002");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(
                128, Base64.decode(prefs.getString(IV, ""), Base64.NO_WRAP)));
        JSONObject tokens = new JSONObject(new String(
                cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)), StandardCharsets.UTF_8));
        // Tokens marked private_trial are rejected here once the trial is disabled, even though
        // they decrypt successfully.
        if (!PrivateTrial.enabled() && tokens.optBoolean("private_trial")) {
            throw new IOException("\u79c1\u4eba\u8a66\u7528\u5df2\u7d50\u675f\uff0c\u8acb\u767b\u5165\u81ea\u5df1\u7684 ChatGPT \u5e33\u865f\u3002");
        }
        return tokens;
    }

    /**
     * The counters are read before the clear and written back one higher, so a revision captured
     * earlier by snapshot no longer matches; for example, revision 7 becomes 8 with no data.
     * Errors while deleting the key are ignored, and getOrCreateKey makes a new key on the next
     * persist.
     */
    public static synchronized void clear(Context context) {
        long revision = revision(context) + 1;
        long sessionGeneration = sessionGeneration(context) + 1;
        preferences(context).edit().clear()
                .putLong(REVISION, revision)
                .putLong(SESSION_GENERATION, sessionGeneration)
                .commit();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(KEY_ALIAS);
        } catch (Exception ignored) {
        }
    }

    /**
     * Prefers the exp claim from the access token's payload; when that is missing or not positive
     * it falls back to the stored expires_at field, and to 0 when neither is present.
     */
    public static long expiresAt(JSONObject tokens) {
        long fromToken = claims(tokens.optString("access_token")).optLong("exp", 0L);
        return fromToken > 0L ? fromToken : tokens.optLong("expires_at", 0L);
    }

    /** Decodes the payload part of a JWT; any malformed input yields an empty object. */
    public static JSONObject claims(String jwt) {
        try {
            // Index 1 is the payload between the first and second dots; a string with no dot
            // throws ArrayIndexOutOfBoundsException, which is caught below like any other decoding
            // error.
            String payload = jwt.split("\\.")[1];
            return new JSONObject(new String(
                    Base64.decode(payload, Base64.URL_SAFE | Base64.NO_WRAP |
                            Base64.NO_PADDING), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Uses a stored account_id first, then looks for the account id field in the namespaced auth
     * claim of the id token and then of the access token; returns an empty string when none has
     * it.
     */
    public static String accountId(JSONObject tokens) {
        String direct = tokens.optString("account_id", "");
        if (!direct.isEmpty()) return direct;
        for (String token : new String[] {tokens.optString("id_token"),
                tokens.optString("access_token")}) {
            JSONObject auth = claims(token).optJSONObject("https://api.openai.com/auth");
            if (auth != null && !auth.optString("chatgpt_account_id").isEmpty()) {
                return auth.optString("chatgpt_account_id");
            }
        }
        return "";
    }

    /**
     * Goes through the application context, so every caller reaches the same private file whatever
     * context it passes.
     */
    public static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the existing AES key under KEY_ALIAS, or generates one in AndroidKeyStore that is
     * limited to GCM without padding, for both encryption and decryption.
     */
    public static SecretKey getOrCreateKey()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
