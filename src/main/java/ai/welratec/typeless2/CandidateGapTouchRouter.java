/*
 * Redirects touches that land in gaps between candidate views onto the nearest tappable target, so
 * that a near-miss still hits a button. Each container's dispatchTouchEvent calls map, which on
 * every down or pointer-down asks a resolver for the offset from the touch to the closest target
 * and stores it by pointer id. Later events for that pointer are shifted by the same offset in a
 * copied MotionEvent. finish must run after dispatch: it recycles the copy and drops offsets when
 * pointers lift or the gesture ends. Scroll, Grid and ReadingList differ only in how their
 * resolvers choose the nearest target.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.function.Consumer;

final class CandidateGapTouchRouter {
    /** Offsets per pointer id that move a touch landing in a gap onto the nearest target. */
    public final SparseArray<float[]> pointerOffsets = new SparseArray<>();

    /**
     * Returns the {dx, dy} that moves the point onto a target, or null when there is no target.
     */
    public interface Resolver {
        float[] offset(float x, float y);
    }

    /** Returns the event itself, or a shifted copy when any pointer has a recorded offset. */
    public MotionEvent map(MotionEvent event, Resolver resolver) {
        int action = event.getActionMasked();
        // A new gesture begins, so offsets left over from the previous gesture's pointers are
        // dropped before a new one is recorded.
        if (action == MotionEvent.ACTION_DOWN) pointerOffsets.clear();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int index = event.getActionIndex();
            float[] offset = resolver.offset(event.getX(index), event.getY(index));
            // A zero offset means the touch is already on a target; it is not stored, so that
            // pointer passes through unchanged.
            if (offset != null && (offset[0] != 0 || offset[1] != 0)) {
                pointerOffsets.put(event.getPointerId(index), offset);
            }
        }
        int count = event.getPointerCount();
        boolean routed = false;
        // A copy is needed only when some pointer in this event has an offset; otherwise the
        // original is returned, and finish leaves it alone.
        for (int i = 0; i < count; i++) {
            if (pointerOffsets.get(event.getPointerId(i)) != null) {
                routed = true;
                break;
            }
        }
        if (!routed) return event;
        MotionEvent.PointerProperties[] properties =
                new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coordinates = new MotionEvent.PointerCoords[count];
        // Every pointer is rebuilt and only those with an offset are moved; pointer 0 at (40, 12)
        // with offset (5, -2) is delivered at (45, 10).
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            coordinates[i] = new MotionEvent.PointerCoords();
            event.getPointerProperties(i, properties[i]);
            event.getPointerCoords(i, coordinates[i]);
            float[] offset = pointerOffsets.get(event.getPointerId(i));
            if (offset != null) {
                coordinates[i].x += offset[0];
                coordinates[i].y += offset[1];
            }
        }
        // The copy keeps the source's action, times, state and flags; it is owned by the caller
        // and must be passed to finish to be recycled.
        return MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(),
                count, properties, coordinates, event.getMetaState(),
                event.getButtonState(), event.getXPrecision(), event.getYPrecision(),
                event.getDeviceId(), event.getEdgeFlags(), event.getSource(), event.getFlags());
    }

    /**
     * Recycles only a copy made by map, since the original event belongs to the caller.
     */
    public void finish(MotionEvent original, MotionEvent mapped) {
        if (mapped != original) mapped.recycle();
        int action = original.getActionMasked();
        // When the gesture ends, every offset is cleared; when a single pointer lifts, only its
        // own entry is removed, so the remaining pointers keep being shifted.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_OUTSIDE) {
            pointerOffsets.clear();
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            pointerOffsets.remove(original.getPointerId(original.getActionIndex()));
        }
    }

    public static class Scroll extends HorizontalScrollView {
        /**
         * Optional hook that receives each raw event before any routing is done.
         */
        Consumer<MotionEvent> touchObserver;
        public final CandidateGapTouchRouter router = new CandidateGapTouchRouter();

        public Scroll(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (touchObserver != null) touchObserver.accept(event);
            MotionEvent routed = router.map(event, (x, y) -> offsetToNearest(this, x, y));
            // The finally block recycles the copy and updates the offsets even when dispatch
            // throws.
            try {
                return super.dispatchTouchEvent(routed);
            } finally {
                router.finish(event, routed);
            }
        }

        /**
         * Searches the whole view tree below this view and returns the shift from the touch to the
         * closest point on the best button, or null when no button is visible.
         */
        private static float[] offsetToNearest(Scroll host, float x, float y) {
            Nearest nearest = new Nearest(x, y);
            host.findNearestChild(host, nearest);
            return nearest.found ? new float[] { nearest.x - x, nearest.y - y } : null;
        }

        /** Finds the visible button closest to the touch, clipped to the scrolled viewport. */
        public final void findNearestChild(ViewGroup parent, Nearest nearest) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                // Hidden or disabled views are neither treated as targets nor searched into.
                if (!child.isShown() || !child.isEnabled()) continue;
                if (child instanceof Button) {
                    Rect bounds = new Rect();
                    child.getDrawingRect(bounds);
                    // Maps the child's bounds into this view's coordinates and then subtracts the
                    // scroll position, so they match touch coordinates, which are relative to the
                    // visible viewport.
                    offsetDescendantRectToMyCoords(child, bounds);
                    bounds.offset(-getScrollX(), -getScrollY());
                    // intersect both tests against the visible area and clips to it, so buttons
                    // scrolled fully off screen are skipped and a partly visible button is
                    // measured by its visible part only.
                    if (bounds.intersect(0, 0, getWidth(), getHeight())) {
                        float distance = CandidateTouchGeometry.distanceSquared(nearest.originalX,
                                nearest.originalY, bounds.left, bounds.top, bounds.right, bounds.bottom);
                        // The strict comparison keeps the earliest child when several targets are
                        // equally close.
                        if (distance < nearest.distance) {
                            nearest.distance = distance;
                            nearest.found = true;
                            // A point inside a target keeps its coordinates; a point outside is
                            // clamped half a pixel inside the nearest edge, so x = 105 against
                            // bounds 0 to 100 becomes 99.5.
                            nearest.x = distance == 0f ? nearest.originalX
                                    : CandidateTouchGeometry.inside(nearest.originalX,
                                    bounds.left, bounds.right);
                            nearest.y = distance == 0f ? nearest.originalY
                                    : CandidateTouchGeometry.inside(nearest.originalY,
                                    bounds.top, bounds.bottom);
                        }
                    }
                } else if (child instanceof ViewGroup) {
                    // Containers that are not buttons are searched recursively, with one Nearest
                    // shared across the whole tree.
                    findNearestChild((ViewGroup) child, nearest);
                }
            }
        }
    }

    /**
     * Vertical list in which a touch in a gap is moved onto the closest visible row.
     */
    public static final class ReadingList extends LinearLayout {
        public final CandidateGapTouchRouter router = new CandidateGapTouchRouter();

        public ReadingList(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            MotionEvent routed = router.map(event, (x, y) -> offsetToNearestRow(this, x, y));
            try {
                return super.dispatchTouchEvent(routed);
            } finally {
                router.finish(event, routed);
            }
        }

        /**
         * Looks only at direct children and compares the touch with each row's layout bounds; a
         * row only has to be shown, not enabled.
         */
        private static float[] offsetToNearestRow(ViewGroup parent, float x, float y) {
            Nearest nearest = new Nearest(x, y);
            for (int index = 0; index < parent.getChildCount(); index++) {
                View row = parent.getChildAt(index);
                if (!row.isShown()) continue;
                float distance = CandidateTouchGeometry.distanceSquared(x, y,
                        row.getLeft(), row.getTop(), row.getRight(), row.getBottom());
                if (distance < nearest.distance) {
                    nearest.distance = distance;
                    nearest.found = true;
                    nearest.x = distance == 0f ? x
                            : CandidateTouchGeometry.inside(x, row.getLeft(), row.getRight());
                    nearest.y = distance == 0f ? y
                            : CandidateTouchGeometry.inside(y, row.getTop(), row.getBottom());
                }
            }
            return nearest.found ? new float[] { nearest.x - x, nearest.y - y } : null;
        }
    }

    public static final class ReadingRow extends LinearLayout {
        public ReadingRow(Context context, Scroll scroll) {
            super(context);
        }
    }

    /**
     * Has no scroll adjustment or viewport clipping, and it also accepts any clickable view as a
     * target.
     */
    public static final class Grid extends LinearLayout {
        public final CandidateGapTouchRouter router = new CandidateGapTouchRouter();

        public Grid(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            MotionEvent routed =
                    router.map(event, (x, y) -> offsetToNearest(this, x, y));
            try {
                return super.dispatchTouchEvent(routed);
            } finally {
                router.finish(event, routed);
            }
        }

        private static float[] offsetToNearest(Grid host, float x, float y) {
            Nearest nearest = new Nearest(x, y);
            host.findNearestChild(host, nearest);
            return nearest.found ? new float[] { nearest.x - x, nearest.y - y } : null;
        }

        /** Finds the visible button or clickable view closest to the touch. */
        public final void findNearestChild(ViewGroup parent, Nearest nearest) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (!child.isShown() || !child.isEnabled()) continue;
                // A clickable view is itself a target, so a clickable container is measured as a
                // whole and its children are not searched.
                if (child instanceof Button || child.isClickable()) {
                    Rect bounds = new Rect();
                    child.getDrawingRect(bounds);
                    offsetDescendantRectToMyCoords(child, bounds);
                    float distance = CandidateTouchGeometry.distanceSquared(nearest.originalX, nearest.originalY,
                            bounds.left, bounds.top, bounds.right, bounds.bottom);
                    if (distance < nearest.distance) {
                        nearest.found = true;
                        nearest.distance = distance;
                        nearest.x = distance == 0f ? nearest.originalX
                                : CandidateTouchGeometry.inside(nearest.originalX, bounds.left, bounds.right);
                        nearest.y = distance == 0f ? nearest.originalY
                                : CandidateTouchGeometry.inside(nearest.originalY, bounds.top, bounds.bottom);
                    }
                } else if (child instanceof ViewGroup) {
                    findNearestChild((ViewGroup) child, nearest);
                }
            }
        }
    }

    /**
     * Search state shared through the recursion: the touch point, the best target point found so
     * far and its squared distance, which starts at infinity so that the first visible target is
     * taken.
     */
    public static final class Nearest {
        final float originalX;
        final float originalY;
        float x;
        float y;
        float distance = Float.POSITIVE_INFINITY;
        boolean found;

        public Nearest(float x, float y) {
            originalX = x;
            originalY = y;
        }
    }

}
