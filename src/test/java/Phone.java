import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator, in this process, and plays it as a
 * player does: keys and commands through the emulator's display, the game's
 * own thread ticking.  Reads the game's state to check the results.
 */

public class Phone
{
	/**
	 * The key codes of the phone keys.
	 */
	static final int KEY_1 = 49, KEY_2 = 50, KEY_4 = 52, KEY_5 = 53,
		KEY_6 = 54, KEY_8 = 56, STAR = 42, POUND = 35;

	/**
	 * The MIDlet as the emulator started it.
	 */
	GameMIDlet midlet;

	/**
	 * The title screen.
	 */
	TitleScreen title;

	/**
	 * The game screen.
	 */
	YoyoGame game;

	/**
	 * Starts the MIDlet, with or without the progress of earlier runs.
	 * @param keepProgress whether the saved progress stays.
	 * @return the running phone.
	 */
	static Phone start(boolean keepProgress) throws Exception
	{
		// Removes the file-based record store that "--rms file" writes, so the MIDlet starts with
		// no saved progress.
		if (!keepProgress)
			new File(System.getProperty("user.home"), ".microemulator/suite-null/YOYO.rs").delete();

		// The system class loader makes the MIDlet's classes the test's own. The casts below and
		// the static BaseCanvas commands depend on this.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "GameMIDlet"});
		Phone phone = new Phone();
		phone.midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		phone.title = (TitleScreen) get(phone.midlet, "titleScreen");
		phone.game = (YoyoGame) get(phone.midlet, "gameScreen");
		// The title need not be current yet when Headless.main returns.
		waitFor("the title screen", 3000, () -> phone.current() == phone.title);
		return phone;
	}

	/**
	 * Ends the MIDlet as the phone does.
	 */
	void stop() throws Exception
	{
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
	}

	/**
	 * Reads a field of an object, declared in its class or above.
	 * @param object the object.
	 * @param name the field's name.
	 * @return the field's value.
	 */
	static Object get(Object object, String name) throws Exception
	{
		// Passing a Class reads a static field; field.get is then given null.
		Class<?> type = object instanceof Class ? (Class<?>) object : object.getClass();

		// getDeclaredField sees only a class's own fields, so each superclass is tried in turn.
		for (; type != null; type = type.getSuperclass())
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object instanceof Class ? null : object);
			}
			catch (NoSuchFieldException notHere)
			{
			}
		}

		throw new NoSuchFieldException(name);
	}

	/**
	 * Reads a number field of the game screen.
	 * @param name the field's name.
	 * @return its value.
	 */
	int game(String name) throws Exception
	{
		// Number covers byte, short, int and long fields alike.
		return ((Number) get(game, name)).intValue();
	}

	/**
	 * Reads a flag of the game screen.
	 * @param name the field's name.
	 * @return its value.
	 */
	boolean flag(String name) throws Exception
	{
		return ((Boolean) get(game, name)).booleanValue();
	}

	/**
	 * Returns the emulator's display.
	 * @return the display access of the MIDlet.
	 */
	DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/**
	 * Returns the displayable shown.
	 * @return the current displayable.
	 */
	Displayable current()
	{
		return display().getCurrent();
	}

	/**
	 * Answers whether a displayable carries a command.
	 * @param displayable the displayable.
	 * @param command the command.
	 * @return true if the command is on it.
	 */
	static boolean has(Displayable displayable, Command command) throws Exception
	{
		// getCommands is not public, so it is reached by reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector<?> list = (Vector<?>) commands.invoke(displayable);

		return list.contains(command);
	}

	/**
	 * Picks a command of the shown screen, as its menu does.
	 * @param command the command.
	 */
	void command(Command command) throws Exception
	{
		// Fails unless the shown screen carries the command, as a real menu offers no other.
		assertTrue("the screen offers " + command.getLabel(), has(current(), command));
		display().commandAction(command, current());
		sync();
	}

	/**
	 * Presses and releases a key.
	 * @param keyCode the key.
	 */
	void key(int keyCode) throws Exception
	{
		display().keyPressed(keyCode);
		sync();
		// The key stays down 30 ms so the game's own thread, which ticks apart from the display,
		// can see it held.
		Thread.sleep(30);
		display().keyReleased(keyCode);
		sync();
		Thread.sleep(20);
	}

	/**
	 * Waits until the display has handled the events sent to it so far.
	 */
	void sync() throws Exception
	{
		final boolean[] done = new boolean[1];
		// callSerially runs after the events already queued, so the flag's turning true means
		// those events are handled. An array is used because a lambda cannot assign a local.
		Display.getDisplay(midlet).callSerially(() -> done[0] = true);
		waitFor("the display's events", 3000, () -> done[0]);
	}

	/**
	 * Holds a key down for a while.
	 * @param keyCode the key.
	 * @param millis how long.
	 */
	void hold(int keyCode, long millis) throws Exception
	{
		display().keyPressed(keyCode);
		Thread.sleep(millis);
		display().keyReleased(keyCode);
	}

	/**
	 * A condition to wait for.
	 */
	interface Condition
	{
		/**
		 * Answers whether the condition holds.
		 * @return true once it holds.
		 */
		boolean holds() throws Exception;
	}

	/**
	 * Waits until a condition holds, or fails.
	 * @param what what is waited for.
	 * @param millis how long to wait at most.
	 * @param condition the condition.
	 */
	static void waitFor(String what, long millis, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + millis;

		while (!condition.holds())
		{
			// The condition is checked before the time, so it is always tried at least once. fail
			// throws, which ends the loop.
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);

			Thread.sleep(5);
		}
	}

	/**
	 * Skips the intro, picks New game and waits for room 0.
	 */
	void newGame() throws Exception
	{
		key(KEY_5);
		waitFor("the menu", 1000, () -> has(title, BaseCanvas.newGameCommand));
		command(BaseCanvas.newGameCommand);
		// State 1 is the playing state that every wait in these tests checks for.
		waitFor("the game", 3000, () -> current() == game && game("state") == 1);
	}

	/**
	 * Holds a key until a condition holds, paging any dialog on the way.
	 * @param keyCode the key held.
	 * @param what what is waited for.
	 * @param condition the condition.
	 */
	void walk(int keyCode, String what, Condition condition) throws Exception
	{
		display().keyPressed(keyCode);

		try
		{
			waitFor(what, 15000, () ->
			{
				// In state 6, the dialog state, a dialog is paged with KEY_5 once messageTime is
				// below -300, the same rule page() in PlayTest uses.
				if (game("state") == 6 && game("messageTime") < -300)
				{
					display().keyPressed(KEY_5);
					display().keyReleased(KEY_5);
				}

				return condition.holds();
			});
		}
		finally
		{
			// The held key is released even on a timeout, so it does not stay down into the next
			// step.
			display().keyReleased(keyCode);
		}
	}

	/**
	 * Walks right to a column of the room.
	 * @param column the column, by the tile under the player's middle.
	 */
	void walkTo(int column) throws Exception
	{
		// Goes left with KEY_4 if the player's left edge is past the column's left edge, otherwise
		// right. It stops when the box's middle, left + 5, is in the column. For example, left 150
		// gives 155 / 11 = 14.
		walk(game("playerX") >> 4 > column * 11 ? KEY_4 : KEY_6, "column " + column,
			() -> ((game("playerX") >> 4) + 5) / 11 == column);
	}

	/**
	 * Goes through the door of room 0 that leads to a room.
	 * @param column the door's column.
	 * @param room the room it leads to.
	 */
	void enter(int column, int room) throws Exception
	{
		walkTo(column);
		Thread.sleep(60);
		key(KEY_8);
		waitFor("room " + room, 3000, () -> game("room") == room && game("state") == 1);
	}
}
