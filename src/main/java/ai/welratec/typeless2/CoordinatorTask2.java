/*
 * Wraps one LexiconReviewCoordinator action as a Runnable so it can be posted or scheduled,
 * choosing the action by the integer kind fixed at construction. Kinds 0 and 2 both finish the
 * typing review and differ only in the boolean passed; each kind from 1 to 11 maps to a single
 * action.
 */
package ai.welratec.typeless2;

/** Runs one coordinator action selected by kind. */
public final class CoordinatorTask2 implements Runnable {

    public final int kind;
    public final LexiconReviewCoordinator coordinator;

    public CoordinatorTask2(LexiconReviewCoordinator coordinator, int kind) {
        this.kind = kind;
        this.coordinator = coordinator;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                LexiconReviewCoordinator.finishTypingReview(coordinator, false);
                break;
            case 1:
                LexiconReviewCoordinator.notifyTypingUi(coordinator);
                break;
            case 2:
                LexiconReviewCoordinator.finishTypingReview(coordinator, true);
                break;
            case 3:
                LexiconReviewCoordinator.refreshTypingReview(coordinator);
                break;
            case 4:
                LexiconReviewCoordinator.storeTypingSnapshot(coordinator);
                break;
            case 5:
                LexiconReviewCoordinator.notifyTypingReviewActive(coordinator);
                break;
            case 6:
                LexiconReviewCoordinator.publishVoiceQueuedNotice(coordinator);
                break;
            case 7:
                LexiconReviewCoordinator.publishVoiceStaleNotice(coordinator);
                break;
            case 8:
                LexiconReviewCoordinator.publishVoiceFailedNotice(coordinator);
                break;
            case 9:
                LexiconReviewCoordinator.reviewHiddenFields(coordinator);
                break;
            case 10:
                coordinator.observeEditor();
                break;
            case 11:
                coordinator.submitChineseReview();
                break;
            // Any kind outside 0 to 11, negatives included, lands here, so an unrecognised value
            // submits a voice review instead of doing nothing.
            default:
                coordinator.submitVoiceReview();
                break;
        }
    }
}
