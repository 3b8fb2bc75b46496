/*
 * Counts taps on a label and, on the tenth, sets the persistent debug flag in the debug_ui
 * preferences file.
 */
package ai.welratec.typeless2;

import android.content.Context;

/** Guards debug UI behind a taps-to-enable gesture. */
final class DebugMode
{
	/**
	 * Kept only in this instance and never persisted; it is reset to 0 once debug mode is turned
	 * on.
	 */
	public int tapCount;
	
	public static boolean enabled(Context context)
	{
		return context.getSharedPreferences("debug_ui", Context.MODE_PRIVATE).getBoolean("enabled", false);
	}
	
	public static void disable(Context context)
	{
		context.getSharedPreferences("debug_ui", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
	}
	
	public String tapVersion(Context context)
	{
		if(enabled(context))
			return context.getString(R.string.debug_enabled);
		++tapCount;
		if(tapCount >= 10)
		{
			context.getSharedPreferences("debug_ui", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).apply();
			tapCount = 0;
			return context.getString(R.string.debug_enabled);
		}
		// From the fifth tap on, returns how many taps remain; tap 7 shows 3, and earlier taps
		// return an empty string.
		return tapCount >= 5 ? context.getString(R.string.debug_remaining, 10 - tapCount) : "";
	}
}
