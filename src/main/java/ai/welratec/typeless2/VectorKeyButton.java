/*
 * Draws a keyboard key itself instead of relying on Button's rendering. It shows either a text
 * label, optionally with a small corner symbol, or a stroked icon laid out on a 24-unit grid
 * scaled to the key. While the icon is SPINNER and the key is attached and shown, an infinite
 * ValueAnimator drives the arc fields. In that state a ScaleObserver on the animator duration
 * scale setting is also registered. refreshSpinner alone starts this state, on attach, visibility,
 * icon and host-visibility changes. stopSpinner ends it and restores the default arc, and each
 * path that stops it also unregisters the observer.
 */
package ai.welratec.typeless2;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;

/** Key button that draws its icons as vector paths. */
class VectorKeyButton extends Button {
    public enum Icon {
        NONE, SHIFT, CAPS_LOCK, BACKSPACE, RETURN, ARROW_RIGHT, ARROW_LEFT, SEARCH,
        DONE, SEND, MICROPHONE, SETTINGS, CHEVRON_DOWN, CHEVRON_UP, CLOSE, STOP, PLAY, SPINNER
    }

    /**
     * One paint is shared by label and icon drawing, so each path sets the color, style and size
     * it needs before drawing.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    public final Path path = new Path();
    public Icon icon = Icon.NONE;
    public ContentObserver scaleObserver;
    public ValueAnimator spinnerAnimator;
    /**
     * Text size in sp before scaling; the effective size is this value times glyphScale.
     */
    public float textSizeBase = 16f;
    /**
     * Seeded from the keyTextScale setting; setGlyphScale clamps later values to 0.8–1.8, and
     * applyTextSize treats zero or less as 1.
     */
    public float glyphScale;
    public String flickSymbol = "";
    public int flickSymbolColor;
    /**
     * Fraction of the content height added to the label's baseline; positive values move the label
     * down.
     */
    public float labelOffset;
    /**
     * When true, the key shows flickSymbol as its main label instead of its text, and no icon is
     * drawn.
     */
    public boolean flickPreview;
    /**
     * Canvas angles start at three o'clock and grow clockwise, so -90 starts the arc at twelve
     * o'clock; stopSpinner restores this value and the 270-degree sweep.
     */
    public float spinnerStart = -90f;
    public float spinnerSweepDegrees = 270f;
    /**
     * Tracks registration so the observer is registered at most once and unregistered only when
     * registered.
     */
    public boolean observerRegistered;
    public boolean spinnerHostVisible = true;

    public VectorKeyButton(Context context) {
        super(context);
        setAllCaps(false);
        glyphScale = SpeechSettings.keyTextScale(context);
        applyTextSize();
    }

    @Override
    public void onDraw(Canvas canvas) {
        String text = flickPreview ? flickSymbol : getText() == null ? "" : getText().toString();
        if (flickPreview || icon == Icon.NONE) {
            drawLabel(canvas, text);
            return;
        }
        // The icon box is square, sized at 74% of the width or 56% of the height (62% for the
        // microphone), whichever is smaller; a 100×80 key gives min(74, 44.8) = 44.8 px.
        float size = Math.min(getWidth() * 0.74f, getHeight() * (icon == Icon.MICROPHONE ? 0.62f : 0.56f));
        canvas.save();
        // Centers the square and adds the scroll offsets, as drawLabel does, so the icon follows
        // the view's scrolled content.
        canvas.translate((getWidth() - size) / 2f + getScrollX(),
                (getHeight() - size) / 2f + getScrollY());
        float scale = size / 24f;
        canvas.scale(scale, scale);
        paint.setColor(getCurrentTextColor());
        paint.setStyle(Paint.Style.STROKE);
        // Dividing by the canvas scale keeps the on-screen stroke at 1.75 dp; at density 2 and
        // size 44.8 the width is 3.5 × 24 / 44.8 = 1.875 grid units.
        paint.setStrokeWidth(1.75f * getResources().getDisplayMetrics().density * 24f / size);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The path object is reused across draws, so it is reset before each icon is built.
        path.reset();

        switch (icon) {
        case SHIFT:
        case CAPS_LOCK:
            path.moveTo(3, 12); path.lineTo(12, 3); path.lineTo(21, 12);
            path.lineTo(16, 12); path.lineTo(16, 21); path.lineTo(8, 21);
            path.lineTo(8, 12); path.close();
            // The caps-lock bar sits on the grid's bottom edge, below the arrow body.
            if (icon == Icon.CAPS_LOCK) {
                path.moveTo(8, 24); path.lineTo(16, 24);
            }
            break;
        case BACKSPACE:
            path.moveTo(9, 4); path.lineTo(22, 4); path.lineTo(22, 20);
            path.lineTo(9, 20); path.lineTo(2, 12); path.close();
            path.moveTo(11, 8); path.lineTo(18, 16);
            path.moveTo(18, 8); path.lineTo(11, 16);
            break;
        case RETURN:
            path.moveTo(21, 5); path.lineTo(21, 15); path.lineTo(3, 15);
            path.moveTo(8, 10); path.lineTo(3, 15); path.lineTo(8, 20);
            break;
        case ARROW_LEFT:
            path.moveTo(21, 12); path.lineTo(3, 12);
            path.moveTo(9, 6); path.lineTo(3, 12); path.lineTo(9, 18);
            break;
        case ARROW_RIGHT:
            path.moveTo(3, 12); path.lineTo(21, 12);
            path.moveTo(15, 6); path.lineTo(21, 12); path.lineTo(15, 18);
            break;
        case SEARCH:
            // Shapes that Canvas draws directly are painted inside the switch; the path keeps only
            // the remaining strokes and is drawn after it.
            canvas.drawCircle(10, 10, 7, paint);
            path.moveTo(15, 15); path.lineTo(21, 21);
            break;
        case DONE:
            path.moveTo(3, 12); path.lineTo(9, 18); path.lineTo(21, 6);
            break;
        case SEND:
            path.moveTo(3, 3); path.lineTo(22, 12); path.lineTo(3, 21);
            path.lineTo(7, 12); path.close();
            path.moveTo(7, 12); path.lineTo(22, 12);
            break;
        case MICROPHONE:
            canvas.drawRoundRect(9, 2, 15, 14, 3, 3, paint);
            path.moveTo(6, 10); path.lineTo(6, 12); path.cubicTo(6, 20, 18, 20, 18, 12);
            path.lineTo(18, 10);
            path.moveTo(12, 18); path.lineTo(12, 22);
            path.moveTo(8, 22); path.lineTo(16, 22);
            break;
        case SETTINGS:
            // Eight spokes at 45-degree steps run from radius 7 to 10; i = 2 gives angle π/2, a
            // spoke from (12,19) to (12,22).
            for (int i = 0; i < 8; i++) {
                double angle = Math.PI * i / 4;
                float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
                path.moveTo(12 + cos * 7, 12 + sin * 7);
                path.lineTo(12 + cos * 10, 12 + sin * 10);
            }
            canvas.drawCircle(12, 12, 7, paint);
            canvas.drawCircle(12, 12, 3, paint);
            break;
        case CHEVRON_DOWN:
            path.moveTo(5, 8); path.lineTo(12, 15); path.lineTo(19, 8);
            break;
        case CHEVRON_UP:
            path.moveTo(5, 15); path.lineTo(12, 8); path.lineTo(19, 15);
            break;
        case CLOSE:
            canvas.drawLine(7, 7, 17, 17, paint); canvas.drawLine(7, 17, 17, 7, paint);
            break;
        case STOP:
            // Fill style makes the square solid; the path stays empty, so the drawPath after the
            // switch paints nothing.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(5, 5, 19, 19, 2, 2, paint);
            break;
        case PLAY:
            path.moveTo(7, 3); path.lineTo(21, 12); path.lineTo(7, 21); path.close();
            break;
        case SPINNER:
            // Drawn as an open arc (useCenter false) from the current start and sweep fields.
            canvas.drawArc(3, 3, 21, 21, spinnerStart, spinnerSweepDegrees, false, paint);
            break;
        default:
            path.moveTo(3, 12); path.lineTo(21, 12);
            path.moveTo(15, 6); path.lineTo(21, 12); path.lineTo(15, 18);
            break;
        }
        canvas.drawPath(path, paint);
        // Leaves the shared paint in fill style after icons that were stroked.
        paint.setStyle(Paint.Style.FILL);
        canvas.restore();
    }

    private void drawLabel(Canvas canvas, String text) {
        if (text.isEmpty()) return;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing is drawn when padding leaves no content area, which avoids dividing by a zero
        // width below.
        if (contentWidth <= 0f || contentHeight <= 0f) return;
        paint.setTypeface(flickPreview ? Typeface.DEFAULT : getTypeface());
        paint.setFakeBoldText(getPaint().isFakeBoldText());
        paint.setColor(getCurrentTextColor());
        paint.setStyle(Paint.Style.FILL);
        // Size in sp is base times glyph scale, for example 16 × 1.2 = 19.2 sp, converted to
        // pixels with the device metrics.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textSizeBase * glyphScale, getResources().getDisplayMetrics());
        paint.setTextSize(textSize);
        float width = paint.measureText(text);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float height = metrics.descent - metrics.ascent;
        // Text only shrinks to fit 90% of the content width and never grows; content 100 px and
        // text 120 px gives 0.75.
        float horizontalFill = Math.min(1f, width > 0f ? contentWidth * 0.90f / width : 1f);
        boolean reserveSymbol = !flickSymbol.isEmpty() && !flickPreview;
        // Height must fit 88% of the content height, or 64% when a corner symbol is shown, and
        // taking the min with the horizontal factor lets one factor satisfy both; content 60 px,
        // text 50 px with symbol gives 0.768, so 0.75 wins.
        float verticalFill = Math.min(horizontalFill, height > 0f
                ? contentHeight * (reserveSymbol ? 0.64f : 0.88f) / height : horizontalFill);
        if (verticalFill <= 0f) return;
        // Width and metrics depend on the size, so they are re-measured only when the text was
        // actually shrunk.
        if (verticalFill < 1f) {
            paint.setTextSize(textSize * verticalFill);
            metrics = paint.getFontMetrics();
            width = paint.measureText(text);
        }
        float x = getPaddingLeft() + (contentWidth - width) / 2f;
        float vertical = flickPreview ? 0f : contentHeight * labelOffset;
        // Ascent is negative, so ascent -40 and descent 10 puts the baseline 15 px below the
        // content center, which centers the glyph box.
        float y = getPaddingTop() + contentHeight / 2f - (metrics.ascent + metrics.descent) / 2f + vertical;
        canvas.drawText(text, x + getScrollX(), y + getScrollY(), paint);
        if (reserveSymbol) {
            paint.setTypeface(Typeface.DEFAULT); paint.setColor(flickSymbolColor);
            // The symbol starts at 45% of the label's final, possibly shrunk, size.
            paint.setFakeBoldText(false); paint.setTextSize(paint.getTextSize() * 0.45f);
            paint.getFontMetrics();
            // The symbol then shrinks further if needed to fit 78% of the content width.
            float symbolScale = Math.min(1f, contentWidth * 0.78f / paint.measureText(flickSymbol));
            paint.setTextSize(paint.getTextSize() * symbolScale);
            metrics = paint.getFontMetrics();
            // Right-aligned 7.5% of the view width in from the edge; subtracting ascent puts the
            // glyph top 3.5% of the content height below the top padding.
            float right = getWidth() * 0.075f;
            canvas.drawText(flickSymbol, getWidth() - right - paint.measureText(flickSymbol) + getScrollX(),
                    getPaddingTop() + contentHeight * 0.035f - metrics.ascent + getScrollY(), paint);
        }
    }

    /**
     * Sizes passed here are stored as the sp base and rescaled, so the glyph scale always applies
     * on top of them.
     */
    @Override public void setTextSize(float textSize) { textSizeBase = textSize; applyTextSize(); }
    public final void applyTextSize() { super.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeBase * (glyphScale > 0f ? glyphScale : 1f)); }
    public void setGlyphScale(float scale) {
        // Out-of-range values are clamped, so 2.0 becomes 1.8; an unchanged value returns early
        // and skips the relayout.
        float bounded = Math.max(0.8f, Math.min(1.8f, scale));
        if (glyphScale == bounded) return;
        glyphScale = bounded; applyTextSize(); requestLayout(); invalidate();
    }
    public void setFlickPreview(boolean preview) { if (flickPreview == preview) return; flickPreview = preview; invalidate(); }
    public void setFlickSymbol(String symbol, int color) { flickSymbol = symbol; flickSymbolColor = color; invalidate(); }
    public void setLabelOffset(float fraction) { labelOffset = fraction; invalidate(); }
    /**
     * Switching to or from SPINNER must start or stop the animation, so spinner state is
     * re-evaluated on every icon change.
     */
    public void setIcon(Icon value) { if (icon == value) return; icon = value; refreshSpinner(); invalidate(); }
    public Icon icon() { return icon; }
    public float spinnerSweep() { return spinnerSweepDegrees; }
    public boolean isSpinnerRunning() { return spinnerAnimator != null && spinnerAnimator.isRunning(); }

    public void setSpinnerHostVisible(boolean visible) {
        if (spinnerHostVisible == visible) return;
        spinnerHostVisible = visible; refreshSpinner();
    }

    @Override public void onAttachedToWindow() { super.onAttachedToWindow(); refreshSpinner(); }
    /**
     * Stops the animator and unregisters the observer before detaching, so neither keeps calling
     * back into a detached view.
     */
    @Override public void onDetachedFromWindow() {
        stopSpinner();
        if (observerRegistered) { getContext().getContentResolver().unregisterContentObserver(scaleObserver); observerRegistered = false; }
        super.onDetachedFromWindow();
    }
    @Override public void onVisibilityChanged(View changedView, int visibility) { super.onVisibilityChanged(changedView, visibility); refreshSpinner(); }
    @Override public void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); refreshSpinner(); }

    /** The arc advances only while its key and every ancestor are visible. */
    public final void refreshSpinner() {
        // Any failed condition also unregisters the observer, so a hidden key stops listening to
        // the setting.
        if (icon != Icon.SPINNER || !spinnerHostVisible || !isAttachedToWindow()
                || !isShown() || getWindowVisibility() != View.VISIBLE) {
            stopSpinner();
            if (observerRegistered) {
                getContext().getContentResolver().unregisterContentObserver(scaleObserver);
                observerRegistered = false;
            }
            return;
        }
        if (!observerRegistered) {
            // The observer is created once and bound to a main-looper handler, so onChange and its
            // refreshSpinner call run on the UI thread.
            if (scaleObserver == null) scaleObserver = new ScaleObserver(this, new Handler(Looper.getMainLooper()));
            getContext().getContentResolver().registerContentObserver(Settings.Global.getUriFor(
                    Settings.Global.ANIMATOR_DURATION_SCALE), false, scaleObserver);
            observerRegistered = true;
        }
        // With the duration scale at 0 or animators disabled, the arc stays static; the observer
        // stays registered, so changing the setting back reaches refreshSpinner again.
        if (Settings.Global.getFloat(getContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f || !ValueAnimator.areAnimatorsEnabled()) {
            stopSpinner(); return;
        }
        // Returning early keeps a running animation from restarting and jumping back to its first
        // frame.
        if (isSpinnerRunning()) return;
        // Runs linearly from 0 to SpinnerMotion.CYCLES over DURATION_MS and repeats forever, until
        // stopSpinner cancels it.
        spinnerAnimator = ValueAnimator.ofFloat(0f, SpinnerMotion.CYCLES).setDuration(SpinnerMotion.DURATION_MS);
        spinnerAnimator.setInterpolator(new LinearInterpolator());
        spinnerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinnerAnimator.addUpdateListener(new SpinnerAnimationListener(this));
        spinnerAnimator.start();
    }

    public final void stopSpinner() {
        if (spinnerAnimator != null) { spinnerAnimator.cancel(); spinnerAnimator.removeAllUpdateListeners(); spinnerAnimator = null; }
        // Restores the default arc, invalidating only when it actually moved, so a static SPINNER
        // icon draws at the default position.
        if (spinnerStart != -90f || spinnerSweepDegrees != 270f) { spinnerStart = -90f; spinnerSweepDegrees = 270f; invalidate(); }
    }
}
