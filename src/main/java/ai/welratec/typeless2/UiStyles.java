package ai.welratec.typeless2;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Small non-visual style helpers shared by the UI builders.
 */
public abstract class UiStyles {
    public static Typeface boldTypeface() {
        // Weight 600 is semi-bold. This overload needs API 28.
        return Typeface.create(Typeface.DEFAULT, 600, false);
    }

    public static void setHeading(TextView text) {
        // Needs API 28.
        text.setAccessibilityHeading(true);
    }
}
