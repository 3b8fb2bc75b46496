/*
 * Holds one transcription reply and builds it from the service's JSON with strict checks. parse
 * rejects the reply unless text is a non-blank string of at most 32768 characters and
 * schema_version is exactly 1. Bad optional fields are dropped rather than rejected.
 */
package ai.welratec.typeless2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class DictationResult {
    final String text;
    final String rawText;
    final String requestId;
    final List<String> lexiconUsed;
    final String editorStatus;
    final String source;

    public DictationResult(String text, String raw, String requestId,
                            String editorStatus, String source, ArrayList<String> lexicon) {
        this.text = text;
        rawText = raw;
        this.requestId = requestId;
        // unmodifiableList wraps the list instead of copying it; parse passes a list that it alone
        // holds.
        lexiconUsed = Collections.unmodifiableList(lexicon);
        this.editorStatus = editorStatus;
        this.source = source;
    }

    public static DictationResult parse(JSONObject response) throws IOException {
        Object text = response.opt("text");
        if (!(text instanceof String) || ((String) text).trim().isEmpty()
                || ((String) text).length() > 32 * 1024)
            throw new IOException("服務沒有回傳有效文字。");
        if (response.optInt("schema_version", 0) != 1)
            throw new IOException("服務沒有回傳有效文字。");
        Object raw = response.opt("raw_text");
        // A raw_text that is missing, not a string or over the limit becomes null instead of
        // failing the parse.
        raw = raw instanceof String && ((String) raw).length() <= 32 * 1024 ? raw : null;
        ArrayList<String> terms = new ArrayList<>();
        JSONArray lexicon = response.optJSONArray("lexicon_used");
        // Keeps at most 100 distinct, non-empty terms of up to 80 characters each, in first-seen
        // order, and stops once 100 are kept. A missing or non-array lexicon_used gives an empty
        // list.
        for (int i = 0; lexicon != null && i < lexicon.length() && terms.size() < 100; i++) {
            Object term = lexicon.opt(i);
            if (term instanceof String && !((String) term).isEmpty() &&
                    ((String) term).length() <= 80 && terms.stream().noneMatch(((String) term)::equals))
                terms.add((String) term);
        }
        return new DictationResult((String) text, (String) raw,
                response.optString("request_id", ""), response.optString("editor_status", "unknown"),
                response.optString("source", "remote"), terms);
    }

    public boolean hasRaw() { return rawText != null && !rawText.isEmpty(); }
}
