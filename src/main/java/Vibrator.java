import com.nokia.mid.ui.DeviceControl;

/**
 * Vibrates the phone while the effects setting is on.
 */

public class Vibrator
{
	/**
	 * Vibrates the phone, unless the effects are off.
	 * @param frequency the vibration frequency, 0 to 100.
	 * @param duration the vibration time in milliseconds.
	 */
	public static void vibrate(int frequency, int duration)
	{
		if (ScreenEffects.isEnabled())
			DeviceControl.startVibra(frequency, duration);
	}
}
