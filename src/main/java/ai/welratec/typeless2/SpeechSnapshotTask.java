/*
 * Background task that fills a shared RecordingPreparation. It takes a text snapshot through
 * SpeechContextStore and stores it. It can also open a live AudioUploadStream and pass that stream
 * the PCM buffered so far. Every write to preparation happens under its lock and is skipped once
 * it is cancelled. The ready latch is counted down in finally, so waiters are released after an
 * early return or any exception.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.view.inputmethod.InputConnection;

import java.util.List;

public final class SpeechSnapshotTask implements Runnable {
   public final RecordingPreparation preparation;
   public final InputConnection inputConnection;
   public final String fieldNamespace;
   public final boolean liveUpload;
   public final Context context;
   public final List vocabulary;

   public SpeechSnapshotTask(RecordingPreparation preparation, InputConnection inputConnection, String fieldNamespace, boolean liveUpload, Context context, List vocabulary) {
      this.preparation = preparation;
      this.inputConnection = inputConnection;
      this.fieldNamespace = fieldNamespace;
      this.liveUpload = liveUpload;
      this.context = context;
      this.vocabulary = vocabulary;
   }

   @Override
   public final void run() {
      try {
         String contextText = SpeechContextStore.snapshot(inputConnection, fieldNamespace);
         // The snapshot is taken outside the lock; the cancelled check is made under the lock, so
         // a cancel that lands during the snapshot is still seen.
         synchronized(preparation) {
            if (preparation.cancelled) {
               return;
            }

            preparation.contextText = contextText;
         }

         AudioUploadStream stream;
         // The stream is built outside the lock, so the preparation may be cancelled or overflow
         // meanwhile; the next block checks again.
         if (liveUpload) {
            stream = new AudioUploadStream(context, fieldNamespace, contextText, vocabulary);
         } else {
            stream = null;
         }

         synchronized(preparation) {
            if (!preparation.cancelled && !preparation.overflowed) {
               preparation.stream = stream;
               if (stream != null) {
                  // hand over the audio buffered before the stream was ready
                  byte[] prefix = preparation.pcmBuffer.toByteArray();
                  stream.offer(prefix, prefix.length);
               }

               // The buffer is cleared even when liveUpload is false, so the buffered PCM is then
               // discarded.
               preparation.pcmBuffer.reset();
            } else if (stream != null) {
               stream.cancel();
            }
         }
      } catch (Exception e) {
         // failures are ignored; the latch is still released below
      } finally {
         preparation.readyLatch.countDown();
      }
   }
}
