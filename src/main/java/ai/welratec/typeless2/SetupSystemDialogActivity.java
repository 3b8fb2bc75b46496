package ai.welratec.typeless2;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the system keyboard picker for setup step 2. The picker needs a focused window of this
 * app, so it opens once this small dialog has focus; when focus comes back, the choice is checked.
 */
public class SetupSystemDialogActivity extends Activity {
    final Handler main = new Handler(Looper.getMainLooper());
    private TextView status;
    private boolean pickerShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_text_385);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        status = new TextView(this);
        status.setText(R.string.settings_text_392);
        status.setTextSize(16);
        root.addView(status);
        Button primary = new Button(this);
        primary.setText(R.string.settings_text_243);
        primary.setOnClickListener(new SetupSystemDialogClickListener(this, 0));
        root.addView(primary);
        Button secondary = new Button(this);
        secondary.setText(R.string.ime_text_021);
        secondary.setOnClickListener(new SetupSystemDialogClickListener(this, 1));
        root.addView(secondary);
        setContentView(root);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) return;
        if (!pickerShown) showPicker();
        // The secure setting changes a moment after the picker closes.
        else main.postDelayed(new DeferredCallRunnable(8, this), 300);
    }

    private void showPicker() {
        pickerShown = true;
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        if (imm != null) imm.showInputMethodPicker();
    }

    static void onPrimaryButtonClick(SetupSystemDialogActivity activity, View view) {
        activity.showPicker();
    }

    static void onSecondaryButtonClick(SetupSystemDialogActivity activity, View view) {
        activity.finish();
    }

    /** Closes once this app's keyboard is selected; otherwise asks for another try. */
    static void refreshState(SetupSystemDialogActivity activity) {
        if (activity.isFinishing()) return;
        if (SetupGuidePipActivity.keyboardSelected(activity)) activity.finish();
        else activity.status.setText("尚未切換到 TingKey，請再開啟鍵盤選單並選擇它。");
    }
}
