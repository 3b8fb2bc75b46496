// Plain stand-in for ML Kit GenAI (the on-device model service, not reachable here): only the members the app calls.
package com.google.mlkit.genai.prompt;

public final class TextPart {
    private final String text;

    public TextPart(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
