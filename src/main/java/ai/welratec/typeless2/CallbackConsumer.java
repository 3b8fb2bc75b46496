/*
 * Adapts one Consumer to four callbacks chosen by kind, casting target and the accepted value to
 * the types that kind expects. Kind 0 logs an encoder-fallback diagnostic for an
 * AudioUploadStream, kind 1 relays a remote speech status to a call, kind 2 forwards a touch event
 * to the candidate bar, and any other kind logs an Opus fallback with target as a Context.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.view.MotionEvent;

import java.util.function.Consumer;

public final class CallbackConsumer implements Consumer {
  public final int    kind;
  public final Object target;
  public CallbackConsumer(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }
  @Override
  public final void accept(Object value) {
    switch (kind) {
    case 0:
      // The value must be a String and is logged after the "websocket " prefix, so "timeout"
      // becomes "websocket timeout".
      RecognitionDiagnostics.record(
          ((AudioUploadStream) target).appContext, "OPUS_ENCODER_FALLBACK", "websocket " + (
              String) value
      );
      break;
    case 1:
      TranscriptionClient.Call.relayRemoteStatus(
          (TranscriptionClient.Call) target, (RemoteSpeechStatus) value
      );
      break;
    case 2:
      ((CandidateBarController) target).onStripTouch(
          (MotionEvent) value
      );
      break;
    default:
      TranscriptionClient.Call.logOpusFallback(
          (Context) target, (String) value
      );
      break;
    }
  }
}
