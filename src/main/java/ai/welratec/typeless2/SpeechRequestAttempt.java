package ai.welratec.typeless2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * One attempt against a single route. Kind 0 posts a status request; kind 1 delegates to a
 * self-hosted batch call. Field meanings depend on kind.
 */
public final class SpeechRequestAttempt implements SpeechEndpoints.Attempt {
   public final int kind;
   public final Object first;
   public final Object second;
   public final HashMap headers;
   public final Object third;
   public final Object fourth;
   public final JSONObject body;

   /**
    * holder is a one-element array, so the latest status can be replaced in place and read by the
    * caller afterward.
    */
   public SpeechRequestAttempt(RemoteSpeechStatus[] holder, Consumer listener, Network.Request request, String path, JSONObject payload, HashMap auth) {
      this.kind = 0;
      this.first = holder;
      this.second = listener;
      this.third = request;
      this.fourth = path;
      this.body = payload;
      this.headers = auth;
   }

   /**
    * auth is stored in body and requestBody in third.
    */
   public SpeechRequestAttempt(TranscriptionClient.Call call, DictationAudio.Encoded request, HashMap headers, List requestBody, TranscriptionClient.Call.SpeechScope scope, JSONObject auth) {
      this.kind = 1;
      this.first = call;
      this.second = request;
      this.headers = headers;
      this.third = requestBody;
      this.fourth = scope;
      this.body = auth;
   }

   @Override
   public final Network.Response run(SpeechEndpoints.Route route) throws IOException {
      switch (this.kind) {
         case 0: {
            RemoteSpeechStatus[] holder = (RemoteSpeechStatus[])this.first;
            Consumer listener = (Consumer)this.second;
            Network.Request request = (Network.Request)this.third;
            String path = (String)this.fourth;
            // Status is updated with empty fields before posting, so the listener learns which
            // route is tried even when the post then fails.
            RemoteSpeechStatus status = holder[0];
            RemoteSpeechStatus.Fields fields = new RemoteSpeechStatus.Fields(null);
            holder[0] = status.update(route, fields);
            if (listener != null) {
               listener.accept(holder[0]);
            }

            // The path is appended to route.base verbatim.
            String url = TextConcatKt.appendBoth(new StringBuilder(), route.base, path);
            String contentType = "application/json";
            byte[] bodyBytes = this.body.toString().getBytes(StandardCharsets.UTF_8);
            Network.Response response = request.post(url, contentType, bodyBytes, this.headers);
            // Only a 200 reply updates the status from its JSON. Other replies are returned as is
            // and leave the pre-request status in place.
            if (response.status == 200) {
               RemoteSpeechStatus updated = holder[0].update(route, new RemoteSpeechStatus.Fields(response.json));
               holder[0] = updated;
               if (listener != null) {
                  listener.accept(holder[0]);
               }
            }

            return response;
         }
         default: {
            TranscriptionClient.Call call = (TranscriptionClient.Call)this.first;
            DictationAudio.Encoded request = (DictationAudio.Encoded)this.second;
            List requestBody = (List)this.third;
            TranscriptionClient.Call.SpeechScope scope = (TranscriptionClient.Call.SpeechScope)this.fourth;
            JSONObject auth = this.body;
            Network.Response response = TranscriptionClient.Call.selfHostedBatch(call, request, this.headers, requestBody, scope, auth, route);
            return response;
         }
      }
   }
}
