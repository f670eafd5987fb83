import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.junit.Test;

/**
 * The title screen and the menu of both screens: start, skipping the intro,
 * help, about, sound, effects, exit, pausing and continuing.
 */

public class MenuTest
{
	/**
	 * The phone the MIDlet runs on.
	 */
	private Phone phone;

	/**
	 * Ends the MIDlet.
	 */
	@After
	public void stop() throws Exception
	{
		// Each test can start several MIDlets, but this stops only the one started last; any
		// earlier one must be ended by the test itself.
		phone.stop();
	}

	/**
	 * Answers whether a Nokia sound stand-in is playing.
	 * @param name the sound's field in SoundManager.
	 * @return true if it plays.
	 */
	private static boolean playing(String name) throws Exception
	{
		// Phone.get with a Class reads a static field, so this gets the static sound object from
		// SoundManager and then reads its own "playing" flag.
		return (Boolean) Phone.get(Phone.get(SoundManager.class, name), "playing");
	}

	/**
	 * The strings, the splash, the title image and music, and the menu
	 * five seconds after the splash.
	 */
	@Test
	public void startShowsSplashThenTitleThenMenu() throws Exception
	{
		phone = Phone.start(false);
		assertEquals("New game", BaseCanvas.newGameCommand.getLabel());
		assertEquals("Loading...", GameMIDlet.getText(0));
		assertSame(phone.title, phone.current());
		assertNotNull(Phone.get(phone.title, "splashImage"));

		// The splash must be gone within 6 s. The time is taken as soon as it is, so the menu
		// delay below is measured from the title image.
		Phone.waitFor("the title", 6000, () -> Phone.get(phone.title, "splashImage") == null);
		long titleShown = System.currentTimeMillis();
		assertNotNull(Phone.get(phone.title, "titleImage"));
		Phone.waitFor("the title music", 1000, () -> playing("titleSound"));
		// Right after the title appears, the menu commands must not be there yet.
		assertFalse(Phone.has(phone.title, BaseCanvas.newGameCommand));

		// The menu must appear more than 4.5 s and less than 7 s after the title. This gives a 0.5
		// s margin around the five seconds the doc asks for.
		Phone.waitFor("the menu", 7000, () -> Phone.has(phone.title, BaseCanvas.newGameCommand));
		assertTrue(System.currentTimeMillis() - titleShown > 4500);
		// Continue is absent when no game is hidden or saved, because every start here deletes the
		// saved progress.
		assertFalse(Phone.has(phone.title, BaseCanvas.continueCommand));
	}

	/**
	 * A key or the pointer puts the menu up at once.
	 */
	@Test
	public void keyOrPointerSkipsToMenu() throws Exception
	{
		phone = Phone.start(false);
		phone.key(Phone.KEY_1);
		// A key puts the menu up at once, while the splash is still shown.
		assertTrue(Phone.has(phone.title, BaseCanvas.newGameCommand));
		assertNotNull(Phone.get(phone.title, "splashImage"));
		// The first MIDlet is ended here because the @After method stops only the phone field's
		// last value.
		phone.stop();

		phone = Phone.start(false);
		phone.display().pointerPressed(10, 10);
		// pointerPressed is not followed by a sync, so the menu is polled for rather than asserted
		// at once.
		Phone.waitFor("the menu", 300, () -> Phone.has(phone.title, BaseCanvas.helpCommand));
	}

	/**
	 * Opens a form from the shown screen and goes back.
	 * @param command Help or About.
	 * @param title the form's title.
	 * @param text a part of the form's text.
	 */
	private void showForm(Command command, String title, String text) throws Exception
	{
		Object screen = phone.current();
		phone.command(command);
		Phone.waitFor("the form", 1000, () -> phone.current() instanceof Form);
		Form form = (Form) phone.current();
		assertEquals(title, form.getTitle());
		assertTrue(((StringItem) form.get(0)).getText().contains(text));
		phone.command(BaseCanvas.backCommand);
		Phone.waitFor("the screen before", 1000, () -> phone.current() == screen);
		// Back must leave the form empty.
		assertEquals(0, form.size());
	}

	/**
	 * Help shows the help text from either screen, and Back returns.
	 */
	@Test
	public void helpShowsHelpText() throws Exception
	{
		phone = Phone.start(false);
		// KEY_5 skips the intro so the title offers its menu commands.
		phone.key(Phone.KEY_5);
		showForm(BaseCanvas.helpCommand, "Help", "5 or fire throws the yoyo");
		phone.newGame();
		showForm(BaseCanvas.helpCommand, "Help", "* and # change the yoyo");
	}

	/**
	 * About shows the about text from either screen, and Back returns.
	 */
	@Test
	public void aboutShowsAboutText() throws Exception
	{
		phone = Phone.start(false);
		phone.key(Phone.KEY_5);
		showForm(BaseCanvas.aboutCommand, "About", "Yoyo Fighter v1.0.0");
		phone.newGame();
		showForm(BaseCanvas.aboutCommand, "About", "Copyright 2002");
	}

	/**
	 * Sound off stops the music, Sound on lets sounds play again, and
	 * the command flips on both screens.
	 */
	@Test
	public void soundTurnsOffAndOn() throws Exception
	{
		phone = Phone.start(false);
		Phone.waitFor("the title music", 6000, () -> playing("titleSound"));
		phone.key(Phone.KEY_5);
		phone.command(BaseCanvas.soundOffCommand);
		// Turning sound off stops the title music at once, not at its end.
		assertFalse(playing("titleSound"));
		assertTrue(Phone.has(phone.title, BaseCanvas.soundOnCommand));
		// A sound toggle on one screen must also flip the command on the other screen.
		assertTrue(Phone.has(phone.game, BaseCanvas.soundOnCommand));
		assertFalse(Phone.has(phone.game, BaseCanvas.soundOffCommand));

		phone.newGame();
		// In room 1, the walk to column 6 picks up an item while sound is off, so no pick-up sound
		// may play.
		phone.enter(4, 1);
		phone.walkTo(6);
		assertFalse(playing("pickItemSound"));
		phone.command(BaseCanvas.soundOnCommand);
		assertTrue(Phone.has(phone.title, BaseCanvas.soundOffCommand));
		assertTrue(Phone.has(phone.game, BaseCanvas.soundOffCommand));
		// The next pick-up, by column 8, comes after sound is turned on again and must be heard.
		phone.walkTo(8);
		assertTrue(playing("pickItemSound"));
	}

	/**
	 * Effects off stops the vibration, Effects on starts it again, and
	 * the command flips on both screens.
	 */
	@Test
	public void effectsTurnOffAndOn() throws Exception
	{
		phone = Phone.start(false);
		phone.key(Phone.KEY_5);
		phone.command(BaseCanvas.effectsOffCommand);
		assertTrue(Phone.has(phone.title, BaseCanvas.effectsOnCommand));
		assertTrue(Phone.has(phone.game, BaseCanvas.effectsOnCommand));
		phone.newGame();
		phone.enter(4, 1);
		// Something at column 17 of room 1 hurts the player. With effects off, vibraEnd must stay
		// 0.
		phone.walkTo(17);
		Phone.waitFor("a hurt", 3000, () -> phone.game("lives") < 5);
		assertEquals(0L, Phone.get(com.nokia.mid.ui.DeviceControl.class, "vibraEnd"));

		phone.command(BaseCanvas.effectsOnCommand);
		assertTrue(Phone.has(phone.title, BaseCanvas.effectsOffCommand));
		assertTrue(Phone.has(phone.game, BaseCanvas.effectsOffCommand));
		// The player is hurt again at the same spot, this time with effects on, and this time it
		// must vibrate.
		Phone.waitFor("another hurt", 3000, () -> phone.game("lives") < 4);
		assertTrue((Long) Phone.get(com.nokia.mid.ui.DeviceControl.class, "vibraEnd") > 0);
	}

	/**
	 * Answers whether the player moves while the right key is held.
	 * @return true if the player moved.
	 */
	private boolean moves() throws Exception
	{
		int x = phone.game("playerX");
		// Holds the right key for 300 ms; an unchanged playerX means the game is not ticking.
		phone.hold(Phone.KEY_6, 300);
		return phone.game("playerX") != x;
	}

	/**
	 * The phone pausing the MIDlet stops the game, and starting it
	 * again goes on; a hidden game waits for Continue.
	 */
	@Test
	public void pauseStopsAndRestartGoesOn() throws Exception
	{
		phone = Phone.start(false);
		phone.newGame();
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		Phone.waitFor("the pause", 1000, () -> phone.game.isPaused());
		assertFalse(moves());
		MIDletBridge.getMIDletAccess(phone.midlet).startApp();
		assertTrue(moves());

		phone.command(BaseCanvas.helpCommand);
		Phone.waitFor("the help", 1000, () -> phone.current() instanceof Form);
		// Showing Help hides the game and pauses it.
		assertTrue(phone.game.isPaused());
		phone.command(BaseCanvas.backCommand);
		Phone.waitFor("the game", 1000, () -> phone.current() == phone.game);
		// Back alone does not resume the game; it waits, with Continue offered.
		assertFalse(moves());
		assertTrue(Phone.has(phone.game, BaseCanvas.continueCommand));
	}

	/**
	 * Continue goes on with a hidden game where it stood, and with the
	 * saved game after the MIDlet is started again.
	 */
	@Test
	public void continueGoesOnWithPausedAndSavedGame() throws Exception
	{
		phone = Phone.start(false);
		phone.newGame();
		phone.enter(4, 1);
		phone.walkTo(4);
		phone.walkTo(3);
		int x = phone.game("playerX");
		phone.command(BaseCanvas.aboutCommand);
		Phone.waitFor("the about", 1000, () -> phone.current() instanceof Form);
		phone.command(BaseCanvas.backCommand);
		Phone.waitFor("the game", 1000, () -> phone.current() == phone.game);
		phone.command(BaseCanvas.continueCommand);
		Phone.waitFor("the game going on", 1000, () -> !phone.game.isPaused());
		// Continue must resume at the same x in the same room.
		assertEquals(x, phone.game("playerX"));
		assertEquals(1, phone.game("room"));
		assertTrue(moves());

		phone.stop();
		// The saved progress is kept, so the title's Continue loads the saved game rather than a
		// hidden one.
		phone = Phone.start(true);
		phone.key(Phone.KEY_5);
		phone.command(BaseCanvas.continueCommand);
		Phone.waitFor("the saved room", 3000, () -> phone.current() == phone.game && phone.game("state") == 1);
		assertEquals(1, phone.game("room"));
		// A saved game resumes at room 1's spawn, not where the player stood: 2 * 11 = 22 px, << 4
		// = 352.
		assertEquals(2 * 11 << 4, phone.game("playerX"));
	}

	/**
	 * Exit ends the MIDlet, from either screen, and keeps the game's
	 * progress.
	 */
	@Test
	public void exitEndsAndKeepsProgress() throws Exception
	{
		phone = Phone.start(false);
		phone.key(Phone.KEY_5);
		phone.command(BaseCanvas.exitCommand);
		// Exit ends the game's thread, even from the title with no game running.
		Phone.waitFor("the end", 1000, () -> !((Thread) Phone.get(phone.midlet, "gameThread")).isAlive());

		phone = Phone.start(false);
		phone.newGame();
		phone.enter(6, 2);
		phone.command(BaseCanvas.exitCommand);
		Phone.waitFor("the end", 1000, () -> !((Thread) Phone.get(phone.midlet, "gameThread")).isAlive());
		assertTrue(MIDletBridge.getCurrentMIDlet() != phone.midlet);

		// Progress is saved on Exit, so a restart is already running room 2.
		phone = Phone.start(true);
		assertTrue(phone.game.isRunning());
		assertEquals(2, phone.game("room"));
	}
}
