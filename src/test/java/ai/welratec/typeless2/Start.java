/*
 * Starts the local speech and sign-in servers, then brings up MainActivity and VoiceImeService
 * through Robolectric the way Android would. For each screen, it prints the visible text of the
 * view tree and saves a PNG under target. MainActivity comes first. If its consent screen is
 * showing, it is accepted before anything is captured. The keyboard is then bound to an EditText
 * in a bare Activity, shown, and captured the same way.
 */
package ai.welratec.typeless2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.SignInServer;
import stubs.SpeechServer;

/**
 * Starts the program here (README): the stand-ins on 127.0.0.1, then MainActivity and
 * VoiceImeService as Android would; prints what each shows and writes target/*.png.
 * Not one of the tests: run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws IOException {
        SpeechServer.start();
        SignInServer.start();

        // setup() drives the activity through create, start and resume, so its layout exists
        // before the consent views are looked up.
        MainActivity settings = Robolectric.buildActivity(MainActivity.class).setup().get();
        View consent = settings.findViewById(R.id.service_consent_check);
        // The consent views may be absent or hidden, for example when consent was already given;
        // only a visible check box is ticked and accepted. Idling the main looper runs whatever
        // the accept click posted before the screen is captured.
        if (consent != null && consent.isShown()) {
            consent.performClick();
            settings.findViewById(R.id.service_consent_accept).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View home = settings.getWindow().getDecorView();
        System.out.println("== MainActivity ==");
        print(home, "");
        screenshot(home, "main-activity.png");

        // A plain activity with window focus gives the keyboard a focused field to attach to.
        Activity editor = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        EditText field = new EditText(editor);
        editor.setContentView(field);
        field.requestFocus();
        VoiceImeService ime = Robolectric.setupService(VoiceImeService.class);
        EditorInfo info = new EditorInfo();
        info.packageName = editor.getPackageName();
        InputMethod method = (InputMethod) ime.onCreateInputMethodInterface();
        // Gives the service's soft-input window a window token through reflection, so that it has
        // one when showWindow shows it.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(ime, "mWindow"), "setToken",
                ClassParameter.from(IBinder.class, new Binder()));
        // The EditorInfo filled by onCreateInputConnection travels with the connection, as when
        // the system starts input on a focused field.
        method.startInput(field.onCreateInputConnection(info), info);
        ime.showWindow(true);
        shadowOf(Looper.getMainLooper()).idle();
        View keyboard = ime.getWindow().getWindow().getDecorView();
        System.out.println("== VoiceImeService (" + ime.keyboardMode + ") ==");
        print(keyboard, "");
        screenshot(keyboard, "keyboard.png");
    }

    /** One line for each group of visible texts side by side (a page row, a key row, a status line). */
    private static void print(View view, String indent) {
        // Recursion stops at leaves and at hidden groups, so text inside a hidden subtree is never
        // printed.
        if (!(view instanceof ViewGroup) || !view.isShown()) return;
        ViewGroup group = (ViewGroup) view;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Buttons and EditTexts are TextViews too, so key labels and field text are gathered
            // here. Only direct children are joined on this line, and deeper groups print on their
            // own indented lines.
            if (child instanceof TextView && child.isShown()) {
                CharSequence text = ((TextView) child).getText();
                // A child with empty text, such as an icon-only key, falls back to its content
                // description. If both are empty, it adds nothing.
                if (text.length() == 0) text = child.getContentDescription();
                if (text != null && text.length() > 0) line.append(line.length() > 0 ? " | " : "").append(text);
            }
        }
        if (line.length() > 0) System.out.println(indent + line);
        // Each level of depth adds two spaces of indent.
        for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
    }

    private static void screenshot(View view, String name) throws IOException {
        // A view that was never laid out has zero size and would give an empty bitmap. It is
        // measured at exactly 1080 wide and at most 2400 high, then laid out at that size.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and mkdirs creates target when it is
        // missing.
        File file = new File("target", name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath());
    }
}
