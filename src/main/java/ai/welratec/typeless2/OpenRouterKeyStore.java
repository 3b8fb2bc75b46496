/*
 * Stores an OpenRouter API key in private SharedPreferences, encrypted with an AES-GCM key held in
 * the Android Keystore under a fixed alias. save validates and encrypts the key, then writes the
 * ciphertext and IV as Base64 under "data" and "iv". read reverses this and checks the result
 * again, and clear wipes the preferences file. All three are synchronized on the class, and save
 * and clear notify SpeechSettings after a committed change.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class OpenRouterKeyStore {
  static final String PREFERENCES = "openrouter_credentials";
  private static final String ALIAS = "tingkey.openrouter.v1";

  private static SharedPreferences prefs(Context c) {
    return c.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  static boolean hasKey(Context c) {
    // Both entries are needed; a ciphertext without its IV, or the reverse, counts as no key.
    return prefs(c).contains("data") && prefs(c).contains("iv");
  }

  /**
   * Returns the existing keystore key, or on first use generates an AES key limited to GCM with no
   * padding. The first save therefore creates the key.
   */
  private static SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(ALIAS)) {
      return (SecretKey) store.getKey(ALIAS, null);
    }
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(
        ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
    return generator.generateKey();
  }

  static synchronized void save(Context c, String input) throws IOException {
    String key = input == null ? "" : input.trim();
    // The trimmed key must be 16 to 1024 printable ASCII characters from '!' to '~', which rules
    // out inner spaces and line breaks. For example, a 15-character key is rejected.
    if (!key.matches("[!-~]{16,1024}")) {
      throw new IOException("請輸入完整的 API Key，不可包含空白或換行。");
    }
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is supplied, so the cipher generates a fresh one on each save; it is read back
      // through getIV and stored beside the ciphertext.
      cipher.init(Cipher.ENCRYPT_MODE, key());
      String data = Base64.encodeToString(cipher.doFinal(key.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
      // commit writes synchronously and reports success, so a failed write is detected before
      // returning.
      if (!prefs(c).edit()
          .putString("data", data)
          .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
          .commit()) {
        throw new IOException("無法儲存 API Key，請重試。");
      }
    } catch (Exception e) {
      // This catches every exception, including the commit failure thrown above, so callers always
      // see this one message.
      throw new IOException("無法加密儲存 API Key，請重試。");
    }
    SpeechSettings.credentialsChanged(c);
  }

  static synchronized String read(Context c) throws IOException {
    if (!hasKey(c)) {
      throw new IOException("請到 App 的 OpenRouter 設定輸入 API Key。");
    }
    try {
      String data = prefs(c).getString("data", "");
      // Stored ciphertext longer than 4096 characters is rejected before it is decoded.
      if (data.length() > 4096) throw new IOException();
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // 128 is the GCM tag length in bits; if the tag fails to verify, doFinal throws.
      cipher.init(
          Cipher.DECRYPT_MODE,
          key(),
          new GCMParameterSpec(128, Base64.decode(prefs(c).getString("iv", ""), Base64.NO_WRAP)));
      String input = new String(
          cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), StandardCharsets.UTF_8);
      // The decrypted text must pass the same rule as on save.
      if (!input.matches("[!-~]{16,1024}")) throw new IOException();
      return input;
    } catch (Exception e) {
      throw new IOException("無法讀取已儲存的 API Key，請到 App 重新輸入。");
    }
  }

  static synchronized void clear(Context c) throws IOException {
    // Removes every entry in this preferences file, not just the two above; the keystore key
    // itself is kept.
    if (!prefs(c).edit().clear().commit()) {
      throw new IOException("無法移除 API Key，請重試。");
    }
    SpeechSettings.credentialsChanged(c);
  }
}
