package ai.welratec.typeless2;

import java.util.function.IntConsumer;

/** Appends code points, turning any space into ' ' and dropping control, format and surrogate characters. */
public final class TextCleaner implements IntConsumer
{
	public final StringBuilder builder;
	
	public TextCleaner(StringBuilder builder)
	{
		this.builder = builder;
	}
	
	@Override
	public final void accept(int codePoint)
	{
		// Whitespace is checked first, so tabs and newlines become spaces instead of being dropped
		// as control characters.
		if(Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint))
			builder.append(' ');
		else if(!Character.isISOControl(codePoint) && Character.getType(codePoint) != Character.FORMAT && Character.getType(codePoint) != Character.SURROGATE)
			builder.appendCodePoint(codePoint);
	}
}
