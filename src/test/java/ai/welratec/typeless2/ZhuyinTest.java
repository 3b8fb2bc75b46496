/*
 * Drives the keyboard in Zhuyin mode with real touches and checks three things: the field's text,
 * the segment row and the candidate strip. Every keyboard test begins with start(), which accepts
 * consent, sets the reranker level, binds the service to a focused multi-line EditText, waits for
 * the engine, fills the candidate bar's glyph cache and switches to the Zhuyin subtype. Keys are
 * pressed through touch(), which dispatches a down and up pair to keyboardRoot and then calls
 * settle() to let the reranker and posted work finish. stop() destroys the service and clears the
 * shared phrase store. The dictation and Ogg Opus tests differ from the rest: one records from a
 * shadow microphone against a local speech server, and the other calls the encoder directly on a
 * built WAV.
 */
package ai.welratec.typeless2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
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
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.SpeechServer;

/** Zhuyin typing through the keyboard, with the engine of the typeless2_chewing library. */
@RunWith(RobolectricTestRunner.class)
public class ZhuyinTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private VoiceImeService service;
    private EditText field;

    @After
    public void stop() {
        // service stays null when a test fails before setupService, or never calls start().
        if (service != null) service.onDestroy();
        // The learned phrases live in a process-wide store, which would carry them to the next test.
        UserPhraseStore.instance = null;
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Advances the main looper by 10 ms of virtual time and then sleeps 5 ms of real time, so
     * background threads and main-thread tasks both make progress. It gives up after 60 seconds of
     * real time, and the final assert fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
            idleFor(10);
            sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Shows the keyboard in Zhuyin mode on a field holding text, once the engine has loaded. The
     * reranker is off but in its own test, since its history writes are slow under Robolectric.
     */
    private void start(String text) {
        start(text, LingxiLevel.OFF);
    }

    private void start(String text, LingxiLevel level) {
        // Consent and the reranker level are written before the service is set up.
        assertTrue(ServiceConsent.accept(app));
        LingxiSettings.setLevel(app, level);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        field = new EditText(activity);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        activity.setContentView(field);
        field.setText(text);
        // Putting the cursor at the end means composing text lands after the existing text, which
        // serves as context, as with 下次 in the bigram test.
        field.setSelection(text.length());
        field.requestFocus();
        service = Robolectric.setupService(VoiceImeService.class);
        EditorInfo info = new EditorInfo();
        InputConnection connection = field.onCreateInputConnection(info);
        info.packageName = activity.getPackageName();
        info.fieldId = field.getId();
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(service, "mWindow"), "setToken",
                ClassParameter.from(IBinder.class, new Binder()));
        ((InputMethod) service.onCreateInputMethodInterface()).startInput(connection, info);
        service.showWindow(true);
        // bopomofo is non-null once the engine has loaded, and the glyph cache is filled only
        // after that point.
        waitFor(() -> service.bopomofo != null);
        // A phone's fonts draw Chinese, while Robolectric's Paint finds no glyph at all: the
        // candidate bar's glyph cache is filled as such a font answers.
        ReflectionHelpers.setField(service.candidates, "candidateGlyphTypeface",
                service.candidates.expandCandidatesButton.getPaint().getTypeface());
        SparseBooleanArray glyphs = ReflectionHelpers.getField(service.candidates, "candidateGlyphs");
        for (int codePoint = 0x3100; codePoint <= 0x9fff; codePoint++) glyphs.append(codePoint, true);
        service.onCurrentInputMethodSubtypeChanged(new InputMethodSubtype.InputMethodSubtypeBuilder()
                .setSubtypeId(LanguageSubtypes.ZHUYIN_ID).setSubtypeLocale("zh_TW").build());
        // Runs the tasks posted by the subtype change, so keyboardMode is checked after they have
        // run.
        idleFor(0);
        assertEquals(VoiceImeService.KeyboardMode.BOPOMOFO, service.keyboardMode);
    }

    private static List<Button> buttons(View view, List<Button> found) {
        // Depth-first walk in child order that collects only shown buttons, so a hidden candidate
        // row contributes nothing.
        if (view instanceof Button && view.isShown()) found.add((Button) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) buttons(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    private static Button button(View root, String text) {
        // Returns the first shown button whose whole text equals the label and throws when none
        // matches, so a missing candidate fails the test right here.
        for (Button button : buttons(root, new ArrayList<>())) if (text.contentEquals(button.getText())) return button;
        throw new AssertionError("no button " + text);
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (Button button : buttons(root, new ArrayList<>())) texts.add(button.getText().toString());
        return texts;
    }

    /** A finger down and up on the key, (dx, dy) from its centre, through the keyboard root. */
    private void touch(View key, float dx, float dy) {
        int[] root = new int[2], at = new int[2];
        service.keyboardRoot.getLocationInWindow(root);
        key.getLocationInWindow(at);
        // Coordinates are relative to keyboardRoot because the events go to it. For example, a key
        // at window x 100, a root at x 0 and a width of 80 give x = 140 when dx is 0. Both events
        // use the same point and the same down time.
        float x = at[0] - root[0] + key.getWidth() / 2f + dx, y = at[1] - root[1] + key.getHeight() / 2f + dy;
        long down = SystemClock.uptimeMillis();
        service.keyboardRoot.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        service.keyboardRoot.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Lets the reranker's work and what it posts finish. */
    private void settle() {
        // Waits until the reranker is ready and is not holding back a commit, then runs what it
        // posted.
        waitFor(() -> service.lingxi.ready() && !service.lingxi.waitingForCommit());
        idleFor(0);
    }

    private Button key(char ascii) {
        // phoneticKeys maps each key to its ASCII code. The char is widened for the comparison,
        // and a missing key throws.
        for (Map.Entry<Button, Integer> entry : service.keys.phoneticKeys.entrySet())
            if (entry.getValue() == ascii) return entry.getKey();
        throw new AssertionError("no key " + ascii);
    }

    /** Types the standard-layout keys of the zhuyin; a space is the first tone. */
    private void type(String keys) {
        for (char ascii : keys.toCharArray())
            touch(ascii == ' ' ? button(service.keyArea, app.getString(R.string.ime_text_178)) : key(ascii), 0, 0);
    }

    private void enter() {
        touch(service.keys.enterButton, 0, 0);
    }

    private String text() {
        return field.getText().toString();
    }

    private List<String> segments() {
        return texts(service.candidates.segmentRow);
    }

    private List<String> strip() {
        return texts(service.candidates.candidateRow);
    }

    @Test
    public void phoneticKeysComposeAReadingAndShowCandidates() {
        start("");
        type("su3");
        // The reading is composed in the field itself. Here the keys s, u and 3 show ㄋㄧˇ.
        assertEquals("ㄋㄧˇ", text());
        assertEquals(List.of("你"), segments());
        assertTrue(strip().containsAll(List.of("你", "妳", "擬")));
    }

    @Test
    public void choosingACandidateCommitsIt() {
        start("");
        type("su3");
        button(service.candidates.candidateRow, "妳").performClick();
        settle();
        assertEquals("妳", text());
        // After a pick, nothing is left composing and the field holds only the chosen character.
        assertTrue(service.composingText.isEmpty());
    }

    @Test
    public void toneKeysChooseTheCharacter() {
        start("");
        // With nothing composed a tone touched squarely is ignored, not corrected to a neighbour.
        type("3467");
        assertEquals("", text());
        assertTrue(service.composingText.isEmpty());
        // Each syllable is committed with enter before the next one. With the same two keys, a8,
        // the tone alone picks the top character: 3 gives 馬, space gives 媽, 4 gives 罵 and 7 gives
        // 嘛.
        type("a83");
        enter();
        type("a8 ");
        enter();
        type("a84");
        enter();
        type("a87");
        enter();
        assertEquals("馬媽罵嘛", text());
    }

    @Test
    public void touchBetweenKeysIsCorrectedByItsCosts() {
        start("");
        type("1");
        // Near the top edge of ㄩ, next to ㄨ above it: ㄅㄩ is no syllable, ㄅㄨ is.
        Button yu = key('m');
        // Offsets upward by 45% of the key's height, so the touch lands near the top edge of ㄩ.
        touch(yu, 0, -yu.getHeight() * 0.45f);
        assertEquals("ㄅㄨ", text());
        // rawInput keeps the corrected key j, not the m that was touched, and corrected records
        // that the correction took place.
        assertEquals("1j", service.bopomofoSnapshot.rawInput);
        assertTrue(service.bopomofoSnapshot.corrected);
        type("3");
        enter();
        assertEquals("補", text());
    }

    @Test
    public void longInputSplitsIntoSegmentsPickedOneByOne() {
        start("");
        type("su3cl3ji3g4");
        // Four syllables are split into two segments of two characters each.
        assertEquals(List.of("你好", "我是"), segments());
        // Touching a segment opens the expanded list for it. Picking 妳好 there moves the selection
        // on to the next segment.
        button(service.candidates.segmentRow, "你好").performClick();
        settle();
        button(service.candidates.expandedCandidateList, "妳好").performClick();
        settle();
        // The next segment is selected and its candidates fill the strip.
        assertTrue(strip().contains("我試"));
        button(service.candidates.candidateRow, "我試").performClick();
        settle();
        assertEquals("妳好我試", text());
    }

    @Test
    public void expandedListShowsReadingsAndOpensOne() {
        start("");
        type("su3");
        button(service.candidates.segmentRow, "你").performClick();
        settle();
        assertTrue(service.candidates.candidatesExpanded);
        // The expanded list holds one entry for each reading. It is found by the content
        // description formatted from candidate_open_reading, and the typed reading ㄋㄧˇ must be
        // among them.
        View other = find(service.candidates.expandedCandidateList,
                app.getString(R.string.candidate_open_reading, "ㄋㄧˋ"));
        assertNotNull(find(service.candidates.expandedCandidateList,
                app.getString(R.string.candidate_open_reading, "ㄋㄧˇ")));
        other.performClick();
        settle();
        // Opening the ㄋㄧˋ entry fills expandedCandidatePanel with that reading's characters, and 逆
        // is picked from there.
        button(service.candidates.expandedCandidatePanel, "逆").performClick();
        settle();
        assertEquals("逆", text());
    }

    private static View find(View view, String description) {
        // A view without a content description is treated as having an empty one. The walk is
        // depth-first and returns the first match, or null when there is none.
        if (description.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void contextRankingFollowsTheBigramModel() {
        BigramSettings.setEnabled(app, false);
        start("下次");
        type("y94");
        assertEquals(List.of("在"), segments());
        // One backspace clears the whole raw input here, so the same keys can be typed again with
        // bigrams on.
        touch(button(service.keyArea, "⌫"), 0, 0);
        assertTrue(service.bopomofoSnapshot.rawInput.isEmpty());
        BigramSettings.setEnabled(app, true);
        type("y94");
        // The context 下次 comes before the cursor. With bigrams on, the top choice for the same
        // reading becomes 再, not 在.
        assertEquals(List.of("再"), segments());
        assertEquals("再", strip().get(0));
    }

    @Test
    public void commitOffersNextWordPredictions() {
        start("");
        type("vu,4vu,4");
        enter();
        assertEquals("謝謝", text());
        // After enter commits 謝謝, the strip offers following words, and clicking one commits it
        // straight after.
        assertTrue(strip().containsAll(List.of("你", "大家")));
        button(service.candidates.candidateRow, "大家").performClick();
        settle();
        assertEquals("謝謝大家", text());
    }

    @Test
    public void rerankLevelRunsTheStandIn() {
        start("", LingxiLevel.AGGRESSIVE);
        type("su3");
        // Waits in real time for the model to load and for at least one timing to be recorded in
        // the history.
        waitFor(() -> service.lingxi.modelLoaded && service.lingxi.history.timings().count > 0);
        JSONArray abandoned = service.lingxi.history.entries("abandoned");
        // An abandoned rerank is allowed, but none may have been abandoned because of an
        // exception. The failure message shows the whole list.
        for (int i = 0; i < abandoned.length(); i++)
            assertFalse(abandoned.toString(), abandoned.optJSONObject(i).optString("change").contains("exception"));
        assertEquals(List.of("你"), segments());
        enter();
        assertEquals("你", text());
    }

    @Test
    public void learnedPhraseIsPreferredNextTime() {
        start("");
        type("g4");
        assertEquals(List.of("市"), segments());
        // Picking 事 in place of the top candidate 市 is learned, so the same reading puts 事 first
        // next time. stop() clears the store so this does not carry into later tests.
        button(service.candidates.candidateRow, "事").performClick();
        settle();
        type("g4");
        assertEquals(List.of("事"), segments());
        enter();
        assertEquals("事事", text());
    }

    @Test
    public void dictationIsUploadedAsOpus() throws Exception {
        // The server answers with this text. The assertion below expects the traditional form with
        // a full stop added, 今天天氣很好。.
        SpeechServer server = SpeechServer.start("今天天气很好");
        ShadowAudioRecord.setSource(SpeechTest.toneMicrophone());
        try {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            SignedIn.user(app);
            start("");
            Button record = ReflectionHelpers.getField(service, "recordButton");
            record.performClick();
            waitFor(() -> service.dictation.state == DictationSession.State.RECORDING);
            // Speaks on until the live upload has opened.
            waitFor(() -> !server.codecs.isEmpty());
            sleep(300);
            record.performClick();
            waitFor(() -> service.dictation.state == DictationSession.State.IDLE);
            assertEquals("今天天氣很好。", text());
            // Only the last upload's codec is checked.
            assertEquals("opus", server.codecs.get(server.codecs.size() - 1));
        } finally {
            // The microphone source is static, so it is cleared in finally even when an assertion
            // fails.
            ShadowAudioRecord.clearSource();
        }
    }

    @Test
    public void deleteTakesAKeyThenTheWholeSyllable() {
        start("");
        type("su3c");
        Button delete = button(service.keyArea, "⌫");
        // The first delete removes only the last key, c, and the second clears the rest of the
        // syllable at once.
        touch(delete, 0, 0);
        assertEquals("su3", service.bopomofoSnapshot.rawInput);
        assertEquals("ㄋㄧˇ", text());
        touch(delete, 0, 0);
        assertEquals("", service.bopomofoSnapshot.rawInput);
        assertEquals("", text());
    }

    @Test
    public void nearSoundsFollowTheFuzzySetting() {
        FuzzySoundSettings.setEnabled(app, false);
        start("");
        type("n/ ");
        // With near sounds off, 生 does not appear at all.
        assertEquals(List.of("僧"), segments());
        assertFalse(strip().contains("生"));
        // Clears the syllable so that it can be typed again under the new setting.
        touch(button(service.keyArea, "⌫"), 0, 0);
        FuzzySoundSettings.setEnabled(app, true);
        type("n/ ");
        Button near = button(service.candidates.candidateRow, "生");
        // A near-sound candidate is labelled through its content description, formatted from
        // candidate_near_sound with its own reading.
        assertTrue(near.getContentDescription().toString()
                .contains(app.getString(R.string.candidate_near_sound, "ㄕㄥ")));
    }

    @Test
    public void neverRecommendedCandidateLosesItsPlace() {
        start("");
        type("g4");
        assertEquals(List.of("市"), segments());
        // A long click opens candidateMenu, and the never-recommend item is found among its
        // buttons.
        button(service.candidates.candidateRow, "市").performLongClick();
        button(service.candidates.candidateMenu.getContentView(),
                app.getString(R.string.candidate_never_recommend)).performClick();
        settle();
        assertEquals(List.of("是"), segments());
        List<String> choices = service.candidates.segmentChoices;
        // The demoted character stays available but moves to the end of segmentChoices, and 是
        // takes first place.
        assertEquals("市", choices.get(choices.size() - 1));
    }

    @Test
    public void recordingIsEncodedAsOggOpus() throws Exception {
        byte[] pcm = new byte[32000];
        // One second of a 440 Hz sine at 16 kHz and amplitude 8000 gives 16000 samples, stored as
        // 16-bit little-endian values in 32000 bytes.
        for (int i = 0; i < pcm.length / 2; i++) {
            short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + pcm.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // A 44-byte WAV header for 16-bit mono PCM: RIFF size 36 plus the data, a 16-byte fmt
        // chunk, format 1, one channel, 16000 Hz, 32000 bytes per second, block align 2 and 16
        // bits.
        wav.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length).put(pcm);
        List<String> failures = new ArrayList<>();
        // Encoder problems go to the failures list, which must remain empty.
        DictationAudio.Encoded encoded = DictationAudio.encodeWav(wav.array(), failures::add);
        assertEquals(List.of(), failures);
        assertEquals("ogg", encoded.format);
        String head = new String(encoded.bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
        int at = head.indexOf("OpusHead");
        assertTrue(head.startsWith("OggS") && at > 0);
        // Pre-skip at 48 kHz: the 16 kHz encoder's lookahead times three.
        assertEquals(104 * 3, (encoded.bytes[at + 10] & 0xff) | (encoded.bytes[at + 11] & 0xff) << 8);
        // The output must be under a quarter of the PCM size, which is 8000 bytes.
        assertTrue(encoded.bytes.length < pcm.length / 4);
    }
}
