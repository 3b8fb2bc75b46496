/*
 * Shows a small picture-in-picture window and reports how each attempt to open it went. The static
 * open method starts the activity in a new task, logs each phase to the "nano_trial" preferences,
 * and six seconds later checks whether the activity ever came up. A launch generation counter ties
 * each intent to the newest request, and closeWindow raises it so older intents end themselves.
 * Once created, the activity builds its layout in code and asks for PiP after it gains focus, or
 * at once for recording launches. In PiP it shows only a one-letter view; leaving PiP after having
 * entered, stopping, or turning the Nano setting off finishes the task.
 */
package ai.welratec.typeless2;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Rational;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class NanoPipActivity extends Activity {
    /**
     * Main-thread handler, so delayed launch checks and status updates touch views only on the UI
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * True only while some instance is in PiP; set on mode change and cleared in onStop and
     * onDestroy.
     */
    private static volatile boolean visible;
    /**
     * Weak, so this static field does not keep a finished activity alive; onCreate replaces it
     * with the newest instance.
     */
    private static WeakReference<NanoPipActivity> current = new WeakReference<>(null);
    /**
     * Raised by every open and every closeWindow. An intent carrying an older value is dropped:
     * open stamps 3, closeWindow makes it 4, so an onCreate for 3 that arrives later finishes at
     * once.
     */
    private static long launchGeneration;
    private LinearLayout root, controls;
    private TextView title, status, compact;
    private Button retry, permission;
    private SharedPreferences.OnSharedPreferenceChangeListener settingsListener;
    /**
     * entered stays true once PiP was reached; requested stops enter from being posted twice per
     * attempt; recordingLaunch marks an invisible, unfocusable launch.
     */
    private boolean entered, requested, lastNanoEnabled, returningFromPermission, recordingLaunch;

    static boolean isVisible() { return visible; }
    static String open(Context context) { return open(context, false); }
    static String openForRecording(Context context) { return open(context, true); }
    /**
     * When a PiP window is already showing, no new intent is sent and the open message is recorded
     * again.
     */
    private static String open(Context context, boolean recording) {
        if (visible) {
            record(context, "opened", "Nano 小浮窗已開啟，可拖到螢幕邊緣收起。");
            return "Nano 小浮窗已開啟，可拖到螢幕邊緣收起。";
        }
        long attempt = System.currentTimeMillis();
        long generation = ++launchGeneration;
        record(context, "launch_requested", "正在開啟 Nano 浮窗…");
        // The timestamp marks this attempt, so the delayed check can tell whether a newer open
        // replaced it.
        context.getSharedPreferences("nano_trial", MODE_PRIVATE).edit().putLong("pip_launch_attempt", attempt).apply();
        try {
            context.startActivity(new Intent(context, NanoPipActivity.class)
                    .putExtra("for_recording", recording).putExtra("launch_generation", generation)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // The application context is held by the delayed runnable instead of the caller's
            // context.
            Context appContext = context.getApplicationContext();
            // If the activity never reported back within the delay, the system blocked the launch.
            MAIN.postDelayed(() -> {
                SharedPreferences state = appContext.getSharedPreferences("nano_trial", MODE_PRIVATE);
                // All three must hold: no newer open or close, no newer attempt timestamp, and the
                // phase still launch_requested because onCreate never recorded activity_opened.
                if (launchGeneration == generation && state.getLong("pip_launch_attempt", -1L) == attempt
                        && "launch_requested".equals(state.getString("pip_launch_phase", ""))) {
                    String blocked = "系統未顯示浮窗畫面。請開啟 TingKey 設定頁，按 PiP 試驗查看狀態。";
                    record(appContext, "launch_blocked", blocked);
                    Toast.makeText(appContext, blocked, Toast.LENGTH_LONG).show();
                }
            }, 6_000L);
            return "正在開啟 Nano 浮窗…";
        }
        catch (ActivityNotFoundException | SecurityException e) {
            // A missing activity or a refused start is reported and returned at once, with no
            // delayed check.
            String failed = "系統未能開啟浮窗畫面，請從 TingKey 設定頁重試。";
            record(context, "launch_failed", failed);
            return failed;
        }
    }
    /**
     * Returns only the last human-readable message; launchReport returns the full JSON with
     * device, API level and time.
     */
    static String launchMessage(Context context) {
        return context.getSharedPreferences("nano_trial", MODE_PRIVATE).getString("pip_launch_message", "尚未開啟浮窗");
    }
    static String launchReport(Context context) {
        return context.getSharedPreferences("nano_trial", MODE_PRIVATE).getString("pip_launch", "尚未開啟浮窗");
    }
    /**
     * True only for the six error phases; launch_requested, activity_opened, opened, closed, or no
     * record (empty string) all count as not failed.
     */
    static boolean launchFailed(Context context) {
        String phase = context.getSharedPreferences("nano_trial", MODE_PRIVATE).getString("pip_launch_phase", "");
        return phase.equals("unsupported") || phase.equals("permission_denied") || phase.equals("enter_rejected")
                || phase.equals("enter_failed") || phase.equals("launch_failed") || phase.equals("launch_blocked");
    }
    /**
     * Each call overwrites the previous phase, message and report, so only the latest state is
     * kept. apply writes asynchronously, and JSON errors are swallowed so that reporting never
     * interrupts a launch.
     */
    private static void record(Context context, String phase, String message) {
        try {
            JSONObject report = new JSONObject().put("phase", phase).put("message", message).put("version", "0.9.67")
                    .put("android_api", Build.VERSION.SDK_INT).put("device", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("timestamp_ms", System.currentTimeMillis());
            context.getSharedPreferences("nano_trial", MODE_PRIVATE).edit()
                    .putString("pip_launch_phase", phase).putString("pip_launch_message", message)
                    .putString("pip_launch", report.toString()).apply();
        } catch (Exception ignored) { }
    }
    /**
     * Raises the generation before finishing, so a pending intent or delayed check from an earlier
     * open is voided even when no activity is live.
     */
    static void closeWindow() {
        Runnable close = () -> {
            launchGeneration++;
            NanoPipActivity active = current.get();
            if (active != null) active.finishAndRemoveTask();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) close.run(); else MAIN.post(close);
    }

    /**
     * Callable from any thread; the text is dropped when no live, unfinished instance exists.
     */
    static void status(String text) {
        MAIN.post(() -> {
            NanoPipActivity active = current.get();
            if (active != null && !active.isFinishing()) active.status.setText(text);
        });
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // An intent from a superseded open or from before a closeWindow finishes right away,
        // before any state is recorded.
        if (getIntent().getLongExtra("launch_generation", -1L) != launchGeneration) { finishAndRemoveTask(); return; }
        recordingLaunch = getIntent().getBooleanExtra("for_recording", false);
        // Recording launches must not take focus, and alpha 0 below keeps them invisible until the
        // PiP change sets alpha back to 1.
        if (recordingLaunch) getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        record(this, "activity_opened", "浮窗畫面已開啟，正在縮小…");
        current = new WeakReference<>(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = 12;
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.rgb(21, 32, 37));
        if (recordingLaunch) root.setAlpha(0f);
        // The one-letter view is shown only inside PiP, where the title, status and controls are
        // hidden.
        compact = text(root, "N", 16);
        compact.setContentDescription("TingKey · Nano");
        compact.setTextColor(Color.rgb(80, 211, 210));
        compact.setPadding(0, 0, 0, 0);
        compact.setVisibility(View.GONE);
        title = text(root, "TingKey · Nano", 23);
        status = text(root, "畫中畫試驗", 17);
        status.setId(R.id.nano_pip_window_status);
        controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        root.addView(controls);
        text(controls, "可返回聊天 App 使用鍵盤。小浮窗可拖到螢幕邊緣收起；仍可從鍵盤選單關閉。", 16);
        text(controls, "浮窗可以單獨測試。使用 Nano 整理聽寫仍需開啟本機整理開關。", 15);
        // Both buttons run their actions directly, so the user can retry PiP or grant permission
        // by hand.
        retry = button("縮小為畫中畫", this::enter);
        permission = button("開啟系統畫中畫權限", this::openPermission);
        permission.setId(R.id.nano_pip_permission);
        button("關閉浮窗", this::finishAndRemoveTask);
        setContentView(root);
        // Remembering the previous value means only a change from on to off closes the window, not
        // any write to that key.
        lastNanoEnabled = SpeechSettings.nanoEnabled(this);
        // Close the window when the Nano editor gets switched off.
        settingsListener = (preferences, key) -> {
            if (!"gemini_nano_editor".equals(key)) return;
            boolean enabled = SpeechSettings.nanoEnabled(this);
            if (lastNanoEnabled && !enabled) finishAndRemoveTask();
            lastNanoEnabled = enabled;
        };
        // Unregistered in onDestroy; the listener reads settings through SpeechSettings on every
        // change to the key.
        SpeechSettings.preferences(this).registerOnSharedPreferenceChangeListener(settingsListener);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Normal launches wait for focus before asking for PiP, and requested limits this to one
        // attempt. Posting lets enter run after this callback returns.
        if (hasFocus && !recordingLaunch && !requested && !isFinishing()) {
            requested = true;
            getWindow().getDecorView().post(this::enter);
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stale intents are ignored. A current one resets requested so a fresh attempt can start;
        // recording launches never gain focus, so they enter at once.
        if (intent.getLongExtra("launch_generation", -1L) != launchGeneration) return;
        recordingLaunch = intent.getBooleanExtra("for_recording", false);
        if (recordingLaunch) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE); root.setAlpha(0f); }
        requested = false;
        if (recordingLaunch || hasWindowFocus()) { requested = true; getWindow().getDecorView().post(this::enter); }
    }

    private void enter() {
        // Checks run in order: hardware feature, then the PiP app op, then the request itself.
        if (isFinishing() || isInPictureInPictureMode()) return;
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            // Without the feature, both buttons are disabled, since neither retrying nor
            // permission can help.
            fail("unsupported", "這台裝置不支援畫中畫。"); retry.setEnabled(false); permission.setEnabled(false); return;
        }
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        // With no AppOpsManager the mode counts as default and the request goes ahead.
        int support = appOps == null ? AppOpsManager.MODE_DEFAULT : appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_PICTURE_IN_PICTURE, android.os.Process.myUid(), getPackageName());
        if (support == AppOpsManager.MODE_IGNORED || support == AppOpsManager.MODE_ERRORED) {
            fail("permission_denied", "畫中畫權限未開啟。請按下方按鈕，在系統設定允許 TingKey 使用畫中畫。");
            return;
        }
        try {
            PictureInPictureParams.Builder params = new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(1, 1));
            // Auto-enter is off, so PiP starts only from this explicit call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setAutoEnterEnabled(false).setSeamlessResizeEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) params.setTitle("TingKey Nano").setSubtitle("本機整理試驗");
            if (!enterPictureInPictureMode(params.build()))
                fail("enter_rejected", "系統未開啟畫中畫。請確認畫面已解鎖、未鎖定單一 App，並檢查畫中畫權限後重試。");
        } catch (IllegalStateException | IllegalArgumentException unused) {
            fail("enter_failed", "目前無法開啟畫中畫，請檢查系統權限後重試。");
        }
    }

    /**
     * A recording launch is invisible and cannot show the message, so it records the failure and
     * ends the task.
     */
    private void fail(String phase, String text) {
        status.setText(text);
        record(this, phase, text);
        if (recordingLaunch) finishAndRemoveTask();
    }

    /**
     * The flag makes onResume retry PiP once the user comes back. If the PiP settings screen is
     * missing, app details settings open instead.
     */
    private void openPermission() {
        returningFromPermission = true;
        try {
            startActivity(new Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS", Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException error) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Recording launches never get window focus, so the first resume starts the PiP attempt
        // instead.
        if (recordingLaunch && !requested && !isFinishing()) { requested = true; getWindow().getDecorView().post(this::enter); }
        if (returningFromPermission) {
            returningFromPermission = false;
            requested = false;
            // After a settings visit, the attempt resets; it starts now only if the window has
            // focus, otherwise onWindowFocusChanged picks it up.
            if (hasWindowFocus()) { requested = true; getWindow().getDecorView().post(this::enter); }
        }
    }

    @Override public void onPictureInPictureModeChanged(boolean inPip, Configuration config) {
        super.onPictureInPictureModeChanged(inPip, config);
        visible = inPip;
        // Sticky: once PiP was entered, later exits still count as entered.
        entered |= inPip;
        root.setAlpha(1f);
        // When the window expands out of PiP it becomes a normal, focusable window, so later focus
        // events act as usual.
        if (!inPip && entered) { recordingLaunch = false; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE); }
        if (inPip) record(this, "opened", "Nano 小浮窗已開啟，可拖到螢幕邊緣收起。");
        int pad = inPip ? 0 : 12;
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(inPip ? Color.TRANSPARENT : Color.rgb(21, 32, 37));
        getWindow().setBackgroundDrawable(new ColorDrawable(inPip ? Color.TRANSPARENT : Color.rgb(21, 32, 37)));
        compact.setVisibility(inPip ? View.VISIBLE : View.GONE);
        title.setVisibility(inPip ? View.GONE : View.VISIBLE);
        status.setVisibility(inPip ? View.GONE : View.VISIBLE);
        controls.setVisibility(inPip ? View.GONE : View.VISIBLE);
    }

    @Override protected void onStop() {
        // Only the current instance clears visible, so a stale instance stopping cannot hide a
        // live window.
        if (current.get() == this) visible = false;
        super.onStop();
        // A stopped window that has already been in PiP ends its task instead of lingering, except
        // during a configuration change.
        if (entered && !isChangingConfigurations()) finishAndRemoveTask();
    }
    @Override protected void onDestroy() {
        // The shared reference, visibility and the closed report belong only to the newest
        // instance.
        if (current.get() == this) {
            current.clear();
            visible = false;
            if (entered) record(this, "closed", "Nano 浮窗已關閉。");
        }
        if (settingsListener != null) SpeechSettings.preferences(this).unregisterOnSharedPreferenceChangeListener(settingsListener);
        super.onDestroy();
    }

    /**
     * Adds a centered, full-width white label to the given parent and returns it for later
     * changes.
     */
    private TextView text(LinearLayout parent, String text, int size) {
        TextView result = new TextView(this);
        result.setText(text); result.setTextSize(size); result.setTextColor(Color.WHITE);
        result.setGravity(Gravity.CENTER); result.setPadding(4, 8, 4, 8);
        parent.addView(result, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return result;
    }
    /**
     * Buttons always go into controls, so all of them hide together when PiP hides controls.
     */
    private Button button(String text, Runnable action) {
        Button result = new Button(this); result.setText(text); result.setOnClickListener(view -> action.run());
        controls.addView(result, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return result;
    }
}
