// Plain stand-in for ML Kit GenAI (the on-device model service, not reachable here): only the members the app calls.
package com.google.mlkit.genai.common;

public interface DownloadCallback {
    void onDownloadStarted(long bytesToDownload);

    void onDownloadProgress(long totalBytesDownloaded);

    void onDownloadFailed(GenAiException error);

    default void onDownloadCompleted() {}
}
