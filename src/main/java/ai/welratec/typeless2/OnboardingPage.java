/*
 * Builds the onboarding screen: a setup card that leads the user through three steps (enable this
 * app's keyboard, make it the default input method, grant microphone access) and a demo editor
 * card for trying the keyboard. updateState works out the current step from live system state and
 * shows only the title, instruction, note and buttons for that step, with step 0 meaning
 * everything is done. Step buttons open SetupGuidePipActivity with a "setup_step" extra, and the
 * help button shows a per-step image dialog that can open SetupGuideVideoActivity at an offset.
 * buildHome must run before updateState, which does nothing while the views are still null. When
 * the private trial is enabled, its status text is read off the main thread and posted back
 * through host.main.
 */
package ai.welratec.typeless2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.CompletableFuture;

final class OnboardingPage extends SettingsPage {
    Button selectKeyboardButton;
    Button enableKeyboardButton;
    Button permissionButton;
    Button setupHelpButton;
    Button tryTypingButton;
    EditText demoEditor;

    LinearLayout demoCard;
    TextView homeDescription;
    TextView setupProgress;
    ProgressBar setupProgressBar;
    TextView setupStepTitle;
    TextView setupInstruction;
    TextView setupGuideNote;
    /**
     * Step last computed by updateState: 1 enable, 2 select, 3 microphone, 0 all complete;
     * focusDemo and showCurrentSetupGuide act on this value.
     */
    int currentSetupStep;

    public OnboardingPage(MainActivity host) {
        super(host);
    }

    /**
     * Matches any input method from this app's package, not one particular service class.
     */
    private boolean isHostPackage(InputMethodInfo info) {
        return info.getPackageName().equals(host.getPackageName());
    }

    @Override
    public void buildHome() {
        LinearLayout page = host.page("setup", host.getString(R.string.app_name), host.getString(R.string.settings_text_240));
        // The page's first child is read as its description TextView, whose text updateState
        // switches between the setup wording and the finished wording.
        homeDescription = (TextView) page.getChildAt(0);
        LinearLayout setupCard = host.card(page, host.getString(R.string.settings_text_241));
        setupProgress = host.label("", 18, true);
        setupProgress.setId(R.id.setup_progress);
        // The polite live region makes screen readers announce progress changes, and updateState
        // only rewrites this text when it differs so the count is not announced again needlessly.
        setupProgress.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        setupCard.addView(setupProgress);
        setupProgressBar = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
        // The maximum of 3 matches the three setup steps; updateState sets progress to the number
        // completed, 0 to 3.
        setupProgressBar.setMax(3);
        setupProgressBar.setProgressTintList(ColorStateList.valueOf(host.accent));
        setupProgressBar.setProgressBackgroundTintList(ColorStateList.valueOf(host.border));
        // Hidden from accessibility because the live-region label above already speaks the same
        // count.
        setupProgressBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setupCard.addView(setupProgressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, host.dp(8)));
        setupStepTitle = host.label("", 23, true);
        setupStepTitle.setId(R.id.setup_step_title);
        setupStepTitle.setPadding(0, host.dp(20), 0, host.dp(8));
        setupCard.addView(setupStepTitle);
        setupInstruction = host.label("", 18, false);
        setupInstruction.setId(R.id.setup_instruction);
        setupInstruction.setTextColor(host.foreground);
        setupCard.addView(setupInstruction);

        // The step buttons are all added here, but updateState shows only the one for the current
        // step.
        enableKeyboardButton = host.primaryButton(host.getString(R.string.settings_text_242), this::launchStepOne);
        enableKeyboardButton.setId(R.id.setup_enable);
        setupCard.addView(enableKeyboardButton);
        selectKeyboardButton = host.primaryButton(host.getString(R.string.settings_text_243), this::launchStepTwo);
        selectKeyboardButton.setId(R.id.setup_select);
        setupCard.addView(selectKeyboardButton);
        permissionButton = host.primaryButton(host.getString(R.string.settings_text_244), this::requestMicrophone);
        permissionButton.setId(R.id.setup_microphone);
        setupCard.addView(permissionButton);
        setupGuideNote = host.label("", 16, false);
        setupCard.addView(setupGuideNote);
        tryTypingButton = host.primaryButton(host.getString(R.string.settings_text_245), this::focusDemo);
        tryTypingButton.setId(R.id.setup_try_typing);
        setupCard.addView(tryTypingButton);
        setupHelpButton = host.button(host.getString(R.string.settings_text_246), this::showCurrentSetupGuide);
        setupCard.addView(setupHelpButton);

        demoCard = host.card(page, host.getString(R.string.settings_text_247));
        demoCard.addView(host.label(host.getString(R.string.settings_text_248), 17, false));
        demoEditor = new EditText(host);
        demoEditor.setId(R.id.setup_demo_editor);
        // Multi-line text input so the user can try the keyboard on real, wrapping text.
        demoEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        demoEditor.setHint(host.getString(R.string.settings_text_249));
        demoEditor.setTextColor(host.foreground);
        demoEditor.setHintTextColor(host.secondary);
        demoEditor.setTextSize(15);
        demoEditor.setMinLines(2);
        demoEditor.setMaxLines(6);
        demoEditor.setPadding(host.dp(14), host.dp(12), host.dp(14), host.dp(12));
        demoEditor.setBackground(host.outline(host.surface, host.border, 14));
        demoCard.addView(demoEditor, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    void launchStepOne() {
        launchSetupStep(1);
    }

    void launchStepTwo() {
        launchSetupStep(2);
    }

    public void focusDemo() {
        updateState();
        // Re-checks the system state first, so the demo only takes focus once all three steps are
        // really complete, even if currentSetupStep was stale.
        if (currentSetupStep != 0) return;
        demoEditor.requestFocus();
        // Deferred with post so the keyboard request runs on a later pass of the UI queue, after
        // the focus request above.
        demoEditor.post(this::showDemoKeyboard);
    }

    private void showDemoKeyboard() {
        // Scrolls the whole editor rectangle into view so it stays visible when the soft keyboard
        // appears.
        demoEditor.requestRectangleOnScreen(new Rect(0, 0, demoEditor.getWidth(), demoEditor.getHeight()));
        InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(demoEditor, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Every step, including the microphone step, goes through the guide activity, which receives
     * the step number 1, 2 or 3 as "setup_step".
     */
    public void launchSetupStep(int step) {
        Intent intent = new Intent(host, SetupGuidePipActivity.class);
        intent.putExtra("setup_step", step);
        host.startActivity(intent);
    }

    public void requestMicrophone() {
        // Does not ask for RECORD_AUDIO here; it opens guide step 3 instead.
        launchSetupStep(3);
    }

    public void openSetupVideo(int step) {
        // Start offset in the guide video: step 2 gives 5200 ms, step 3 gives 10200 ms, and step 1
        // or any other value starts at 0.
        int startMillis = step == 2 ? 5200 : step == 3 ? 10200 : 0;
        Intent intent = new Intent(host, SetupGuideVideoActivity.class);
        intent.putExtra("setup_guide_start_ms", startMillis);
        host.startActivity(intent);
    }

    public void showCurrentSetupGuide() {
        int step = currentSetupStep;
        // With setup complete there is no per-step image, so the general guide dialog is shown
        // instead.
        if (step == 0) {
            showSetupGuide();
            return;
        }
        // Slot 0 is a placeholder so images[step] lines up with steps 1 to 3; updateState only
        // ever stores 0 to 3, and 0 has already returned above.
        int[] images = {
                0,
                R.drawable.setup_guide_step1,
                R.drawable.setup_guide_step2,
                R.drawable.setup_guide_step3
        };
        ImageView image = new ImageView(host);
        image.setImageResource(images[step]);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image reuses the current instruction text as its accessibility description.
        image.setContentDescription(setupInstruction.getText());
        ScrollView scroll = new ScrollView(host);
        scroll.addView(image);
        // The title puts the step number between two strings, and the positive button opens the
        // guide video at that step's offset.
        new AlertDialog.Builder(host)
                .setTitle(host.getString(R.string.ime_text_164) + step + host.getString(R.string.settings_text_365))
                .setView(scroll)
                .setNegativeButton(host.getString(R.string.settings_text_366), null)
                .setPositiveButton(host.getString(R.string.settings_text_367), (dialog, which) -> openSetupVideo(step))
                .show();
    }

    public void showSetupGuide() {
        ImageView image = new ImageView(host);
        image.setImageResource(R.drawable.setup_guide);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(host.getString(R.string.settings_text_396));
        image.setPadding(host.dp(16), host.dp(8), host.dp(16), host.dp(8));
        new AlertDialog.Builder(host)
                .setTitle(host.getString(R.string.settings_text_397))
                .setMessage(host.getString(R.string.settings_text_398))
                .setView(image)
                .setPositiveButton(host.getString(R.string.settings_text_399), null)
                .show();
    }

    @Override
    public void updateState() {
        // Returns until buildHome has created the views.
        if (setupProgress == null) return;
        if (PrivateTrial.enabled() && host.recognition.state != null) {
            // Runs on the common ForkJoin pool so reading the trial status does not block the UI
            // thread; postTrialStatus hands the result back to the main thread.
            CompletableFuture.runAsync(this::postTrialStatus);
        }
        boolean microphoneGranted = host.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A missing InputMethodManager counts as not enabled.
        boolean keyboardEnabled = imm != null && imm.getEnabledInputMethodList().stream().anyMatch(this::isHostPackage);
        String defaultInput = Settings.Secure.getString(host.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        // The default input method is stored as a flattened component name; a null or unparsable
        // value counts as not selected.
        ComponentName defaultKeyboard = defaultInput == null ? null : ComponentName.unflattenFromString(defaultInput);
        boolean keyboardSelected = defaultKeyboard != null && host.getPackageName().equals(defaultKeyboard.getPackageName());
        // Each condition counts on its own, e.g. enabled and microphone granted but not selected
        // gives completed 2, while the step below is 2.
        int completed = (keyboardEnabled ? 1 : 0) + (keyboardSelected ? 1 : 0) + (microphoneGranted ? 1 : 0);
        // Picks the first unmet condition in setup order, and 0 only when all three hold.
        int step = !keyboardEnabled ? 1 : !keyboardSelected ? 2 : !microphoneGranted ? 3 : 0;
        currentSetupStep = step;
        String progress = host.getString(R.string.settings_text_381) + completed + host.getString(R.string.settings_text_382);
        if (!progress.contentEquals(setupProgress.getText())) setupProgress.setText(progress);
        setupProgressBar.setProgress(completed);
        // Title and instruction arrays are indexed by step, so index 0 holds the finished-state
        // text.
        String[] titles = {
                host.getString(R.string.settings_text_383),
                host.getString(R.string.settings_text_384),
                host.getString(R.string.settings_text_385),
                host.getString(R.string.settings_text_386)
        };
        String[] instructions = {
                host.getString(R.string.settings_text_387),
                host.getString(R.string.settings_text_388),
                host.getString(R.string.settings_text_389),
                host.getString(R.string.settings_text_390)
        };
        setupStepTitle.setText(titles[step]);
        setupInstruction.setText(instructions[step]);
        // No guide note exists for step 0, so it is set empty and hidden below.
        String guideNote = step == 1 ? host.getString(R.string.settings_text_391)
                : step == 2 ? host.getString(R.string.settings_text_392)
                : step == 3 ? host.getString(R.string.settings_text_393) : "";
        setupGuideNote.setText(guideNote);
        setupGuideNote.setVisibility(step == 0 ? LinearLayout.GONE : LinearLayout.VISIBLE);
        // Exactly one action is visible at a time: the matching step button for steps 1 to 3, or
        // the try-typing button once setup is done.
        enableKeyboardButton.setVisibility(step == 1 ? LinearLayout.VISIBLE : LinearLayout.GONE);
        selectKeyboardButton.setVisibility(step == 2 ? LinearLayout.VISIBLE : LinearLayout.GONE);
        permissionButton.setVisibility(step == 3 ? LinearLayout.VISIBLE : LinearLayout.GONE);
        // The permission button label is reset on every update.
        permissionButton.setText(host.getString(R.string.settings_text_394));
        tryTypingButton.setVisibility(step == 0 ? LinearLayout.VISIBLE : LinearLayout.GONE);
        setupHelpButton.setVisibility(step == 0 ? LinearLayout.GONE : LinearLayout.VISIBLE);
        demoCard.setVisibility(step == 0 ? LinearLayout.VISIBLE : LinearLayout.GONE);
        homeDescription.setText(step == 0 ? host.getString(R.string.settings_text_395) : host.getString(R.string.settings_text_240));
    }

    private void applyRecognitionState(String text) {
        // The posted result may arrive after the activity has begun finishing or been destroyed,
        // so views are not touched then.
        if (host.isFinishing() || host.isDestroyed()) return;
        host.recognition.state.setText(text);
        // expiryState may not exist, so it is only updated when present.
        if (host.expiryState != null) host.expiryState.setText(PrivateTrial.expiryLabel());
    }

    private void postTrialStatus() {
        // Uses the application context on the background thread, then posts the text to host.main
        // because views may only be changed on the UI thread.
        String text = PrivateTrial.status(host.getApplicationContext());
        host.main.post(() -> applyRecognitionState(text));
    }

    /**
     * Static forwarders that call the private instance methods with the given page as receiver.
     */
    static void showDemoKeyboard(OnboardingPage page) {
        page.showDemoKeyboard();
    }

    static void postTrialStatus(OnboardingPage page) {
        page.postTrialStatus();
    }

    static void launchStepOne(OnboardingPage page) {
        page.launchStepOne();
    }

    static void launchStepTwo(OnboardingPage page) {
        page.launchStepTwo();
    }

    static void applyRecognitionState(OnboardingPage page, String text) {
        page.applyRecognitionState(text);
    }

    static boolean isHostPackage(OnboardingPage page, InputMethodInfo info) {
        return page.isHostPackage(info);
    }
}
