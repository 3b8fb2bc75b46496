/*
 * Click listener for candidate entries; the constructor sets one of two modes. Kind 0 passes text,
 * time and a BopomofoEngine.Segment to onSegmentClick. Kind 1 passes a token, text and a reading
 * string to commitEnglishCandidate. time holds either the timestamp or the token, and extra holds
 * whichever Segment or String that kind needs.
 */
package ai.welratec.typeless2;

import android.view.View;

public final class CandidateClickListener implements View.OnClickListener {
   public final int kind;
   public final CandidateBarController controller;
   public final String text;
   public final long time;
   public final Object extra;

   public CandidateClickListener(CandidateBarController controller, String text, long time, BopomofoEngine.Segment segment) {
      this.kind = 0;
      this.controller = controller;
      this.text = text;
      this.time = time;
      this.extra = segment;
   }

   /**
    * The long token comes first here, unlike the other constructor, and is stored in time.
    */
   public CandidateClickListener(long token, CandidateBarController controller, String text, String reading) {
      this.kind = 1;
      this.controller = controller;
      this.time = token;
      this.text = text;
      this.extra = reading;
   }

   @Override
   public final void onClick(View view) {
      switch (this.kind) {
         case 0: {
            BopomofoEngine.Segment segment = (BopomofoEngine.Segment)this.extra;
            CandidateBarController.onSegmentClick(this.controller, this.text, this.time, segment, view);
            return;
         }
         default: {
            String reading = (String)this.extra;
            CandidateBarController.commitEnglishCandidate(this.controller, this.time, this.text, reading, view);
         }
      }
   }
}
