package ai.welratec.typeless2;

/**
 * Key and row geometry in px (text sizes in sp) for one usable width. Keys sit on a 10-column grid
 * of unit (availableWidth - 2 * outer + horizontalGap) / 10. The English page has one key row less
 * than the Zhuyin page; its larger row gap keeps the keyboard at the same height.
 */
final class KeyboardMetrics {
    final int availableWidth, outer, horizontalGap, keyHeight, bottomHeight;
    final int firstRowGap, rowGap, englishRowGap, bottomGap;
    final int toolbarHeight, toolbarButtonHeight, comfortBottom;
    final float cornerRadius;
    final float keyTextSp, englishTextSp, symbolTextSp, spaceTextSp, bottomTextSp;

    KeyboardMetrics(int availableWidth, int heightPixels, float density, boolean landscape) {
        this.availableWidth = availableWidth;
        outer = Math.round(4.5f * density);
        horizontalGap = Math.round(3f * density);
        // Landscape keeps the five key rows and the toolbar within about 60% of the screen height.
        keyHeight = landscape ? Math.min(Math.round(40f * density), heightPixels / 10)
                : Math.round(48f * density);
        bottomHeight = Math.round(keyHeight * 1.1f);
        firstRowGap = Math.round(4f * density);
        rowGap = Math.round(3f * density);
        englishRowGap = Math.round((keyHeight + 4f * rowGap) / 3f);
        bottomGap = horizontalGap;
        toolbarHeight = Math.round((landscape ? 40f : 48f) * density);
        toolbarButtonHeight = Math.round(toolbarHeight * 0.75f);
        comfortBottom = Math.round((landscape ? 2f : 10f) * density);
        cornerRadius = 6f * density;
        keyTextSp = landscape ? 18f : 20f;
        englishTextSp = landscape ? 20f : 22f;
        symbolTextSp = 15f;
        spaceTextSp = 14f;
        bottomTextSp = 18f;
    }

    /** Layout weight of a key spanning the columns, so weighted rows match the grid. */
    float keyWeight(float columns, int gap) {
        return columns * (availableWidth - 2f * outer + gap) / 10f - gap;
    }
}
