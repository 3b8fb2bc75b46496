/*
 * Click listener that passes the clicked view, with a stored argument, to one static handler: kind
 * 0 calls MainActivity.navigateFromRowFor with the argument as a String, and any other kind calls
 * VoiceImeService.runCompactMenuAction with it as a Runnable.
 */
package ai.welratec.typeless2;

import android.content.ContextWrapper;
import android.view.View;

public final class ImeClickListener implements View.OnClickListener {
    public final int kind;
    public final ContextWrapper context;
    public final Object argument;
    /**
     * The context and argument must suit the kind's casts, or onClick throws ClassCastException.
     */
    public ImeClickListener(ContextWrapper context, Object argument, int kind) {
        this.kind = kind;
        this.context = context;
        this.argument = argument;
    }
    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0 -> MainActivity.navigateFromRowFor((MainActivity)context, (String)argument, view);
            default -> VoiceImeService.runCompactMenuAction((VoiceImeService)context, (Runnable)argument, view);
        }
    }
}
