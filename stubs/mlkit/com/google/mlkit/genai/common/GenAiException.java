// Plain stand-in for ML Kit GenAI (the on-device model service, not reachable here): only the members the app calls.
package com.google.mlkit.genai.common;

public class GenAiException extends Exception {
    private final int errorCode;

    public GenAiException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
