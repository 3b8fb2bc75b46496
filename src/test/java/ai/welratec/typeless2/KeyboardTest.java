/*
 * Robolectric tests that drive the input method service through its real framework entry points
 * and through touch events sent to the keyboard root, then check the text that reaches an EditText
 * in a running activity, along with the keyboard mode, popups and editor actions. Each test calls
 * start() first, which builds the activity and field, creates the service, gives its window a
 * token and starts input, so the service and field fields are set only after that call. Helpers
 * find keys by shown text or tag and turn a key's centre into keyboard-root coordinates.
 * Main-looper time is advanced explicitly so posted work, long presses and key repeats run, and
 * waitFor polls for results that may arrive asynchronously.
 */
package ai.welratec.typeless2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ai.welratec.typeless2.VoiceImeService.KeyboardMode;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    /**
     * Robolectric's application, used to grant consent and to read which activity was started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private VoiceImeService service;
    private EditText field;
    /**
     * Editor action codes recorded by the field's listener; it stays empty when enter inserts a
     * newline instead of firing an action.
     */
    private final List<Integer> actions = new ArrayList<>();

    /**
     * Runs every task already due on the paused main looper without moving its clock, so delayed
     * callbacks such as key repeat need idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward by millis and runs everything scheduled up to then,
     * which reaches long-press and repeat delays without real waiting.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Creates the service and binds it to an EditText of a running activity as the system does:
     * the framework's own startInput and showWindow call onStartInput, onCreateInputView and
     * onStartInputView.
     */
    private VoiceImeService start(boolean consent, int inputType, int imeOptions) {
        // Consent is granted before the service exists so the keyboard, not the consent gate, is
        // shown; keysAreHeldBackUntilConsent passes false to see the gate.
        if (consent) assertTrue(ServiceConsent.accept(app));
        // The focused window takes the key events that delete and enter send.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        field = new EditText(activity);
        field.setInputType(inputType);
        field.setImeOptions(imeOptions);
        // The listener records each action, and because it returns List.add's result, true, the
        // field treats the action as handled.
        field.setOnEditorActionListener((view, action, event) -> actions.add(action));
        activity.setContentView(field);
        field.requestFocus();
        service = Robolectric.setupService(VoiceImeService.class);
        EditorInfo info = new EditorInfo();
        // The connection comes from the field itself, which fills info with the field's input type
        // and IME options; the package name and field id are added afterwards.
        InputConnection connection = field.onCreateInputConnection(info);
        info.packageName = activity.getPackageName();
        info.fieldId = field.getId();
        // Going through the InputMethod interface, instead of calling onStartInput directly, lets
        // the framework's own startInput path run.
        InputMethod method = (InputMethod) service.onCreateInputMethodInterface();
        // The system hands the window its token; attachToken would also register a window context.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(service, "mWindow"), "setToken",
                ClassParameter.from(IBinder.class, new Binder()));
        method.startInput(connection, info);
        // showWindow comes after startInput, so the input view it creates and starts belongs to
        // the field that was just bound.
        service.showWindow(true);
        // Flushes the layout and setup work posted while showing, so keys have sizes and positions
        // before any test touches them.
        idle();
        return service;
    }

    private VoiceImeService start() {
        // The default is a multi-line text field with no IME action, so enter inserts a newline,
        // as spaceAndEnterInAMultiLineField expects.
        return start(true, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 0);
    }

    /**
     * Depth-first search for the first shown TextView, Buttons included, whose text or tag equals
     * the label. The tag match finds a key by a name other than its shown text, and hidden views
     * are skipped so only keys of the visible layout match.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown()
                && (text.contentEquals(((TextView) view).getText()) || text.equals(view.getTag()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Button key(String label) {
        View key = find(service.keyboardRoot, label);
        // Fails with the missing label in the message, then casts, so a tag match on a non-Button
        // view fails the cast.
        assertNotNull("no key " + label, key);
        return (Button) key;
    }

    /**
     * Builds an event at the key's centre in keyboard-root coordinates, shifted by (dx, dy). For
     * example, a root at window (0, 800) and an 80×100 key at (40, 820) give x = 40 + 40 = 80 and
     * y = 20 + 50 = 70. A shared down time makes the events one gesture.
     */
    private MotionEvent event(View key, long down, int action, float dx, float dy) {
        int[] root = new int[2];
        int[] at = new int[2];
        service.keyboardRoot.getLocationInWindow(root);
        key.getLocationInWindow(at);
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                at[0] - root[0] + key.getWidth() / 2f + dx, at[1] - root[1] + key.getHeight() / 2f + dy, 0);
    }

    /** A finger put down on the key and lifted after it moved by (dx, dy), through the keyboard root. */
    private void touch(View key, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        service.keyboardRoot.dispatchTouchEvent(event(key, down, MotionEvent.ACTION_DOWN, 0, 0));
        // A MOVE is sent only when the finger is displaced. The UP is sent at the displaced point,
        // so flicks and slides off a key are judged where the finger lifts.
        if (dx != 0 || dy != 0) service.keyboardRoot.dispatchTouchEvent(event(key, down, MotionEvent.ACTION_MOVE, dx, dy));
        service.keyboardRoot.dispatchTouchEvent(event(key, down, MotionEvent.ACTION_UP, dx, dy));
        idle();
    }

    private void tap(String label) {
        touch(key(label), 0, 0);
    }

    /**
     * Taps one key per character by its shown label, so the letters must match key labels exactly;
     * shift state comes only from earlier taps.
     */
    private void type(String letters) {
        for (char letter : letters.toCharArray()) tap(String.valueOf(letter));
    }

    private View gate() {
        // The consent gate is a sibling of the keyboard root, so it is looked up through the
        // root's parent.
        return ((View) service.keyboardRoot.getParent()).findViewById(R.id.service_consent_keyboard);
    }

    private String text() {
        return field.getText().toString();
    }

    /**
     * Polls up to 200 rounds. Each round advances the looper 20 ms and sleeps 10 ms of real time,
     * which is at most 4000 ms of looper time and about 2000 ms of real sleep. The final assert
     * fails the test if the condition never held.
     */
    private void waitFor(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idleFor(20);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void keyboardShowsItsRows() {
        start();
        // Consent was granted in start(), so the gate is hidden and English is the starting mode.
        assertEquals(View.GONE, gate().getVisibility());
        assertEquals(KeyboardMode.ENGLISH, service.keyboardMode);
        // Three letter rows and the bottom row.
        assertEquals(4, service.keyArea.getChildCount());
        ViewGroup first = (ViewGroup) service.keyArea.getChildAt(0);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < first.getChildCount(); i++) labels.append(((Button) first.getChildAt(i)).getText());
        assertEquals("qwertyuiop", labels.toString());
        assertTrue(key("q").getWidth() > 0 && key("q").getHeight() > 0);
        assertTrue(service.keys.enterButton.isShown());
        // Only asserts that a key labelled AI exists on the English layout.
        key("AI");
    }

    @Test
    public void typesLettersWithShiftAndCapsLock() {
        start();
        type("hi");
        // One shift tap capitalises only the next letter, which gives "Th". Two taps lock caps, so
        // both O and K come out upper case.
        tap("⇧");
        type("th");
        assertEquals("hiTh", text());
        tap("⇧");
        tap("⇧");
        type("ok");
        assertEquals("hiThOK", text());
    }

    @Test
    public void englishSuggestionIsPicked() {
        start();
        type("th");
        // The suggestion may appear after later main-looper and background work, so the test waits
        // for it instead of checking right away.
        waitFor(() -> find(service.candidates.candidateRow, "the") != null);
        find(service.candidates.candidateRow, "the").performClick();
        idle();
        // Only the prefix is checked, so anything the pick adds after the word does not affect the
        // result.
        assertTrue(text(), text().startsWith("the"));
    }

    @Test
    public void flickTypesTheKeysSymbol() {
        start();
        // An upward flick of one key height on w types its symbol, 2. A plain tap on e then types
        // the letter.
        touch(key("w"), 0, -key("w").getHeight());
        touch(key("e"), 0, 0);
        assertEquals("2e", text());
    }

    @Test
    public void symbolPagesSwitch() {
        start();
        // ?123 opens the symbol page, #+= its second page, 123 returns to the first page and ABC
        // returns to English; only @ and € are typed.
        tap("?123");
        assertEquals(KeyboardMode.SYMBOLS, service.keyboardMode);
        tap("@");
        tap("#+=");
        tap("€");
        tap("123");
        tap("ABC");
        assertEquals(KeyboardMode.ENGLISH, service.keyboardMode);
        assertEquals("@€", text());
    }

    @Test
    public void punctuationPageHasHalfAndFullWidth() {
        start();
        // Clicking ! opens the symbol-width popup instead of typing. Given the final "，," text,
        // item 1 is the full-width choice that opens the punctuation page.
        key("!").performClick();
        ImePopupMenu menu = (ImePopupMenu) service.symbolWidthPopup;
        assertNotNull(menu);
        menu.getMenu().performIdentifierAction(1, 0);
        idle();
        assertEquals(KeyboardMode.PUNCTUATION, service.keyboardMode);
        tap("，");
        // A long press on space offers the width again; half width gives ASCII punctuation.
        Button space = key(service.getString(R.string.ime_text_186));
        long down = SystemClock.uptimeMillis();
        service.keyboardRoot.dispatchTouchEvent(event(space, down, MotionEvent.ACTION_DOWN, 0, 0));
        // Holding space for a second of looper time counts as a long press and opens the width
        // popup again.
        idleFor(1000);
        assertNotNull(service.symbolWidthPopup);
        service.keyboardRoot.dispatchTouchEvent(event(space, down, MotionEvent.ACTION_UP, 0, 0));
        // The menu item is chosen after the finger lifts; item 0 is half width, so the next comma
        // is ASCII.
        service.symbolWidthPopup.getMenu().performIdentifierAction(0, 0);
        idle();
        assertFalse(service.fullWidthSymbols);
        tap(",");
        assertEquals("，,", text());
    }

    @Test
    public void longPressOnSymbolOffersAlternatives() {
        start();
        key("!").performClick();
        // Half width is chosen first, so the long press is on the ASCII ? key.
        service.symbolWidthPopup.getMenu().performIdentifierAction(0, 0);
        idle();
        // performLongClick returns true only when a listener handled it; the third item of the
        // alternatives menu is ¿.
        assertTrue(key("?").performLongClick());
        ImePopupMenu menu = (ImePopupMenu) service.symbolAlternativesPopup;
        assertEquals("¿", menu.getMenu().getItem(2).getTitle().toString());
        menu.getMenu().performIdentifierAction(2, 0);
        idle();
        assertEquals("¿", text());
    }

    @Test
    public void modesSwitchByButtonSwipeAndSubtype() {
        start();
        // The mode buttons are found by their shown labels: 1 switches to symbols, ㄅ to Bopomofo
        // and A back to English.
        key("1").performClick();
        idle();
        assertEquals(KeyboardMode.SYMBOLS, service.keyboardMode);
        key("ㄅ").performClick();
        idle();
        assertEquals(KeyboardMode.BOPOMOFO, service.keyboardMode);
        key("A").performClick();
        idle();
        assertEquals(KeyboardMode.ENGLISH, service.keyboardMode);
        // A leftward swipe over the keys moves to the next mode.
        View from = key("p");
        long down = SystemClock.uptimeMillis();
        // The swipe starts on p and travels left by 80% of the key area's width, with a midpoint
        // MOVE, and it lifts at the full distance.
        float width = service.keyArea.getWidth() * 0.8f;
        service.keyboardRoot.dispatchTouchEvent(event(from, down, MotionEvent.ACTION_DOWN, 0, 0));
        service.keyboardRoot.dispatchTouchEvent(event(from, down, MotionEvent.ACTION_MOVE, -width / 2, 0));
        service.keyboardRoot.dispatchTouchEvent(event(from, down, MotionEvent.ACTION_UP, -width, 0));
        // A second of looper time lets the deferred mode change finish; the swipe must not type p.
        idleFor(1000);
        assertEquals(KeyboardMode.BOPOMOFO, service.keyboardMode);
        assertEquals("", text());
        // A subtype change sets the mode directly, English for the English id and Bopomofo for the
        // Zhuyin id.
        service.onCurrentInputMethodSubtypeChanged(new InputMethodSubtype.InputMethodSubtypeBuilder()
                .setSubtypeId(LanguageSubtypes.ENGLISH_ID).setSubtypeLocale("en_US").build());
        assertEquals(KeyboardMode.ENGLISH, service.keyboardMode);
        service.onCurrentInputMethodSubtypeChanged(new InputMethodSubtype.InputMethodSubtypeBuilder()
                .setSubtypeId(LanguageSubtypes.ZHUYIN_ID).setSubtypeLocale("zh_TW").build());
        assertEquals(KeyboardMode.BOPOMOFO, service.keyboardMode);
    }

    @Test
    public void deleteRepeatsWhileHeld() {
        start();
        type("abcdef");
        Button delete = key("⌫");
        long down = SystemClock.uptimeMillis();
        // The press alone deletes one character at once, before any repeat.
        service.keyboardRoot.dispatchTouchEvent(event(delete, down, MotionEvent.ACTION_DOWN, 0, 0));
        idle();
        assertEquals("abcde", text());
        // The first repeat comes after 380 ms, then one every 70 ms.
        idleFor(380 + 70);
        service.keyboardRoot.dispatchTouchEvent(event(delete, down, MotionEvent.ACTION_UP, 0, 0));
        // After the finger lifts, further looper time must not delete anything more, so exactly
        // two repeats leave "abc".
        idleFor(500);
        assertEquals("abc", text());
    }

    @Test
    public void spaceAndEnterInAMultiLineField() {
        start();
        type("a");
        // The space key shows the QWERTY label in English mode, as the expected "a \n" shows.
        tap("QWERTY");
        touch(service.keys.enterButton, 0, 0);
        assertEquals("a \n", text());
        // In a multi-line field with no action, enter inserts a newline and fires no editor
        // action.
        assertTrue(actions.isEmpty());
    }

    @Test
    public void enterSendsTheFieldsAction() {
        // In a single-line field with IME_ACTION_SEND, enter only fires SEND and leaves the text
        // unchanged.
        start(true, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEND);
        type("a");
        touch(service.keys.enterButton, 0, 0);
        assertEquals("a", text());
        assertEquals(List.of(EditorInfo.IME_ACTION_SEND), actions);
    }

    @Test
    public void settingsButtonOpensMainActivity() {
        start();
        service.keyboardRoot.findViewById(R.id.keyboard_settings).performClick();
        idle();
        // The settings button's start intent is recorded by the application's shadow, not by the
        // keyboard.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void keysAreHeldBackUntilConsent() {
        start(false, InputType.TYPE_CLASS_TEXT, 0);
        assertEquals(View.VISIBLE, gate().getVisibility());
        assertEquals(View.GONE, service.keyboardRoot.getVisibility());
        KeyEvent a = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        // While the gate shows, the service returns true for a hardware key and so consumes it;
        // the field never gets the a.
        assertTrue(service.onKeyDown(KeyEvent.KEYCODE_A, a));
        assertTrue(ServiceConsent.accept(app));
        idle();
        assertEquals(View.GONE, gate().getVisibility());
        // After consent, the service no longer claims the key, and on-screen keys type.
        assertFalse(service.onKeyDown(KeyEvent.KEYCODE_A, a));
        tap("q");
        assertEquals("q", text());
    }

    @Test
    public void hardwareKeysGoToTheOpenAiPanel() {
        start();
        type("hi");
        field.setSelection(0, 2);
        // The service is told of the selection directly: the old selection 2..2, the new selection
        // 0..2, and no composing region (-1), so the AI panel sees "hi" selected.
        service.onUpdateSelection(2, 2, 0, 2, -1, -1);
        tap("AI");
        AiInstructionPanel panel = service.textEdit.instructionPanel;
        assertNotNull(panel);
        // While the AI panel is open, hardware key down and up go into the panel's input, not the
        // field.
        assertTrue(service.onKeyDown(KeyEvent.KEYCODE_X, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X)));
        assertTrue(service.onKeyUp(KeyEvent.KEYCODE_X, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_X)));
        assertEquals("x", panel.input.getText().toString());
        // Back closes the panel and leaves the field text untouched.
        assertTrue(service.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(service.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertNull(service.textEdit.instructionPanel);
        assertEquals("hi", text());
    }

    @Test
    public void aiEditReplacesTheSelectionAndUndoPutsItBack() throws Exception {
        // The stub server and a signed-in user let the AI request reach the relay; the stub's
        // reply turns hello into HELLO.
        stubs.SpeechServer.start();
        SignedIn.user(app);
        start();
        type("hello");
        field.setSelection(0, 5);
        service.onUpdateSelection(5, 5, 0, 5, -1, -1);
        tap("AI");
        AiInstructionPanel panel = service.textEdit.instructionPanel;
        assertNotNull(panel);
        panel.input.setText("轉成大寫");
        find(panel.panel, service.getString(R.string.ime_ai_send)).performClick();
        waitFor(() -> "HELLO".equals(text()));
        // The replacement is reported as the selection moving from 0..5 to 5..5, which makes the
        // undo control visible.
        service.onUpdateSelection(0, 5, 5, 5, -1, -1);
        View undo = service.keyboardRoot.getRootView().findViewById(R.id.context_undo);
        assertTrue(undo.isShown());
        undo.performClick();
        idle();
        assertEquals("hello", text());
    }

    @Test
    public void touchInTheGapBetweenKeysTypesTheNearestKey() {
        start();
        Button q = key("q");
        Button w = key("w");
        // Just right of q's edge, inside the gap but nearer q.
        long down = SystemClock.uptimeMillis();
        // The offset is half of q's width plus a third of the gap. For example, width 90 and a 12
        // px gap give dx = 45 + 4 = 49, which is 4 px past q's right edge and 8 px short of w.
        float dx = q.getWidth() / 2f + (w.getLeft() - q.getRight()) / 3f;
        service.keyboardRoot.dispatchTouchEvent(event(q, down, MotionEvent.ACTION_DOWN, dx, 0));
        service.keyboardRoot.dispatchTouchEvent(event(q, down, MotionEvent.ACTION_UP, dx, 0));
        idle();
        assertEquals("q", text());
    }

    @Test
    public void slidingOffAKeyTypesNothing() {
        start();
        // Lifting two key widths to the right of a's centre types nothing.
        touch(key("a"), key("a").getWidth() * 2, 0);
        assertEquals("", text());
    }

    @Test
    public void undoIsRefusedOnceTheTextChanged() {
        start();
        type("abc");
        InputConnection connection = service.activeConnection;
        TextEditTransaction edits = new TextEditTransaction();
        // Captures the range 0..3 of field "f" with the caret at 3 as the edit target.
        TextEditTransaction.Target target = TextEditTransaction.captureRange(connection, "f", 0, 3, 3, 3);
        assertEquals(TextEditTransaction.Outcome.APPLIED, edits.apply(connection, "f", target, "xyz", 3, 3));
        assertEquals("xyz", text());
        // Undo is offered only for the same field id and only while the text still matches what
        // apply wrote.
        assertTrue(edits.canUndo(connection, "f", 3, 3));
        assertFalse(edits.canUndo(connection, "other", 3, 3));
        // An edit the keyboard did not make, Y replacing y, makes undo refused, and the text stays
        // as the user left it.
        field.getText().replace(1, 2, "Y");
        assertFalse(edits.canUndo(connection, "f", 3, 3));
        assertEquals(TextEditTransaction.Outcome.REJECTED, edits.undo(connection, "f", 3, 3));
        assertEquals("xYz", text());
    }
}
