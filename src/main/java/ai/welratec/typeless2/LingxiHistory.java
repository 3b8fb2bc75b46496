/*
 * Persists rerank statistics and logs in the rerank preferences file. Run durations and commit
 * waits are each a LingxiTimings histogram, kept as count, sum, max and a JSON array of bins under
 * separate keys. Each update loads the stored histogram, adds one sample and writes all four
 * values back. Overrides and abandons are JSON arrays of entries, newest first. Public methods are
 * synchronized, so read-modify-write steps from different threads on one instance do not
 * interleave.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class LingxiHistory {
    public final SharedPreferences prefs;

    public LingxiHistory(Context context) {
        prefs = LingxiSettings.preferences(context);
    }

    // Doubles are stored as their raw long bits.
    public synchronized LingxiTimings timings() {
        var timings = new LingxiTimings();
        timings.count = prefs.getLong("runs", 0);
        // An absent key reads as 0, whose bits are 0.0, so a fresh store yields empty timings.
        timings.sum = Double.longBitsToDouble(prefs.getLong("sum", 0));
        timings.max = Double.longBitsToDouble(prefs.getLong("max", 0));
        try {
            // Copies as many bins as both arrays hold; a parse failure leaves the remaining bins
            // at zero.
            var values = new JSONArray(prefs.getString("bins", "[]"));
            for (int i = 0; i < Math.min(timings.bins.length, values.length()); i++)
                timings.bins[i] = values.getLong(i);
        } catch (Exception ignored) {
        }
        return timings;
    }

    public synchronized void clearHistory() {
        // Only the two logs are removed; the timing histograms stay.
        prefs.edit().remove("overrides").remove("abandoned").apply();
    }

    public synchronized LingxiTimings waits() {
        var timings = new LingxiTimings();
        timings.count = prefs.getLong("wait_count", 0);
        timings.sum = Double.longBitsToDouble(prefs.getLong("wait_sum", 0));
        timings.max = Double.longBitsToDouble(prefs.getLong("wait_max", 0));
        try {
            var values = new JSONArray(prefs.getString("wait_bins", "[]"));
            for (int i = 0; i < Math.min(values.length(), timings.bins.length); i++)
                timings.bins[i] = values.getLong(i);
        } catch (Exception ignored) {
        }
        return timings;
    }

    public synchronized JSONArray entries(String key) {
        try {
            // Unreadable JSON yields an empty array instead of an exception.
            return new JSONArray(prefs.getString(key, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    public synchronized void duration(double milliseconds) {
        var timings = timings();
        timings.add(milliseconds);
        var bins = new JSONArray();
        for (long value : timings.bins)
            bins.put(value);
        // All four values are replaced in one edit, and apply() writes them asynchronously.
        prefs.edit().putLong("runs", timings.count).putLong("sum", Double.doubleToLongBits(timings.sum))
                .putLong("max", Double.doubleToLongBits(timings.max)).putString("bins", bins.toString()).apply();
    }

    public synchronized void commitWait(double milliseconds) {
        var timings = waits();
        timings.add(milliseconds);
        var bins = new JSONArray();
        for (long value : timings.bins)
            bins.put(value);
        prefs.edit().putLong("wait_count", timings.count).putLong("wait_sum", Double.doubleToLongBits(timings.sum))
                .putLong("wait_max", Double.doubleToLongBits(timings.max)).putString("wait_bins", bins.toString())
                .apply();
    }

    public synchronized void override(String before, String after, double milliseconds, LingxiLevel level) {
        // Logs the diff of before and after rather than both full texts.
        appendEntry("overrides", LingxiTimings.changes(before, after), milliseconds, level);
    }

    public synchronized void abandoned(String reason, double milliseconds, LingxiLevel level) {
        appendEntry("abandoned", reason, milliseconds, level);
    }

    // Prepends the entry and keeps at most 50.
    public final void appendEntry(String key, String value, double milliseconds, LingxiLevel level) {
        try {
            // For example, with 50 stored entries the new one and the first 49 old ones are kept,
            // and the oldest is dropped.
            var old = new JSONArray(prefs.getString(key, "[]"));
            var next = new JSONArray();
            // Each entry also stores the rules version and the level's weight and threshold, which
            // LingxiNative.run passes to the model.
            next.put(new JSONObject().put("time", System.currentTimeMillis()).put("change", value)
                    .put("ms", milliseconds).put("level", level.id).put("level_rules_version", LingxiLevel.RULES_VERSION)
                    .put("weight", level.weight).put("threshold", level.threshold));
            for (int i = 0; i < Math.min(49, old.length()); i++)
                next.put(old.get(i));
            prefs.edit().putString(key, next.toString()).apply();
        } catch (Exception ignored) {
        }
    }
}
