package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's UI API DeviceControl: the phone's vibrator, a device.
 * It has no motor to run; it keeps when the last vibration ends.
 */

public class DeviceControl
{
	/**
	 * The time, in milliseconds, at which the last vibration ends.
	 */
	private static long vibraEnd;

	/**
	 * Starts the vibrator.
	 * @param freq the vibration frequency, 0 to 100.
	 * @param duration the vibration time in milliseconds.
	 */
	public static void startVibra(int freq, long duration)
	{
		vibraEnd = System.currentTimeMillis() + duration;
	}
}
