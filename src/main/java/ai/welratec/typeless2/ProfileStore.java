package ai.welratec.typeless2;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

/** Canonical local-first profile, edit conflict, and service-consent storage. */
final class ProfileStore {
  static final int MAX_CHARS = 2400;
  static final int CONSENT_VERSION = 2;
  public static final Object lock = new Object();
  public final SharedPreferences prefs;

  public ProfileStore(Context context) {
    prefs = preferences(context);
  }

  public static SharedPreferences preferences(Context context) {
    return context.getApplicationContext().getSharedPreferences("personal_profile_v1", Context.MODE_PRIVATE);
  }

  public static boolean valid(String text) {
    return text != null && text.length() <= MAX_CHARS && !text.contains("\u0000");
  }

  public static final class Snapshot {
    final String text;
    final long version;
    final long generation;

    public Snapshot(String text, long version, long generation) {
      this.text = text;
      this.version = version;
      this.generation = generation;
    }
  }

  public Snapshot snapshot() {
    synchronized (lock) {
      return new Snapshot(text(), version(), generation());
    }
  }

  public boolean enabled() {
    return prefs.getInt("service_terms_version", 0) == ServiceConsent.TERMS_VERSION
        && prefs.getInt("ad_purpose_version", 0) == ServiceConsent.AD_PURPOSE_VERSION
        && prefs.getInt("consent_version", 0) == CONSENT_VERSION
        && prefs.getBoolean("enabled", false);
  }

  public String status() {
    return prefs.getString("status", "尚未建立個人摘要。");
  }

  public void setEnabled(boolean value) {
    synchronized (lock) {
      prefs.edit()
          .putBoolean("enabled", value)
          .putInt("consent_version", value ? CONSENT_VERSION : 0)
          .putLong("generation", generation() + 1)
          .putLong("service_epoch", prefs.getLong("service_epoch", 0) + 1)
          .putLong("service_revoked_at", value ? 0 : System.currentTimeMillis())
          .putString(
              "status",
              value
                  ? "已同意服務條件與未來廣告用途；等待之後完成的短句。"
                  : "已撤回同意，TingKey 打字、聽寫與 AI 功能已停用；現有摘要保留。")
          .commit();
    }
    ProfileClient.cancel();
    ServiceConsent.cancelActive();
  }

  public String text() {
    return prefs.getString("text", "");
  }

  public long version() {
    return prefs.getLong("version", 0);
  }

  public long generation() {
    return prefs.getLong("generation", 0);
  }

  public long updatedAt() {
    return prefs.getLong("updated_at", 0);
  }

  /** Adopts a merged text unless the profile changed since the snapshot or the event was already applied. */
  public boolean apply(Snapshot expected, String originalEvent, String mergedText, String status) {
    synchronized (lock) {
      if (!current(expected) || !valid(mergedText)) return false;
      try {
        JSONArray old = new JSONArray(prefs.getString("events", "[]"));
        for (int i = 0; i < old.length(); i++) {
          if (originalEvent.equals(old.optString(i))) return false;
        }
        JSONArray events = new JSONArray();
        for (int i = Math.max(0, old.length() - 63); i < old.length(); i++) {
          events.put(old.optString(i));
        }
        events.put(originalEvent);
        SharedPreferences.Editor editor =
            prefs.edit()
                .putString("text", mergedText)
                .putString("events", events.toString())
                .putLong("version", version() + 1)
                .putString("status", status);
        if (!mergedText.equals(expected.text)) {
          editor.putLong("updated_at", System.currentTimeMillis());
        }
        editor.apply();
        return true;
      } catch (Exception e) {
        return false;
      }
    }
  }

  public boolean current(Snapshot snapshot) {
    synchronized (lock) {
      return enabled()
          && version() == snapshot.version
          && generation() == snapshot.generation;
    }
  }

  public boolean edit(String text) {
    return edit(text, -1);
  }

  public boolean edit(String text, long expectedVersion) {
    if (!valid(text)) return false;
    synchronized (lock) {
      if (expectedVersion >= 0 && version() != expectedVersion) return false;
      prefs
          .edit()
          .putString("text", text.trim())
          .putLong("version", version() + 1)
          .putLong("generation", generation() + 1)
          .putLong("updated_at", System.currentTimeMillis())
          .putString("status", "已儲存你的修改。")
          .apply();
    }
    ProfileClient.cancel();
    return true;
  }

  public void status(Snapshot snapshot, String value) {
    synchronized (lock) {
      if (current(snapshot)) prefs.edit().putString("status", value).apply();
    }
  }

  public void clear() {
    synchronized (lock) {
      prefs
          .edit()
          .remove("text")
          .remove("events")
          .putLong("version", version() + 1)
          .putLong("generation", generation() + 1)
          .putLong("updated_at", 0)
          .putString("status", "摘要已清除；先前待處理內容已取消。")
          .apply();
    }
    ProfileClient.cancel();
  }
}
