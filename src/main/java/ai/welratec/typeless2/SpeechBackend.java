package ai.welratec.typeless2;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/** Request ids and the AI edit request of the speech service. */
final class SpeechBackend {
    private SpeechBackend() {
    }

    /** The service echoes this id as request_id in its answer. */
    static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Sends text and an instruction to /v1/edit-text over the speech routes and returns the edited
     * text. The answer must carry the same request id.
     */
    static String edit(Network.Request request, String requestId, String text, String instruction,
                       Consumer<RemoteSpeechStatus> trace) throws IOException, JSONException {
        SpeechRequestLimits.encode(text, SpeechRequestLimits.EDIT_BYTES);
        if (instruction.length() > SpeechRequestLimits.AI_INSTRUCTION_CHARS) {
            throw new IOException("AI 指令超過 " + SpeechRequestLimits.AI_INSTRUCTION_CHARS + " 字，請縮短後再試。");
        }
        JSONObject payload = new JSONObject()
                .put("request_id", requestId)
                .put("text", text)
                .put("instruction", instruction);
        HashMap<String, String> headers = new HashMap<>(TranscriptionClient.selfHostedHeaders(request.context(), ""));
        headers.put("X-Speech-Request-ID", requestId);
        Network.Response response = SpeechEndpoints.route(request, new SpeechRequestAttempt(
                new RemoteSpeechStatus[]{new RemoteSpeechStatus()}, trace, request, "/v1/edit-text", payload, headers));
        if (response.status != 200) throw new IOException("AI 編輯暫時失敗（HTTP " + response.status + "）。");
        Object output = response.json.opt("text");
        if (!requestId.equals(response.json.optString("request_id")) || !(output instanceof String)
                || ((String) output).isEmpty() || ((String) output).length() > 32 * 1024) {
            throw new IOException("AI 沒有回傳有效文字。");
        }
        return (String) output;
    }
}
