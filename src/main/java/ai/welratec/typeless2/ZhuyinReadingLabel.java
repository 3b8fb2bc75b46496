/*
 * Reading label styled with the service's bopomofo typeface, 4 dp side padding and a base pixel
 * size. Each measure pass with a bounded width recomputes the size from that base, so the text can
 * grow back as well as shrink.
 */
package ai.welratec.typeless2;

import android.graphics.Paint;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Single-line reading label that shrinks its text to fit the available width.
 */
final class ZhuyinReadingLabel extends TextView {
    public final float textSizePx;

    public ZhuyinReadingLabel(VoiceImeService service, String text, int textSizeSp, int color) {
        super(service);
        // Converts sp to pixels with the display's scaledDensity, so the user's font scale is
        // included; for example, 16 sp at 2.0 gives 32 px.
        textSizePx = textSizeSp * service.getResources().getDisplayMetrics().scaledDensity;
        setText(text);
        setTypeface(service.bopomofoTypeface());
        setTextColor(color);
        setSingleLine(true);
        setEllipsize(null);
        setGravity(android.view.Gravity.CENTER);
        setPadding(service.dp(4), 0, service.dp(4), 0);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        setTag("zhuyin-reading-label");
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int available = Math.max(1, MeasureSpec.getSize(widthMeasureSpec)
                    - getPaddingLeft() - getPaddingRight());
            // Measures on a copy set to the base size, leaving the view's current paint size
            // untouched.
            Paint paint = new TextPaint(getPaint());
            paint.setTextSize(textSizePx);
            float needed = paint.measureText(getText().toString());
            float fitted = ReadingPanelState.fitTextSize(textSizePx, needed, available);
            // Ignores tiny differences so that setTextSize, which requests a new layout, is not
            // called again on every pass.
            if (Math.abs(getTextSize() - fitted) > 0.01f) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, fitted);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
