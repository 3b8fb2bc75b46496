// Plain stand-in for ML Kit GenAI (the on-device model service, AICore, not reachable here): only the members the
// app calls. The "model" starts downloadable (1), is downloading (2) while download() runs and is available (3)
// after it, for the whole process. Generation answers from the request alone: it takes the dictation out of the
// prompt (<dictation>…</dictation>) and does only what the prompt asks that is
// trivially derivable: it drops leading fillers when asked to remove 語助詞 and ends the sentence with "。" when
// asked for 標點. Output over maxOutputTokens (one token a character) is cut with finish reason 1.
package com.google.mlkit.genai.prompt.java;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.mlkit.genai.common.DownloadCallback;
import com.google.mlkit.genai.common.GenAiException;
import com.google.mlkit.genai.prompt.Candidate;
import com.google.mlkit.genai.prompt.GenerateContentRequest;
import com.google.mlkit.genai.prompt.GenerateContentResponse;
import com.google.mlkit.genai.prompt.GenerativeModel;

import java.util.Collections;
import java.util.concurrent.Executors;

public final class GenerativeModelFutures {
    private static final ListeningExecutorService SERVICE = MoreExecutors.listeningDecorator(
            Executors.newCachedThreadPool(new ThreadFactoryBuilder().setDaemon(true).build()));
    private static final long MODEL_BYTES = 8L * 1_048_576;
    private static volatile int status = 1;

    private final GenerativeModel model;

    private GenerativeModelFutures(GenerativeModel model) {
        this.model = model;
    }

    public static GenerativeModelFutures from(GenerativeModel model) {
        return new GenerativeModelFutures(model);
    }

    public GenerativeModel getGenerativeModel() {
        return model;
    }

    public ListenableFuture<Integer> checkStatus() {
        return SERVICE.submit(() -> status);
    }

    public ListenableFuture<String> getBaseModelName() {
        return SERVICE.submit(() -> {
            if (status != 3) throw new GenAiException("The model is not downloaded.", 8);
            return "on-device stand-in";
        });
    }

    /** Like the system service, the download goes on when the caller stops waiting. */
    public ListenableFuture<Void> download(DownloadCallback callback) {
        SettableFuture<Void> done = SettableFuture.create();
        SERVICE.execute(() -> {
            synchronized (GenerativeModelFutures.class) {
                if (status == 1) {
                    status = 2;
                    callback.onDownloadStarted(MODEL_BYTES);
                    for (long bytes = MODEL_BYTES / 4; bytes <= MODEL_BYTES; bytes += MODEL_BYTES / 4) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            status = 1;
                            callback.onDownloadFailed(new GenAiException("Download interrupted.", 501));
                            done.set(null);
                            return;
                        }
                        callback.onDownloadProgress(bytes);
                    }
                    status = 3;
                }
            }
            callback.onDownloadCompleted();
            done.set(null);
        });
        return done;
    }

    public ListenableFuture<GenerateContentResponse> generateContent(GenerateContentRequest request) {
        return SERVICE.submit(() -> {
            if (status != 3) throw new GenAiException("The model is not downloaded.", 8);
            String prompt = request.getText().getText();
            String text = dictation(prompt);
            if (prompt.contains("語助詞")) text = text.replaceFirst("^(嗯|呃|欸|啊|那個|就是)+", "");
            if (prompt.contains("標點") && !text.isEmpty() && "。！？.!?".indexOf(text.charAt(text.length() - 1)) < 0) {
                text += "。";
            }
            Integer limit = request.getMaxOutputTokens();
            int reason = 0;
            if (limit != null && text.length() > limit) {
                text = text.substring(0, limit);
                reason = 1;
            }
            return new GenerateContentResponse(Collections.singletonList(new Candidate(text, reason)));
        });
    }

    private static String dictation(String prompt) {
        int start = prompt.indexOf("<dictation>");
        int end = prompt.lastIndexOf("</dictation>");
        if (start >= 0 && end > start) return prompt.substring(start + "<dictation>".length(), end).trim();
        return prompt.trim();
    }
}
