/*
 * Supplies the default implementations behind three interfaces: a new native Opus encoder on each
 * create call, WebSockets opened on the upload client chosen for a route, and model runs passed
 * straight to LingxiNative. It keeps no state of its own.
 */
package ai.welratec.typeless2;

import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public final class SpeechBackendFactory implements DictationAudio.Factory,
  AudioUploadStream.Connector, LingxiController.Model {
  @Override
  public DictationAudio.Encoder create() {
    return new NativeOpus();
  }
  @Override
  public WebSocket open(SpeechEndpoints.Route route, Request request,
                        WebSocketListener listener) {
    // The route selects which client opens the socket.
    return SpeechEndpoints.uploadClient(route).newWebSocket(request, listener);
  }
  @Override public LingxiNative.Result run(long task, String context,
                                           LingxiLevel level) {
    return LingxiNative.run(task, context, level);
  }
}
