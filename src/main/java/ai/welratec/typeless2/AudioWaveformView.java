/*
 * Draws 17 rounded bars centered vertically for recent microphone levels: setLevel shifts the
 * history left and appends the newest value on the right, while onDraw eases each bar toward its
 * target and keeps requesting frames while any bar is still moving.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.Arrays;

final class AudioWaveformView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] levels = new float[17];
    private final float[] smoothedLevels = new float[17];

    AudioWaveformView(Context context, int color) {
        super(context);
        this.paint.setColor(color);
        setContentDescription("麥克風音量波形");
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Reads little-endian 16-bit samples, using every fourth one (8-byte stride), and maps RMS
     * from -46 to -10 dBFS onto 0..1. For example, RMS 0.1 is -20 dB, giving (−20+46)/36 ≈ 0.72;
     * an odd length is rounded down to whole samples.
     */
    static float levelFromPcm(byte[] pcm, int length) {
        if (pcm != null && length >= 2) {
            int usable = Math.min(length, pcm.length) & (-2);
            double sumSquares = 0.0d;
            int count = 0;
            for (int offset = 0; offset < usable; offset += 8) {
                double s = ((short) ((pcm[offset] & 255) | (pcm[offset + 1] << 8))) / 32768.0d;
                sumSquares += s * s;
                count++;
            }
            if (count == 0) {
                return 0.0f;
            }
            // The floor keeps log10 finite, so silence maps to -100 dB and clamps to 0.
            double rms = Math.max(1.0E-5d, Math.sqrt(sumSquares / count));
            return (float) Math.max(0.0d, Math.min(1.0d, ((Math.log10(rms) * 20.0d) + 46.0d) / 36.0d));
        }
        return 0.0f;
    }

    void setLevel(float level) {
        System.arraycopy(this.levels, 1, this.levels, 0, 16);
        this.levels[this.levels.length - 1] = Math.max(0.0f, Math.min(1.0f, level));
        postInvalidateOnAnimation();
    }

    void reset() {
        Arrays.fill(this.levels, 0.0f);
        Arrays.fill(this.smoothedLevels, 0.0f);
        invalidate();
    }

    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width <= 0.0f || height <= 0.0f) {
            return;
        }
        float slot = width / 17.0f;
        // Bar width is 42% of the slot, capped at 10% of the height, with a minimum of 2 pixels.
        float barWidth = Math.max(2.0f, Math.min(slot * 0.42f, 0.1f * height));
        float centerY = height / 2.0f;
        float maxHalfHeight = 0.38f * height;
        boolean easing = false;
        for (int i = 0; i < 17; i++) {
            float level = this.levels[i];
            // Each bar has a fixed weight of 0.62±0.38 from a sine of its index, varying heights
            // for the same level; 0.08 keeps idle bars visible.
            float target = 0.08f + (level * (((((float) Math.sin((i + 1) * 1.8f)) * 0.38f) + 0.62f)));
            float[] smoothed = this.smoothedLevels;
            // Each frame closes 27% of the remaining gap; redraws continue while any bar is more
            // than 0.006 from its target and the view is visible.
            smoothed[i] = smoothed[i] + ((target - smoothed[i]) * 0.27f);
            if (Math.abs(target - smoothed[i]) > 0.006f) {
                easing = true;
            }
            // Half-height is never below half the bar width, so a bar at rest draws as a dot.
            float halfHeight = Math.max(barWidth / 2.0f, smoothed[i] * maxHalfHeight);
            float centerX = (i + 0.5f) * slot;
            canvas.drawRoundRect(centerX - (barWidth / 2.0f), centerY - halfHeight, (barWidth / 2.0f) + centerX, centerY + halfHeight, barWidth / 2.0f, barWidth / 2.0f, this.paint);
        }
        if (easing && getVisibility() == View.VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
