package ai.welratec.typeless2;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Drawables and plain views of the keyboard, coloured from the service's current theme. */
final class ImeViews {
    private final VoiceImeService service;
    private ImeTheme theme;

    ImeViews(VoiceImeService service) { this.service = service; }

    void setTheme(ImeTheme theme) { this.theme = theme; }

    static Typeface titleTypeface() { return UiStyles.boldTypeface(); }

    int dp(int value) {
        return Math.round(value * service.getResources().getDisplayMetrics().density);
    }

    GradientDrawable rounded(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /** The pressed state uses the theme's pressed colour of the fill. */
    StateListDrawable pressable(int color, float radius) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed},
                rounded(theme == null ? color : theme.pressed(color), radius));
        states.addState(new int[0], rounded(color, radius));
        return states;
    }

    StateListDrawable keyBackground(int color, float radius) { return pressable(color, radius); }

    /** A mode segment: filled while selected, clear otherwise. */
    Drawable segmentBackground(float radius) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_selected}, rounded(theme.SURFACE, radius));
        states.addState(new int[]{android.R.attr.state_pressed}, rounded(theme.SECONDARY, radius));
        states.addState(new int[0], rounded(ImeTheme.TRANSPARENT, radius));
        return states;
    }

    Drawable microphoneBackground(int color) {
        GradientDrawable normal = rounded(color, 0f);
        normal.setShape(GradientDrawable.OVAL);
        // The accent and recording fills have no pressed colour of their own.
        GradientDrawable pressed = rounded(theme.pressed(color) != color ? theme.pressed(color)
                : theme.ACCENT_LABEL, 0f);
        pressed.setShape(GradientDrawable.OVAL);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[0], normal);
        return states;
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(service);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(service);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    TextView text(String value, int sp, int color) {
        TextView view = new TextView(service);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    Button button(String label, int background, int color, float radius) {
        VectorKeyButton button = new VectorKeyButton(service);
        button.setText(label);
        button.setTextColor(color);
        button.setBackground(pressable(background, radius));
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setIncludeFontPadding(false);
        button.setStateListAnimator(null);
        return button;
    }

    /** Adds a full-width row whose top margin is the row gap in px. */
    void addRow(LinearLayout parent, LinearLayout child, int gap) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = gap;
        parent.addView(child, params);
    }

    /** Adds a weighted child of the given height in px, after a left gap in px. */
    void addWeighted(LinearLayout parent, View child, float weight, int height, int leftGap) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height, weight);
        params.leftMargin = leftGap;
        parent.addView(child, params);
    }
}
