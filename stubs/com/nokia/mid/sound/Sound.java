package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's Sound API, the phone's tone player: a device.  It keeps
 * the tune's data and whether it is playing, and plays no audio.
 */

public class Sound
{
	/**
	 * The tune's data.
	 */
	private byte[] data;

	/**
	 * Whether the tune is playing.
	 */
	private boolean playing;

	/**
	 * Creates a sound from tune data.
	 * @param data the tune's data.
	 * @param type the data's format.
	 */
	public Sound(byte[] data, int type)
	{
		this.data = data;
	}

	/**
	 * Starts playing the tune.
	 * @param loop how many times to play it, 0 for ever.
	 */
	public void play(int loop)
	{
		playing = true;
	}

	/**
	 * Stops the tune.
	 */
	public void stop()
	{
		playing = false;
	}
}
