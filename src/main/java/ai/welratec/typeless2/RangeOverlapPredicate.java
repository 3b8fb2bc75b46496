/*
 * Tests whether a typed character's span [start, start + text length) overlaps this predicate's
 * half-open range.
 */
package ai.welratec.typeless2;

import java.util.function.Predicate;

/** Matches typed characters that overlap the range [rangeStart, rangeEnd). */
public final class RangeOverlapPredicate implements Predicate<TypingCorrectionBuffer.TypedCharacter>
{
	public final int variant;
	public final int rangeStart;
	public final int rangeEnd;
	
	public RangeOverlapPredicate(int rangeStart, int rangeEnd, int variant)
	{
		this.variant = variant;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
	}
	
	@Override
	public final boolean test(TypingCorrectionBuffer.TypedCharacter t)
	{
		switch (variant)
		{
			case 0:
			{
				// Spans that only touch do not count: range 3 to 5 against a one-character span at
				// 5 gives 5 > 5, which is false.
				return this.rangeStart < t.start + t.text.length() && this.rangeEnd > t.start;
			}
			default:
				return this.rangeStart < t.start + t.text.length() && this.rangeEnd > t.start;
		}
	}
}
