/*
 * Inserts a string, fixed when the runnable is built, into a KeyGridBuilder through insertManual
 * when run. Every kind takes the same path, so kind does not change the outcome.
 */
package ai.welratec.typeless2;

public final class KeyGridStringRunnable implements Runnable {
  public final int            kind;
  public final KeyGridBuilder builder;
  public final String         text;
  public KeyGridStringRunnable(KeyGridBuilder builder, String text, int kind) {
    this.kind = kind;
    this.builder = builder;
    this.text = text;
  }
  @Override
  public final void run() {
    switch (kind) {
    case 0:
      builder.insertManual(text);
      break;
    case 1:
      builder.insertManual(text);
      break;
    case 2:
      builder.insertManual(text);
      break;
    default:
      builder.insertManual(text);
      break;
    }
  }
}
