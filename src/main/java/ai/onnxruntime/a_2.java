/*
 * Abstract OnnxValue base whose static initializer loads the native runtime, failing with
 * RuntimeException.
 */
package ai.onnxruntime;

import java.io.IOException;

public abstract class a_2 implements OnnxValue {
  static {
    try {
      OnnxRuntime.init();
    } catch (IOException e) {
      throw new RuntimeException("Failed to load onnx-runtime library", e);
    }
  }
}
