// Plain stand-in for ML Kit GenAI (the on-device model service, not reachable here): only the members the app calls.
package com.google.mlkit.genai.prompt;

public final class GenerateContentRequest {
    private final TextPart text;
    private final Integer maxOutputTokens;

    private GenerateContentRequest(TextPart text, Integer maxOutputTokens) {
        this.text = text;
        this.maxOutputTokens = maxOutputTokens;
    }

    public TextPart getText() {
        return text;
    }

    public Integer getMaxOutputTokens() {
        return maxOutputTokens;
    }

    public static final class Builder {
        private final TextPart text;
        private Integer maxOutputTokens;

        public Builder(TextPart text) {
            this.text = text;
        }

        // The stand-in answers deterministically, so the temperature is accepted and not used.
        public Builder setTemperature(Float temperature) {
            return this;
        }

        public Builder setMaxOutputTokens(Integer maxOutputTokens) {
            this.maxOutputTokens = maxOutputTokens;
            return this;
        }

        public GenerateContentRequest build() {
            return new GenerateContentRequest(text, maxOutputTokens);
        }
    }
}
