package ai.welratec.typeless2;

import android.content.Context;
import android.view.inputmethod.InputConnection;

import java.util.List;

/**
 * Background step of recording preparation: snapshots the context, optionally opens an upload
 * stream, and always releases readyLatch so waiters are not left blocked.
 */
public final class SpeechSnapshotTask implements Runnable {
   public final RecordingPreparation session;
   public final InputConnection inputConnection;
   public final String tool;
   public final boolean flag;
   public final Context context;
   public final List words;

   public SpeechSnapshotTask(RecordingPreparation prepared, InputConnection input, String apiKey, boolean enabled, Context appContext, List list) {
      this.session = prepared;
      this.inputConnection = input;
      this.tool = apiKey;
      this.flag = enabled;
      this.context = appContext;
      this.words = list;
   }

   @Override
   public final void run() {
      RecordingPreparation prepared = this.session;
      InputConnection input = this.inputConnection;
      String apiKey = this.tool;
      boolean enabled = this.flag;
      Context context = this.context;
      List words = this.words;

      try {
         String contextText = SpeechContextStore.snapshot(input, apiKey);
         // Checked under the session lock so the context text is not stored after a cancel.
         synchronized(prepared) {
            if (prepared.cancelled) {
               return;
            }

            prepared.contextText = contextText;
         }

         AudioUploadStream stream;
         // The stream is built outside the lock, so cancel and overflow are checked again before
         // it is attached.
         if (enabled) {
            stream = new AudioUploadStream(context, apiKey, contextText, words);
         } else {
            stream = null;
         }

         synchronized(prepared) {
            // If the session was cancelled or overflowed meanwhile, the new stream is cancelled
            // rather than attached.
            if (!prepared.cancelled && !prepared.overflowed) {
               prepared.stream = stream;
               if (stream != null) {
                  // hand over the audio buffered before the stream was ready
                  byte[] prefix = prepared.pcmBuffer.toByteArray();
                  stream.offer(prefix, prefix.length);
               }

               // Also runs when uploads are disabled, so audio buffered so far is dropped in that
               // case.
               prepared.pcmBuffer.reset();
            } else if (stream != null) {
               stream.cancel();
            }
         }
      } catch (Exception e) {
         // failures are ignored; the latch is still released below
      } finally {
         prepared.readyLatch.countDown();
      }
   }
}
