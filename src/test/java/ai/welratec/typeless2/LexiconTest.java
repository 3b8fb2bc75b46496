/*
 * Robolectric tests for the personal word list, the typing-correction buffer and the review flow
 * that learns words from corrected dictation and corrected Zhuyin typing. Before each test a stub
 * speech server starts, a user is signed in, and the static store singletons are cleared so no
 * state carries over; afterwards the service, the microphone source and the login coordinator are
 * reset. Some tests drive MainActivity's word pages and dialogs by finding views by their shown
 * text. Others call PersonalLexicon, TypingCorrectionBuffer and UserPhraseStore directly, and the
 * end-to-end tests start the keyboard, type or dictate with a synthetic tone, and await results
 * that need both background work and main-looper callbacks.
 */
package ai.welratec.typeless2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.SpeechServer;

@RunWith(RobolectricTestRunner.class)
public class LexiconTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SpeechServer server;

    @Before
    public void resetStores() throws Exception {
        // Kept so tests can check which requests the stub served.
        server = SpeechServer.start();
        SignedIn.user(app);
        // Nulling the static instances makes the next get() build fresh stores for this test's
        // context.
        TypingCorrectionStore.store = null;
        UserPhraseStore.instance = null;
    }

    @After
    public void stopService() {
        // ime is set only by startKeyboard, so tests that never show the keyboard skip destroying
        // it.
        if (ime != null) ime.onDestroy();
        // Removes the tone source so a later test's AudioRecord does not read it.
        ShadowAudioRecord.clearSource();
        // The account page's coordinator would keep this test's signed-in context for the next.
        LoginCoordinator.resetForTests();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits up to 15 s of wall-clock time. It sleeps 10 ms and idles the main looper between
     * checks, because results need background threads and posted main-thread callbacks alike.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            pause(10);
            idle();
        }
    }

    private VoiceImeService ime;
    private EditText field;

    /** Shows the keyboard for an EditText of a running activity, as the framework starts it. */
    private void startKeyboard() {
        assertTrue(ServiceConsent.accept(app));
        // Lingxi is set to OFF before the service starts, so it starts with that level.
        LingxiSettings.setLevel(app, LingxiLevel.OFF);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        field = new EditText(activity);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        activity.setContentView(field);
        field.requestFocus();
        ime = Robolectric.setupService(VoiceImeService.class);
        EditorInfo info = new EditorInfo();
        InputConnection connection = field.onCreateInputConnection(info);
        info.packageName = activity.getPackageName();
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(ime, "mWindow"), "setToken",
                ClassParameter.from(IBinder.class, new Binder()));
        ((InputMethod) ime.onCreateInputMethodInterface()).startInput(connection, info);
        ime.showWindow(true);
        // bopomofo is set after the service starts, so the test waits for it before touching keys.
        await(() -> ime.bopomofo != null);
        // A phone's fonts draw Chinese, while Robolectric's Paint finds no glyph at all: the
        // candidate bar's glyph cache is filled as such a font answers.
        ReflectionHelpers.setField(ime.candidates, "candidateGlyphTypeface",
                ime.candidates.expandCandidatesButton.getPaint().getTypeface());
        SparseBooleanArray glyphs = ReflectionHelpers.getField(ime.candidates, "candidateGlyphs");
        // Marks every code point from the Bopomofo block through the end of the CJK Unified
        // Ideographs block as drawable, so Chinese candidates count as renderable.
        for (int codePoint = 0x3100; codePoint <= 0x9fff; codePoint++) glyphs.append(codePoint, true);
        idle();
    }

    /** A finger down and up on the key, through the keyboard root. */
    private void touch(View key) {
        int[] root = new int[2];
        int[] at = new int[2];
        ime.keyboardRoot.getLocationInWindow(root);
        key.getLocationInWindow(at);
        float x = at[0] - root[0] + key.getWidth() / 2f;
        float y = at[1] - root[1] + key.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Down and up share one timestamp and position, which makes a plain tap with no movement.
        ime.keyboardRoot.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ime.keyboardRoot.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, y, 0));
        // Each tap waits until Lingxi is ready and no commit is pending, so the next key sees a
        // settled state.
        await(() -> ime.lingxi.ready() && !ime.lingxi.waitingForCommit());
    }

    /** Dictates what the speech stand-in hears, with a tone on the microphone. */
    private void dictate(String heard) throws IOException {
        // The stub server is told to answer the next dictation with the given text.
        SpeechServer.start(heard);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                pause(20);
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    // For example, sample 10 gives sin(1.7279) ≈ 0.9877, so the value is 7901
                    // after truncation, stored as low byte 0xDD and high byte 0x1E.
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000.0));
                    data[offset + i] = (byte) value;
                    data[offset + i + 1] = (byte) (value >> 8);
                }
                return size & ~1;
            }
        });
        Button record = ReflectionHelpers.getField(ime, "recordButton");
        record.performClick();
        // The second click comes after 300 ms of real time in RECORDING, so some tone has been
        // captured before recording stops; the test then waits for IDLE.
        await(() -> ime.dictation.state == DictationSession.State.RECORDING);
        pause(300);
        record.performClick();
        await(() -> ime.dictation.state == DictationSession.State.IDLE);
    }

    private MainActivity wordsPage() {
        assertTrue(ServiceConsent.accept(app));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.open_word_settings).performClick();
        idle();
        return activity;
    }

    /**
     * Pre-order depth-first search that returns the first view passing the test. shownText's
     * predicate always returns false, so there it visits every view.
     */
    private static View first(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View find(View root, String text) {
        return first(root, view -> view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText()));
    }

    private static String shownText(View view) {
        StringBuilder text = new StringBuilder();
        first(view, each -> {
            // Collects each shown TextView's text, one per line, in tree order.
            if (each instanceof TextView && each.isShown()) text.append(((TextView) each).getText()).append('\n');
            return false;
        });
        return text.toString();
    }

    private static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        view.performClick();
        idle();
    }

    private static AlertDialog dialog() {
        // Returns the most recently shown AlertDialog, so each helper acts on the dialog opened
        // last.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static View content(AlertDialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** Taps the list row of word in the open word list. */
    private static void clickRow(String word) {
        // The " · " suffix keeps a word from matching a row for a longer word that starts with it;
        // no match throws from performClick on null.
        first(content(dialog()), view -> view instanceof TextView
                && ((TextView) view).getText().toString().startsWith(word + " · ")).performClick();
        idle();
    }

    private static EditText input(AlertDialog dialog, String hint) {
        // Matches the dialog's EditText by its hint, so the editor's fields are found by their
        // hint strings.
        return (EditText) first(content(dialog), view -> view instanceof EditText
                && hint.contentEquals(((EditText) view).getHint()));
    }

    private void openList(MainActivity activity) {
        click(activity.getWindow().getDecorView(), activity.getString(R.string.settings_text_303));
    }

    private void saveWord(AlertDialog editor, String word, String category, String usage, String reading) {
        input(editor, app.getString(R.string.settings_text_432)).setText(word);
        input(editor, app.getString(R.string.settings_text_433)).setText(category);
        input(editor, app.getString(R.string.settings_text_434)).setText(usage);
        input(editor, app.getString(R.string.settings_text_435)).setText(reading);
        // A refused save leaves the dialog open with a toast, which lets the tests retry on the
        // same editor.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void addManual(PersonalLexicon lex, String word, String category) {
        // Adds a zh word directly through editWord and fails the test if editWord returns false;
        // the category string fills two arguments.
        assertTrue(lex.editWord("zh", null, word, "", category, category, Collections.emptyList()));
    }

    @Test
    public void switchesTurnLearningAndReviewFirstOnAndOff() {
        MainActivity activity = wordsPage();
        PersonalLexicon lex = new PersonalLexicon(activity);
        // Each switch change bumps the generation by one, so turning learning off and review-first
        // on gives generation + 2.
        long generation = lex.generation();
        Switch learning = activity.findViewById(R.id.personal_learning);
        assertTrue(learning.isChecked());
        learning.performClick();
        assertFalse(lex.enabled());
        click(activity.getWindow().getDecorView(), activity.getString(R.string.settings_text_297));
        assertTrue(lex.reviewSuggestions());
        assertEquals(generation + 2, lex.generation());
        // A disabled lexicon learns nothing.
        assertNull(lex.learnVoice("臺北車站", "", "地點", "交通"));
    }

    @Test
    public void wordAddedByHandIsStoredAndInvalidOnesAreRefused() {
        MainActivity activity = wordsPage();
        openList(activity);
        click(content(dialog()), activity.getString(R.string.settings_text_423));
        AlertDialog editor = dialog();
        // An empty word is refused with a toast and the editor stays open.
        saveWord(editor, "", "地點", "", "");
        assertEquals(activity.getString(R.string.settings_text_441), ShadowToast.getTextOfLatestToast());
        // A reading with three syllables for the four-character word is refused; the next save
        // gives four and is accepted.
        saveWord(editor, "臺北車站", "地點", "", "ㄊㄞˊ ㄅㄟˇ ㄔㄜ");
        assertEquals(activity.getString(R.string.settings_text_443), ShadowToast.getTextOfLatestToast());
        saveWord(editor, "臺北車站", "地點", "", "ㄊㄞˊ ㄅㄟˇ ㄔㄜ ㄓㄢˋ");
        PersonalLexicon lex = new PersonalLexicon(activity);
        // Entries are keyed as "zh:" plus the word.
        assertEquals(Collections.singletonList("zh:臺北車站"), lex.entries());
        assertEquals("ㄊㄞˊ ㄅㄟˇ ㄔㄜ ㄓㄢˋ", lex.displayReading("zh", "臺北車站"));
        assertTrue(PersonalLexiconPolicy.isManual(lex.entryDetails("zh:臺北車站")));
        assertEquals("詞庫已加入：臺北車站", ShadowToast.getTextOfLatestToast());
        assertEquals("詞庫已加入：臺北車站", VoiceReviewStatus.message(activity));
        assertFalse(editor.isShowing());
    }

    @Test
    public void wordIsEditedRenamedAndDeleted() {
        MainActivity activity = wordsPage();
        PersonalLexicon lex = new PersonalLexicon(activity);
        addManual(lex, "臺北車站", "地點");
        String id = lex.entryId("zh:臺北車站");
        openList(activity);
        clickRow("臺北車站");
        saveWord(dialog(), "臺北車站", "車站", "搭車", "");
        assertEquals("車站", lex.category("zh", "臺北車站"));
        assertEquals("搭車", lex.usageContext("zh", "臺北車站"));

        clickRow("臺北車站");
        // Renaming keeps the entry's id, so the entry is moved and not recreated.
        saveWord(dialog(), "臺北總站", "車站", "搭車", "");
        assertEquals(Collections.singletonList("zh:臺北總站"), lex.entries());
        assertEquals(id, lex.entryId("zh:臺北總站"));

        clickRow("臺北總站");
        // In a word's editor the neutral button deletes that entry.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(lex.entries().isEmpty());
    }

    @Test
    public void clearAllEmptiesTheListAndTypingCorrections() {
        MainActivity activity = wordsPage();
        PersonalLexicon lex = new PersonalLexicon(activity);
        addManual(lex, "臺北車站", "地點");
        TypingCorrectionBuffer buffer = TypingCorrectionStore.get(activity);
        // Opening a field gives the buffer a log, so the clear can be seen to empty it.
        buffer.open("field", "", 0, false);
        openList(activity);
        // In the list dialog itself the neutral button clears every word and the typing-correction
        // logs.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(lex.entries().isEmpty());
        assertEquals(activity.getString(R.string.settings_text_431), ShadowToast.getTextOfLatestToast());
        assertTrue(buffer.logs().isEmpty());
    }

    @Test
    public void searchFiltersTheListByWordAndId() {
        MainActivity activity = wordsPage();
        PersonalLexicon lex = new PersonalLexicon(activity);
        addManual(lex, "臺北車站", "地點");
        addManual(lex, "高雄港", "地點");
        openList(activity);
        View list = content(dialog());
        EditText search = input(dialog(), activity.getString(R.string.settings_text_424));
        search.setText("高雄");
        assertTrue(shownText(list).contains("高雄港 · "));
        assertFalse(shownText(list).contains("臺北車站 · "));
        // The first 8 characters of an entry id also match its row.
        search.setText(lex.entryId("zh:臺北車站").substring(0, 8));
        assertTrue(shownText(list).contains("臺北車站 · "));
        assertFalse(shownText(list).contains("高雄港 · "));
        search.setText("不存在");
        // With no match, the list shows only its empty message.
        assertTrue(shownText(list).contains(activity.getString(R.string.settings_text_428)));
    }

    @Test
    public void pendingWordsAreAcceptedOrRejected() {
        MainActivity activity = wordsPage();
        PersonalLexicon lex = new PersonalLexicon(activity);
        // With review-first on, proposed words go to the pending list, not into entries.
        lex.setReviewSuggestions(true);
        assertTrue(lex.proposeVoice("臺北車站", "", "地點", "交通", ""));
        assertTrue(lex.proposeVoice("高雄港", "", "地點", "港口", ""));
        assertTrue(lex.entries().isEmpty());
        click(activity.getWindow().getDecorView(), activity.getString(R.string.settings_text_298));
        click(content(dialog()), activity.getString(R.string.settings_text_402) + "臺北車站」");
        assertEquals(Collections.singletonList("zh:臺北車站"), lex.entries());
        // After this click the remaining pending word is gone and was not added as an entry.
        click(content(dialog()), activity.getString(R.string.settings_text_404));
        assertTrue(lex.pendingWords().isEmpty());
        assertEquals(Collections.singletonList("zh:臺北車站"), lex.entries());
    }

    @Test
    public void correctionFollowsEditsBeforeItAndIsKeptAcrossRestarts() {
        // A one-element array lets the lambda clock be moved forward by the test.
        long[] now = {1_000_000L};
        File file = new File(app.getFilesDir(), "typing-review-v1.json");
        TypingCorrectionBuffer buffer = new TypingCorrectionBuffer(file, () -> now[0]);
        buffer.open("field", "", 0, false);
        buffer.track("field", "w9:2,1o:3", "ㄊㄞˊㄅㄟˇ", "抬北", "台北", 0);
        assertFalse(buffer.observe("field", "台北", 0, false));
        assertFalse(buffer.observe("field", "我在台北", 0, false));
        // Hiding the field starts a 30 s delay; once the clock passes it, completeHiddenFields
        // turns the tracked correction into a pending message.
        buffer.hide("field");
        assertEquals(30_000L, buffer.hiddenDelay());
        now[0] += 30_000L;
        buffer.completeHiddenFields();
        buffer.save();

        // A new buffer on the same file reads the saved message back. The start is 2 because the
        // two characters typed before 台北 shifted the pair.
        List<TypingCorrectionBuffer.Message> pending = new TypingCorrectionBuffer(file, () -> now[0]).pending();
        assertEquals(1, pending.size());
        assertEquals("我在台北", pending.get(0).text);
        TypingCorrectionBuffer.Pair pair = pending.get(0).pairs.get(0);
        assertEquals(2, pair.start);
        assertEquals("抬北 台北 w9:2,1o:3", pair.before + " " + pair.after + " " + pair.reading);
        // A day later the unsent message is dropped.
        now[0] += 86_400_001L;
        assertTrue(new TypingCorrectionBuffer(file, () -> now[0]).pending().isEmpty());
    }

    @Test
    public void correctedWordRetypedByHandIsNotSent() {
        TypingCorrectionBuffer buffer = TypingCorrectionStore.get(app);
        buffer.open("field", "", 0, false);
        buffer.track("field", "w9:2,1o:3", "", "抬北", "台北", 0);
        buffer.observe("field", "台北", 0, false);
        // 台北 is replaced by 台灣, so the corrected word is no longer in the text and the completed
        // field sends nothing; its last log event is "nothing".
        buffer.observe("field", "台灣", 0, false);
        buffer.completeCurrent("field", "cleared while open");
        assertTrue(buffer.pending().isEmpty());
        List<TypingCorrectionBuffer.ObservationEvent> events = buffer.logs().get(0).events;
        assertEquals("nothing", events.get(events.size() - 1).code);
    }

    @Test
    public void voiceReviewAddsOnlyChangedWordsThatAreNotRemoved() throws Exception {
        LexiconReviewClient.ReviewResult result = new LexiconReviewClient.ReviewResult(new JSONObject(
                "{\"words\":[{\"word\":\"臺北市\"}],\"remove\":[{\"word\":\"市政\",\"reason\":\"錯字\"}],\"not_added\":[\"高雄\"]}"),
                "我住在台北市政府旁", "我住在臺北市市政府旁");
        // Only a listed word that differs between the two texts is permitted. 我住 is unchanged and
        // 市政 is listed for removal.
        assertTrue(result.permitsAddition("臺北市"));
        assertFalse(result.permitsAddition("我住"));
        assertFalse(result.permitsAddition("市政"));
        assertEquals(Collections.singletonList("高雄"), result.notAdded);
    }

    @Test
    public void maintenanceStatusIsOneLineAndClearedOnceShown() {
        PersonalLexicon lex = new PersonalLexicon(app);
        assertEquals("", lex.takeMaintenanceStatus());
        lex.addPendingStatus("removed", "市政", "錯字");
        lex.addPendingStatus("not_added", "高雄港", "");
        // Statuses are joined into one line; taking them clears them, so peek then returns empty.
        assertEquals("已移除：市政（錯字）；未加入：高雄港", lex.takeMaintenanceStatus());
        assertEquals("", lex.peekMaintenanceStatus());
        assertTrue(LexiconReviewStatus.isNotice(app.getString(R.string.ime_text_220)));
        assertFalse(LexiconReviewStatus.isNotice(VoiceReviewStatus.message(app)));
    }

    @Test
    public void correctedDictationIsReviewedAndItsWordLearned() throws IOException {
        startKeyboard();
        dictate("我要找偉庭");
        // The dictated text ends with a 。 appended to what the server heard.
        assertEquals("我要找偉庭。", field.getText().toString());
        field.getText().replace(3, 5, "瑋婷");
        // A second of looper time lets the keyboard observe the user's replacement of characters
        // 3..5.
        idleFor(1000);
        // The next dictation hands the corrected span to the review first.
        dictate("好");
        PersonalLexicon lex = new PersonalLexicon(app);
        await(() -> lex.entries().contains("zh:瑋婷"));
        // The dictated form the user replaced is kept as a mistake of the learned word.
        assertEquals(Collections.singletonList("偉庭"), lex.mistakes("zh", "瑋婷"));
        await(() -> VoiceReviewStatus.message(app).contains("瑋婷"));
    }

    /** Types standard-layout Zhuyin keys; a space is the first tone. */
    private void typeZhuyin(String keys) {
        for (char ascii : keys.toCharArray()) {
            // Each ASCII character touches every phonetic key mapped to it; the Integer value is
            // unboxed and compared with the char.
            for (Map.Entry<Button, Integer> key : ime.keys.phoneticKeys.entrySet()) if (key.getValue() == ascii) touch(key.getKey());
        }
    }

    @Test
    public void zhuyinCorrectionInASentFieldIsReviewedAndLearned() {
        startKeyboard();
        ime.onCurrentInputMethodSubtypeChanged(new InputMethodSubtype.InputMethodSubtypeBuilder()
                .setSubtypeId(LanguageSubtypes.ZHUYIN_ID).setSubtypeLocale("zh_TW").build());
        idle();
        // 你好 is typed, and 妳好 picked over it.
        typeZhuyin("su3cl3");
        // The segment is chosen first, which opens the expanded list where the other candidate is
        // picked.
        click(ime.candidates.segmentRow, "你好");
        click(ime.candidates.expandedCandidateList, "妳好");
        assertEquals("妳好", field.getText().toString());
        // The app sends the message and empties its field.
        field.setText("");
        ime.onUpdateSelection(2, 2, 0, 0, -1, -1);
        ExtractedText emptied = new ExtractedText();
        emptied.text = "";
        emptied.partialStartOffset = -1;
        emptied.partialEndOffset = -1;
        // Offsets of -1 mark the extracted text as the whole field, so the service sees it emptied
        // through the monitor token.
        ime.onUpdateExtractedText(EditorObservation.monitorToken(ime.getCurrentInputConnection()), emptied);
        // The review is finished once history has an entry and nothing is pending.
        await(() -> !TypingCorrectionStore.get(app).history().isEmpty() && TypingCorrectionStore.get(app).pending().isEmpty());
        PersonalLexicon lex = new PersonalLexicon(app);
        assertTrue(lex.entries().contains("zh:妳好"));
        assertTrue(server.served.toString(), server.served.contains("relay /speech-relay/v1/lexicon-review 200"));
        assertEquals("su:3,cl:3", lex.reading("zh", "妳好"));
        // A score above 2.0 for the reading and phrase shows the accepted correction also reached
        // the phrase model.
        assertTrue(UserPhraseStore.get(app).model.score("su:3,cl:3", "妳好") > 2.0);
        TypingCorrectionBuffer.Review review = TypingCorrectionStore.get(app).history().get(0);
        assertEquals("你好 → 妳好", review.pairs.get(0).before + " → " + review.pairs.get(0).after);
        assertTrue(review.results.get(review.pairs.get(0).key()).accepted);
    }

    @Test
    public void typedSentenceIsUploadedForProfileAnalysis() throws IOException {
        startKeyboard();
        for (char letter : "hello".toCharArray()) touch(find(ime.keyArea, String.valueOf(letter)));
        assertEquals("hello", field.getText().toString());
        // The pause after typing lets the keystrokes settle before three idle minutes end the
        // sentence.
        idleFor(1200);
        // Three idle minutes end the sentence.
        idleFor(180_000);
        ProfileStore profile = new ProfileStore(app);
        await(() -> profile.text().contains("hello"));
        assertTrue(server.served.toString(), server.served.contains("relay /speech-relay/v1/lexicon-review 200"));
    }

    @Test
    public void debugPanelShowsReviewsAndFieldLogs() {
        TypingCorrectionBuffer buffer = TypingCorrectionStore.get(app);
        // The field key holds newlines, which the debug log shows as spaces.
        buffer.open("app\n7\nmessage\n", "", 0, false);
        buffer.track("app\n7\nmessage\n", "jo:3,wu/:2", "", "偉庭", "瑋婷", 1);
        buffer.observe("app\n7\nmessage\n", "找瑋婷", 0, false);
        buffer.completeCurrent("app\n7\nmessage\n", "cleared while open");
        TypingCorrectionBuffer.Message message = buffer.pending().get(0);
        // start, sent and reviewed take the message through a full review by hand, so the debug
        // page has a request, its JSON and an accepted verdict to show.
        assertTrue(buffer.start(message, message.pairs));
        buffer.sent(message, "relay", "{\"operation\":\"typing\"}");
        buffer.reviewed(message, Collections.singletonMap(message.pairs.get(0).key(), new TypingCorrectionBuffer.Verdict(
                buffer.now(), true, "", "person", "林瑋婷", "xup:2,jo:3,wu/:2", "", "")), "{}");
        // commit writes the flag at once, before MainActivity reads it.
        app.getSharedPreferences("debug_ui", 0).edit().putBoolean("enabled", true).commit();
        assertTrue(ServiceConsent.accept(app));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.open_debug).performClick();
        idle();
        View page = activity.getWindow().getDecorView();
        String reviews = shownText(page);
        assertTrue(reviews, reviews.contains("找瑋婷"));
        assertTrue(reviews, reviews.contains("ㄨㄟˇㄊㄧㄥˊ\n偉庭 → 瑋婷\n" + activity.getString(R.string.typing_review_accepted)
                + "：" + activity.getString(R.string.typing_review_person)));
        assertTrue(reviews, reviews.contains(activity.getString(R.string.typing_review_full_name, "林瑋婷", "ㄌㄧㄣˊ ㄨㄟˇ ㄊㄧㄥˊ")));
        click(page, activity.getString(R.string.typing_review_json));
        assertTrue(shownText(page).contains("{\"operation\":\"typing\"}"));
        click(page, activity.getString(R.string.debug_observations));
        String logs = shownText(page);
        assertTrue(logs, logs.contains("app 7 message "));
        assertTrue(logs, logs.contains(activity.getString(R.string.typing_log_correction) + "\n偉庭 → 瑋婷"));
        assertTrue(logs, logs.contains(activity.getString(R.string.typing_log_reply) + "\n1 / 1"));
    }

    @Test
    public void clearTypingLearningDeletesLearnedPhrasesBeforeTheKeyboardLoadsThem() throws Exception {
        UserPhraseStore earlier = new UserPhraseStore(app);
        // An earlier store saves a learned phrase, so the file exists before the clear.
        earlier.prepare();
        earlier.learn("jo:3,wu/:2", "瑋婷", 1, true);
        earlier.flush();
        File file = new File(app.getNoBackupFilesDir(), "typing-phrases-v1.dat");
        assertTrue(file.exists());
        TypingCorrectionStore.get(app).open("field", "瑋婷", 0, false);
        MainActivity activity = wordsPage();
        click(activity.getWindow().getDecorView(), activity.getString(R.string.clear_typing_learning));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The singleton was cleared in setup, so this store has not been prepared; the clear is
        // queued before loading and deletes the file.
        UserPhraseStore store = UserPhraseStore.get(app);
        store.flush();
        assertFalse(file.exists());
        // prepare now finds no file, so the model loads empty.
        store.prepare();
        assertTrue(store.model.entries().isEmpty());
        assertTrue(TypingCorrectionStore.get(app).logs().isEmpty());
    }
}
