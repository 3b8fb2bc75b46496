/*
 * Builds two settings screens inside the host activity: a service-consent page and a profile page
 * with an analysis switch, a status line, a text preview and edit and reset actions.
 * refreshProfile copies ProfileStore state into those views and is called after every change. The
 * switch never writes the store on its own: turning it on leads to the consent page, and turning
 * it off asks for confirmation first. Editing uses a version read when the dialog opens, so a save
 * is refused if the profile changed in between. The static methods take the page as their first
 * argument and forward to its private methods.
 */
package ai.welratec.typeless2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;

final class ProfilePage extends SettingsPage {
    /**
     * Null until buildProfilePage runs; refreshProfile does nothing before then.
     */
    Switch profileAnalysis;
    TextView profileStatus;
    TextView profilePreview;
    /**
     * True only while refreshProfile sets the switch, so the toggle listener can ignore that
     * change.
     */
    boolean refreshingProfile;

    public ProfilePage(MainActivity host) {
        super(host);
    }

    /**
     * The accept button stays disabled until the checkbox is ticked. Decline closes the whole
     * activity, and a further button opens the profile page.
     */
    public void buildServiceConsentPage() {
        LinearLayout page = host.page("service_consent", host.getString(R.string.settings_text_467),
                host.getString(R.string.settings_text_468));
        page.setId(R.id.service_consent_page);
        ViewGroup details = host.card(page, host.getString(R.string.settings_text_469));
        details.addView(host.label(host.getString(R.string.settings_text_470), 16, false));
        details.addView(host.label(host.getString(R.string.settings_text_471), 16, false));
        details.addView(host.label(host.getString(R.string.settings_text_472), 16, false));
        details.addView(host.label(host.getString(R.string.settings_text_473), 16, false));
        CheckBox confirmed = new CheckBox(host);
        confirmed.setText(host.getString(R.string.settings_text_474));
        confirmed.setTextColor(host.foreground);
        confirmed.setTextSize(15);
        confirmed.setId(R.id.service_consent_check);
        details.addView(confirmed);
        View accept = host.button(host.getString(R.string.settings_text_475),
                () -> acceptServiceConsent(confirmed));
        accept.setId(R.id.service_consent_accept);
        accept.setEnabled(false);
        details.addView(accept);
        // Keeps the accept button's enabled state equal to the checkbox state.
        confirmed.setOnCheckedChangeListener((button, checked) ->
                ProfilePage.setButtonEnabled((Button) accept, button, checked));
        View decline = host.button(host.getString(R.string.settings_text_477), host::finish);
        decline.setId(R.id.service_consent_decline);
        details.addView(decline);
        details.addView(host.button(host.getString(R.string.settings_text_478), this::openProfilePage));
        details.addView(host.label(host.getString(R.string.settings_text_479) + "2" +
                host.getString(R.string.settings_text_480) + "1" +
                host.getString(R.string.settings_text_481), 13, false));
    }

    public void buildProfilePage() {
        LinearLayout page = host.page("profile", host.getString(R.string.settings_text_264),
                host.getString(R.string.settings_text_445));
        ViewGroup writing = host.card(page, host.getString(R.string.settings_text_446));
        writing.addView(host.label(host.getString(R.string.settings_text_447), 16, false));
        profileAnalysis = new Switch(host);
        profileAnalysis.setText(host.getString(R.string.settings_text_448));
        profileAnalysis.setTextColor(host.foreground);
        profileAnalysis.setTextSize(15);
        profileAnalysis.setMinHeight(host.dp(52));
        profileAnalysis.setId(R.id.profile_analysis);
        writing.addView(profileAnalysis);
        writing.addView(host.label(host.getString(R.string.settings_text_449), 14, false));
        // The listener is attached after construction, so setChecked calls made later by
        // refreshProfile still reach it; the refreshingProfile flag filters them out.
        profileAnalysis.setOnCheckedChangeListener(this::onAnalysisToggled);
        ViewGroup profile = host.card(page, host.getString(R.string.settings_text_454));
        profileStatus = host.label("", 14, false);
        profile.addView(profileStatus);
        profilePreview = host.label("", 16, false);
        profilePreview.setId(R.id.profile_preview);
        profilePreview.setTextIsSelectable(true);
        profile.addView(profilePreview);
        View edit = host.button(host.getString(R.string.settings_text_455), this::editProfile);
        edit.setId(R.id.profile_edit);
        profile.addView(edit);
        View clear = host.button(host.getString(R.string.settings_text_456), this::showResetDialog);
        clear.setId(R.id.profile_clear);
        profile.addView(clear);
        profile.addView(host.button(host.getString(R.string.settings_text_460), this::openWordsPage));
        profile.addView(host.label(host.getString(R.string.settings_text_461), 14, false));
        // This runs last, once all three fields used by refreshProfile have been assigned.
        refreshProfile();
    }


    public void refreshProfile() {
        if (profileAnalysis == null) return;
        ProfileStore store = new ProfileStore(host);
        // setChecked fires the change listener, which would otherwise open the consent page or the
        // disable dialog during a plain refresh.
        refreshingProfile = true;
        profileAnalysis.setChecked(store.enabled());
        refreshingProfile = false;
        profilePreview.setText(store.text().isEmpty() ? host.getString(R.string.settings_text_462) : store.text());
        // An updatedAt of 0 means there has been no update and leaves the text empty; any other
        // value is read as epoch milliseconds and formatted in the device's locale.
        String updated = store.updatedAt() == 0 ? "" : host.getString(R.string.settings_text_463) + DateFormat.getDateTimeInstance()
                .format(new Date(store.updatedAt()));
        // Read directly from preferences with a default of 0; it is shown only when
        // ServiceConsent.accepted reports true.
        long accepted = ProfileStore.preferences(host)
                .getLong("service_accepted_at", 0);
        String consent = ServiceConsent.accepted(host)
                ? host.getString(R.string.settings_text_464) + "2）；" +
                        DateFormat.getDateTimeInstance().format(new Date(accepted))
                : host.getString(R.string.settings_text_465);
        profileStatus.setText(host.getString(R.string.settings_profile_status, store.status(), updated, consent, ""));
    }

    private void onAnalysisToggled(CompoundButton ignored, boolean checked) {
        if (refreshingProfile) return;
        // Puts the switch back to the stored value at once, so it only changes once consent is
        // accepted or the disable is confirmed.
        refreshProfile();
        // Turning the switch on only opens the consent page. Turning it off disables the store
        // only through the dialog's positive button; cancel leaves it enabled.
        if (checked) host.showPage("service_consent");
        else new AlertDialog.Builder(host).setTitle(host.getString(R.string.settings_text_450))
                .setMessage(host.getString(R.string.settings_text_451)).setPositiveButton(host.getString(R.string.settings_text_452), this::disableProfile)
                .setNegativeButton(host.getString(R.string.settings_text_453), null).show();
    }

    private void disableProfile(DialogInterface ignored, int choice) {
        new ProfileStore(host).setEnabled(false);
        refreshProfile();
    }

    private void showResetDialog() {
        new AlertDialog.Builder(host).setTitle(host.getString(R.string.settings_text_457))
                .setMessage(host.getString(R.string.settings_text_458))
                .setPositiveButton(host.getString(R.string.settings_text_459), this::clearProfile)
                .setNegativeButton(host.getString(R.string.ime_text_016), null).show();
    }

    private void clearProfile(DialogInterface ignored, int choice) {
        new ProfileStore(host).clear();
        refreshProfile();
    }

    private void openWordsPage() {
        host.showPage("words");
    }

    private void openProfilePage() {
        host.showPage("profile");
    }

    /**
     * The CompoundButton argument is ignored, and the button's enabled state simply follows the
     * checked flag.
     */
    static void setButtonEnabled(Button button, CompoundButton ignored, boolean enabled) {
        button.setEnabled(enabled);
    }

    private void acceptServiceConsent(CheckBox confirmed) {
        // The button starts disabled, but this check stops an accept while the box is unticked.
        if (!confirmed.isChecked()) return;
        // When accept returns false the page stays open and shows a toast.
        if (!ServiceConsent.accept(host)) {
            Toast.makeText(host, host.getString(R.string.settings_text_476), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        // Unticking makes the page open unticked next time, and through the listener it disables
        // the accept button again.
        confirmed.setChecked(false);
        // Clearing the history keeps Back from returning to the consent page after it leads to
        // home.
        host.pageHistory.clear();
        refreshProfile();
        host.showPage("home");
        host.updateState();
    }

    public void editProfile() {
        ProfileStore store = new ProfileStore(host);
        // Captured before the dialog opens, so saveProfileEdit can detect a profile changed
        // elsewhere in the meantime.
        final long expectedVersion = store.version();
        EditText editor = new EditText(host);
        editor.setText(store.text());
        editor.setMinLines(5);
        editor.setMaxLines(12);
        editor.setGravity(Gravity.TOP);
        editor.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Asks keyboards not to learn from this field, the same flag ProfileClient honours through
        // PersonalLexicon.
        editor.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        editor.setHint(host.getString(R.string.settings_text_482));
        editor.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(ProfileStore.MAX_CHARS)
        });
        // The positive button gets a null listener here and is rebound after show, so a tap no
        // longer closes the dialog on its own and a refused save keeps the typed text.
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle(host.getString(R.string.settings_text_483))
                .setView(editor)
                .setPositiveButton(host.getString(R.string.settings_text_412), null)
                .setNegativeButton(host.getString(R.string.ime_text_016), null)
                .create();
        // getButton returns the button only after the dialog is shown, hence the binding in the
        // show listener.
        dialog.setOnShowListener(shown -> bindSaveListener(
                dialog, store, expectedVersion, editor, shown));
        dialog.show();
    }

    private void bindSaveListener(AlertDialog dialog, ProfileStore store,
            long expectedVersion, EditText editor, DialogInterface shown) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view ->
                saveProfileEdit(store, expectedVersion, editor, dialog, view));
    }

    /**
     * The static forwarders do no work of their own; each passes its arguments to the matching
     * private method on page.
     */
    static void onAnalysisToggled(ProfilePage page, CompoundButton button, boolean checked) {
        page.onAnalysisToggled(button, checked);
    }

    static void bindSaveListener(ProfilePage page, AlertDialog dialog, ProfileStore store,
            long expectedVersion, EditText editor, DialogInterface shown) {
        page.bindSaveListener(dialog, store, expectedVersion, editor, shown);
    }

    static void onSaveClicked(ProfilePage page, ProfileStore store, long expectedVersion,
            EditText editor, AlertDialog dialog, View view) {
        page.saveProfileEdit(store, expectedVersion, editor, dialog, view);
    }

    static void clearProfile(ProfilePage page, DialogInterface dialog, int choice) {
        page.clearProfile(dialog, choice);
    }

    static void disableProfile(ProfilePage page, DialogInterface dialog, int choice) {
        page.disableProfile(dialog, choice);
    }

    static void openWordsPage(ProfilePage page) {
        page.openWordsPage();
    }

    static void openProfilePage(ProfilePage page) {
        page.openProfilePage();
    }

    static void showResetDialog(ProfilePage page) {
        page.showResetDialog();
    }

    static void acceptServiceConsent(ProfilePage page, CheckBox confirmed) {
        page.acceptServiceConsent(confirmed);
    }

    private void saveProfileEdit(ProfileStore store, long expectedVersion,
            EditText editor, AlertDialog dialog, View ignored) {
        // On a version mismatch the dialog stays open after the toast, so the user can copy the
        // edit before cancelling.
        if (store.version() != expectedVersion) {
            Toast.makeText(host, host.getString(R.string.settings_text_484),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The same expected version goes to store.edit; the dialog closes only when it returns
        // true, and stays open with no message otherwise.
        if (store.edit(editor.getText().toString(), expectedVersion)) {
            refreshProfile();
            dialog.dismiss();
        }
    }

}
