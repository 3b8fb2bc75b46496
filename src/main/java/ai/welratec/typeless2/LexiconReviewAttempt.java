/*
 * Sends one prepared JSON body by POST to a route's /v1/lexicon-review endpoint with the given
 * headers. When typingSent is set, it first receives the route label and the body decoded as
 * UTF-8. run can be called again with a different route, reusing the same body.
 */
package ai.welratec.typeless2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public final class LexiconReviewAttempt implements SpeechEndpoints.Attempt {
    public final LexiconReviewClient.TypingSent typingSent;

    public final byte[] body;

    public final HashMap headers;

    public LexiconReviewAttempt(LexiconReviewClient.TypingSent typingSent, byte[] body,
                                Network.Request request, HashMap headers) {
        this.typingSent = typingSent;
        this.body = body;
        this.request = request;
        this.headers = headers;
    }

    public final Network.Request request;

    @Override
    public Network.Response run(SpeechEndpoints.Route route) throws IOException {
        if (typingSent != null) typingSent.sent(route.label(),
                new String(body, StandardCharsets.UTF_8));

        return request.post(route.base + "/v1/lexicon-review", "application/json",
                body, headers);
    }
}
