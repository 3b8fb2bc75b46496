/*
 * Shared click listener; the constructor used fixes kind and the role. Kind 0 passes a candidate
 * button click, with its Runnable, to CandidateBarController.onCandidateClick. Kind 1 passes a
 * mode button click, with its KeyboardMode, to VoiceImeService.clickMode. owner and payload are
 * stored as Object and cast back in onClick, so their types must match the kind.
 */
package ai.welratec.typeless2;

import android.view.View;
import android.widget.Button;

public final class CandidateButtonListener implements View.OnClickListener {
   public final int kind;
   public final Object owner;
   public final Button button;
   public final Object payload;

   public CandidateButtonListener(CandidateBarController controller, Button candidateButton, Runnable task) {
      this.kind = 0;
      this.owner = controller;
      this.button = candidateButton;
      this.payload = task;
   }

   public CandidateButtonListener(VoiceImeService service, VoiceImeService.KeyboardMode mode, Button modeButton) {
      this.kind = 1;
      this.owner = service;
      this.payload = mode;
      this.button = modeButton;
   }

   @Override
   public final void onClick(View view) {
      switch (this.kind) {
         case 0: {
            // These casts hold only because the first constructor sets kind 0 together with a
            // controller and a Runnable.
            CandidateBarController controller = (CandidateBarController)this.owner;
            Runnable task = (Runnable)this.payload;
            CandidateBarController.onCandidateClick(controller, this.button, task, view);
            return;
         }
         default: {
            VoiceImeService service = (VoiceImeService)this.owner;
            VoiceImeService.KeyboardMode mode = (VoiceImeService.KeyboardMode)this.payload;
            VoiceImeService.clickMode(service, mode, this.button, view);
         }
      }
   }
}
