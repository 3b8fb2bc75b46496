/*
 * Tracks which view of a reading panel is showing: a non-empty canonical means one item is open,
 * and empty means the multi-item list. The list's scroll offset is saved by open and returned by
 * back. Grid and fitTextSize are static layout helpers.
 */
package ai.welratec.typeless2;

final class ReadingPanelState {
    String canonical = "";
    int multiScrollY;

    public static final class Grid {
        final int columns;
        final int cellSize;
        final int backWidth;
        final int pinnedCount;

        /**
         * Example: width 1000, minCellWidth 300 and pinned 5 give columns 3, cellSize 333,
         * minimumPinned 2, backWidth 1000 - 1*333 = 667 and pinnedCount min(5, 1) = 1.
         */
        public Grid(int width, int minCellWidth, int pinned) {
            width = Math.max(1, width);
            columns = Math.max(1, width / Math.max(1, minCellWidth));
            cellSize = width / columns;
            int minimumPinned = Math.min(2, columns);
            backWidth = width - (columns - minimumPinned) * cellSize;
            pinnedCount = Math.min(Math.max(0, pinned), columns - minimumPinned);
        }
    }

    public boolean isSingle() { return !canonical.isEmpty(); }

    public void open(String nextCanonical, int currentScrollY) {
        // The scroll offset is saved only when leaving the list. Opening one item from another
        // keeps the list's position.
        if (!isSingle()) multiScrollY = Math.max(0, currentScrollY);
        canonical = nextCanonical;
    }

    public int back() {
        canonical = "";
        return multiScrollY;
    }

    public void reset() {
        canonical = "";
        multiScrollY = 0;
    }

    public static float fitTextSize(float textSize, float requiredWidth, float availableWidth) {
        if (requiredWidth <= availableWidth || requiredWidth <= 0f) return textSize;
        // Scales down in proportion, keeping a half-unit margin. Example: size 20, required 200,
        // available 100 gives 99.5*20/200 = 9.95.
        return Math.max(0f, availableWidth - 0.5f) * textSize / requiredWidth;
    }
}
