/*
 * Predicate whose variant selects one of four tests on an untyped argument; callers must pass the
 * type that variant expects, or the cast throws ClassCastException.
 */
package ai.welratec.typeless2;

import java.util.function.Predicate;

public final class SwitchPredicate implements Predicate
{
	public final int variant;
	
	public SwitchPredicate(int variant)
	{
		this.variant = variant;
	}
	
	@Override
	public final boolean test(Object t)
	{
		switch(variant)
		{
		case 0:
			return !((TypingCorrectionBuffer.Pair)t).before.equals(((TypingCorrectionBuffer.Pair)t).after);
		case 1:
			return (LexiconReviewCoordinator.isUnchangedPair((TypingCorrectionBuffer.Pair)t));
		case 2:
			// Matches spans whose length is zero or negative.
			return ((TypingCorrectionBuffer.Span)t).length <= 0;
		default:
			return "debug".equals((String)t);
		}
	}
}
