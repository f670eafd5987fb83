import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The main MIDlet handler.  Loads the localized strings, constructs the title
 * and game screens, and coordinates switching between them as needed.
 */

public class GameMIDlet extends MIDlet implements Runnable
{
	/**
	 * The display object references.
	 */
	private Display display;

	/**
	 * The game screen.
	 */
	private YoyoGame gameScreen;

	/**
	 * The title screen.
	 */
	private TitleScreen titleScreen;

	/**
	 * Whether this is the first time run.
	 */
	private boolean firstRun = true;

	/**
	 * The current screen state: 0 for the title screen, 1 for the game screen.
	 */
	private int state = -1;

	/**
	 * Whether the MIDlet has been asked to quit.
	 */
	private boolean quitRequested = false;

	/**
	 * Whether the game is finished.
	 */
	private boolean finished = false;

	/**
	 * Whether the next switch to the game screen starts the game over rather
	 * than resuming it.
	 */
	private boolean newGameRequested;

	/**
	 * The game run thread.
	 */
	private Thread gameThread;

	/**
	 * The localized string storage.
	 */
	private static String[] strings;

	/**
	 * Returns a string from the current set of localized strings.
	 * @param index the index of the string to return.
	 * @return the localized string.
	 */
	public String getString(int index)
	{
		return strings[index];
	}

	/**
	 * Returns one of the strings stored after the first 20 localized strings.
	 * @param index the index of the extra string to return.
	 * @return the requested string.
	 */
	public static String getText(int index)
	{
		// Index 0 maps to the 21st string; a file of 25 strings gives extra indexes 0 to 4.
		return strings[20 + index];
	}

	/**
	 * Returns the number of "extra" strings present, that is the number of
	 * strings in the list beyond the first 20.
	 * @return the extra string count.
	 */
	public static int getExtraCount()
	{
		// Goes negative when the file holds fewer than 20 strings.
		return strings.length - 20;
	}

	/**
	 * The screen switch to run next: 0 for the title screen, 1 for the game
	 * screen, -1 for none.
	 */
	private int pendingAction = -1;
	private boolean stopping = false;
	private boolean paused = false;

	/**
	 * Constructs the main MIDlet instance, creates and initializes the level,
	 * both game screens, establishes and sets the command listeners, and
	 * prepares the sound.
	 */

	public GameMIDlet()
	{
		String locale = null;

		try
		{
			// Read in the localized strings.
			try
			{
				// A null property makes length() throw, which the catch absorbs, so locale stays
				// null and "/en" is used. A value such as "en-US" is cut to "en".
				locale = System.getProperty("microedition.locale");

				if (locale.length() > 2)
					locale = locale.substring(0, 2);
			}
			catch (Exception notLocalized)
			{
				/* Locale not found. */
			}

			String filename;

			if (locale != null)
				filename = "/" + locale.toLowerCase();
			      else
				filename = "/en";

			// A locale with no resource falls back to "/en"; if that is missing too, the first
			// read fails and the outer catch ends the MIDlet.
			InputStream inputStream = getClass().getResourceAsStream(filename);

			if (inputStream == null)
				inputStream = getClass().getResourceAsStream("/en");

			DataInputStream dataStream = new DataInputStream(inputStream);
			// The count is a signed byte, so at most 127 strings load. A count byte of 128 or more
			// reads as negative and the array creation throws.
			strings = new String[dataStream.readByte()];

			for (int i = 0; i < strings.length; i++)
				strings[i] = dataStream.readUTF();

			inputStream.close();
			inputStream = null;

			// Load the strings from the title screen help.
			inputStream = getClass().getResourceAsStream(filename + ".hlp");

			if (inputStream == null)
				inputStream = getClass().getResourceAsStream("/en.hlp");

			dataStream = new DataInputStream(inputStream);
			String titleHelp = dataStream.readUTF();
			inputStream.close();
			inputStream = null;

			dataStream = null;

			display = Display.getDisplay(this);

			// Construct and initialize the title screen.
			titleScreen = new TitleScreen();
			titleScreen.setMIDlet(this);
			titleScreen.setText(titleHelp);
			titleScreen.initialize(null);
			titleScreen.setCommandListener(titleScreen);

			// Construct and initialize the level.
			Level level = new Level();

			// Construct and initialize the game screen.
			gameScreen = new YoyoGame();
			gameScreen.setMIDlet(this);
			gameScreen.initialize(level);
			// Game screen commands also go to the title screen's listener, which saves and
			// restores whichever screen was current.
			gameScreen.setCommandListener(titleScreen);

			SoundManager.loadSounds(this);

			// Settings toggles on the title screen refresh the game screen through this reference.
			titleScreen.setMenu(gameScreen);

			BaseCanvas.setGameInProgress(gameScreen.isRunning());
		}
		catch (Exception e)
		{
			// Any failure while loading or building screens ends the MIDlet.
			e.printStackTrace();
			notifyDestroyed();
		}
	}

	/**
	 * Called when the application is started or resumed.  On the first start
	 * the title screen is shown; later the current screen is resumed.  The
	 * game thread is then started.
	 */

	public void startApp()
	{
		try
		{
			// Waits for the previous run thread, which leaves its loop once pauseApp sets paused,
			// so two loops never tick at once.
			if (gameThread != null)
				gameThread.join();

			// These flags must be cleared before the new thread starts, or its loop would exit at
			// once.
			stopping = false;
			paused = false;
			finished = false;

			// firstRun only turns false in switchToGame, so resuming before any game was entered
			// repeats this path.
			if (firstRun)
			{
				// If this is the first time running, make the
				// title screen current.

				titleScreen.onEnter();

				ScreenEffects.reset();

				display.setCurrent(titleScreen);
				pendingAction = -1;
				state = 0;
			}
			      else
			if (state == 0)
			{
				// Resume the title screen
				titleScreen.resume();
			}
			      else
			{
				gameScreen.resume();
			}

			gameThread = new Thread(this);
			gameThread.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			notifyDestroyed();
		}
	}

	/**
	 * The pause application processing.
	 */

	public void pauseApp()
	{
		// Set the pause flag so
		// things can get cleaned up.

		paused = true;
	}

	/**
	 * Signals that the application is closing; run immediately before the MIDlet
	 * exits.
	 * @param unconditional whether the MIDlet is required to exit.
	 */

	public void destroyApp(boolean unconditional)
	{
		quitRequested = true;

		try
		{
			if (gameThread != null)
			{
				// Tells run() not to call notifyDestroyed, since the MIDlet is already being
				// destroyed.
				stopping = true;
				gameThread.join();
			}
		}
		catch (Exception ignore)
		{
		}
	}

	/**
	 * Records whether the game is to be started over, and requests a switch
	 * to the game screen.
	 * @param value true if the game is to be started over, false to resume it.
	 */

	public void setNewGameRequested(boolean value)
	{
		newGameRequested = value;
		// The switch itself happens on the game thread at its next pass of run(), not on the
		// calling thread.
		pendingAction = 1;
	}

	/**
	 * Switches to the title screen.
	 */
	private void switchToTitle()
	{
		// If already on the title screen, then
		// just ignore this request.

		if (state == 0)
			return;

		// Set the state to title
		state = 0;

		// If the game is over and no longer running, release the
		// game screen; otherwise make sure it is paused.

		if (!gameScreen.isGameOver() || gameScreen.isRunning())
		{
			// The flag is read after pausing so it reflects the game's state once stopped.
			if (gameScreen.isPaused())
				BaseCanvas.setGameInProgress(gameScreen.isRunning());
			else
			{
				gameScreen.pause();
				BaseCanvas.setGameInProgress(gameScreen.isRunning());
			}
		}
			else
		{
			gameScreen.release();
			BaseCanvas.setGameInProgress(gameScreen.isRunning());
		}

		// Make sure the title screen is up to date.
		titleScreen.onEnter();
		titleScreen.resetTimer();

		// Then make the title screen the current screen.
		display.setCurrent(titleScreen);
	}

	/**
	 * Runs the queued screen switch; any other value does nothing. The queue is always cleared
	 * afterwards.
	 */
	private void runPendingAction()
	{
		switch (pendingAction)
		{
		case 0:
			{
				switchToTitle();
				break;
			}
		case 1:
			{
				switchToGame();
				break;
			}

		}

		pendingAction = -1;
	}

	/**
	 * Sets the quit-requested flag, which means that the user wants to quit the
	 * application.
	 */

	public void requestQuit()
	{
		quitRequested = true;
	}

	/**
	 * Switches to the game screen.  The screen can either be started from the
	 * beginning, or it can be continued from where the player last left off.
	 */

	private void switchToGame()
	{
		// Set before the title screen releases, so the flag is already true while the switch is
		// under way.
		BaseCanvas.setGameInProgress(true);

		// Hide screens and release resources
		titleScreen.release();

		// Set the state to game
		state = 1;

		// The game needs to be started either at the
		// beginning or where the player last played.

		if (newGameRequested)
		{
			// Release the current game first, unless
			// it is over or this is the first run.
			if (!gameScreen.isGameOver() && !firstRun)
				gameScreen.release();

			gameScreen.repaint();

			// Start the game over.
			gameScreen.onEnter();

			display.setCurrent(gameScreen);
		}
		      else
		{
			// Continuing a game that is over starts it afresh.
			if (gameScreen.isGameOver())
				gameScreen.onEnter();
			else
				gameScreen.resume();

			display.setCurrent(gameScreen);
		}

		// Cleared only here, after the game screen has been entered once.
		firstRun = false;
	}

	/**
	 * The execution method for the game.  Ticks the current screen, switches
	 * screens when one of them finishes or a switch is pending, and cleans up
	 * when the MIDlet quits or is paused.
	 */

	public void run()
	{
		// Run the main loop that updates the screens.
		// This loop is broken out of when the game
		// finishes or the MIDlet is paused.

		boolean isRunning = gameScreen.isRunning();

		while (!finished && !paused)
		{
			boolean finishedNow = false;


			// In the title screen, tick the screen and
			// switch to the game once it has finished.

			if (state == 0)
			{
				titleScreen.tick();

				finishedNow = titleScreen.isFinished();

				// A switch already queued is not overridden.
				if (finishedNow && pendingAction == -1)
					pendingAction = 1;
			} else

			// In the game screen, tick the screen and
			// switch to the title once the game is over.

			if (state == 1)
			{
				gameScreen.tick();

				finishedNow = gameScreen.isGameOver();

				if (finishedNow && pendingAction == -1)
					pendingAction = 0;
			}

			if (finishedNow || pendingAction != -1)
				runPendingAction();
			else
			{
				// The shared flag is only updated when the running state changes.
				if (isRunning != gameScreen.isRunning())
				{
					isRunning = gameScreen.isRunning();
					BaseCanvas.setGameInProgress(isRunning);
				}
			}

			// If we have been requested to quit,
			// release the current screen and
			// finish the game now.

			if (quitRequested)
			{
				if (state == 0)
					titleScreen.release();
				else
					gameScreen.release();

				finished = true;
			}
		}

		if (finished)
		{
			gameScreen.shutdown();
			titleScreen.shutdown();

			// Make sure we don't destroy twice
			if (!stopping)
				notifyDestroyed();
		}

		// The current screen is paused here; the next startApp starts a new thread that resumes
		// it.
		if (paused)
		{
			if (state == 0)
				titleScreen.pause();
			else
				gameScreen.pause();
		}
	}
}
