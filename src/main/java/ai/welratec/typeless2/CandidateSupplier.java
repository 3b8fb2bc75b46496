/*
 * Supplier that computes a reading only when get is called. Kind 0 reads it from a
 * ZhuyinCandidateGroups.Choice through choiceReading. Any other kind reads it from a
 * BopomofoEngine.Candidate through candidateReading.
 */
package ai.welratec.typeless2;

import java.util.function.Supplier;

public final class CandidateSupplier implements Supplier {
   public final int kind;
   public final Object source;

   public CandidateSupplier(int kind, Object source) {
      this.kind = kind;
      this.source = source;
   }

   @Override
   public final Object get() {
      switch (this.kind) {
         case 0: {
            return CandidateBarController.choiceReading((ZhuyinCandidateGroups.Choice)this.source);
         }
         default: {
            return CandidateBarController.candidateReading((BopomofoEngine.Candidate)this.source);
         }
      }
   }
}
