// Plain stand-in for ML Kit GenAI (the on-device model service, not reachable here): only the members the app calls.
package com.google.mlkit.genai.prompt;

public final class Generation {
    public static final Generation INSTANCE = new Generation();

    private Generation() {}

    public GenerativeModel getClient() {
        return new GenerativeModel();
    }
}
