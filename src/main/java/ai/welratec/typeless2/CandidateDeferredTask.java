/*
 * Runnable with two deferred jobs, chosen by constructor. Kind 0 calls confirmComposition on a
 * CandidateBarController with a reading and a timestamp. Kind 1 calls
 * TextEditController.runPendingSpeechRangeRefresh with a token and a LastSpeechSegment. run casts
 * owner and payload back according to kind.
 */
package ai.welratec.typeless2;

public final class CandidateDeferredTask implements Runnable {
   public final int kind;
   public final Object owner;
   public final Object payload;
   public final long time;

   public CandidateDeferredTask(CandidateBarController controller, String reading, long timestamp) {
      this.kind = 0;
      this.owner = controller;
      this.payload = reading;
      this.time = timestamp;
   }

   /**
    * The long token goes into time, the same field that holds the timestamp for kind 0.
    */
   public CandidateDeferredTask(TextEditController controller, long token, LastSpeechSegment segment) {
      this.kind = 1;
      this.owner = controller;
      this.time = token;
      this.payload = segment;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0: {
            ((CandidateBarController)this.owner).confirmComposition((String)this.payload, this.time);
            return;
         }
         default: {
            TextEditController.runPendingSpeechRangeRefresh((TextEditController)this.owner, this.time, (LastSpeechSegment)this.payload);
         }
      }
   }
}
