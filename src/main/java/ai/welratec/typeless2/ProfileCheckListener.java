/*
 * Forwards checkbox changes to ProfilePage. Kind 0 casts target to a Button and passes it, with
 * the new checked state, to setButtonEnabled, and any other kind reports the analysis toggle to
 * the page.
 */
package ai.welratec.typeless2;

import android.widget.Button;
import android.widget.CompoundButton;

public final class ProfileCheckListener implements CompoundButton.OnCheckedChangeListener {
  public final int        kind;
  public final Object     target;
  public ProfileCheckListener(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }
  @Override
  public final void onCheckedChanged(CompoundButton button, boolean checked) {
    switch (kind) {
    case 0:
      ProfilePage.setButtonEnabled((Button) target, button, checked);
      break;
    default:
      ProfilePage.onAnalysisToggled(
          (ProfilePage) target, button, checked
      );
      break;
    }
  }
}
