package ai.welratec.typeless2;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Marks a segment chip whose text the Lingxi rerank changed: an accent dot, ringed, top right. */
final class LingxiChipDot extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius, ring;
    private final int accent, surface;

    LingxiChipDot(float density, int accentColor, int surfaceColor) {
        radius = 3f * density;
        ring = 1.5f * density;
        accent = accentColor;
        surface = surfaceColor;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.right - radius - ring - radius, cy = bounds.top + bounds.height() / 4f;
        paint.setColor(surface);
        canvas.drawCircle(cx, cy, radius + ring, paint);
        paint.setColor(accent);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }

    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
