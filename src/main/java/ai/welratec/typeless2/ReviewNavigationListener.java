/*
 * Click handler for the typing review panel's previous and next buttons: it selects the
 * neighbouring review in the captured list by id, clears lastKey and re-renders the panel.
 * position is the index shown when the listener was created, so get throws if the button is
 * clicked with no neighbour in that direction.
 */
package ai.welratec.typeless2;

import android.view.View;

import java.util.List;

public final class ReviewNavigationListener implements View.OnClickListener {
    public final int direction;

    public final TypingReviewPanel panel;
    public final List<TypingCorrectionBuffer.Review> reviews;
    public final int position;

    public ReviewNavigationListener(TypingReviewPanel panel, List<TypingCorrectionBuffer.Review> reviews, int position, int direction) {
        this.direction = direction;
        this.panel = panel;
        this.reviews = reviews;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        // Direction 0 moves to the previous review, any other value to the next one.
        switch (direction) {
            case 0:
                panel.lastReviewId = reviews.get(position - 1).id;
                panel.lastKey = "";
                panel.render();
                break;
            default:
                panel.lastReviewId = reviews.get(position + 1).id;
                panel.lastKey = "";
                panel.render();
                break;
        }
    }
}
