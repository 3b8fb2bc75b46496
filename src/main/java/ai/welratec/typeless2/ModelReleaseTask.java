/*
 * A Runnable that calls LingxiNative.releaseModel when its action code is 0 and does nothing for
 * any other code.
 */
package ai.welratec.typeless2;

public final class ModelReleaseTask implements Runnable {
    public final int action;

    public ModelReleaseTask(int action) {
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 0 -> LingxiNative.releaseModel();
            default -> {
            }
        }
    }
}
