/*
 * Runnable that, when it runs, calls controller.chooseSegment for the span from start to end with
 * a text, a reading and a time. The two constructors load the shared fields differently, and run
 * uses kind to unpack them. Kind 0 passes its String fields straight through. Kind 1 takes the
 * committed text from a BopomofoEngine.Candidate.
 */
package ai.welratec.typeless2;

public final class CandidateCommitTask implements Runnable {
   public final int kind;
   public final CandidateBarController controller;
   public final int start;
   public final int end;
   public final String text;
   /**
    * Typed as Object because kind 0 stores a String here and kind 1 stores a
    * BopomofoEngine.Candidate.
    */
   public final Object candidate;
   public final long time;

   /**
    * In this kind, text is handed to chooseSegment as its reading argument.
    */
   public CandidateCommitTask(CandidateBarController controller, int start, int end, BopomofoEngine.Candidate candidate, String text, long time) {
      this.kind = 1;
      this.controller = controller;
      this.start = start;
      this.end = end;
      this.candidate = candidate;
      this.text = text;
      this.time = time;
   }

   /**
    * Here text stays the text and candidate holds the reading string passed to
    * chooseSegment.
    */
   public CandidateCommitTask(CandidateBarController controller, int start, int end, String text, String candidate, long time) {
      this.kind = 0;
      this.controller = controller;
      this.start = start;
      this.end = end;
      this.text = text;
      this.candidate = candidate;
      this.time = time;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0: {
            String reading = (String)this.candidate;
            long now = this.time;
            this.controller.chooseSegment(this.start, this.end, this.text, reading, now);
            return;
         }
         default: {
            // candidate.text is read when run executes, not at construction, so the commit uses
            // whatever that field holds at that moment.
            BopomofoEngine.Candidate candidate = (BopomofoEngine.Candidate)this.candidate;
            String reading = this.text;
            long now = this.time;
            this.controller.chooseSegment(this.start, this.end, candidate.text, reading, now);
         }
      }
   }
}
