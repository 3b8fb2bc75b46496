/*
 * Robolectric tests that drive MainActivity's settings pages through real clicks, then check what
 * the store classes read back and which page is on screen. The helpers identify the page by the
 * tag on the first child of the content view, and they find views by id or by exact text. After
 * each click they drain the main looper, so work posted in reaction to the click has run before
 * the next assertion. Most tests first record consent through launch(true), because without
 * consent every page request resolves to the consent page. Other tests cover the setup guide
 * activities, the keyboard's consent gate, and the epoch and tracking rules of ServiceConsent.
 */
package ai.welratec.typeless2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The Robolectric application; the store classes read back through it the preferences that the
     * pages write.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        LoginCoordinator.resetForTests();
    }

    /**
     * Consent is recorded before the activity is built, so its first page is home rather than the
     * consent page; setup() takes the activity through create, start, resume and visible.
     */
    private MainActivity launch(boolean consent) {
        if (consent) assertTrue(ServiceConsent.accept(app));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Runs the tasks queued on the main looper, so work the app posts in response to a click is
     * done before the caller asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The key of the page on screen. */
    private static String shown(MainActivity activity) {
        // The page view is the first child of the content view's first child, and its tag is the
        // page key such as "home" or "keyboard"; the casts throw if that nesting changes.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (String) ((ViewGroup) content.getChildAt(0)).getChildAt(0).getTag();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The first view on screen showing exactly text. */
    private static View find(View view, String text) {
        // Depth-first in child index order, so the first match in that order wins; contentEquals
        // compares characters whatever the CharSequence type, and visibility is not checked.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void clickText(MainActivity activity, String text) {
        // Searches the activity's whole decor view; dialogs live in their own windows and are
        // reached through ShadowAlertDialog instead.
        clickText(activity.getWindow().getDecorView(), text);
    }

    private static void clickText(View root, String text) {
        View view = find(root, text);
        // The sought text doubles as the failure message, so a failing test names the missing
        // label.
        assertNotNull(text, view);
        view.performClick();
        idle();
    }

    private static void confirm() {
        // Acts only on the most recently shown AlertDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String clipboard() {
        // getPrimaryClip returns null when nothing was copied, so this throws NullPointerException
        // rather than returning an empty string.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void launcherOpensHomeWithItsRows() {
        MainActivity activity = launch(true);
        assertEquals("home", shown(activity));
        click(activity, R.id.open_keyboard_settings);
        assertEquals("keyboard", shown(activity));
        // Back from a sub page returns to home, and back on home finishes the activity instead of
        // opening another page.
        activity.onBackPressed();
        assertEquals("home", shown(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keyboardOpensTheNamedPage() {
        ServiceConsent.accept(app);
        // The "settings_page" extra picks the opening page; newIntent then switches the same
        // running activity to another page.
        Intent intent = new Intent(app, MainActivity.class).putExtra("settings_page", "keyboard");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals("keyboard", shown(controller.get()));
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("settings_page", "privacy"));
        assertEquals("privacy", shown(controller.get()));
    }

    @Test
    public void withoutConsentEveryRequestShowsTheConsentPage() {
        // No consent is stored in this test, so even an explicit request for home shows
        // "service_consent".
        Intent intent = new Intent(app, MainActivity.class).putExtra("settings_page", "home");
        assertEquals("service_consent", shown(Robolectric.buildActivity(MainActivity.class, intent).setup().get()));
    }

    @Test
    public void setupPageWalksTheThreeSteps() {
        MainActivity activity = launch(true);
        click(activity, R.id.open_help);
        assertEquals("setup", shown(activity));
        TextView progress = activity.findViewById(R.id.setup_progress);
        // The progress text wraps a %d step count between two strings; it reads 0 here and 2 after
        // the guide steps below have run.
        String done = activity.getString(R.string.settings_text_381) + "%d" + activity.getString(R.string.settings_text_382);
        assertEquals(String.format(done, 0), progress.getText().toString());
        click(activity, R.id.setup_enable);
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetupGuidePipActivity.class.getName(), guide.getComponent().getClassName());
        // The enable button starts SetupGuidePipActivity at step 1, which opens the system input
        // method settings once the looper runs.
        assertEquals(1, guide.getIntExtra("setup_step", 0));

        SetupGuidePipActivity step1 = Robolectric.buildActivity(SetupGuidePipActivity.class, guide).setup().get();
        idle();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(step1).getNextStartedActivity().getAction());

        SetupGuidePipActivity step2 = Robolectric.buildActivity(SetupGuidePipActivity.class,
                new Intent(app, SetupGuidePipActivity.class).putExtra("setup_step", 2)).setup().get();
        idle();
        Intent picker = shadowOf(step2).getNextStartedActivity();
        assertEquals(SetupSystemDialogActivity.class.getName(), picker.getComponent().getClassName());
        SetupSystemDialogActivity dialog = Robolectric.buildActivity(SetupSystemDialogActivity.class, picker).setup().get();
        // Makes this package's VoiceImeService the default input method; with that written,
        // refreshState finishes the picker activity.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                app.getPackageName() + "/.VoiceImeService");
        SetupSystemDialogActivity.refreshState(dialog);
        assertTrue(dialog.isFinishing());

        ActivityController<SetupGuidePipActivity> step3 = Robolectric.buildActivity(SetupGuidePipActivity.class,
                new Intent(app, SetupGuidePipActivity.class).putExtra("setup_step", 3)).setup();
        idle();
        // Step 3 requests RECORD_AUDIO. The grant is applied to the shadow application before the
        // callback runs, so a permission check inside it passes, and result 0 (PERMISSION_GRANTED)
        // finishes the step.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(step3.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        step3.get().onRequestPermissionsResult(3, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertTrue(step3.get().isFinishing());

        // The settings activity is never paused or resumed while the guide activities run, so its
        // progress is refreshed by calling updateState directly.
        activity.updateState();
        assertEquals(String.format(done, 2), progress.getText().toString());
    }

    @Test
    public void setupHelpShowsThePictureAndTheVideoSection() {
        MainActivity activity = launch(true);
        click(activity, R.id.open_help);
        clickText(activity, activity.getString(R.string.settings_text_246));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The help dialog's custom view begins with the picture, and confirming the dialog starts
        // the video activity at 0 ms.
        assertTrue(((ViewGroup) shadowOf(dialog).getView()).getChildAt(0) instanceof ImageView);
        confirm();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(0, video.getIntExtra("setup_guide_start_ms", -1));

        // Restarting the player at 5200 ms opens it on the second step; 6 s of looper time moves
        // the text to the next step, replay returns to the start text, and the close label
        // finishes the player.
        video.putExtra("setup_guide_start_ms", 5200);
        SetupGuideVideoActivity player = Robolectric.buildActivity(SetupGuideVideoActivity.class, video).setup().get();
        TextView screen = (TextView) find(player.getWindow().getDecorView(), "設定教學影片\n第2步：" + player.getString(R.string.settings_text_385));
        assertNotNull(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(screen.getText().toString().contains(player.getString(R.string.settings_text_386)));
        find(player.getWindow().getDecorView(), "重新播放").performClick();
        assertTrue(screen.getText().toString().contains(player.getString(R.string.settings_text_385)));
        find(player.getWindow().getDecorView(), player.getString(R.string.ime_text_021)).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void tenVersionTapsUnlockTheDebugPage() {
        MainActivity activity = launch(true);
        View row = activity.findViewById(R.id.open_debug);
        // Visibility is checked on the row's parent container, which is what is hidden and shown.
        assertEquals(View.GONE, ((View) row.getParent()).getVisibility());
        for (int i = 0; i < 5; i++) click(activity, R.id.settings_version);
        // Five taps leave 5 to go, so ten taps in all unlock debug mode, and the row appears
        // without relaunching.
        assertEquals(activity.getString(R.string.debug_remaining, 5), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 5; i++) click(activity, R.id.settings_version);
        assertTrue(DebugMode.enabled(activity));
        assertEquals(View.VISIBLE, ((View) row.getParent()).getVisibility());
        click(activity, R.id.open_debug);
        assertEquals("debug", shown(activity));
    }

    @Test
    public void noticesOpenAsADocument() {
        MainActivity activity = launch(true);
        clickText(activity, activity.getString(R.string.settings_text_337));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.settings_text_337), shadowOf(dialog).getTitle().toString());
        TextView body = (TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        // The document body is the first child of the dialog's custom view.
        assertTrue(body.getText().toString().startsWith("Open-source components"));
    }

    @Test
    public void withdrawingConsentStopsWorkAndShowsTheConsentPage() {
        MainActivity activity = launch(true);
        long epoch = ServiceConsent.epoch(app);
        boolean[] cancelled = {false};
        // track registers a Runnable as active work; withdrawing consent must run it, and the
        // epoch must rise so checks against the old epoch fail.
        ServiceConsent.track(() -> cancelled[0] = true);
        click(activity, R.id.open_privacy);
        clickText(activity, activity.getString(R.string.settings_withdrawal));
        confirm();
        assertFalse(ServiceConsent.accepted(app));
        assertTrue(cancelled[0]);
        assertTrue(ServiceConsent.epoch(app) > epoch);
        assertEquals("service_consent", shown(activity));
        // The history is dropped: back closes the app as on first start.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consentPageNeedsTheCheckboxToAccept() {
        MainActivity activity = launch(false);
        View accept = activity.findViewById(R.id.service_consent_accept);
        assertFalse(accept.isEnabled());
        ((CheckBox) activity.findViewById(R.id.service_consent_check)).setChecked(true);
        // setChecked fires the checkbox listener, which enables the accept button.
        assertTrue(accept.isEnabled());
        accept.performClick();
        idle();
        assertTrue(ServiceConsent.accepted(app));
        assertEquals("home", shown(activity));
        // Accepting empties the history, so back closes the app.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void declinedConsentClosesTheAppAndGatesTheKeyboard() {
        MainActivity activity = launch(false);
        click(activity, R.id.service_consent_decline);
        assertTrue(activity.isFinishing());
        assertFalse(ServiceConsent.accepted(app));
        // A keyboard started after declining shows its consent gate.
        assertEquals(View.VISIBLE, keyboardGate(startKeyboard()).getVisibility());
    }

    @Test
    public void withdrawnConsentGatesTheRunningKeyboard() {
        ServiceConsent.accept(app);
        View keyboard = startKeyboard();
        assertEquals(View.GONE, keyboardGate(keyboard).getVisibility());
        // Turning ProfileStore off withdraws consent, and the running keyboard shows its gate once
        // queued work runs, without input being restarted.
        new ProfileStore(app).setEnabled(false);
        idle();
        assertEquals(View.VISIBLE, keyboardGate(keyboard).getVisibility());
    }

    private View startKeyboard() {
        // An EditText fills the EditorInfo before onStartInput and onStartInputView, so the
        // service sees a real editor's fields.
        VoiceImeService ime = Robolectric.setupService(VoiceImeService.class);
        View view = ime.onCreateInputView();
        EditorInfo info = new EditorInfo();
        new EditText(app).onCreateInputConnection(info);
        ime.onStartInput(info, false);
        ime.onStartInputView(info, false);
        idle();
        return view;
    }

    private static View keyboardGate(View keyboard) {
        return keyboard.findViewById(R.id.service_consent_keyboard);
    }

    @Test
    public void appearanceChoiceIsStored() {
        MainActivity activity = launch(true);
        click(activity, R.id.open_appearance);
        // Appearance options are found by tag rather than by id.
        activity.getWindow().getDecorView().findViewWithTag("keyboard-appearance-dark").performClick();
        assertEquals("dark", ImeTheme.appearance(app));
    }

    @Test
    public void keyboardSwitchesAreStored() {
        MainActivity activity = launch(true);
        click(activity, R.id.open_keyboard_settings);
        boolean status = SpeechSettings.showStatusLine(app);
        ((CompoundButton) activity.findViewById(R.id.keyboard_show_status_line)).setChecked(!status);
        assertEquals(!status, SpeechSettings.showStatusLine(app));
        ((CompoundButton) activity.findViewById(R.id.key_vibration)).setChecked(true);
        assertTrue(KeyboardFeedback.isEnabled(app));
        ((CompoundButton) activity.findViewById(R.id.fuzzy_sound)).setChecked(false);
        assertFalse(FuzzySoundSettings.enabled(app));
        boolean bigram = BigramSettings.enabled(app);
        ((CompoundButton) activity.findViewById(R.id.context_ranking)).setChecked(!bigram);
        assertEquals(!bigram, BigramSettings.enabled(app));
    }

    @Test
    public void keyTextSizeFollowsTheBarAndResets() {
        MainActivity activity = launch(true);
        click(activity, R.id.open_keyboard_settings);
        SeekBar bar = activity.findViewById(R.id.key_text_size);
        // The listener is called directly, as for a user drag. Progress 50 gives 130 % and the
        // reset gives 100 % with progress 20, which matches percent = 80 + progress.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
        assertEquals(130, SpeechSettings.keyTextScalePercent(app));
        clickText(activity, activity.getString(R.string.settings_text_282));
        assertEquals(100, SpeechSettings.keyTextScalePercent(app));
        assertEquals(20, bar.getProgress());
    }

    @Test
    public void lingxiLevelIsStored() {
        MainActivity activity = launch(true);
        click(activity, R.id.open_keyboard_settings);
        RadioGroup group = activity.findViewById(R.id.lingxi_reranking);
        // Radio buttons carry their level names as tags; "off" stores LingxiLevel.OFF.
        group.findViewWithTag("off").performClick();
        assertEquals(LingxiLevel.OFF, LingxiSettings.level(app));
    }

    @Test
    public void englishSuggestionsSpinnerIsStored() {
        MainActivity activity = launch(true);
        click(activity, R.id.open_keyboard_settings);
        Spinner spinner = activity.findViewById(R.id.english_suggestions);
        // Position 1 turns suggestions off; idle runs queued work so the selection reaches the
        // store before the check.
        spinner.setSelection(1);
        idle();
        assertFalse(EnglishSuggestions.enabled(app));
    }

    @Test
    public void profilePageSwitchEditAndClear() {
        MainActivity activity = launch(true);
        click(activity, R.id.open_profile_settings);
        click(activity, R.id.profile_edit);
        // The editor dialog's custom view is the EditText itself, so its text is what confirm
        // saves.
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(editor).getView()).setText("喜歡簡短的句子");
        confirm();
        assertEquals("喜歡簡短的句子", new ProfileStore(app).text());
        assertEquals("喜歡簡短的句子", ((TextView) activity.findViewById(R.id.profile_preview)).getText().toString());
        click(activity, R.id.profile_clear);
        confirm();
        // A confirmed clear stores an empty string.
        assertEquals("", new ProfileStore(app).text());

        ((CompoundButton) activity.findViewById(R.id.profile_analysis)).setChecked(false);
        // Turning analysis off asks for confirmation. Once confirmed, consent is withdrawn, the
        // consent page replaces the history, and back finishes the activity.
        confirm();
        assertFalse(new ProfileStore(app).enabled());
        assertEquals("service_consent", shown(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // From the consent page's own link, the switch turned on leads back to the consent page.
        clickText(activity, activity.getString(R.string.settings_text_478));
        ((CompoundButton) activity.findViewById(R.id.profile_analysis)).setChecked(true);
        assertEquals("service_consent", shown(activity));
    }

    @Test
    public void debugPageTabsHistoryAndDiagnostics() throws Exception {
        // Debug mode is turned on by writing the "enabled" flag in "debug_ui" directly; commit()
        // writes it before the activity reads it.
        app.getSharedPreferences("debug_ui", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        // Seeds one override and one diagnostic event, so the history and diagnostics tabs have
        // content.
        new LingxiHistory(app).override("測是", "測試", 12.5, LingxiLevel.BALANCED);
        RecognitionDiagnostics.record(app, "TEST_EVENT", "detail");
        MainActivity activity = launch(true);
        click(activity, R.id.open_debug);
        View tabs = activity.getWindow().getDecorView();
        tabs.findViewWithTag("debug-tab-1").performClick();
        // Tabs are found by the tag "debug-tab-N", and a clicked tab is marked selected.
        assertTrue(tabs.findViewWithTag("debug-tab-1").isSelected());
        tabs.findViewWithTag("debug-tab-2").performClick();
        assertNotNull(find(tabs, activity.getString(R.string.lingxi_clear)));
        // Clearing takes the "overrides" array from one entry to zero, and the page then shows the
        // empty label.
        assertEquals(1, new LingxiHistory(app).entries("overrides").length());
        clickText(activity, activity.getString(R.string.lingxi_clear));
        assertEquals(0, new LingxiHistory(app).entries("overrides").length());
        assertNotNull(find(tabs, activity.getString(R.string.lingxi_empty)));

        TextView log = activity.findViewById(R.id.recognition_diagnostic_log);
        // The diagnostics section is the log's grandparent; searching only inside it keeps the
        // copy, clear and refresh labels from matching elsewhere on the page.
        View diagnostics = (View) log.getParent().getParent();
        assertTrue(log.getText().toString().contains("TEST_EVENT"));
        clickText(diagnostics, activity.getString(R.string.settings_text_509));
        // Copy puts the log on the clipboard and clear empties the view; an event recorded later
        // shows only after refresh.
        assertTrue(clipboard().contains("TEST_EVENT"));
        clickText(diagnostics, activity.getString(R.string.settings_text_510));
        assertFalse(log.getText().toString().contains("TEST_EVENT"));
        RecognitionDiagnostics.record(app, "LATER_EVENT", "detail");
        clickText(diagnostics, activity.getString(R.string.settings_text_513));
        assertTrue(log.getText().toString().contains("LATER_EVENT"));

        // Disabling debug mode returns to home and removes the debug page from the history.
        click(activity, R.id.debug_disable);
        assertFalse(DebugMode.enabled(app));
        assertEquals("home", shown(activity));
        // Back cannot reopen the disabled debug page.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consentChecksFollowTheStoredConsentAndItsEpoch() throws Exception {
        // With no consent stored, require throws IOException rather than returning a flag.
        assertFalse(ServiceConsent.accepted(app));
        try {
            ServiceConsent.require(app);
            throw new AssertionError("required consent passed");
        } catch (IOException expected) {
        }
        assertTrue(ServiceConsent.accept(app));
        long epoch = ServiceConsent.epoch(app);
        // require(app, epoch) passes only while the given epoch is still the current consent
        // epoch.
        ServiceConsent.require(app, epoch);
        // Consenting again starts a new epoch, so work begun before it stops.
        ServiceConsent.accept(app);
        try {
            ServiceConsent.require(app, epoch);
            throw new AssertionError("stale epoch passed");
        } catch (IOException expected) {
        }
        boolean[] ran = {false};
        Runnable token = () -> ran[0] = true;
        ServiceConsent.track(token);
        // After untrack, cancelActive no longer runs the token.
        ServiceConsent.untrack(token);
        ServiceConsent.cancelActive();
        assertFalse(ran[0]);
    }
}
