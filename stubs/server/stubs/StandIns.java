/*
 * Not part of the app: the Application that Robolectric creates for each test
 * (src/test/resources/robolectric.properties). It starts the stand-ins before any app code runs,
 * so the speech and sign-in settings, and the TLS trust of the app's clients, point at them from
 * the start, whichever test class runs first; it also installs the keystore stand-in.
 */
package stubs;

import android.app.Application;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class StandIns extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidKeyStoreStub.install();
        try {
            SpeechServer.start();
            SignInServer.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
