package ai.welratec.typeless2;

/**
 * Tracks one finger on a key. It stays a tap near the press, becomes the flick symbol after an
 * upward move past the threshold, and types nothing when it slides off the key any other way.
 */
final class KeyFlick {
    enum Choice { NONE, TAP, SYMBOL }

    final float downX, downY;
    private final int keyWidth, keyHeight;
    private final float threshold;
    Choice choice = Choice.TAP;

    KeyFlick(float downX, float downY, int keyWidth, int keyHeight, float density, int touchSlop) {
        this.downX = downX;
        this.downY = downY;
        this.keyWidth = keyWidth;
        this.keyHeight = keyHeight;
        threshold = Math.max(touchSlop, 16f * density);
    }

    void move(float x, float y) {
        float dx = x - downX, dy = y - downY;
        if (-dy >= threshold && -dy > Math.abs(dx)) choice = Choice.SYMBOL;
        else if (x < 0 || x >= keyWidth || y >= keyHeight) choice = Choice.NONE;
        else choice = Choice.TAP;
    }
}
