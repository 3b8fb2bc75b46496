package ai.welratec.typeless2;

import android.content.Context;

/** Stores the bigram ranking preference. */
final class BigramSettings
{
	
	/** True when bigram ranking is enabled; on by default. */
	public static boolean enabled(Context context)
	{
		// BuildConfig.BIGRAM_ENABLED is the default until the user sets a value.
		return context.getSharedPreferences("bigram_ranking", Context.MODE_PRIVATE).getBoolean("enabled", BuildConfig.BIGRAM_ENABLED);
	}
	
	public static void setEnabled(Context context, boolean enabled)
	{
		// apply() writes asynchronously, but enabled() sees the new value at once.
		context.getSharedPreferences("bigram_ranking", Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply();
	}
}
