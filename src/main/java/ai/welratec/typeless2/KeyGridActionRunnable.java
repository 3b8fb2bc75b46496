/*
 * Wraps a KeyGridBuilder key action as a Runnable so it can be stored or posted, with kind
 * choosing among eleven actions. Kinds 0 to 9 each map to one action, such as inserting a period,
 * backspace, shift, space, the Bopomofo tone key or enter.
 */
package ai.welratec.typeless2;

public final class KeyGridActionRunnable implements Runnable {
  public final int            kind;
  public final KeyGridBuilder builder;
  public KeyGridActionRunnable(KeyGridBuilder builder, int kind) {
    this.kind = kind;
    this.builder = builder;
  }
  @Override
  public final void run() {
    switch (kind) {
    case 0:
      KeyGridBuilder.insertPeriod(builder);
      break;
    case 1:
      builder.backspace();
      break;
    case 2:
      KeyGridBuilder.handleShiftTap(builder);
      break;
    case 3:
      KeyGridBuilder.toggleMoreSymbols(builder);
      break;
    case 4:
      KeyGridBuilder.switchToEnglish(builder);
      break;
    case 5:
      KeyGridBuilder.switchToSymbols(builder);
      break;
    case 6:
      builder.space();
      break;
    case 7:
      KeyGridBuilder.processBopomofoToneKey(builder);
      break;
    case 8:
      KeyGridBuilder.toggleMorePunctuation(builder);
      break;
    case 9:
      builder.enter();
      break;
    // Any kind of 10 or above, and any negative kind, calls returnFromPunctuation.
    default:
      KeyGridBuilder.returnFromPunctuation(builder);
      break;
    }
  }
}
