/*
 * One click handler for three TypingReviewPanel buttons, chosen by mode. Mode 0 toggles the
 * payload display, mode 1 moves logIndex back one, and any other mode moves it forward one. Each
 * case clears lastKey and renders again.
 */
package ai.welratec.typeless2;

import android.view.View;

public final class ReviewPanelClickListener implements View.OnClickListener{public final TypingReviewPanel panel;
    public final int mode;
public ReviewPanelClickListener(TypingReviewPanel panel,int mode){this.mode=mode;this.panel=panel;}
@Override public void onClick(View view){
                if(mode==0){panel.showPayload^=true;panel.lastKey="";panel.render();}
                else if(mode==1){panel.logIndex--;panel.lastKey="";panel.render();}
                else{panel.logIndex++;panel.lastKey="";panel.render();}
            }
}
