package ai.welratec.typeless2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.Arrays;

/**
 * Shows the last 17 levels as rounded bars, newest on the right, eased toward their targets over
 * frames.
 */
final class AudioWaveformView extends View {
    private final Paint paint = new Paint(1);
    private final float[] levels = new float[17];
    private final float[] smoothedLevels = new float[17];

    AudioWaveformView(Context context, int i) {
        super(context);
        this.paint.setColor(i);
        setContentDescription("麥克風音量波形");
        setImportantForAccessibility(1);
    }

    /**
     * Reads 16-bit little-endian samples and uses every fourth one. The byte count is rounded down
     * to even. RMS is floored at 1e-5 so the log stays finite. -46 dBFS maps to 0 and -10 dBFS
     * maps to 1. For example, an RMS of 0.1 gives -20 dB, so (-20+46)/36 ≈ 0.72.
     */
    static float levelFromPcm(byte[] bArr, int i) {
        if (bArr != null && i >= 2) {
            int min2 = Math.min(i, bArr.length) & (-2);
            double d = 0.0d;
            int i3 = 0;
            for (int i4 = 0; i4 < min2; i4 += 8) {
                double s = ((short) ((bArr[i4] & 255) | (bArr[i4 + 1] << 8))) / 32768.0d;
                d += s * s;
                i3++;
            }
            if (i3 == 0) {
                return 0.0f;
            }
            double rms = Math.max(1.0E-5d, Math.sqrt(d / i3));
            return (float) Math.max(0.0d, Math.min(1.0d, ((Math.log10(rms) * 20.0d) + 46.0d) / 36.0d));
        }
        return 0.0f;
    }

    void setLevel(float f) {
        // Shifts the history left by one and puts the clamped new level at the end.
        System.arraycopy(this.levels, 1, this.levels, 0, 16);
        float[] fArr = this.levels;
        fArr[fArr.length - 1] = Math.max(0.0f, Math.min(1.0f, f));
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
        float f = width / 17.0f;
        // Bar width is 42% of a slot, capped at 10% of the height, never under 2 px.
        float max = Math.max(2.0f, Math.min(f * 0.42f, 0.1f * height));
        float f2 = height / 2.0f;
        float f3 = 0.38f * height;
        boolean z = false;
        for (int i = 0; i < 17; i++) {
            float f4 = this.levels[i];
            // Each bar gets a fixed factor of 0.62±0.38 from its index, so equal levels still draw
            // uneven bars. 0.08 keeps a baseline at silence.
            float sin = 0.08f + (f4 * (((((float) Math.sin((i + 1) * 1.8f)) * 0.38f) + 0.62f)));
            float[] fArr = this.smoothedLevels;
            // Moves 27% of the remaining gap each frame.
            fArr[i] = fArr[i] + ((sin - fArr[i]) * 0.27f);
            if (Math.abs(sin - fArr[i]) > 0.006f) {
                z = true;
            }
            // Half-height is at least half the width, so a quiet bar draws as a dot.
            float max2 = Math.max(max / 2.0f, fArr[i] * f3);
            float f5 = (i + 0.5f) * f;
            canvas.drawRoundRect(f5 - (max / 2.0f), f2 - max2, (max / 2.0f) + f5, f2 + max2, max / 2.0f, max / 2.0f, this.paint);
        }
        // Redraws continue only while a bar is still easing and the view is VISIBLE.
        if (z && getVisibility() == 0) {
            postInvalidateOnAnimation();
        }
    }
}
