/*
 * Sets light system-bar appearance on a WindowInsetsController: the int passed in is the
 * appearance value, applied under a mask covering both bars in one method and the navigation bar
 * alone in the other.
 */
package ai.welratec.typeless2;

import android.view.WindowInsetsController;

public abstract class SystemBarStyle
{
	public static void setLightBars( WindowInsetsController controller, int brightness )
	{
		controller.setSystemBarsAppearance(
				brightness,
				WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
						| WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS );
	}

	public static void setLightNavBars( WindowInsetsController controller, int flags )
	{
		controller.setSystemBarsAppearance(
				flags,
				WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS );
	}
}
