/*
 * Runnable that forwards to a static EnglishSuggestionController call chosen by mode: mode 0
 * publishes the controller's status text, and every other mode loads suggestions.
 */
package ai.welratec.typeless2;

public final class EnglishSuggestionRunnable implements Runnable {
    public final int mode;
    public final EnglishSuggestionController controller;
    public EnglishSuggestionRunnable(EnglishSuggestionController controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }
    public final void run() {
        switch (mode) {
            case 0:
                EnglishSuggestionController.publishStatusText(controller);
                return;
        }
        EnglishSuggestionController.loadSuggestions(controller);
    }
}
