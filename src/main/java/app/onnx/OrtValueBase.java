package app.onnx;

import ai.onnxruntime.c_2;

/**
 * Being final, no subclass can replace this with a working toString.
 */
public abstract class OrtValueBase extends c_2 {
    // Always fails with a NullPointerException.
    @Override
    public final String toString() {
        throw null;
    }
}
