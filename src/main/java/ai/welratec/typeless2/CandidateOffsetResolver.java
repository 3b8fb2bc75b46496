/*
 * Looks up localized strings through the host service and computes the offset from a touch point
 * to the nearest candidate target, with the behavior chosen by the integer kind fixed at
 * construction. Both methods cast the one held view to a different type, so an instance only works
 * for the calls that match the view's real type. For offset, kind 0 treats the view as a grid,
 * kind 1 as a list scanned by vertical distance, and every other kind as a scroll container.
 */
package ai.welratec.typeless2;

import android.view.KeyEvent;
import android.view.View;

// Scoped handler for resource lookups and nearest-gap geometry.
public final class CandidateOffsetResolver
        implements CandidateGapTouchRouter.Resolver, RemoteSpeechStatus.Strings {
    /**
     * Kind used when an instance only serves string lookups through get; in offset it falls into
     * the default branch.
     */
    public static final int KIND_RESOURCES = 3;

    private final KeyEvent.Callback mView;

    private final int mKind;

    /**
     * The view must be castable to what later calls expect: VoiceImeService for get, and for
     * offset a Grid, ReadingList or Scroll depending on kind.
     */
    public CandidateOffsetResolver(KeyEvent.Callback view, int kind) {
        mKind = kind;
        mView = view;
    }

    @Override
    public String get(int resource, Object[] arguments) {
        return ((VoiceImeService) mView).getString(
                resource,
                arguments);
    }

    @Override
    public float[] offset(float x, float y) {
        // Returns null when the point lies outside the view or no target qualifies; otherwise a
        // two-element {dx, dy} shift from the touch point to the target.
        switch (mKind) {
            case 0: {
                CandidateGapTouchRouter.Grid grid =
                        (CandidateGapTouchRouter.Grid) mView;
                if (x < 0.0F || x >= grid.getWidth()
                        || y < 0.0F || y >= grid.getHeight()) {
                    return null;
                }
                CandidateGapTouchRouter.Nearest nearest =
                        new CandidateGapTouchRouter.Nearest(x, y);
                grid.findNearestChild(grid, nearest);
                return nearest.found
                        ? new float[]{nearest.x - x, nearest.y - y}
                        : null;
            }
            case 1: {
                CandidateGapTouchRouter.ReadingList list =
                        (CandidateGapTouchRouter.ReadingList) mView;
                float bestDistance = Float.POSITIVE_INFINITY;
                float bestY = y;
                for (int index = 0;
                     index < list.getChildCount();
                     index++) {
                    View child = list.getChildAt(index);
                    // Hidden, disabled or zero-height children can never be snapped to.
                    if (!child.isShown()
                            || !child.isEnabled()
                            || child.getHeight() <= 0) continue;
                    // A touch already inside an eligible child needs no correction, so the whole
                    // lookup returns null rather than moving it.
                    if (y >= child.getTop()
                            && y < child.getBottom()) {
                        return null;
                    }
                    // The candidate y for this child comes from CandidateTouchGeometry.inside over
                    // its top-bottom span; because the comparison below is strict, a tie keeps the
                    // earlier child.
                    float value = CandidateTouchGeometry.inside(
                            y,
                            child.getTop(),
                            child.getBottom());
                    float distance = Math.abs(value - y);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        bestY = value;
                    }
                }
                // Only a vertical shift is produced; if no child qualified, bestDistance is still
                // infinite and the result is null.
                return bestDistance < Float.POSITIVE_INFINITY
                        ? new float[]{0.0F, bestY - y}
                        : null;
            }
            default: {
                CandidateGapTouchRouter.Scroll scroll =
                        (CandidateGapTouchRouter.Scroll) mView;
                // Same bounds rule as kind 0: x and y must lie in [0, width) and [0, height).
                if (y < 0.0F || y >= scroll.getHeight()
                        || x >= scroll.getWidth() || x < 0.0F) {
                    return null;
                }
                CandidateGapTouchRouter.Nearest nearest =
                        new CandidateGapTouchRouter.Nearest(x, y);
                scroll.findNearestChild(scroll, nearest);
                return nearest.found
                        ? new float[]{nearest.x - x, nearest.y - y}
                        : null;
            }
        }
    }
}
