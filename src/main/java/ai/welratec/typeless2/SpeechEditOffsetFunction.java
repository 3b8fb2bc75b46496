/*
 * ToIntFunction that reads one int offset from its argument, chosen by kind. Kind 0 returns a
 * SpeechAlternatives.Edit start, kind 1 its end, and any other kind a TypingCorrectionBuffer.Unit
 * start. The argument is cast, so it must match the kind.
 */
package ai.welratec.typeless2;

import java.util.function.ToIntFunction;

public final class SpeechEditOffsetFunction implements ToIntFunction {
   public final int kind;

   public SpeechEditOffsetFunction(int kind) {
      this.kind = kind;
   }

   @Override
   public final int applyAsInt(Object value) {
      switch (this.kind) {
         case 0: {
            return ((SpeechAlternatives.Edit)value).start;
         }
         case 1: {
            return ((SpeechAlternatives.Edit)value).end;
         }
         default: {
            return ((TypingCorrectionBuffer.Unit)value).start;
         }
      }
   }
}
