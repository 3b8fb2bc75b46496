/*
 * Builds a code-only screen for trying on-device Gemini Nano cleanup. It has a switch saved
 * through SpeechSettings, buttons to open and close the PiP window, and check, download and run
 * buttons that drive a NanoTrial. start() marks the screen busy and hands NanoTrial a listener:
 * progress updates the status line, and complete stores the feature status that updateButtons uses
 * to enable download or run. Stored JSON reports for the app, IME and IME+PiP scenarios are
 * reformatted by readable() and reloaded on resume, after each run, and on request. onStop closes
 * the trial and resets busy and the feature status, so a check must be repeated after coming back.
 */
package ai.welratec.typeless2;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground app-process validation of the on-device model. Keyboard (IME) results, with and
 * without the PiP window, are stored and shown separately.
 */
public final class NanoTrialActivity extends Activity {
    /**
     * Created on the first start() and closed and cleared in onStop, so each return to the screen
     * builds a fresh trial.
     */
    private NanoTrial trial;
    /**
     * True from start() until completion, rejection, cancel or onStop; it blocks a second start
     * and decides which buttons are enabled.
     */
    private boolean busy;
    /**
     * -1 means not yet known; only the values 1 and 3 enable the download and run buttons.
     */
    private int featureStatus = -1;

    private TextView status;
    private TextView pipStatus;
    private TextView appReport;
    private TextView imeReport;
    private TextView pipReport;
    private Button check;
    private Button download;
    private Button run;
    private Button cancel;
    private Switch useNano;
    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly, and onDestroy
     * must unregister this same instance.
     */
    private android.content.SharedPreferences.OnSharedPreferenceChangeListener pipListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        // Pads the scroll view by the system bar and cutout insets so content stays clear of them.
        // API 30 and later use typed insets, and older versions use system-window insets. The
        // insets are returned unconsumed.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets inset = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(inset.left, inset.top, inset.right, inset.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 18 dp to pixels, so at density 2.0 this gives 36 px.
        int pad = Math.round(18f * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);

        // An id of 0 tells addButton to leave the button without an id.
        addButton(root, "‹ 返回設定", 0, this::finish);
        addText(root, "Gemini Nano 本機整理", 24);
        useNano = new Switch(this);
        useNano.setId(R.id.nano_enabled);
        useNano.setText("使用 Gemini Nano 整理聽寫（實驗）");
        useNano.setTextSize(17);
        useNano.setChecked(SpeechSettings.nanoEnabled(this));
        useNano.setPadding(0, pad, 0, pad);
        root.addView(useNano, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // If saving fails, the switch returns to the stored value. That setChecked fires this
        // listener again with the stored value, which is then written back.
        useNano.setOnCheckedChangeListener((button, checked) -> {
            if (!SpeechSettings.setNanoEnabled(this, checked)) {
                button.setChecked(SpeechSettings.nanoEnabled(this));
                android.widget.Toast.makeText(this, "設定未能儲存，請重試。",
                        android.widget.Toast.LENGTH_SHORT).show();
            }
        });
        addText(root,
                "預設關閉。開啟後，辨識原文交給手機上的 Nano 補標點與整理；無法完成時保留原稿，鍵盤會顯示原因。",
                16);
        addText(root,
                "語音辨識、翻譯與詞庫學習仍依原設定，可能使用遠端服務。這個開關只改變聽寫文字的整理來源。",
                15);
        addText(root,
                "先檢查手機支援並準備模型，再開啟使用。模型由系統 AICore 管理；首次下載需要網路。",
                15);

        addButton(root, "開啟 Nano 浮窗（PiP 試驗）", R.id.nano_pip_open,
                () -> NanoPipActivity.open(this));
        addButton(root, "關閉 Nano 浮窗", R.id.nano_pip_close,
                NanoPipActivity::closeWindow);
        pipStatus = addText(root, NanoPipActivity.launchMessage(this), 16);
        pipStatus.setId(R.id.nano_pip_status);
        // Refreshes the PiP line only when the launch-message key changes in the "nano_trial"
        // preferences, and skips it once the activity is finishing.
        pipListener = (sharedPreferences, key) -> {
            if ("pip_launch_message".equals(key) && !isFinishing()) {
                pipStatus.setText(NanoPipActivity.launchMessage(this));
            }
        };
        getSharedPreferences("nano_trial", MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(pipListener);
        addText(root,
                "浮窗可單獨測試，不會自動開啟本機整理。若鍵盤顯示背景呼叫被拒絕，可開浮窗再試。尺寸由 Android 管理，不能保證 1 像素。若權限未開啟，會顯示原因並提供系統設定按鈕。這是相容性試驗，不保證能解除 Nano 的前景限制。將本機整理由開啟切成關閉，也會關閉浮窗。",
                15);

        status = addText(root, "尚未檢查", 17);
        status.setId(R.id.nano_status);
        check = addButton(root, "檢查手機支援", R.id.nano_check,
                () -> start(NanoTrial.Action.CHECK));
        download = addButton(root, "下載模型", R.id.nano_download,
                () -> start(NanoTrial.Action.DOWNLOAD));
        run = addButton(root, "測試繁中整理（3 句）", R.id.nano_run,
                () -> start(NanoTrial.Action.RUN));
        // Clears busy at once instead of waiting for complete, and leaves featureStatus as it was,
        // so download or run keep their earlier enabled state.
        cancel = addButton(root, "停止等待", R.id.nano_cancel, () -> {
            if (trial != null) trial.cancel();
            busy = false;
            status.setText("已停止等待；系統的模型下載可能繼續。可重新檢查狀態。");
            updateButtons();
        });

        addText(root, "固定例句", 20);
        addText(root, "下方測試按鈕只使用這三句，不讀取聊天或寫入輸入框。", 15);
        // Numbers the fixed samples from 1 to match the test output.
        for (int i = 0; i < NanoTrial.SAMPLES.length; i++) {
            addText(root, (i + 1) + ". " + NanoTrial.SAMPLES[i], 16);
        }

        addText(root, "主程式內的結果", 20);
        appReport = addText(root, "尚未測試", 15);
        appReport.setId(R.id.nano_app_report);
        appReport.setTextIsSelectable(true);

        addText(root, "在其他 App 使用鍵盤的結果", 20);
        addText(root,
                "請在 LINE 等 App 叫出 TingKey，按 ☰ →「Gemini Nano 鍵盤測試」。測試會留在當下 App 執行，完成後回這裡查看。主程式可用不代表鍵盤情境也可用。",
                15);
        imeReport = addText(root, "尚未測試", 15);
        imeReport.setId(R.id.nano_ime_report);
        imeReport.setTextIsSelectable(true);

        addText(root, "開啟 PiP 後的鍵盤結果", 20);
        addText(root,
                "在鍵盤 ☰ 開啟浮窗後，再按「Gemini Nano 鍵盤測試」。有／無浮窗分開紀錄，方便比較。",
                15);
        pipReport = addText(root, "尚未測試", 15);
        pipReport.setTextIsSelectable(true);
        addButton(root, "重新讀取測試紀錄", R.id.nano_refresh, this::refreshReports);
        // Copies the raw stored JSON, not the readable() form, under four headings. Nothing is
        // copied and no toast appears if the clipboard service is null.
        addButton(root, "複製測試紀錄", R.id.nano_copy, () -> {
            ClipboardManager clipboard = (ClipboardManager)
                    getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("TingKey Nano 試驗",
                        "App\n" + NanoTrial.storedReport(this, "app") + "\n\n"
                        + "IME\n" + NanoTrial.storedReport(this, "ime") + "\n\n"
                        + "IME + PiP\n" + NanoTrial.storedReport(this, "ime_pip") + "\n\n"
                        + "PiP 啟動\n" + NanoPipActivity.launchReport(this)));
                android.widget.Toast.makeText(this, "已複製測試紀錄",
                        android.widget.Toast.LENGTH_SHORT).show();
            }
        });
        setContentView(scroll);
        // At first busy is false and featureStatus is -1, so only check and the non-trial buttons
        // are usable.
        updateButtons();
    }

    private void start(NanoTrial.Action action) {
        // A tap while a trial is running is ignored.
        if (busy) return;
        if (trial == null) trial = new NanoTrial(this);
        busy = true;
        status.setText("正在準備…");
        updateButtons();
        // The scenario tag "app_foreground" goes into the stored app report.
        boolean accepted = trial.run(action, "app_foreground", new NanoTrial.Listener() {
            @Override
            public void progress(String message) {
                status.setText(message);
            }

            @Override
            public void complete(NanoTrial.Result result) {
                busy = false;
                // The result status drives updateButtons: 1 enables download and 3 enables run.
                featureStatus = result.status;
                status.setText(result.summary);
                refreshReports();
                updateButtons();
            }
        });
        // When run does not accept the action, busy is reset here so the buttons become usable
        // again.
        if (!accepted) {
            busy = false;
            status.setText("測試尚未就緒，請重試。");
            updateButtons();
        }
    }

    private void updateButtons() {
        check.setEnabled(!busy);
        // 1: model downloadable, 3: model available
        download.setEnabled(!busy && featureStatus == 1);
        run.setEnabled(!busy && featureStatus == 3);
        // Cancel is the only trial button enabled while busy.
        cancel.setEnabled(busy);
    }

    private void refreshReports() {
        pipStatus.setText(NanoPipActivity.launchMessage(this));
        appReport.setText(readable(NanoTrial.storedReport(this, "app")));
        imeReport.setText(readable(NanoTrial.storedReport(this, "ime")));
        pipReport.setText(readable(NanoTrial.storedReport(this, "ime_pip")));
    }

    /**
     * Formats a stored report as labelled lines, with optional PiP and model lines and a block per
     * sample case. Any parse failure, including empty or non-JSON input, returns raw unchanged.
     * For example {"summary":"ok","elapsed_ms":120} gives "ok", empty device and scenario lines,
     * "狀態：未取得" and "總耗時：120 ms", with no case blocks.
     */
    static String readable(String raw) {
        try {
            JSONObject report = new JSONObject(raw);
            StringBuilder text = new StringBuilder(report.optString("summary"));
            text.append("\n裝置：").append(report.optString("device"));
            text.append("\n情境：").append(report.optString("scenario"));
            text.append("\n狀態：").append(report.optString("feature_status", "未取得"));
            // The PiP line appears only when the start flag exists; a missing end flag reads as
            // false and shows "已關閉".
            if (report.has("pip_visible_at_start")) {
                text.append("\nPiP：");
                text.append(report.optBoolean("pip_visible_at_start") ? "已開啟" : "未開啟");
                text.append(" → ");
                text.append(report.optBoolean("pip_visible_at_end") ? "仍開啟" : "已關閉");
            }
            if (report.has("base_model"))
                text.append("\n模型：").append(report.optString("base_model"));
            text.append("\n總耗時：").append(report.optLong("elapsed_ms")).append(" ms");
            JSONArray cases = report.optJSONArray("cases");
            // The loop is skipped when "cases" is absent. A non-object element throws and falls
            // through to returning raw.
            for (int i = 0; cases != null && i < cases.length(); i++) {
                JSONObject item = cases.getJSONObject(i);
                text.append("\n\n例句 ").append(i + 1);
                text.append("\n原文：").append(item.optString("input"));
                text.append("\n結果：").append(item.optString("output"));
                // StringBuilder appends the array's JSON text, or "null" when the key is missing.
                text.append("\n未原樣保留：")
                        .append(item.optJSONArray("missing_literal_tokens"));
                text.append("\n完整生成：")
                        .append(item.optBoolean("complete") ? "是" : "否");
            }
            // The quality note is added only when at least one case was printed.
            if (cases != null && cases.length() > 0) {
                text.append("\n\n字面保留檢查不代表品質通過，仍需人工比對語意與繁體中文。");
            }
            return text.toString();
        } catch (Exception ignored) {
            return raw;
        }
    }

    private TextView addText(LinearLayout root, String value, int sizeSp) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(sizeSp);
        // These padding values are raw pixels, not dp.
        text.setPadding(0, 14, 0, 14);
        root.addView(text, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return text;
    }

    private Button addButton(LinearLayout root, String label, int id, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        if (id != 0) button.setId(id);
        // Adapts the Runnable to a click listener, ignoring the clicked view.
        button.setOnClickListener(view -> action.run());
        root.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resyncs the switch with the stored setting; if it differs, the change listener runs and
        // saves that value again.
        useNano.setChecked(SpeechSettings.nanoEnabled(this));
        refreshReports();
    }

    @Override
    protected void onStop() {
        // Closing the trial here means a check still waiting cannot report back while the screen
        // is stopped.
        if (trial != null) {
            trial.close();
            trial = null;
        }
        // The notice appears only if a trial was still running.
        if (busy) status.setText("離開頁面，已停止等待。請重新檢查。");
        busy = false;
        // Forgets the last status, so download and run stay disabled until a new check.
        featureStatus = -1;
        updateButtons();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregisters in onDestroy, matching the registration in onCreate.
        if (pipListener != null) {
            getSharedPreferences("nano_trial", MODE_PRIVATE)
                    .unregisterOnSharedPreferenceChangeListener(pipListener);
        }
        super.onDestroy();
    }
}
