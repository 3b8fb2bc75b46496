/*
 * Runnable that calls one of three LexiconDialogs actions, chosen by mode at construction: 0 shows
 * pending words, 1 passes the dialogs to the static onLexiconAction, and any other mode shows
 * personal words.
 */
package ai.welratec.typeless2;

/** Runnable forwarders into the lexicon dialog screen. */
public final class LexiconDialogRunnable2 implements Runnable {

  public final LexiconDialogs dialogs;

  public final int mode;

  public LexiconDialogRunnable2(LexiconDialogs dialogs, int mode) {
    this.mode = mode;
    this.dialogs = dialogs;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0:
        dialogs.showPendingWords();
        break;
      case 1:
        LexiconDialogs.onLexiconAction(dialogs);
        break;
      default:
        dialogs.showPersonalWords();
        break;
    }
  }
}
