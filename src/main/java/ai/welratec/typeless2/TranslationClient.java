package ai.welratec.typeless2;

import java.io.IOException;
import java.util.function.Consumer;

import org.json.JSONException;

final class TranslationClient {
    public static String edit(String sentence,String targetLanguage,
                       Network.Request request,Consumer<RemoteSpeechStatus>trace)
            throws IOException, JSONException{
        // An empty sentence is replaced by the target language as the text sent.
        return SpeechBackend.edit(request,SpeechBackend.newRequestId(),
                sentence.isEmpty()?targetLanguage:sentence,targetLanguage,trace);
    }
}
