import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

/**
 * Provides a helper class for managing all of the game sounds.
 */

public class SoundManager
{
	/**
	 * Sound starts enabled. setEnabled(false) silences playback; setEnabled(true) does not restart
	 * anything.
	 */
	private static boolean soundEnabled = true;
	private static Sound pickItemSound;
	private static Sound damageSound;
	private static Sound enemyDamageSound;
	private static Sound enemyDieSound;
	private static Sound gameOverSound;
	private static Sound titleSound;
	private static Sound bonusSound;
	private static Sound openSound;
	private static Sound storySound;
	private static Sound bossSound;
	private static Sound theEndSound;
	/**
	 * The most recently started sound; only this one is stopped by setEnabled(false) and
	 * stopSound.
	 */
	private static Sound currentSound = null;

	/**
	 * Reads the whole resource in buffer-sized chunks; read returns -1 at the end, which ends the
	 * loop. A missing resource makes the first read throw.
	 */
	public static Sound loadSound(MIDlet midlet, String filename, byte[] buffer)
	throws Exception
	{
		DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream(filename));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int count;
		while ((count = dis.read(buffer)) > 0)
			bytes.write(buffer, 0, count);
		byte[] soundarray = bytes.toByteArray();
		Sound sound = new Sound(soundarray, 1);
		dis.close();
		return sound;
	}

	/**
	 * Creates the sound instances needed to play the various sounds used
	 * within the game.
	 * @param midlet the main MIDlet instance, used to load the sound files.
	 */

	public static void loadSounds(MIDlet midlet)
	{
		try
		{
			// One 1000-byte buffer is shared by every load to avoid reallocating it.
			byte[] buffer = new byte[1000];
			// A failure stops loading at that file; the sounds after it in this order stay null.
			theEndSound = loadSound(midlet, "/theend.ott", buffer);
			bossSound = loadSound(midlet, "/boss.ott", buffer);
			storySound = loadSound(midlet, "/story.ott", buffer);
			enemyDamageSound = loadSound(midlet, "/enemydamage.ott", buffer);
			enemyDieSound = loadSound(midlet, "/enemydie.ott", buffer);
			damageSound = loadSound(midlet, "/damage.ott", buffer);
			gameOverSound = loadSound(midlet, "/gameover.ott", buffer);
			pickItemSound = loadSound(midlet, "/pickitem.ott", buffer);
			bonusSound = loadSound(midlet, "/bonus.ott", buffer);
			titleSound = loadSound(midlet, "/title.ott", buffer);
			openSound = loadSound(midlet, "/open.ott", buffer);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sets the sound enabled status.  If the status is set to false, and the
	 * current sound is not null, then turn off the current sound.
	 * @param value whether sound is enabled.
	 */
	public static void setEnabled(boolean value)
	{
		soundEnabled = value;

		if (!soundEnabled && currentSound != null)
			currentSound.stop();
	}

	/**
	 * Plays the title music.
	 */
	public static void playTitle()
	{
		if (soundEnabled)
		{
			// The argument is the loop count: the title plays 8 times, story, boss and ending 2,
			// effects once.
			titleSound.play(8);
			currentSound = titleSound;
		}
	}

	/**
	 * Stops the current sound and sets the current sound to null.
	 */
	public static void stopSound()
	{
		if (currentSound != null)
		{
			currentSound.stop();
			currentSound = null;
		}
	}

	public static void playBonus()
	{
		if (soundEnabled)
		{
			bonusSound.play(1);
			currentSound = bonusSound;
		}
	}

	public static void playOpen()
	{
		if (soundEnabled)
		{
			openSound.play(1);
			currentSound = openSound;
		}
	}

	/**
	 * Plays the pick item sound.
	 */
	public static void playPickItem()
	{
		if (soundEnabled)
		{
			pickItemSound.play(1);
			currentSound = pickItemSound;
		}
	}

	/**
	 * Plays the player damage sound.
	 */
	public static void playDamage()
	{
		if (soundEnabled)
		{
			damageSound.play(1);
			currentSound = damageSound;
		}
	}

	/**
	 * Plays the enemy damage sound.
	 */
	public static void playHit()
	{
		if (soundEnabled)
		{
			enemyDamageSound.play(1);
			currentSound = enemyDamageSound;
		}
	}

	/**
	 * Plays the enemy die sound.
	 */
	public static void playKill()
	{
		if (soundEnabled)
		{
			enemyDieSound.play(1);
			currentSound = enemyDieSound;
		}
	}

	/**
	 * Plays the story teller music.
	 */
	public static void playStory()
	{
		if (soundEnabled)
		{
			storySound.play(2);
			currentSound = storySound;
		}
	}

	/**
	 * Plays the boss battle music.
	 */
	public static void playBossAppear()
	{
		if (soundEnabled)
		{
			bossSound.play(2);
			currentSound = bossSound;
		}
	}

	/**
	 * Plays the ending music.
	 */
	public static void playBossDefeat()
	{
		if (soundEnabled)
		{
			theEndSound.play(2);
			currentSound = theEndSound;
		}
	}

	/**
	 * Plays the game-over music.
	 */
	public static void playGameOver()
	{
		if (soundEnabled)
		{
			gameOverSound.play(1);
			currentSound = gameOverSound;
		}
	}
}
