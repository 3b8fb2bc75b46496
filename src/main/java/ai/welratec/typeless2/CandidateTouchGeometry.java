package ai.welratec.typeless2;

final class CandidateTouchGeometry {
    public CandidateTouchGeometry() {}

    /** Squared distance from the point to the rectangle; zero when the point lies inside. */
    public static float distanceSquared(
            float x, float y, float left, float top, float right, float bottom) {
        // Each axis uses half-open bounds. Outside them, the distance runs to the clamped point.
        // Example: left 10, right 20 and x 5 give 5.5, squared 30.25.
        float horizontal = x >= left && x < right ? 0f : inside(x, left, right) - x;
        float vertical = y >= top && y < bottom ? 0f : inside(y, top, bottom) - y;
        return horizontal * horizontal + vertical * vertical;
    }

    /** Clamps the value to half a pixel inside the given bounds. */
    public static float inside(float value, float leftInclusive, float rightExclusive) {
        // The half-pixel margin keeps the point strictly inside [left, right). For spans narrower
        // than a pixel, max wins and gives left + 0.5.
        return Math.max(leftInclusive + 0.5f, Math.min(rightExclusive - 0.5f, value));
    }
}
