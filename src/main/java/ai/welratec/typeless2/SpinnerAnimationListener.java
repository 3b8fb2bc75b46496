/*
 * Each animator frame's float progress is mapped through SpinnerMotion to the owner button's arc
 * start and sweep, and the button is invalidated so it redraws with them.
 */
package ai.welratec.typeless2;

import android.animation.ValueAnimator;

/** Moves the spinner arc of its button along SpinnerMotion's profile. */
final class SpinnerAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    private final VectorKeyButton owner;

    SpinnerAnimationListener(VectorKeyButton owner) { this.owner = owner; }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator must produce Float values, or this cast throws.
        float progress = (Float) animation.getAnimatedValue();
        owner.spinnerStart = -90f + SpinnerMotion.rotation(progress);
        owner.spinnerSweepDegrees = SpinnerMotion.sweep(progress);
        owner.invalidate();
    }
}
