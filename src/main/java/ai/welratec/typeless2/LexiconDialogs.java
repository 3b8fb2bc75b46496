/*
 * Builds the settings page and dialogs for the personal word list that a PersonalLexicon keeps.
 * Entries use keys of the form "language:word". build places two switches that write straight into
 * the lexicon, plus buttons that hand off to runnable and listener classes, which call back into
 * the static bridge methods here. Pending suggestions, the word list and the word editor are each
 * rebuilt from scratch after every change: the old dialog is dismissed and a new one is shown.
 * Dialog fields hold the open instance so a later action can dismiss it before reopening.
 */
package ai.welratec.typeless2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class LexiconDialogs extends SettingsPage {
    public LexiconDialogs(final MainActivity app) { super(app); }
    TextView voiceReviewState;
    AlertDialog typingLearningDialog;
    /**
     * Drops the first three characters of the key, which removes the language prefix when it is
     * two letters plus a colon, e.g. "zh:台北" gives "台北". The source label comes from
     * PersonalLexiconPolicy.isManual on the entry details. A last_used_at of 0 shows the
     * not-yet-used label instead of a 1970 timestamp.
     */
    private String description(PersonalLexicon lex, String key) {
        JSONObject details = lex.entryDetails(key);
        String source = PersonalLexiconPolicy.isManual(details)
            ? "手動加入" : "修正學習";
        return key.substring(3) + " · " + source + " · ID：" + details.optString("id") +
               "\n建立：" + time(details.optLong("created_at")) +
               " · 最後使用：" + (details.optLong("last_used_at") == 0
               ? "尚未使用" : time(details.optLong("last_used_at"))) +
               " · 使用 " + details.optLong("use_count") + " 次";
    }
    /**
     * A new SimpleDateFormat is made on each call rather than shared, because that class keeps
     * mutable state. The Taiwan locale is applied, and the value is treated as epoch milliseconds
     * in the default time zone.
     */
    private String time(long value) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm",
            Locale.TAIWAN).format(new Date(value));
    }
    /**
     * Consumes the lexicon's pending maintenance message. An empty message means nothing to
     * report. Otherwise the message is recorded through VoiceReviewStatus and shown as a toast.
     * Returning true tells callers that feedback was already given, so they skip their own generic
     * toast.
     */
    private boolean status(PersonalLexicon lex) {
        String message = lex.takeMaintenanceStatus();
        if (message.isEmpty()) return false;
        VoiceReviewStatus.set(host, message);
        Toast.makeText(host, message, Toast.LENGTH_SHORT).show();
        return true;
    }
    /**
     * Creates a fresh PersonalLexicon for the page. The switches capture it through their
     * listeners.
     */
    public void build() {
        LinearLayout section = host.page("words", host.getString(R.string.settings_text_262), host.getString(R.string.settings_text_294));
        ViewGroup card = host.card(section, host.getString(R.string.settings_text_295));
        PersonalLexicon lex = new PersonalLexicon(host);
        Switch enabled = new Switch(host); enabled.setText(host.getString(R.string.settings_text_296));
        enabled.setTextColor(host.foreground); enabled.setTextSize(15);
        enabled.setMinHeight(host.dp(52)); enabled.setId(R.id.personal_learning);
        // The checked state is loaded before the listener is attached, so setting the initial
        // value does not write the setting back.
        enabled.setChecked(lex.enabled());
        // The int argument picks which setter the shared listener class drives. The second switch
        // passes 1.
        enabled.setOnCheckedChangeListener(new LexiconToggleListener(lex, 0));
        card.addView(enabled);
        Switch manualReview = new Switch(host); manualReview.setText(host.getString(R.string.settings_text_297));
        manualReview.setTextColor(host.foreground); manualReview.setTextSize(15);
        manualReview.setMinHeight(host.dp(52));
        manualReview.setChecked(lex.reviewSuggestions());
        manualReview.setOnCheckedChangeListener(new LexiconToggleListener(lex, 1));
        card.addView(manualReview);
        card.addView(host.button(host.getString(R.string.settings_text_298), new LexiconDialogRunnable2(this, 0)));
        // This TextView is never added to the card. Only its text is used, passed to the runnable
        // below and later shown by updateLabel.
        TextView reviewHelp = new TextView(host);
        reviewHelp.setText(host.getString(R.string.settings_text_299));
        reviewHelp.setTextColor(host.secondary);
        reviewHelp.setTextSize(13);
        card.addView(host.label(host.getString(R.string.settings_text_300), 17, false));
        card.addView(host.button(host.getString(R.string.settings_text_301), new MultiTaskRunnable(this, reviewHelp, 11)));
        // Kept in a field so the status label outlives build. Its initial text is whatever
        // VoiceReviewStatus currently holds.
        voiceReviewState = host.label(VoiceReviewStatus.message(host), 16, false);
        card.addView(voiceReviewState);
        card.addView(host.button(host.getString(R.string.clear_typing_learning), new LexiconDialogRunnable2(this, 1)));
        card.addView(host.button(host.getString(R.string.settings_text_303), new LexiconDialogRunnable2(this, 2)));
    }
    static void onPrimarySwitchChanged(PersonalLexicon lex, CompoundButton button, boolean checked) { lex.setEnabled(checked); }
    static void onSecondarySwitchChanged(PersonalLexicon lex, CompoundButton button, boolean checked) { lex.setReviewSuggestions(checked); }
    /**
     * Shows the help text taken from the detached reviewHelp view in a simple dialog. A null click
     * listener lets the button just close it.
     */
    static void updateLabel(LexiconDialogs page, TextView reviewHelp) {
        MainActivity host = page.host;
        new AlertDialog.Builder(host).setTitle(host.getString(R.string.settings_text_296))
            .setMessage(reviewHelp.getText())
            .setPositiveButton(host.getString(R.string.settings_text_302), null).show();
    }
    /**
     * Asks for confirmation before clearing typing learning. The positive button routes through
     * SettingsDialogListener, and the dialog is kept in typingLearningDialog.
     */
    static void onLexiconAction(LexiconDialogs page) {
        MainActivity host = page.host;
        page.typingLearningDialog = new AlertDialog.Builder(host).setTitle(R.string.clear_typing_learning)
            .setMessage(R.string.clear_typing_learning_confirm).setNegativeButton(R.string.ime_text_016, null)
            .setPositiveButton(R.string.clear_typing_learning, new SettingsDialogListener(page, 1)).create();
        page.typingLearningDialog.show();
    }
    /**
     * Ignores the dialog and button arguments and clears the shared UserPhraseStore via
     * clearReady.
     */
    static void onDialogClick(LexiconDialogs page, DialogInterface d, int w) { UserPhraseStore.get(page.host).clearReady(); }
    AlertDialog pendingWordsDialog;
    /**
     * Lists the lexicon's pending words, each with accept and reject buttons. The empty-state
     * label appears only when there are none. The title count comes from a separate pendingWords
     * call.
     */
    public void showPendingWords() {
        PersonalLexicon lex = new PersonalLexicon(host);
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(host.dp(16), host.dp(10), host.dp(16), host.dp(10));
        if (lex.pendingWords().isEmpty()) root.addView(host.label(host.getString(R.string.settings_text_401), 15, false));
        for (String key : lex.pendingWords()) {
            root.addView(host.label(key + " · " + lex.pendingDescription(key), 16, false));
            LinearLayout row = new LinearLayout(host); row.setOrientation(LinearLayout.HORIZONTAL);
            Button accept = host.button(host.getString(R.string.settings_text_402) + key + "」", new LexiconDialogRunnable(this, lex, key, 0));
            Button reject = host.button(host.getString(R.string.settings_text_404), new LexiconDialogRunnable(this, lex, key, 2));
            // Zero width with weights 2 and 1 gives the accept button two thirds of the row and
            // reject one third.
            row.addView(accept, new LinearLayout.LayoutParams(0, host.dp(50), 2));
            row.addView(reject, new LinearLayout.LayoutParams(0, host.dp(50), 1));
            root.addView(row);
        }
        ScrollView scroll = new ScrollView(host); scroll.addView(root);
        pendingWordsDialog = new AlertDialog.Builder(host).setTitle(host.getString(R.string.settings_text_405) + lex.pendingWords().size() + "）")
            .setView(scroll).setPositiveButton(host.getString(R.string.settings_text_399), null).create(); pendingWordsDialog.show();
    }
    /**
     * Accepts a pending word. A generic failure toast is shown only when acceptPending fails and
     * status reported nothing. The dialog is then dismissed and rebuilt so the accepted word
     * disappears from the list.
     */
    static void applyWordAddition(LexiconDialogs page, PersonalLexicon lex, String key) {
        MainActivity host = page.host;
        boolean ok = lex.acceptPending(key);
        boolean conflict = page.status(lex);
        if (!ok && !conflict) Toast.makeText(host, host.getString(R.string.settings_text_403), Toast.LENGTH_SHORT).show();
        if (page.pendingWordsDialog != null) page.pendingWordsDialog.dismiss();
        page.showPendingWords();
    }
    /**
     * Rejects the word without checking a result, then rebuilds the pending list the same way.
     */
    static void applyWordRemoval(LexiconDialogs page, PersonalLexicon lex, String key) {
        lex.rejectPending(key); if (page.pendingWordsDialog != null) page.pendingWordsDialog.dismiss(); page.showPendingWords();
    }
    static void applyWordEdit(LexiconDialogs page, PersonalLexicon lex, String key) { page.showPersonalWordEditor(lex, key); }
    /**
     * A null key puts the editor into add mode.
     */
    static void showLexicon(LexiconDialogs page, PersonalLexicon lex) { page.showPersonalWordEditor(lex, null); }
    AlertDialog personalDialog;
    /**
     * Serves both adding and editing. The key is split at its first colon, so "en:hello" gives
     * language "en" and old word "hello". Add mode defaults to "zh" with empty fields.
     */
    public void showPersonalWordEditor(PersonalLexicon lex, String key) {
        boolean add = key == null;
        String language = add ? "zh" : key.substring(0, key.indexOf(':'));
        String old = add ? "" : key.substring(key.indexOf(':') + 1);
        LinearLayout root = new LinearLayout(host); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(host.dp(20), host.dp(8), host.dp(20), host.dp(8));
        if (!add) root.addView(host.label(description(lex, key), 13, false));
        EditText word = new EditText(host); word.setSingleLine(true); word.setHint(host.getString(R.string.settings_text_432)); word.setText(old);
        // IME_FLAG_NO_PERSONALIZED_LEARNING asks the keyboard not to learn from what is typed into
        // this field. The same flag is set on the reading and search fields.
        word.setEnabled(true); word.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING); root.addView(word);
        EditText category = new EditText(host); category.setSingleLine(true);
        category.setHint(host.getString(R.string.settings_text_433));
        category.setText(add ? "" : lex.category(language, old));
        root.addView(category);
        EditText usage = new EditText(host); usage.setSingleLine(true);
        usage.setMinLines(1);
        usage.setMaxLines(1); usage.setHint(host.getString(R.string.settings_text_434));
        usage.setText(add ? "" : lex.usageContext(language, old)); root.addView(usage);
        // The reading field is created for every language but added to the layout only for "zh".
        // editClicked reads it only in that case.
        EditText reading = new EditText(host); reading.setSingleLine(true);
        reading.setHint(host.getString(R.string.settings_text_435));
        reading.setText(add ? "" : lex.displayReading(language, old)); reading.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        if ("zh".equals(language)) root.addView(reading);
        EditText mistakes = null;
        if ("zh".equals(language)) {
            root.addView(host.label(host.getString(R.string.settings_text_436), 13, false));
            mistakes = new EditText(host); mistakes.setSingleLine(true);
            mistakes.setHint(host.getString(R.string.settings_text_437));
            // Stored mistakes are joined with "、", which is one of the separators editClicked
            // splits on, so the round trip keeps them apart.
            mistakes.setText(add ? "" : TextUtils.join("、", lex.mistakes(language, old))); root.addView(mistakes);
        }
        root.addView(host.label(host.getString(R.string.settings_text_438), 13, false));
        ScrollView scroll = new ScrollView(host); scroll.addView(root);
        // The positive button gets a null listener here. Its real handler is attached in the show
        // listener, so a failed validation can return without AlertDialog closing the editor
        // automatically.
        AlertDialog.Builder builder = new AlertDialog.Builder(host)
            .setTitle(add ? host.getString(R.string.settings_text_439)
                : host.getString(R.string.settings_text_411) + old + "」")
            .setView(scroll).setPositiveButton(host.getString(R.string.settings_text_412), null)
            .setNegativeButton(host.getString(R.string.ime_text_016), null);
        // Delete is offered only when editing. It removes by entry id, closes the word list dialog
        // and reopens it so the list and count reflect the removal.
        if (!add) builder.setNeutralButton(host.getString(R.string.settings_text_440), (d,w) -> {
            lex.removeById(lex.entryId(key));
            if (personalDialog != null) personalDialog.dismiss();
            showPersonalWords();
        });
        // mistakes is null for non-"zh" entries, so mistake parsing and checks are skipped for
        // them.
        AlertDialog dialog = builder.create();
        // Buttons exist only once the dialog is shown, so the listener that replaces the positive
        // click handler is attached through setOnShowListener.
        dialog.setOnShowListener(new LexiconDialogShowListener(this, lex, dialog, word, category, usage, mistakes, reading, language, old, add));
        dialog.show();
    }
    static void onEditDialogShown(LexiconDialogs page, AlertDialog dialog, EditText word, EditText category, EditText usage, EditText mistakes,
            String language, EditText reading, PersonalLexicon lex, boolean add, String old, DialogInterface shown) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
            new WordEditClickListener(page, lex, dialog, word, category, usage, mistakes, reading, language, old, add));
    }
    static void handleWordEditClick(LexiconDialogs page, EditText word, EditText category, EditText usage, EditText mistakes,
            String language, EditText reading, PersonalLexicon lex, boolean add, String old, AlertDialog dialog, View v) {
        page.editClicked(word, category, usage, mistakes, language, reading, lex, add, old, dialog);
    }
    /**
     * Validates in a fixed order: word, category and usage first, then mistakes for "zh" only,
     * then the reading. Each failure shows a toast and returns, leaving the editor open with its
     * input.
     */
    private void editClicked(EditText word, EditText category, EditText usage, EditText mistakes,
            String language, EditText reading, PersonalLexicon lex, boolean add, String old, AlertDialog dialog) {
            String newWord = word.getText().toString().trim();
            String cat = category.getText().toString().trim();
            String context = usage.getText().toString().trim();
            // An empty usage context falls back to the category. For this reason the list view
            // hides usage when it equals the category.
            if (context.isEmpty()) context = cat;
            ArrayList<String> bad = new ArrayList<>();
            if (mistakes != null) {
                String text = mistakes.getText().toString().trim();
                // Splits on 、 , ， ; or ；. The limit of -1 keeps trailing empties, so "甲、乙、" yields
                // "甲", "乙" and "". validMistakes then judges the whole list.
                if (!text.isEmpty()) for (String item : text.split("[、,，;；]", -1)) bad.add(item.trim());
            }
            boolean ok = "zh".equals(language) ? PersonalLexicon.safeChinese(newWord) : PersonalLexicon.safeEnglish(newWord);
            if (!ok || !PersonalLexicon.safeCategory(cat)
                || !PersonalLexicon.safeUsageContext(context)) {
                Toast.makeText(host, host.getString(R.string.settings_text_441), Toast.LENGTH_LONG).show(); return;
            }
            if (mistakes != null && !PersonalLexicon.validMistakes(newWord, bad)) {
                Toast.makeText(host, host.getString(R.string.settings_text_442), Toast.LENGTH_LONG).show(); return;
            }
            // A null result from parseDisplayReading marks the reading as invalid. Non-"zh" words
            // store an empty reading.
            String shownReading = "zh".equals(language)
                ? PersonalLexicon.parseDisplayReading(newWord, reading.getText().toString()) : "";
            if (shownReading == null) {
                Toast.makeText(host, host.getString(R.string.settings_text_443), Toast.LENGTH_LONG).show();
                return;
            }
            // Passing null as the old word makes editWord add the entry. Otherwise it replaces
            // old. A false result keeps the editor open, and status may already have explained
            // why.
            boolean changed = lex.editWord(language, add ? null : old, newWord, shownReading,
                cat, context, bad);
            boolean conflict = status(lex);
            if (!changed) {
                if (!conflict) Toast.makeText(host, host.getString(R.string.settings_text_444), Toast.LENGTH_LONG).show();
                return;
            }
            // On success the editor and the list are both closed. The list is then reopened so it
            // shows the change.
            dialog.dismiss(); if (personalDialog != null) personalDialog.dismiss(); showPersonalWords();
    }
    /**
     * Calls status first so a pending maintenance message is shown when the list opens. The title
     * shows storedCount against a fixed 100.
     */
    public void showPersonalWords() {
        PersonalLexicon lex = new PersonalLexicon(host);
        status(lex);
        LinearLayout root = new LinearLayout(host); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(host.dp(16), host.dp(12), host.dp(16), host.dp(12));
        root.addView(host.label(host.getString(R.string.settings_text_422), 14, false));
        root.addView(host.button(host.getString(R.string.settings_text_423), new MultiTaskRunnable(this, lex, 10)));
        EditText search = new EditText(host); search.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING); search.setHint(host.getString(R.string.settings_text_424));
        search.setTextColor(host.foreground); root.addView(search);
        LinearLayout list = new LinearLayout(host); list.setOrientation(LinearLayout.VERTICAL); root.addView(list);
        // Rebuilds every row on each call. The query is lowercased with Locale.ROOT and matched as
        // a substring of the key plus the entry id, so an empty query matches all entries. shown
        // counts the matches, and zero triggers the empty label.
        Runnable refresh = () -> { list.removeAllViews(); String query = search.getText().toString().toLowerCase(Locale.ROOT); int shown = 0;
            for (String key : lex.entries()) {
                String idSearch = (key + " " + lex.entryId(key)).toLowerCase(Locale.ROOT);
                if (!idSearch.contains(query)) continue; shown++;
                String lang = key.substring(0, key.indexOf(':')), old = key.substring(key.indexOf(':') + 1);
                String category = lex.category(lang, old);
                String usage = lex.usageContext(lang, old);
                List<String> mistakes = lex.mistakes(lang, old);
                String enabledState = lex.active(lang, old)
                    ? host.getString(R.string.settings_text_425) : host.getString(R.string.settings_text_426);
                // Each row is a button whose text joins the description, the category if present,
                // the usage only if it differs from the category, any mistakes and the active
                // state. Clicking it passes the key to LexiconDialogRunnable with 1.
                list.addView(host.button(description(lex, key) +
                    (category.isEmpty() ? "" : " · " + category) +
                    (usage.isEmpty() || usage.equals(category) ? "" : " · " + usage) +
                    (mistakes.isEmpty() ? "" : host.getString(R.string.settings_text_427) + TextUtils.join("、", mistakes) + "」") +
                    " · " + enabledState,
                    new LexiconDialogRunnable(this, lex, key, 1)));
            }
            if (shown == 0) list.addView(host.label(host.getString(R.string.settings_text_428), 14, false));
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s,int start,int count,int after) {}
            @Override
            public void onTextChanged(CharSequence s,int start,int before,int count) { refresh.run(); }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Fills the list once before the dialog is shown, because the watcher fires only on later
        // edits.
        refresh.run();
        ScrollView scroll = new ScrollView(host); scroll.setBackgroundColor(host.background); scroll.addView(root);
        personalDialog = new AlertDialog.Builder(host).setTitle(host.getString(R.string.settings_text_429) + lex.storedCount() + " / 100）")
            .setView(scroll).setPositiveButton(host.getString(R.string.settings_text_399), null)
            .setNeutralButton(host.getString(R.string.settings_text_430), (d,w) -> { lex.clear();
                Toast.makeText(host, host.getString(R.string.settings_text_431), Toast.LENGTH_SHORT).show(); }).create();
        personalDialog.show();
    }
}
