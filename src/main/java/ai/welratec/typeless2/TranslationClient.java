package ai.welratec.typeless2;

import java.io.IOException;
import java.util.function.Consumer;

import org.json.JSONException;

final class TranslationClient {
    public static String edit(String text,String instruction,
                       Network.Request request,Consumer<RemoteSpeechStatus>trace)
            throws IOException, JSONException{
        // An empty text is replaced by the instruction as the text sent.
        return SpeechBackend.edit(request,SpeechBackend.newRequestId(),
                text.isEmpty()?instruction:text,instruction,trace);
    }
}
