/*
 * A plain stand-in for the sign-in service (device-code OAuth), not part of the app. It serves
 * the usercode, token-polling and /oauth/token routes on 127.0.0.1 over TLS (StubTls) and points
 * the app at itself through the system property typeless2.auth.base, which must be set before the
 * app first uses OAuthClient (a value already set to 127.0.0.1 keeps its port). A code stays
 * pending until approve(userCode) is called; the tokens it issues are unsigned JWTs whose payload
 * carries the expiry and account id that AuthStore reads.
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONException;
import org.json.JSONObject;

public final class SignInServer {
    private static SignInServer running;

    /** Lifetime of the access tokens issued from now on. */
    public volatile long tokenSeconds = 3600;
    /** Refresh grants answered so far. */
    public volatile int refreshes;
    private final Map<String, String> pending = new ConcurrentHashMap<>();   // device_auth_id -> user code
    private final Map<String, Boolean> approved = new ConcurrentHashMap<>(); // user code -> approved
    private final Map<String, String> grants = new ConcurrentHashMap<>();    // authorization code -> verifier
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>(); // token -> account

    private SignInServer() {
    }

    /** Starts the service once per JVM and sets typeless2.auth.base to it. */
    public static synchronized SignInServer start() throws IOException {
        if (running == null) {
            URI set = URI.create(System.getProperty("typeless2.auth.base", "https://auth.invalid"));
            MockWebServer server = new MockWebServer();
            server.useHttps(StubTls.server().sslSocketFactory(), false);
            server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
            SignInServer service = new SignInServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    try {
                        return service.answer(request);
                    } catch (JSONException | RuntimeException e) {
                        return json(400, new JSONObject());
                    }
                }
            });
            server.start(InetAddress.getByName("127.0.0.1"), "127.0.0.1".equals(set.getHost()) ? set.getPort() : 0);
            System.setProperty("typeless2.auth.base", "https://127.0.0.1:" + server.getPort());
            running = service;
        }
        return running;
    }

    /** The user confirms the code on the sign-in page. */
    public void approve(String userCode) {
        approved.replace(userCode, true);
    }

    private MockResponse answer(RecordedRequest request) throws JSONException {
        if (!"POST".equals(request.getMethod())) return json(405, new JSONObject());
        String body = request.getBody().readUtf8();
        switch (String.valueOf(request.getPath())) {
            case "/api/accounts/deviceauth/usercode": {
                if (new JSONObject(body).optString("client_id").isEmpty()) return json(400, new JSONObject());
                String id = UUID.randomUUID().toString();
                String code = String.format("%04X-%04X", (int) (Math.random() * 0x10000), (int) (Math.random() * 0x10000));
                pending.put(id, code);
                approved.put(code, false);
                return json(200, new JSONObject().put("device_auth_id", id).put("user_code", code).put("interval", 1));
            }
            case "/api/accounts/deviceauth/token": {
                JSONObject poll = new JSONObject(body);
                String code = pending.get(poll.optString("device_auth_id"));
                if (code == null || !code.equals(poll.optString("user_code"))) return json(404, new JSONObject());
                if (!approved.get(code)) return json(403, new JSONObject().put("error", "authorization_pending"));
                // An approved code is used up by handing out its authorization code.
                pending.remove(poll.getString("device_auth_id"));
                approved.remove(code);
                String grant = UUID.randomUUID().toString();
                String verifier = UUID.randomUUID().toString();
                grants.put(grant, verifier);
                return json(200, new JSONObject().put("authorization_code", grant).put("code_verifier", verifier));
            }
            case "/oauth/token": {
                Map<String, String> form = body.trim().startsWith("{") ? fields(new JSONObject(body)) : form(body);
                String account;
                if ("authorization_code".equals(form.get("grant_type"))) {
                    String verifier = grants.remove(String.valueOf(form.get("code")));
                    if (verifier == null || !verifier.equals(form.get("code_verifier"))) {
                        return json(400, new JSONObject().put("error", "invalid_grant"));
                    }
                    account = "acct-" + UUID.randomUUID();
                } else if ("refresh_token".equals(form.get("grant_type"))) {
                    account = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
                    if (account == null) return json(401, new JSONObject().put("error", "invalid_grant"));
                    refreshes++;
                } else {
                    return json(400, new JSONObject().put("error", "unsupported_grant_type"));
                }
                String refresh = UUID.randomUUID().toString();
                refreshTokens.put(refresh, account);
                long exp = System.currentTimeMillis() / 1000 + tokenSeconds;
                return json(200, new JSONObject().put("access_token", jwt(account, exp))
                        .put("id_token", jwt(account, exp)).put("refresh_token", refresh)
                        .put("expires_in", tokenSeconds));
            }
            default:
                return json(404, new JSONObject());
        }
    }

    private static String jwt(String account, long exp) throws JSONException {
        JSONObject claims = new JSONObject().put("exp", exp).put("sub", account)
                .put("https://api.openai.com/auth", new JSONObject().put("chatgpt_account_id", account));
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static Map<String, String> fields(JSONObject body) {
        Map<String, String> fields = new HashMap<>();
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            fields.put(key, body.optString(key));
        }
        return fields;
    }

    private static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }
}
