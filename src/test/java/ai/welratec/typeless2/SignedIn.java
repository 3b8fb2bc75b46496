package ai.welratec.typeless2;

import android.content.Context;

import stubs.SignInServer;

/** Signs a user in with a device code, as the account page does, against the sign-in stand-in. */
final class SignedIn {
    private SignedIn() {
    }

    /** Returns once AuthStore holds the new session. */
    static void user(Context context) throws Exception {
        SignInServer server = SignInServer.start();
        OAuthClient client = new OAuthClient();
        OAuthClient.DeviceCode code = client.begin();
        // The user confirms the code on the sign-in page before the app polls.
        server.approve(code.code);
        client.awaitLogin(context, code);
    }
}
