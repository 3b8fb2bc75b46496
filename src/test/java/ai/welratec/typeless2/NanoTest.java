/*
 * Robolectric tests for the trial screen of the on-device editor: its enable switch, the check,
 * download and run flow, copying reports, and the picture-in-picture window, plus direct calls
 * into NanoTrial with fake engines. Before each test the model service class's static status is
 * reset by reflection and a fresh activity is built. The helpers drive the UI by clicking a view
 * and pumping the main looper until the check button is enabled again, which the tests treat as
 * the end of background work.
 */
package ai.welratec.typeless2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.google.mlkit.genai.common.GenAiException;
import com.google.mlkit.genai.prompt.java.GenerativeModelFutures;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NanoTest {
    private NanoTrialActivity activity;

    @Before
    public void setUp() throws Exception {
        // The stand-in model service keeps its state for the process; each test starts from "downloadable".
        Field status = GenerativeModelFutures.class.getDeclaredField("status");
        status.setAccessible(true);
        // The field is private and static, so it must be made accessible first and is written with
        // a null receiver.
        status.setInt(null, 1);
        activity = Robolectric.buildActivity(NanoTrialActivity.class).setup().get();
    }

    /**
     * Clicks a view, then drains the main looper and sleeps 10 ms up to 1000 times, about ten
     * seconds in all, returning once nano_check is enabled. If the check button never re-enables,
     * it returns quietly and the caller's assertions fail instead.
     */
    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        Button check = activity.findViewById(R.id.nano_check);
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (check.isEnabled()) return;
            Thread.sleep(10);
        }
    }

    /**
     * Reads the status line shown under the trial buttons.
     */
    private String status() {
        return ((TextView) activity.findViewById(R.id.nano_status)).getText().toString();
    }

    @Test
    public void switchTurnsOnDeviceEditorOnAndOff() {
        // The switch starts unchecked on a fresh activity, and each click flips the stored setting
        // read through SpeechSettings.
        Switch nano = activity.findViewById(R.id.nano_enabled);
        assertFalse(nano.isChecked());
        nano.performClick();
        assertTrue(SpeechSettings.nanoEnabled(activity));
        nano.performClick();
        assertFalse(SpeechSettings.nanoEnabled(activity));
    }

    @Test
    public void checkDownloadAndRunReportThreeSamples() throws Exception {
        // After the check, status 1 leaves download enabled and run disabled, so each step unlocks
        // the next.
        click(R.id.nano_check);
        assertEquals(NanoTrial.statusMessage(1), status());
        assertTrue(activity.findViewById(R.id.nano_download).isEnabled());
        assertFalse(activity.findViewById(R.id.nano_run).isEnabled());
        click(R.id.nano_download);
        assertEquals("模型已備妥，尚未執行繁中與鍵盤測試。", status());
        assertTrue(activity.findViewById(R.id.nano_run).isEnabled());
        // Download records the app scenario as JSON under the "app" key of the "nano_trial"
        // preferences.
        assertEquals("AVAILABLE", new JSONObject(activity.getSharedPreferences("nano_trial", Context.MODE_PRIVATE)
                .getString("app", "")).getString("feature_status"));
        click(R.id.nano_run);
        assertEquals("已收到 3 組本機結果；請比對原文與整理結果。", status());
        String report = ((TextView) activity.findViewById(R.id.nano_app_report)).getText().toString();
        // The run report lists each sample with its source text, and an empty list means no
        // literal tokens were lost.
        assertTrue(report.contains("例句 3\n原文：" + NanoTrial.SAMPLES[2]));
        assertTrue(report.contains("未原樣保留：[]"));
    }

    @Test
    public void copyPutsReportsOnClipboard() throws Exception {
        // Copy runs after only a check, so the app section holds the stored check report while the
        // IME section keeps its untested placeholder.
        click(R.id.nano_check);
        activity.findViewById(R.id.nano_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(text.startsWith("App\n" + NanoTrial.storedReport(activity, "app")));
        assertTrue(text.contains("IME\n尚未測試"));
        assertEquals("已複製測試紀錄", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the window from the page's button, as the system starts it and shrinks it into PiP. */
    private ActivityController<NanoPipActivity> openPip() {
        activity.findViewById(R.id.nano_pip_open).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NanoPipActivity.class.getName(), intent.getComponent().getClassName());
        // The PiP system feature is enabled before the window is built, otherwise entering
        // picture-in-picture cannot succeed and the assertion below fails.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        ActivityController<NanoPipActivity> pip = Robolectric.buildActivity(NanoPipActivity.class, intent)
                .setup().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pip.get().isInPictureInPictureMode());
        // The mode-change callback is invoked by hand so the window runs its PiP handling, and the
        // looper is drained again before returning.
        pip.get().onPictureInPictureModeChanged(true, pip.get().getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        return pip;
    }

    @Test
    public void pipWindowOpensAndCloses() {
        ActivityController<NanoPipActivity> pip = openPip();
        // The launch message shown on the page matches the window's own report while it is open.
        assertTrue(NanoPipActivity.isVisible());
        assertEquals(NanoPipActivity.launchMessage(activity),
                ((TextView) activity.findViewById(R.id.nano_pip_status)).getText().toString());
        activity.findViewById(R.id.nano_pip_close).performClick();
        // The close button only finishes the window; the visible flag clears once it is destroyed,
        // and the launch message then reports it closed.
        assertTrue(pip.get().isFinishing());
        pip.pause().stop().destroy();
        assertFalse(NanoPipActivity.isVisible());
        assertEquals("Nano 浮窗已關閉。", NanoPipActivity.launchMessage(activity));
    }

    @Test
    public void pipWindowClosesOnlyWhenSwitchGoesOff() {
        Switch nano = activity.findViewById(R.id.nano_enabled);
        ActivityController<NanoPipActivity> pip = openPip();
        // The first click turns the switch on and leaves the window running; only the second
        // click, turning it off, finishes it.
        nano.performClick();
        assertFalse(pip.get().isFinishing());
        nano.performClick();
        assertTrue(pip.get().isFinishing());
        pip.pause().stop().destroy();
    }

    /** A fake engine: status, then one reply for every sample. */
    private static NanoTrial.Engine engine(int status, NanoTrial.Reply reply, Exception failure) {
        return new NanoTrial.Engine() {
            @Override public int status() throws Exception {
                // A given failure is thrown from status(), so a CHECK fails in its first phase
                // before any reply is used.
                if (failure != null) throw failure;
                return status;
            }
            @Override public String modelName() { return "fake"; }
            @Override public void download(NanoTrial.Progress progress) {}
            @Override public NanoTrial.Reply generate(String prompt) { return reply; }
            @Override public void close() {}
        };
    }

    @Test
    public void failuresAndIncompleteRepliesAreReported() throws Exception {
        // An ExecutionException wrapping a GenAiException with code 9 yields status -1, a busy
        // summary ending in "[9]", and a report naming the phase that failed.
        NanoTrial.Result busy = NanoTrial.perform(NanoTrial.Action.CHECK, "app", () -> engine(3, null,
                new ExecutionException(new GenAiException("busy", 9))), message -> {});
        assertEquals(-1, busy.status);
        assertTrue(busy.summary.startsWith("模型忙碌，請稍後重試。 [9]"));
        JSONObject report = new JSONObject(busy.report);
        assertEquals(9, report.getInt("error_code"));
        assertEquals("check_status", report.getString("failed_phase"));

        NanoTrial.Result cut = NanoTrial.perform(NanoTrial.Action.RUN, "app",
                () -> engine(3, new NanoTrial.Reply("王楷珩", 1), null), message -> {});
        report = new JSONObject(cut.report);
        assertFalse(report.getBoolean("inference_complete"));
        assertEquals("[\"3:30\",\"台北\",\"不要\"]",
                report.getJSONArray("cases").getJSONObject(0).getJSONArray("missing_literal_tokens").toString());
        assertTrue(NanoTrialActivity.readable(cut.report).contains("完整生成：否"));
        // readable returns text that is not JSON unchanged.
        assertEquals("not json", NanoTrialActivity.readable("not json"));
    }

    @Test
    public void runStoresReportUnderScenarioKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NanoTrial trial = new NanoTrial(context, () -> engine(0, null, null));
        NanoTrial.Result[] done = new NanoTrial.Result[1];
        // run starts work in the background and returns true, and a second call made while that
        // work is still running is refused with false.
        assertTrue(trial.run(NanoTrial.Action.CHECK, "ime:pip:line", new NanoTrial.Listener() {
            @Override public void progress(String message) {}
            @Override public void complete(NanoTrial.Result result) { done[0] = result; }
        }));
        assertFalse(trial.run(NanoTrial.Action.CHECK, "app", null));
        // complete is posted to the main looper, so the loop sleeps and drains it, for about ten
        // seconds at most, until a result arrives.
        for (int i = 0; i < 1000 && done[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(NanoTrial.statusMessage(0), done[0].summary);
        assertEquals("尚未測試", NanoTrial.storedReport(context, "ime"));
        // The scenario key "ime:pip:line" is stored under "ime_pip" as JSON indented by two, while
        // the plain "ime" entry stays untested.
        assertEquals(new JSONObject(done[0].report).toString(2), NanoTrial.storedReport(context, "ime_pip"));
        trial.close();
    }
}
