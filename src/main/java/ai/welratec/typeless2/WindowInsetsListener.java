/*
 * Insets listener whose only state is its kind: kind 0 uses MainActivity's padding handler, any
 * other kind uses the setup guide video activity's handler, and the insets each handler returns
 * become the result.
 */
package ai.welratec.typeless2;

import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    public final int kind;
    public WindowInsetsListener(int kind) { this.kind = kind; }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        switch (this.kind) {
            case 0 -> {
                return MainActivity.applyWindowInsetsPadding(view, windowInsets);
            }
            default -> {
                return SetupGuideVideoActivity.applyWindowInsets(view, windowInsets);
            }
        }
    }
}
