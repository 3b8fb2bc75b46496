/*
 * Supplies the current wall-clock time in milliseconds since the Unix epoch.
 */
package ai.welratec.typeless2;

import java.util.function.LongSupplier;

public final class CurrentTimeSupplier implements LongSupplier
{
	@Override
	public final long getAsLong()
	{
		return System.currentTimeMillis();
	}
}
