/*
 * Pairs a MainActivity with an integer action code so one Runnable type can carry any of nine
 * activity operations. The fields are fixed at construction, and each run performs the operation
 * chosen by the code. Most codes call a static helper that takes the activity; code 2 calls an
 * instance method instead.
 */
package ai.welratec.typeless2;

/** Runs one of the MainActivity actions, chosen by index. */
public final class MainActivityAction implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActivityAction(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Codes 0 through 8 each map to exactly one operation; any other value, negatives
        // included, finishes the activity.
        switch (action) {
        case 0:
            MainActivity.logoutFor(activity);
            break;
        case 1:
            MainActivity.renderVoiceReviewState(activity);
            break;
        case 2:
            activity.updateState();
            break;
        case 3:
            MainActivity.refreshProfileFor(activity);
            break;
        case 4:
            MainActivity.goBackFor(activity);
            break;
        case 5:
            MainActivity.beginLoginFor(activity);
            break;
        case 6:
            MainActivity.cancelLoginFor(activity);
            break;
        case 7:
            MainActivity.openDeviceLoginPageFor(activity);
            break;
        case 8:
            MainActivity.copyLoginCodeFor(activity);
            break;
        default:
            activity.finish();
            break;
        }
    }
}
