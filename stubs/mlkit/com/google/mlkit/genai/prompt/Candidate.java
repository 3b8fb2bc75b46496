// Plain stand-in for ML Kit GenAI (the on-device model service, not reachable here): only the members the app calls.
package com.google.mlkit.genai.prompt;

public final class Candidate {
    private final String text;
    private final Integer finishReason;

    /** finishReason 0 = stopped normally, 1 = cut at the output token limit. */
    public Candidate(String text, Integer finishReason) {
        this.text = text;
        this.finishReason = finishReason;
    }

    public String getText() {
        return text;
    }

    public Integer getFinishReason() {
        return finishReason;
    }
}
