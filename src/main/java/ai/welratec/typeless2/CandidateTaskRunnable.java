/*
 * Runnable for two deferred actions, chosen by constructor. Kind 0 calls
 * CandidateBarController.insertCandidatePrediction with the stored timestamp, controller,
 * predicted text and context. Kind 1 calls DictationSession.showStatus with the session, token,
 * InputConnection and mapped text. Both kinds keep their long in time and a String in text, so run
 * needs kind only to choose the casts for owner and extra.
 */
package ai.welratec.typeless2;

import android.view.inputmethod.InputConnection;

public final class CandidateTaskRunnable implements Runnable {
   public final int kind;
   public final Object owner;
   public final String text;
   public final Object extra;
   public final long time;

   /**
    * The predicted argument is stored in text and context in extra. run passes them back to
    * insertCandidatePrediction as predicted, then context.
    */
   public CandidateTaskRunnable(long timestamp, CandidateBarController controller, String predicted, String context) {
      this.kind = 0;
      this.owner = controller;
      this.text = predicted;
      this.extra = context;
      this.time = timestamp;
   }

   /**
    * The session comes first and the token second, unlike the kind 0 constructor; the
    * InputConnection is kept in extra.
    */
   public CandidateTaskRunnable(DictationSession session, long token, InputConnection input, String mappedText) {
      this.kind = 1;
      this.owner = session;
      this.time = token;
      this.extra = input;
      this.text = mappedText;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0: {
            CandidateBarController controller = (CandidateBarController)this.owner;
            String context = (String)this.extra;
            long timestamp = this.time;
            // The static helper takes the timestamp before the controller, the same order as the
            // kind 0 constructor.
            CandidateBarController.insertCandidatePrediction(timestamp, controller, this.text, context);
            return;
         }
         default: {
            DictationSession session = (DictationSession)this.owner;
            InputConnection input = (InputConnection)this.extra;
            String mappedText = this.text;
            long timestamp = this.time;
            DictationSession.showStatus(session, timestamp, input, mappedText);
         }
      }
   }
}
