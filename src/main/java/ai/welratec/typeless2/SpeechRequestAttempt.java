/*
 * Speech endpoint attempt that runs once for each route it is given, with two behaviours chosen by
 * constructor. Kind 0 records the route in a one-element RemoteSpeechStatus holder and notifies an
 * optional listener. It then posts the JSON body to the route base plus path. On HTTP 200 it
 * merges the response JSON into the status and notifies again. Kind 1 delegates to
 * TranscriptionClient.Call.selfHostedBatch with the audio, headers, lexicon, scope, metadata and
 * route. The holder array lets the caller read the latest status after the attempt.
 */
package ai.welratec.typeless2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class SpeechRequestAttempt implements SpeechEndpoints.Attempt {
   public final int kind;
   public final Object first;
   public final Object second;
   public final HashMap headers;
   public final Object third;
   public final Object fourth;
   public final JSONObject body;

   /**
    * holder needs at least one element; each run reads holder[0] and replaces it.
    */
   public SpeechRequestAttempt(RemoteSpeechStatus[] holder, Consumer listener, Network.Request request, String path, JSONObject payload, HashMap headers) {
      this.kind = 0;
      this.first = holder;
      this.second = listener;
      this.third = request;
      this.fourth = path;
      this.body = payload;
      this.headers = headers;
   }

   /**
    * metadata is stored in body and lexicon in third.
    */
   public SpeechRequestAttempt(TranscriptionClient.Call call, DictationAudio.Encoded audio, HashMap headers, List lexicon, TranscriptionClient.Call.SpeechScope scope, JSONObject metadata) {
      this.kind = 1;
      this.first = call;
      this.second = audio;
      this.headers = headers;
      this.third = lexicon;
      this.fourth = scope;
      this.body = metadata;
   }

   @Override
   public final Network.Response run(SpeechEndpoints.Route route) throws IOException {
      switch (this.kind) {
         case 0: {
            RemoteSpeechStatus[] holder = (RemoteSpeechStatus[])this.first;
            Consumer listener = (Consumer)this.second;
            Network.Request request = (Network.Request)this.third;
            String path = (String)this.fourth;
            // The status is updated with null-built fields before the post, so the listener learns
            // which route is being tried even if the post then throws.
            RemoteSpeechStatus status = holder[0];
            RemoteSpeechStatus.Fields fields = new RemoteSpeechStatus.Fields(null);
            holder[0] = status.update(route, fields);
            if (listener != null) {
               listener.accept(holder[0]);
            }

            String url = TextConcatKt.appendBoth(new StringBuilder(), route.base, path);
            String contentType = "application/json";
            byte[] bodyBytes = this.body.toString().getBytes(StandardCharsets.UTF_8);
            Network.Response response = request.post(url, contentType, bodyBytes, this.headers);
            // Only a 200 response triggers the second update; any other code leaves the holder at
            // the route-only update.
            if (response.status == 200) {
               holder[0] = holder[0].update(route, new RemoteSpeechStatus.Fields(response.json));
               if (listener != null) {
                  listener.accept(holder[0]);
               }
            }

            // The response is returned whatever its status code, so the caller sees failures as
            // well as successes.
            return response;
         }
         default: {
            TranscriptionClient.Call call = (TranscriptionClient.Call)this.first;
            DictationAudio.Encoded audio = (DictationAudio.Encoded)this.second;
            List lexicon = (List)this.third;
            TranscriptionClient.Call.SpeechScope scope = (TranscriptionClient.Call.SpeechScope)this.fourth;
            return TranscriptionClient.Call.selfHostedBatch(call, audio, this.headers, lexicon, scope, this.body, route);
         }
      }
   }
}
