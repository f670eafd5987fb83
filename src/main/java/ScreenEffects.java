/**
 * Holds the screen effects setting, which turns the vibration on and off.
 */

public class ScreenEffects
{
	/**
	 * Whether the effects are on.
	 */
	private static boolean enabled = true;

	/**
	 * Turns the effects back on, as they are on a first start.
	 */
	public static void reset()
	{
		enabled = true;
	}

	/**
	 * Turns the effects on or off.
	 * @param value whether the effects are on.
	 */
	public static void setEnabled(boolean value)
	{
		enabled = value;
	}

	/**
	 * Returns whether the effects are on.
	 * @return true if the effects are on.
	 */
	public static boolean isEnabled()
	{
		return enabled;
	}
}
