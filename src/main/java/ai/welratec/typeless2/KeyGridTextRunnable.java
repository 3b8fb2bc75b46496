/*
 * Defers a text insertion into a KeyGridBuilder, or the end of lexicon typing in a
 * LexiconReviewCoordinator, carrying a string and a flag. Kind 0 inserts an English key, kind 1
 * inserts manual text, and any other kind finishes typing the lexicon.
 */
package ai.welratec.typeless2;

public final class KeyGridTextRunnable implements Runnable {
  public final int          kind;
  public final String       text;
  public final boolean      flag;
  public final Object       target;
  /**
   * This constructor always builds kind 1, the manual-text insertion.
   */
  public KeyGridTextRunnable(KeyGridBuilder target, String text, boolean flag) {
    this.kind = 1;
    this.target = target;
    this.text = text;
    this.flag = flag;
  }
  /**
   * Takes the flag before the text, unlike the three-argument constructor.
   */
  public KeyGridTextRunnable(Object target, boolean flag, String text, int kind) {
    this.kind = kind;
    this.target = target;
    this.flag = flag;
    this.text = text;
  }
  @Override
  public final void run() {
    switch (kind) {
    case 0:
      KeyGridBuilder.insertEnglishKey(
          (KeyGridBuilder) target, text, flag
      );
      break;
    case 1:
      KeyGridBuilder.insertManualText(
          (KeyGridBuilder) target, text, flag
      );
      break;
    default:
      // The coordinator method receives the flag first and the text second.
      LexiconReviewCoordinator.finishTypingLexicon(
          (LexiconReviewCoordinator) target, flag, text
      );
      break;
    }
  }
}
