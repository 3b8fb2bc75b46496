/*
 * Wraps TextEditController actions as Runnables: kind 0 sends the AI instruction, kind 1 shows the
 * AI input, and any other kind hides the raw panel.
 */
package ai.welratec.typeless2;

public final class TextEditActionRunnable implements Runnable {
  public final int kind;
  public final TextEditController controller;
  public TextEditActionRunnable(TextEditController controller, int kind) {
    this.kind = kind;
    this.controller = controller;
  }
  @Override
  public final void run() {
    switch (kind) {
    case 0: controller.sendAiInstruction(); break;
    case 1:
      controller.showAiInput();
      break;
    default:
      controller.hideRawPanel();
      break;
    }
  }
}
