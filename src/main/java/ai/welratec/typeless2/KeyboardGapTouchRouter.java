package ai.welratec.typeless2;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Moves touches that land in the gaps of the key area onto the nearest key, in the keyboard root's
 * coordinates. Like CandidateGapTouchRouter, each pointer keeps the offset found at its down event.
 */
final class KeyboardGapTouchRouter {
    private final CandidateGapTouchRouter router = new CandidateGapTouchRouter();

    /** True when the point, moved onto its nearest key, lands on the given key. */
    public boolean targetsKey(float x, float y, ViewGroup root, View keyArea, Button key) {
        if (key == null || !key.isShown()) return false;
        float[] offset = offset(x, y, root, keyArea);
        if (offset != null) { x += offset[0]; y += offset[1]; }
        Rect bounds = bounds(root, key);
        return x >= bounds.left && x < bounds.right && y >= bounds.top && y < bounds.bottom;
    }

    /** Returns the event itself, or a shifted copy that the caller recycles. */
    public MotionEvent map(MotionEvent event, ViewGroup root, View keyArea) {
        return router.map(event, (x, y) -> offset(x, y, root, keyArea));
    }

    /** Drops the offsets of the pointers that went up; the event itself is not recycled. */
    public void finish(MotionEvent original) {
        router.finish(original, original);
    }

    private static float[] offset(float x, float y, ViewGroup root, View keyArea) {
        if (keyArea == null || !keyArea.isShown()) return null;
        Rect area = bounds(root, keyArea);
        if (!area.contains((int) x, (int) y)) return null;
        CandidateGapTouchRouter.Nearest nearest = new CandidateGapTouchRouter.Nearest(x, y);
        if (keyArea instanceof ViewGroup) findNearestKey(root, (ViewGroup) keyArea, nearest);
        return nearest.found ? new float[]{nearest.x - x, nearest.y - y} : null;
    }

    private static void findNearestKey(ViewGroup root, ViewGroup parent,
                                       CandidateGapTouchRouter.Nearest nearest) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!child.isShown() || !child.isEnabled()) continue;
            if (child instanceof Button) {
                Rect bounds = bounds(root, child);
                float distance = CandidateTouchGeometry.distanceSquared(nearest.originalX,
                        nearest.originalY, bounds.left, bounds.top, bounds.right, bounds.bottom);
                if (distance < nearest.distance) {
                    nearest.distance = distance;
                    nearest.found = true;
                    nearest.x = distance == 0f ? nearest.originalX
                            : CandidateTouchGeometry.inside(nearest.originalX, bounds.left, bounds.right);
                    nearest.y = distance == 0f ? nearest.originalY
                            : CandidateTouchGeometry.inside(nearest.originalY, bounds.top, bounds.bottom);
                }
            } else if (child instanceof ViewGroup) {
                findNearestKey(root, (ViewGroup) child, nearest);
            }
        }
    }

    private static Rect bounds(ViewGroup root, View view) {
        Rect bounds = new Rect();
        view.getDrawingRect(bounds);
        root.offsetDescendantRectToMyCoords(view, bounds);
        return bounds;
    }
}
