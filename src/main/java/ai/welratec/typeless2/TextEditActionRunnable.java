package ai.welratec.typeless2;

public final class TextEditActionRunnable implements Runnable {
  public final int kind;
  public final TextEditController outerRunnable;
  public TextEditActionRunnable(TextEditController outerRunnable, int kind) {
    this.kind = kind;
    this.outerRunnable = outerRunnable;
  }
  @Override
  public final void run() {
    // Kind 0 sends the AI instruction and kind 1 shows the AI input. Any other kind hides the raw
    // panel.
    switch (kind) {
    case 0: outerRunnable.sendAiInstruction(); break;
    case 1:
      outerRunnable.showAiInput();
      break;
    default:
      outerRunnable.hideRawPanel();
      break;
    }
  }
}
