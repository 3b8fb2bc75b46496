package ai.welratec.typeless2;

import android.util.Log;

import java.util.function.Consumer;

/** Logs an OPUS_ENCODER_FALLBACK warning for the given batch. */
public final class FallbackLogConsumer implements Consumer {

  public FallbackLogConsumer() {}

  @Override
  public void accept(Object batch) {
    Log.w("TingKeyRecognition", "OPUS_ENCODER_FALLBACK batch " + ((String) batch));
  }
}
