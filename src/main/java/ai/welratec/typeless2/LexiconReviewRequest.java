/*
 * Callback object that implements two interfaces, each using the two untyped fields differently.
 * As a gap-touch resolver, offset maps a point through CandidateBarController.mapOuterGapPoint,
 * with base as the ViewGroup. As a speech endpoint attempt, run posts the JSON held in base,
 * encoded as UTF-8, to the route's base URL plus the lexicon review path, with a bearer
 * Authorization header.
 */
package ai.welratec.typeless2;

import android.view.ViewGroup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public final class LexiconReviewRequest implements CandidateGapTouchRouter.Resolver, SpeechEndpoints.Attempt {
   public final Object attempt;
   public final Object base;

   public LexiconReviewRequest(Object attempt, Object base) {
      this.attempt = attempt;
      this.base = base;
   }

   @Override
   public float[] offset(float x, float y) {
      // This cast needs attempt to be a CandidateBarController, while run needs it to be a
      // Network.Request, so one instance can serve only one of the two roles.
      return CandidateBarController.mapOuterGapPoint((CandidateBarController)this.attempt, (ViewGroup)this.base, x, y);
   }

   @Override
   public Network.Response run(SpeechEndpoints.Route route) throws IOException {
      Network.Request request = (Network.Request)this.attempt;
      JSONObject payload = (JSONObject)this.base;
      String url = TextConcatKt.appendBoth(new StringBuilder(), route.base, "/v1/lexicon-review");
      String contentType = "application/json";
      byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
      Map<String, String> headers = Collections.singletonMap("Authorization", "Bearer " + "YOUR_API_TOKEN");
      return request.post(url, contentType, body, headers);
   }
}
