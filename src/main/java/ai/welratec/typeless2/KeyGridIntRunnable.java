package ai.welratec.typeless2;

public final class KeyGridIntRunnable implements Runnable {
  public final int    kind;
  public final Object target;
  public final int    value;
  public KeyGridIntRunnable(Object target, int value, int kind) {
    this.kind = kind;
    this.target = target;
    this.value = value;
  }
  @Override
  public final void run() {
    // Kind 0 passes value to a KeyGridBuilder. Any other kind treats target as a DebugPage.
    switch (kind) {
    case 0:
      KeyGridBuilder.processKey((KeyGridBuilder) target, value);
      break;
    default:
      DebugPage.selectOption(
          (DebugPage) target, value
      );
      break;
    }
  }
}
