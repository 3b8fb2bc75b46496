/*
 * Robolectric tests of voice dictation in VoiceImeService against a local speech server started
 * with SpeechServer, whose served list records each route, path and status it answered. Setup
 * feeds a 440 Hz tone to the shadow microphone, grants RECORD_AUDIO, records consent and signs a
 * user in. Each test starts the keyboard on an EditText with type, taps the record button to start
 * and stop, and waits with await until the DictationSession state changes. Reflection sets the
 * service's started input connection and window visibility, and reads private views and the status
 * text. The tests cover live upload, fallback routes, alternatives, spoken commands, copying,
 * cancelling, consent, sign-in and the allowed routes.
 */
package ai.welratec.typeless2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import stubs.SignInServer;
import stubs.SpeechServer;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SpeechServer server;
    private VoiceImeService ime;
    private View keyboard;

    @Before
    public void speakerAndService() throws Exception {
        // The server answers with this transcript in simplified characters; the tests expect it
        // inserted in traditional characters with a full stop added.
        server = SpeechServer.start("今天天气很好");
        ShadowAudioRecord.setSource(toneMicrophone());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(ServiceConsent.accept(app));
        SignedIn.user(app);
    }

    @After
    public void stopService() {
        if (ime != null) ime.onDestroy();
        ShadowAudioRecord.clearSource();
    }

    /** A microphone that hears a 440 Hz tone, 20 ms of it per read. */
    static ShadowAudioRecord.AudioRecordSource toneMicrophone() {
        return new ShadowAudioRecord.AudioRecordSource() {
            // The sample index runs on across reads, so the tone stays continuous from one read to
            // the next.
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each read takes 20 ms of real time, which paces the recorder's reads.
                sleep(20);
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    // At 16000 samples per second with amplitude 8000, sample 4 gives
                    // 8000·sin(2π·440·4/16000) = 8000·sin(0.691) ≈ 5099.
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000.0));
                    // 16-bit little-endian PCM: low byte first, then high byte.
                    data[offset + i] = (byte) value;
                    data[offset + i + 1] = (byte) (value >> 8);
                }
                // Reports an even byte count; with an odd size, the last byte is neither written
                // nor counted.
                return size & ~1;
            }
        };
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) {
        // Waits up to 15 s of real time, idling the looper every 10 ms so main-thread callbacks
        // posted by worker threads run.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            sleep(10);
            idle();
        }
    }

    /** Starts the keyboard on field, whose editor is reached through connection (or its own). */
    private EditText type(String text, int start, int end, InputConnection connection) {
        EditText field = new EditText(app);
        field.setText(text);
        field.setSelection(start, end);
        EditorInfo info = new EditorInfo();
        // onCreateInputConnection fills info from the field; packageName is then set to this app's
        // package.
        InputConnection own = field.onCreateInputConnection(info);
        info.packageName = app.getPackageName();
        ime = Robolectric.setupService(VoiceImeService.class);
        keyboard = ime.onCreateInputView();
        // getCurrentInputConnection returns this field, so the service's text goes to connection,
        // or to the field's own connection when none is given.
        ReflectionHelpers.setField(ime, "mStartedInputConnection", connection == null ? own : connection);
        // Marks the input window as shown for the service.
        ReflectionHelpers.setField(ime, "mDecorViewVisible", true);
        ime.onStartInput(info, false);
        ime.onStartInputView(info, false);
        idle();
        return field;
    }

    private EditText type(String text) {
        return type(text, text.length(), text.length(), null);
    }

    private Button recordButton() {
        return ReflectionHelpers.getField(ime, "recordButton");
    }

    private void record() {
        recordButton().performClick();
        // Recording has started once the session state says so; the extra 300 ms gives the
        // microphone several 20 ms reads of tone.
        await(() -> ime.dictation.state == DictationSession.State.RECORDING);
        sleep(300);
    }

    private void dictate() {
        record();
        // The second tap stops recording, and IDLE is reached once the transcript has been
        // handled.
        recordButton().performClick();
        await(() -> ime.dictation.state == DictationSession.State.IDLE);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void click(String text) {
        // Searches from the keyboard's root view, so labels anywhere in the input window match.
        View view = find(keyboard.getRootView(), text);
        assertNotNull(text, view);
        view.performClick();
        idle();
    }

    private String clipboard() {
        ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // Returns null when the clipboard is empty.
        return clip == null ? null : clip.getItemAt(0).getText().toString();
    }

    @Test
    public void liveUploadInsertsTheTranscriptAtTheCursor() {
        EditText field = type("我說：");
        dictate();
        assertEquals("我說：今天天氣很好。", field.getText().toString());
        // Status 101 (switching protocols) shows the live upload ran over an upgraded relay
        // connection.
        assertTrue(server.served.toString(), server.served.contains("relay /speech-relay/v1/audio-upload 101"));
    }

    @Test
    public void contextFromAnEditorThatSendsOnlyTheCaretsParagraph() {
        EditText field = new EditText(app);
        field.setText("第一段\n我說：");
        field.setSelection(7);
        // Shows the service only the caret's paragraph. For "第一段\n我說：" with the caret at 7, the
        // last newline is at 3, so cut is 4, the text becomes "我說：" and the selection becomes 3.
        InputConnection paragraph = new InputConnectionWrapper(field.onCreateInputConnection(new EditorInfo()), true) {
            @Override
            public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
                ExtractedText window = super.getExtractedText(request, flags);
                int cut = window.text.toString().lastIndexOf('\n') + 1;
                window.text = window.text.subSequence(cut, window.text.length());
                window.startOffset = cut;
                window.selectionStart -= cut;
                window.selectionEnd -= cut;
                return window;
            }
        };
        type("", 0, 0, paragraph);
        dictate();
        assertEquals("第一段\n我說：今天天氣很好。", field.getText().toString());
        // The context sent to the server holds only the visible text before the caret, with
        // nothing after it.
        assertEquals(server.contexts.toString(), SpeechContextStore.caretJson("我說：", ""), server.contexts.get(0));
    }

    @Test
    public void batchRequestCarriesTheRecordingWhenTheLiveStreamFails() {
        // With both live upload routes unavailable, the batch request must still carry the
        // recording and bring back the transcript.
        server.unavailable("relay /speech-relay/v1/audio-upload", "tunnel /v1/audio-upload");
        EditText field = type("我說：");
        dictate();
        assertEquals("我說：今天天氣很好。", field.getText().toString());
        assertTrue(server.served.toString(), server.served.contains("tunnel /v1/transcribe-stream 200"));
    }

    @Test
    public void relayFailingBeforeAcceptanceFallsBackToTheTunnel() {
        // The relay answers 503 before accepting, so the tunnel's live upload takes over.
        server.unavailable("relay");
        EditText field = type("");
        dictate();
        assertEquals("今天天氣很好。", field.getText().toString());
        assertTrue(server.served.toString(), server.served.contains("relay /speech-relay/v1/audio-upload 503"));
        assertTrue(server.served.toString(), server.served.contains("tunnel /v1/audio-upload 101"));
    }

    @Test
    public void choosingAnAlternativeEditsTheDictatedText() throws IOException {
        // A server with two transcripts adds one alternative; the choices panel is shown, and
        // tapping the differing character replaces it in the field.
        SpeechServer.start("今天天气很好", "今天天气很号");
        EditText field = type("我說：");
        dictate();
        TextView toggle = ReflectionHelpers.getField(ime, "speechChoicesToggle");
        assertEquals(View.VISIBLE, ((View) ReflectionHelpers.getField(ime, "speechChoicesPanel")).getVisibility());
        toggle.performClick();
        click("號");
        assertEquals("我說：今天天氣很號。", field.getText().toString());
    }

    @Test
    public void spokenCommandActsInsteadOfBeingTyped() throws IOException {
        // A spoken command acts on the field, here adding a newline, instead of typing its words.
        SpeechServer.start("聽鍵指令換行");
        EditText field = type("第一行");
        dictate();
        assertEquals("第一行\n", field.getText().toString());
    }

    @Test
    public void rawPillShowsAndCopiesTheUneditedTranscript() {
        // The raw pill needs the status line on; it shows the transcript before conversion, and
        // the copy label copies that raw text.
        SpeechSettings.setShowStatusLine(app, true);
        type("");
        dictate();
        View pill = keyboard.getRootView().findViewById(R.id.context_raw);
        assertEquals(View.VISIBLE, pill.getVisibility());
        pill.performClick();
        idle();
        assertNotNull(find(keyboard.getRootView(), "今天天气很好"));
        click(app.getString(R.string.ime_text_038));
        assertEquals("今天天气很好", clipboard());
    }

    @Test
    public void previewCopiesATranscriptTheEditorRefused() {
        EditText field = new EditText(app);
        // The editor refuses composing text, so the transcript stays in the preview instead of the
        // field.
        InputConnection refusing = new InputConnectionWrapper(field.onCreateInputConnection(new EditorInfo()), true) {
            @Override
            public boolean setComposingText(CharSequence text, int newCursorPosition) {
                return false;
            }
        };
        type("", 0, 0, refusing);
        dictate();
        TextView preview = ReflectionHelpers.getField(ime, "previewView");
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertTrue(preview.getText().toString().endsWith("今天天氣很好。"));
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "other"));
        // The clipboard held "other" first, so finding the transcript there proves the tap copied
        // it.
        preview.performClick();
        idle();
        assertEquals("今天天氣很好。", clipboard());
    }

    @Test
    public void cancelStopsWithoutInserting() {
        EditText field = type("我說：");
        record();
        ((View) ReflectionHelpers.getField(ime, "cancelButton")).performClick();
        // Cancel returns to IDLE at once; the 500 ms wait then checks that no late transcript
        // arrives and that no transcribe route was called.
        idle();
        assertEquals(DictationSession.State.IDLE, ime.dictation.state);
        sleep(500);
        idle();
        assertEquals("我說：", field.getText().toString());
        assertFalse(server.served.toString(), server.served.toString().contains("transcribe"));
    }

    @Test
    public void withoutConsentOrMicrophoneNothingIsRecorded() {
        // Without consent, a record tap leaves the session IDLE, and the prompt label opens
        // MainActivity.
        new ProfileStore(app).setEnabled(false);
        type("");
        recordButton().performClick();
        idle();
        assertEquals(DictationSession.State.IDLE, ime.dictation.state);
        click(app.getString(R.string.ime_text_009));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());

        assertTrue(ServiceConsent.accept(app));
        // With consent back but the microphone denied, the keyboard is rebuilt and its status
        // shows the permission message.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ime.onDestroy();
        type("");
        recordButton().performClick();
        idle();
        assertEquals(DictationSession.State.IDLE, ime.dictation.state);
        assertEquals(app.getString(R.string.ime_permission_required), ReflectionHelpers.getField(ime, "status"));
    }

    @Test
    public void unrecognisedSpeechShowsTheErrorAndInsertsNothing() throws IOException {
        // A server with no transcript answers the stream with 200, yet nothing is inserted and the
        // status shows the failure text.
        SpeechServer.start();
        EditText field = type("我說：");
        dictate();
        assertEquals("我說：", field.getText().toString());
        assertEquals("自架辨識暫時失敗。", ReflectionHelpers.getField(ime, "status"));
        assertTrue(server.served.toString(), server.served.contains("relay /speech-relay/v1/transcribe-stream 200"));
    }

    @Test
    public void dictationWhileSignedOutShowsTheSignInMessageAndInsertsNothing() throws Exception {
        // With no session, nothing reaches the server, and the status equals the message
        // validSession throws.
        AuthStore.clear(app);
        EditText field = type("我說：");
        dictate();
        assertEquals("我說：", field.getText().toString());
        assertTrue(server.served.toString(), server.served.isEmpty());
        try {
            OAuthClient.validSession(app, new Network.Request(app));
            throw new AssertionError("signed in");
        } catch (IOException signedOut) {
            assertEquals(signedOut.getMessage(), ReflectionHelpers.getField(ime, "status"));
        }
    }

    @Test
    public void dictationRefreshesASessionNearExpiryOnce() throws Exception {
        // Signing in with 120 s tokens leaves the session near expiry. The first dictation
        // refreshes it once, and the second reuses the new 3600 s token, so the refresh count
        // rises by exactly one.
        SignInServer signIn = SignInServer.start();
        signIn.tokenSeconds = 120;
        SignedIn.user(app);
        signIn.tokenSeconds = 3600;
        String before = AuthStore.load(app).getString("access_token");
        int refreshes = signIn.refreshes;
        EditText field = type("");
        dictate();
        assertEquals("今天天氣很好。", field.getText().toString());
        assertNotEquals(before, AuthStore.load(app).getString("access_token"));
        assertEquals(refreshes + 1, signIn.refreshes);
        dictate();
        assertEquals(refreshes + 1, signIn.refreshes);
    }

    @Test
    public void withdrawingConsentWhileRecordingDropsTheRecording() {
        EditText field = type("我說：");
        record();
        // Withdrawing consent mid-recording returns the session to IDLE, and nothing is sent or
        // inserted.
        new ProfileStore(app).setEnabled(false);
        idle();
        assertEquals(DictationSession.State.IDLE, ime.dictation.state);
        sleep(500);
        idle();
        assertEquals("我說：", field.getText().toString());
        assertFalse(server.served.toString(), server.served.toString().contains("transcribe"));
    }

    @Test
    public void aiEditInstructionReplacesTheSelection() {
        // All six characters are selected, so the edit reply replaces the whole selection.
        EditText field = type("今天天氣很好", 0, 6, null);
        ime.keys.aiButton.performClick();
        idle();
        ime.textEdit.instructionPanel.input.setText("把好改成棒");
        click(app.getString(R.string.ime_ai_send));
        await(() -> !ime.textEdit.aiInProgress);
        assertEquals("今天天氣很棒", field.getText().toString());
        assertTrue(server.served.toString(), server.served.contains("relay /speech-relay/v1/edit-text 200"));
    }

    @Test
    public void speechRequestsGoOnlyToTheSetRoutesOverHttps() throws Exception {
        Network.Request request = new Network.Request(app);
        String tunnel = SpeechEndpoints.TUNNEL;
        // Each URL differs from an allowed route in one part: http scheme, another host, a
        // trailing slash, or a replaced relay prefix. Each must be refused with the same message
        // while the server stays untouched.
        for (String url : new String[] {
                tunnel.replace("https:", "http:") + "/v1/edit-text",
                "https://127.0.0.2:" + SpeechEndpoints.TUNNEL_PORT + "/v1/edit-text",
                tunnel + "/v1/edit-text/",
                SpeechEndpoints.RELAY.replace(SpeechEndpoints.RELAY_PREFIX, "/other") + "/v1/edit-text"}) {
            try {
                request.json(url, new JSONObject().put("text", "x"));
                throw new AssertionError(url);
            } catch (IOException refused) {
                assertEquals(url, "拒絕非預期的服務位址。", refused.getMessage());
            }
        }
        assertTrue(server.served.toString(), server.served.isEmpty());
        // Once consent is withdrawn, even an allowed route is refused, and still nothing reaches
        // the server.
        new ProfileStore(app).setEnabled(false);
        try {
            request.json(tunnel + "/v1/capabilities", new JSONObject());
            throw new AssertionError("sent without consent");
        } catch (IOException refused) {
            assertTrue(server.served.isEmpty());
        }
    }
}
