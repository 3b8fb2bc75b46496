package ai.welratec.typeless2;

/** Rotation and sweep profile for the spinner arc. */
final class SpinnerMotion {
    static final long DURATION_MS = 5400L;
    static final int CYCLES = 4;
    static final float MIN_SWEEP = 20f;
    static final float MAX_SWEEP = 270f;

    public static float smoothstep(float value) {
        value = Math.max(0f, Math.min(1f, value));
        return value * value * (3f - 2f * value);
    }

    /** Rotation in degrees: a steady 380° per cycle plus an eased 250° step in its second half. */
    public static float rotation(float progress) {
        // Each whole cycle adds 630°: progress 1 gives 380 + 250. The eased term is 0 through the
        // first half; progress 0.75 gives 285 + 125 = 410.
        float wholeTurn = (float) Math.floor(progress);
        float local = progress - wholeTurn;
        return 380f * progress + 250f * (wholeTurn + smoothstep(2f * local - 1f));
    }

    /** Start small, open to a wide arc, then shrink back for the next cycle. */
    public static float sweep(float progress) {
        // The first half opens from 20° to 270°, the second closes back; progress 0.5 gives 270.
        float cycleProgress = 2f * (progress - (float) Math.floor(progress));
        float opening = smoothstep(cycleProgress);
        float closing = smoothstep(cycleProgress - 1f);
        return MIN_SWEEP + (MAX_SWEEP - MIN_SWEEP) * (opening - closing);
    }
}
