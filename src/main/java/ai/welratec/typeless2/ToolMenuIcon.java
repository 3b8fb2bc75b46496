/*
 * Draws small stroked line icons for a tool menu as a Drawable, tracing each Kind on a 24-unit
 * square grid and scaling it to the bounds at draw time. The constructor fixes color, stroke style
 * and a square size. draw() picks shapes by kind and mostly adds them to one reused Path drawn at
 * the end, while KEYBOARD and SETTINGS also draw a rounded rectangle, points or circles directly.
 * setAlpha and setColorFilter change the shared Paint and request a redraw.
 */
package ai.welratec.typeless2;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class ToolMenuIcon extends Drawable {
    enum Kind {
        RAW, UNDO, REWRITE, PHRASES, KEYBOARD, SETTINGS, BACK, CLOSE
    }

    private final Kind kind;
    /**
     * Shared by every shape in the icon; the round caps also make drawPoint render as round dots.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    ToolMenuIcon(Kind kind, int color, int pixels) {
        this.kind = kind;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Measured in grid units because the canvas is scaled before drawing: a 48-pixel icon
        // (scale 2) gets strokes about 3.4 pixels wide.
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Starts with square bounds of the given size; draw() scales width and height separately,
        // so later non-square bounds stretch the icon.
        setBounds(0, 0, pixels, pixels);
    }

    @Override
    public void draw(Canvas canvas) {
        // save and restore keep the translate and scale from leaking into the caller's canvas.
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        // The path is reused across draws, so it must be cleared first or shapes from earlier
        // draws would accumulate.
        path.reset();
        switch (kind) {
            case RAW:
                // Page outline with a folded top-right corner and two text lines.
                path.moveTo(6, 2); path.lineTo(15, 2); path.lineTo(20, 7); path.lineTo(20, 22);
                path.lineTo(4, 22); path.lineTo(4, 2); path.close();
                path.moveTo(15, 2); path.lineTo(15, 7); path.lineTo(20, 7);
                path.moveTo(8, 12); path.lineTo(16, 12); path.moveTo(8, 16); path.lineTo(16, 16);
                break;
            case UNDO:
                // Left-pointing arrowhead, then a shaft that curves down and back into a tail.
                path.moveTo(8, 4); path.lineTo(3, 9); path.lineTo(8, 14);
                path.moveTo(3, 9); path.lineTo(14, 9);
                path.cubicTo(24, 9, 24, 21, 14, 21);
                path.lineTo(9, 21);
                break;
            case REWRITE:
                // Slanted pencil body with its tip at the lower left, a cross line near the top,
                // and a baseline.
                path.moveTo(4, 16); path.lineTo(16, 4); path.lineTo(20, 8); path.lineTo(8, 20);
                path.lineTo(3, 21); path.close();
                path.moveTo(13, 7); path.lineTo(17, 11); path.moveTo(13, 21); path.lineTo(21, 21);
                break;
            case PHRASES:
                // Speech bubble with a tail at the lower left and two quote marks inside.
                path.moveTo(5, 3); path.lineTo(19, 3); path.quadTo(22, 3, 22, 6);
                path.lineTo(22, 15); path.quadTo(22, 18, 19, 18); path.lineTo(10, 18);
                path.lineTo(4, 22); path.lineTo(4, 18); path.quadTo(2, 18, 2, 15);
                path.lineTo(2, 6); path.quadTo(2, 3, 5, 3);
                path.moveTo(8, 8); path.lineTo(7, 12); path.lineTo(10, 12); path.lineTo(10, 9);
                path.moveTo(15, 8); path.lineTo(14, 12); path.lineTo(17, 12); path.lineTo(17, 9);
                break;
            case KEYBOARD:
                // Direct draws use the same stroke paint, so the rectangle is outlined, not
                // filled.
                canvas.drawRoundRect(1, 5, 23, 20, 2, 2, paint);
                // Two rows (y 9 and 13) of four dots at x 5, 9, 13 and 17 stand for keys, and the
                // path adds a space bar.
                for (int y = 9; y <= 13; y += 4) for (int x = 5; x <= 19; x += 4) canvas.drawPoint(x, y, paint);
                path.moveTo(7, 17); path.lineTo(17, 17);
                break;
            case SETTINGS:
                // Three slider tracks, each with a gap left for its knob circle drawn below,
                // centered at x 9, 16 and 9.
                path.moveTo(3, 5); path.lineTo(6, 5); path.moveTo(12, 5); path.lineTo(21, 5);
                path.moveTo(3, 12); path.lineTo(13, 12); path.moveTo(19, 12); path.lineTo(21, 12);
                path.moveTo(3, 19); path.lineTo(6, 19); path.moveTo(12, 19); path.lineTo(21, 19);
                canvas.drawCircle(9, 5, 3, paint);
                canvas.drawCircle(16, 12, 3, paint);
                canvas.drawCircle(9, 19, 3, paint);
                break;
            case BACK:
                path.moveTo(15, 4); path.lineTo(7, 12); path.lineTo(15, 20);
                break;
            case CLOSE:
                path.moveTo(6, 6); path.lineTo(18, 18); path.moveTo(18, 6); path.lineTo(6, 18);
                break;
        }
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Anti-aliased strokes leave most of the bounds transparent, so the drawable reports
        // itself translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
