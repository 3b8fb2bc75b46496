/*
 * Keeps a rolling plain-text log of recognition events in private SharedPreferences and echoes
 * each line to logcat. report prefixes the stored log with app, Android, device and language
 * details. clear and record are synchronized on the class, so the read-append-write of the stored
 * string in record does not interleave with another record or clear in this process.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class RecognitionDiagnostics {
    private static final String PREFERENCES = "recognition_diagnostics";
    private static final String EVENTS_KEY = "events";
    /**
     * Maximum length of the stored log in characters; once it is exceeded, the oldest text is
     * dropped from the front.
     */
    private static final int LIMIT = 12_000;

    public static synchronized void clear(Context context) {
        context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .remove(EVENTS_KEY)
                .apply();
    }

    public static synchronized void record(Context context, String event, String detail) {
        String time = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.ROOT)
                .format(new Date());
        String line = time + "  " + event
                + (detail.isEmpty() ? "" : "  " + detail)
                + "\n";
        // Carriage returns and tabs become spaces so the timestamp line stays readable as one row.
        line = line.replace('\r', ' ').replace('\t', ' ');
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String next = preferences.getString(EVENTS_KEY, "") + line;
        // The cut moves forward to the first newline after the overflow point, so no partial line
        // is kept. Example: a length of 12,050 starts the search at index 50. If no newline
        // follows, the log is cut exactly at that index.
        if (next.length() > LIMIT) {
            int start = next.length() - LIMIT;
            int lineStart = next.indexOf('\n', start);
            next = next.substring(lineStart >= 0 ? lineStart + 1 : start);
        }
        preferences.edit().putString(EVENTS_KEY, next).apply();
        Log.i("TingKeyRecognition", line.trim());
    }

    public static String report(Context context) {
        String events = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(EVENTS_KEY, "");
        return "TingKey 0.9.119"
                + " / Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "裝置：" + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "手機語言：" + Locale.getDefault().toLanguageTag() + "\n"
                + "辨識語言：auto / traditional\n"
                + "語音路徑：Mac 中繼優先，RAZ 隧道備援\n\n"
                + (events.isEmpty() ? "目前沒有辨識紀錄。" : events);
    }
}
