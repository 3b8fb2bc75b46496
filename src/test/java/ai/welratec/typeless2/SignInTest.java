/*
 * Robolectric tests of device-code sign-in from the account page, run against a local server
 * started by SignInServer, whose approve call plays the user confirming a code. Setup records
 * consent, opens MainActivity and taps into the account page. Each test then drives
 * LoginCoordinator by clicking labels and polls phase() with await, which moves the looper clock
 * forward while real time passes for the background worker. Other tests call OAuthClient,
 * AuthStore and Network.Request directly to check refresh failures, account changes, private-trial
 * tokens and the allowed sign-in host.
 */
package ai.welratec.typeless2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SignInServer server;
    private MainActivity activity;

    @Before
    public void accountPage() throws IOException {
        server = SignInServer.start();
        // Tokens from the server last 3600 s for these tests.
        server.tokenSeconds = 3600;
        assertTrue(ServiceConsent.accept(app));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.open_account).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void reset() {
        LoginCoordinator.resetForTests();
    }

    /** Lets time pass on the device clock while the login worker polls, until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 250 ms looper time is about 125 s of device time, and each round
        // sleeps 10 ms of real time, at least 5 s in all, before the final assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // Idling moves only the device clock, so the real sleep gives the worker thread time
            // to poll.
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private LoginCoordinator.Phase phase() {
        // Reads the coordinator's shared state directly rather than the page.
        return LoginCoordinator.get(app).state.phase;
    }

    private View find(String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        return view;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        // The ViewGroup test sits in the loop condition, so a leaf view skips the loop and returns
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private void click(String text) {
        find(text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps 登入 and returns the code the page shows. */
    private String beginSignIn() throws InterruptedException {
        click("登入");
        // The code is read only once the phase is WAITING, and it must also appear on the page as
        // shown text.
        await(() -> phase() == LoginCoordinator.Phase.WAITING);
        String code = LoginCoordinator.get(app).state.code;
        assertEquals(View.VISIBLE, find(code).getVisibility());
        return code;
    }

    private void signIn() throws InterruptedException {
        // Approval comes before the polling await, as a user confirming the shown code would.
        server.approve(beginSignIn());
        await(() -> phase() == LoginCoordinator.Phase.SIGNED_IN);
    }

    @Test
    public void signInWithTheCodeTheAccountPageShows() throws Exception {
        String code = beginSignIn();
        click("複製登入碼");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click("開啟官方登入頁");
        // The open button starts an activity whose data is the verify URL.
        assertEquals(OAuthClient.VERIFY_URL, shadowOf(activity).getNextStartedActivity().getDataString());
        server.approve(code);
        await(() -> phase() == LoginCoordinator.Phase.SIGNED_IN);
        assertEquals(View.VISIBLE, find("已登入。可直接使用，不需要電腦或 Codex App。").getVisibility());
        assertEquals(View.VISIBLE, find("登出").getVisibility());
        assertTrue(AuthStore.hasSession(app));
        assertTrue(AuthStore.accountId(AuthStore.load(app)).startsWith("acct-"));
        // A finished sign-in leaves no pending login stored.
        assertFalse(PendingLoginStore.hasActive(app));
    }

    @Test
    public void startingAgainWhileWaitingGivesANewCodeAtOnce() throws Exception {
        String first = beginSignIn();
        // Calling start while waiting replaces the code; the await holds until a code different
        // from first is shown, and only that new code is approved.
        LoginCoordinator.get(app).start();
        await(() -> phase() == LoginCoordinator.Phase.WAITING && !first.equals(LoginCoordinator.get(app).state.code));
        server.approve(LoginCoordinator.get(app).state.code);
        await(() -> phase() == LoginCoordinator.Phase.SIGNED_IN);
    }

    @Test
    public void cancelledSignInIgnoresALaterApproval() throws Exception {
        String code = beginSignIn();
        click("取消登入");
        assertEquals(View.VISIBLE, find("已取消登入。").getVisibility());
        assertEquals(View.VISIBLE, find("登入").getVisibility());
        server.approve(code);
        // Five seconds of looper time plus a real pause give a still-running worker the chance to
        // poll and see the approval, yet the phase must remain IDLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginCoordinator.Phase.IDLE, phase());
        assertFalse(AuthStore.hasSession(app));
        assertFalse(PendingLoginStore.hasActive(app));
    }

    @Test
    public void unapprovedCodeExpiresAfterFifteenMinutes() throws Exception {
        beginSignIn();
        // Jumping 16 minutes passes the 15-minute code lifetime in one step, and the failure shows
        // on a following poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        await(() -> phase() == LoginCoordinator.Phase.FAILED);
        assertEquals(View.VISIBLE, find("登入失敗，請稍後再試。").getVisibility());
        assertEquals(View.VISIBLE, find("登入").getVisibility());
        assertFalse(AuthStore.hasSession(app));
    }

    @Test
    public void signOutEndsTheSession() throws Exception {
        signIn();
        click("登出");
        assertEquals(View.VISIBLE, find("已登出，請登入後再使用。").getVisibility());
        assertFalse(AuthStore.hasSession(app));
    }

    @Test
    public void refusedRefreshAsksToSignInAgain() throws Exception {
        // The session expires in 60 s and its refresh token is refused; validSession fails with
        // the HTTP 401 message.
        AuthStore.save(app, new JSONObject().put("access_token", "old").put("refresh_token", "revoked")
                .put("expires_at", System.currentTimeMillis() / 1000 + 60));
        try {
            OAuthClient.validSession(app, new Network.Request());
            fail();
        } catch (IOException expected) {
            assertEquals("登入更新失敗（HTTP 401）。請重新登入。", expected.getMessage());
        }
        // A refused refresh leaves the stored access token as it was.
        assertEquals("old", AuthStore.load(app).getString("access_token"));
    }

    @Test
    public void accountChangeWhileWaitingFailsTheLogin() throws Exception {
        String code = beginSignIn();
        // Another session saved while waiting makes the approved login fail rather than replace
        // it.
        JSONObject other = new JSONObject().put("access_token", "other").put("refresh_token", "r");
        AuthStore.save(app, other);
        server.approve(code);
        await(() -> phase() == LoginCoordinator.Phase.FAILED);
        assertEquals("other", AuthStore.load(app).getString("access_token"));
    }

    @Test
    public void privateTrialStaysOffAndItsTokensAreRefused() throws Exception {
        assertFalse(PrivateTrial.enabled());
        // A session marked private_trial does not count, even with a day left before expiry.
        AuthStore.save(app, new JSONObject().put("access_token", "trial").put("private_trial", true)
                .put("expires_at", System.currentTimeMillis() / 1000 + 86_400));
        assertFalse(AuthStore.hasSession(app));
        // The page offers to sign in, and 登入 asks for a code instead of reporting a session.
        beginSignIn();
        try {
            OAuthClient.validSession(app, new Network.Request());
            fail();
        } catch (IOException expected) {
            assertEquals("私人試用已結束，請登入自己的 ChatGPT 帳號。", expected.getMessage());
        }
    }

    @Test
    public void signInHostKeepsHttpsAndItsHost() throws Exception {
        JSONObject body = new JSONObject().put("client_id", OAuthClient.CLIENT);
        // Both a host other than the issuer and the issuer over plain http are refused with the
        // same message.
        for (String url : new String[]{"https://auth.openai.com/oauth/token",
                OAuthClient.ISSUER.replace("https:", "http:") + "/oauth/token"}) {
            try {
                new Network.Request().json(url, body);
                fail(url);
            } catch (IOException expected) {
                assertEquals("拒絕非預期的服務位址。", expected.getMessage());
            }
        }
    }
}
