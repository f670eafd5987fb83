import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The base of the title and game screens.  Holds the menu commands and the
 * settings, ticks and paints the screen, hands on its keys and runs the
 * screen's lifecycle.
 */

public class BaseCanvas extends Canvas implements CommandListener
{
	/**
	 * The least time one tick takes, in milliseconds.
	 */
	private static final int TICK_TIME = 20;

	/**
	 * The command that quits the MIDlet.
	 */
	protected static Command exitCommand;

	/**
	 * The command that leaves the help and about form.
	 */
	protected static Command backCommand;

	/**
	 * The command that starts a new game.
	 */
	protected static Command newGameCommand;

	/**
	 * The command that continues the game in progress.
	 */
	protected static Command continueCommand;

	/**
	 * The command that shows the help text.
	 */
	protected static Command helpCommand;

	/**
	 * The command that shows the about text.
	 */
	protected static Command aboutCommand;

	/**
	 * The command that turns the sound on.
	 */
	protected static Command soundOnCommand;

	/**
	 * The command that turns the sound off.
	 */
	protected static Command soundOffCommand;

	/**
	 * The command that turns the effects on.
	 */
	protected static Command effectsOnCommand;

	/**
	 * The command that turns the effects off.
	 */
	protected static Command effectsOffCommand;

	/**
	 * Every command that a menu may hold.
	 */
	private static Command[] menuCommands;

	/**
	 * The settings: settings[1] is the sound and settings[2] the effects,
	 * where 1 means on.
	 */
	protected static int[] settings = {0, 1, 1};

	/**
	 * Whether a game can be continued.
	 */
	private static boolean gameInProgress;

	/**
	 * The main MIDlet.
	 */
	protected GameMIDlet midlet;

	/**
	 * Whether the screen is shown, between showNotify and hideNotify.
	 */
	protected boolean visible;

	/**
	 * Whether the screen is stopped.
	 */
	private boolean paused = true;

	/**
	 * Whether the screen's menu is up.
	 */
	private boolean menuShown;

	/**
	 * The time of the last tick, in milliseconds.
	 */
	private long lastTime;

	/**
	 * The game actions held down, one bit each.
	 */
	private int keyState;

	/**
	 * Sets the main MIDlet, from which the strings come.
	 * @param midlet the main MIDlet.
	 */
	public void setMIDlet(GameMIDlet midlet)
	{
		this.midlet = midlet;
	}

	/**
	 * Sets whether a game can be continued, which the menu offers only then.
	 * @param value whether a game is in progress.
	 */
	public static void setGameInProgress(boolean value)
	{
		gameInProgress = value;
	}

	/**
	 * Creates the commands once the strings are loaded.  The game screen
	 * carries its menu from the start.
	 * @param value the argument to pass in, if any.
	 */
	public void initialize(Object value) throws Exception
	{
		if (menuCommands == null)
		{
			continueCommand = new Command(midlet.getString(0), Command.SCREEN, 1);
			newGameCommand = new Command(midlet.getString(2), Command.SCREEN, 2);
			soundOnCommand = new Command(midlet.getString(3), Command.SCREEN, 3);
			soundOffCommand = new Command(midlet.getString(4), Command.SCREEN, 3);
			effectsOnCommand = new Command(midlet.getString(5), Command.SCREEN, 4);
			effectsOffCommand = new Command(midlet.getString(6), Command.SCREEN, 4);
			helpCommand = new Command(midlet.getString(1), Command.SCREEN, 5);
			aboutCommand = new Command(midlet.getString(11), Command.SCREEN, 6);
			exitCommand = new Command(midlet.getString(7), Command.EXIT, 7);
			backCommand = new Command(midlet.getString(8), Command.BACK, 1);
			menuCommands = new Command[] {continueCommand, newGameCommand,
				soundOnCommand, soundOffCommand, effectsOnCommand,
				effectsOffCommand, helpCommand, aboutCommand, exitCommand};
		}

		if (canSkip())
			changeMenu();
	}

	/**
	 * Answers whether this is the game screen, which the title screen skips to.
	 * @return false for the title screen.
	 */
	public boolean canSkip()
	{
		return false;
	}

	/**
	 * Puts the menu up.  On the game screen, hidden, this also stops the game
	 * until it is continued.
	 */
	public void showMenu()
	{
		if (canSkip() && !visible)
			pause();

		changeMenu();
	}

	/**
	 * Brings this screen's menu up to date with the settings, if it is up.
	 */
	public void refresh()
	{
		if (menuShown)
			changeMenu();
	}

	/**
	 * Replaces this screen's commands with the menu for the current state:
	 * Continue while a game is in progress, New game, the sound and effects
	 * commands that change the current settings, Help, About and Exit.  The
	 * commands change in the display's own event order, so that the host
	 * reads no menu while it changes.
	 */
	public void changeMenu()
	{
		menuShown = true;
		Display.getDisplay(midlet).callSerially(new Runnable()
		{
			/**
			 * Removes the old commands and adds the new ones.
			 */
			public void run()
			{
				for (int i = 0; i < menuCommands.length; i++)
					removeCommand(menuCommands[i]);

				if (gameInProgress)
					addCommand(continueCommand);

				addCommand(newGameCommand);
				addCommand(settings[1] == 1 ? soundOffCommand : soundOnCommand);
				addCommand(settings[2] == 1 ? effectsOffCommand : effectsOnCommand);
				addCommand(helpCommand);
				addCommand(aboutCommand);
				addCommand(exitCommand);
			}
		});
	}

	/**
	 * Handles a command.  The screens handle none here; the title screen, the
	 * listener of both, handles them all.
	 * @param command the command that was selected.
	 * @param displayable the displayable the command came from.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
	}

	/**
	 * Starts the screen.
	 */
	public void onEnter()
	{
		startGame();
	}

	/**
	 * Goes on with the screen.
	 */
	public void resume()
	{
		continueGame();
	}

	/**
	 * Ends the screen.
	 */
	public void release()
	{
		stopGame();
	}

	/**
	 * Runs as the MIDlet ends, and keeps the game's progress.
	 */
	public void shutdown()
	{
		if (canSkip())
			((YoyoGame) this).saveGame();
	}

	/**
	 * Starts the screen's ticking.
	 */
	public void startGame()
	{
		go();
	}

	/**
	 * Goes on with the screen's ticking.
	 */
	public void continueGame()
	{
		go();
	}

	/**
	 * Stops the screen's ticking.
	 */
	public void stopGame()
	{
		paused = true;
	}

	/**
	 * Unpauses the screen, counting time from now.
	 */
	private void go()
	{
		lastTime = System.currentTimeMillis();
		paused = false;
	}

	/**
	 * Stops the screen until it is resumed.
	 */
	public void pause()
	{
		paused = true;
	}

	/**
	 * Returns whether the screen is stopped.
	 * @return true if the screen is stopped.
	 */
	public boolean isPaused()
	{
		return paused;
	}

	/**
	 * Runs one step of the screen: updates it with the time since the last
	 * tick and repaints it, unless it is paused, then waits out the rest of
	 * the tick.
	 */
	public void tick()
	{
		long now = System.currentTimeMillis();

		if (!paused)
		{
			update((int) (now - lastTime), keyState);
			repaint();
		}

		lastTime = now;

		try
		{
			long rest = TICK_TIME - (System.currentTimeMillis() - now);
			Thread.sleep(rest > 0 ? rest : 1);
		}
		catch (InterruptedException ignore)
		{
		}
	}

	/**
	 * Updates the screen; the screens override this.
	 * @param elapsed the milliseconds since the last update.
	 * @param keyState the game actions held down, one bit each.
	 */
	public void update(int elapsed, int keyState)
	{
	}

	/**
	 * Paints the screen through its paint hook.
	 * @param g the graphics to paint with.
	 */
	protected void paint(Graphics g)
	{
		paintScreen(g);
	}

	/**
	 * Paints the screen; the screens override this.
	 * @param g the graphics to paint with.
	 */
	public void paintScreen(Graphics g)
	{
	}

	/**
	 * Hands a key press on to onKeyPressed.
	 * @param keyCode the key pressed.
	 */
	protected void keyPressed(int keyCode)
	{
		int gameAction = getGameAction(keyCode);
		keyState |= 1 << gameAction;
		onKeyPressed(keyCode, gameAction);
	}

	/**
	 * Hands a key release on to onKeyReleased.
	 * @param keyCode the key released.
	 */
	protected void keyReleased(int keyCode)
	{
		int gameAction = getGameAction(keyCode);
		keyState &= ~(1 << gameAction);
		onKeyReleased(keyCode, gameAction);
	}

	/**
	 * Skips the intro at a pointer press on the title screen.
	 * @param x the x-coordinate.
	 * @param y the y-coordinate.
	 */
	protected void pointerPressed(int x, int y)
	{
		if (!canSkip())
			skipIntro(x, y);
	}

	/**
	 * Handles a key press: on the title screen it skips the intro; a key has
	 * no place on the screen.
	 * @param keyCode the key pressed.
	 * @param gameAction the key's game action.
	 */
	public void onKeyPressed(int keyCode, int gameAction)
	{
		skipIntro(-1, -1);
	}

	/**
	 * Handles a key release; the game screen overrides this.
	 * @param keyCode the key released.
	 * @param gameAction the key's game action.
	 */
	public void onKeyReleased(int keyCode, int gameAction)
	{
	}

	/**
	 * Skips the intro and puts the menu up.
	 * @param x the x-coordinate of the pointer, or -1 for a key.
	 * @param y the y-coordinate of the pointer, or -1 for a key.
	 */
	public void skipIntro(int x, int y)
	{
		showMenu();
	}

	/**
	 * Notes that the screen is shown.
	 */
	protected void showNotify()
	{
		visible = true;
	}

	/**
	 * Notes that the screen is hidden.  The host also calls this when the
	 * screen is made current again while it is current, and then it is still
	 * shown.
	 */
	protected void hideNotify()
	{
		visible = isShown();
	}
}
