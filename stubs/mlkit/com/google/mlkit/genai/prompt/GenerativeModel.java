// Plain stand-in for ML Kit GenAI (the on-device model service, not reachable here): only the members the app calls.
package com.google.mlkit.genai.prompt;

public final class GenerativeModel implements AutoCloseable {
    // The stand-in holds no model session, so there is nothing to release.
    @Override
    public void close() {}
}
