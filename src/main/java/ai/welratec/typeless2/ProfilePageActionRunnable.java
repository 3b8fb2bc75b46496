/*
 * Wraps four ProfilePage actions as Runnables: kind 0 opens the words page, kind 1 opens the
 * profile page, kind 2 starts editing, and any other kind shows the reset dialog.
 */
package ai.welratec.typeless2;

public final class ProfilePageActionRunnable implements Runnable {
  public final int          kind;
  public final ProfilePage  page;
  public ProfilePageActionRunnable(ProfilePage page, int kind) {
    this.kind = kind;
    this.page = page;
  }
  @Override
  public final void run() {
    switch (kind) {
    case 0: ProfilePage.openWordsPage(page); break;
    case 1: ProfilePage.openProfilePage(page);
      break;
    case 2: page.editProfile(); break;
    default: ProfilePage.showResetDialog(page);
      break;
    }
  }
}
