/*
 * Routes each touch on a key button to one KeyGridBuilder handler picked by kind: 0 delete, 1
 * space, and any other value the immediate handler, passing builder, button, view and event
 * through.
 */
package ai.welratec.typeless2;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public final class KeyTouchListener implements View.OnTouchListener {
    public final int kind;
    public final KeyGridBuilder builder;
    public final Button button;
    public KeyTouchListener(KeyGridBuilder builder, Button button, int kind) { this.kind = kind; this.builder = builder; this.button = button; }
    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // The return value is the handler's, so each handler decides whether the event is
        // consumed.
        return (switch (this.kind) {
            case 0 -> KeyGridBuilder.handleDeleteTouch(this.builder, this.button, view, motionEvent);
            case 1 -> KeyGridBuilder.handleSpaceTouch(this.builder, this.button, view, motionEvent);
            default -> KeyGridBuilder.handleImmediateTouch(this.builder, this.button, view, motionEvent);
        });
    }
}
