/*
 * Tests whether a TypingCorrectionBuffer entry is older than a cutoff by subtracting its timestamp
 * from the buffer's now(). The mode picks both the entry type to cast to and the cutoff.
 */
package ai.welratec.typeless2;

import java.util.function.Predicate;

/** Age-based expiry tests against the buffer's clock. */
public final class ExpiryPredicate implements Predicate {

  public final int mode;

  public final TypingCorrectionBuffer clock;

  public ExpiryPredicate(TypingCorrectionBuffer clock, int mode) {
    this.mode = mode;
    this.clock = clock;
  }

  @Override
  public boolean test(Object entry) {
    // 86400000 ms = 24 hours, 300000 ms = 5 minutes
    if (mode == 0) {
      return clock.now() - ((TypingCorrectionBuffer.Field) entry).updated > 86400000L;
    }
    if (mode == 1) {
      return clock.now() - ((TypingCorrectionBuffer.Verdict) entry).time > 300000L;
    }
    // Modes 1 and 2 both check Verdict entries against five minutes. Every mode other than 0, 1
    // and 2 treats the entry as a Message with a 24-hour cutoff.
    if (mode != 2) {
      return clock.now() - ((TypingCorrectionBuffer.Message) entry).time > 86400000L;
    }
    return clock.now() - ((TypingCorrectionBuffer.Verdict) entry).time > 300000L;
  }
}
