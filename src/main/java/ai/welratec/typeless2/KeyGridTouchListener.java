/*
 * Touch listener for KeyGridBuilder keys whose constructor picks one of two handlers and packs
 * that handler's extra arguments into shared fields. The enter form stores the connection array in
 * payload and the time array in target; the flick form stores the symbol and the flick key there.
 * onTouch casts them back according to kind.
 */
package ai.welratec.typeless2;

import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.Button;

import java.io.Serializable;

public final class KeyGridTouchListener implements View.OnTouchListener {
    public final int kind;
    public final KeyGridBuilder builder;
    public final Serializable payload;
    public final Object target;

    public final Button button;
    public KeyGridTouchListener(KeyGridBuilder builder, InputConnection[] connections, long[] times, Button button) { this.kind = 0; this.builder = builder; this.payload = connections; this.target = times; this.button = button; }
    public KeyGridTouchListener(KeyGridBuilder builder, Button button, String symbol, VectorKeyButton flickKey) { this.kind = 1; this.builder = builder; this.button = button; this.payload = symbol; this.target = flickKey; }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.kind) {
            case 0:
                // Returns the handler's result, which tells Android whether this touch was
                // consumed.
                return KeyGridBuilder.handleEnterTouch(this.builder, (InputConnection[])this.payload, (long[])this.target, this.button, view, motionEvent);
            default:
                return KeyGridBuilder.handleFlickTouch(this.builder, this.button, (String)this.payload, (VectorKeyButton)this.target, view, motionEvent);
        }
    }
}
