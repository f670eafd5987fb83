import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The game, played with keys in the shipped level from a new game.
 */

public class PlayTest
{
	/**
	 * The phone the MIDlet runs on.
	 */
	private Phone phone;

	/**
	 * Starts the MIDlet and a new game in room 0.
	 */
	@Before
	public void start() throws Exception
	{
		phone = Phone.start(false);
		phone.newGame();
	}

	/**
	 * Ends the MIDlet.
	 */
	@After
	public void stop() throws Exception
	{
		phone.stop();
	}

	/**
	 * Returns the player's feet, in room pixels.
	 * @return the player's y.
	 */
	private int feet() throws Exception
	{
		return phone.game("playerY") >> 4;
	}

	/**
	 * Returns the player's left, in room pixels.
	 * @return the player's x.
	 */
	private int left() throws Exception
	{
		return phone.game("playerX") >> 4;
	}

	/**
	 * Returns a tile of the room.
	 * @param column the tile's column.
	 * @param row the tile's row.
	 * @return the tile index.
	 */
	private int tile(int column, int row) throws Exception
	{
		TileMap map = (TileMap) Phone.get(phone.game, "map");
		return map.getTiles()[column + row * map.getColumns()];
	}

	/**
	 * Holds a key while the player is in the air, and answers the highest
	 * point of the feet.
	 * @param keyCode the key held.
	 * @param millis how long to hold it.
	 * @return the smallest y of the feet.
	 */
	private int jump(int keyCode, long millis) throws Exception
	{
		int top = feet();
		phone.display().keyPressed(keyCode);
		long end = System.currentTimeMillis() + millis;

		while (System.currentTimeMillis() < end)
		{
			// y grows downward, so the smallest feet value seen while polling is the jump's peak.
			top = Math.min(top, feet());
			Thread.sleep(2);
		}

		phone.display().keyReleased(keyCode);
		return top;
	}

	/**
	 * Waits until the player stands still on the ground.
	 */
	private void land() throws Exception
	{
		Phone.waitFor("landing", 2000, () -> phone.game("velocityY") == 0 && phone.game("action") == 0);
	}

	/**
	 * Reads a pixel of the game screen as painted now.
	 * @param x the x-coordinate in the 96 by 65 view.
	 * @param y the y-coordinate in the view.
	 * @return the pixel's colour, 0xRRGGBB.
	 */
	private int pixel(int x, int y) throws Exception
	{
		Image image = Image.createImage(phone.game.getWidth(), phone.game.getHeight());
		phone.game.paintScreen(image.getGraphics());
		int[] rgb = new int[1];
		// The 96 by 65 view is centred on the canvas. For example, a 176 px width gives an offset
		// of (176 - 96) / 2 = 40.
		image.getRGB(rgb, 0, 1, x + (phone.game.getWidth() - 96) / 2, y + (phone.game.getHeight() - 65) / 2, 1, 1);
		// Drops the alpha byte so the colours compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	/**
	 * A new game is room 0 with the player, lives, power and yoyo on
	 * screen.
	 */
	@Test
	public void newGameShowsRoomZero() throws Exception
	{
		assertEquals(0, phone.game("room"));
		assertEquals(5, phone.game("lives"));
		assertEquals(1, phone.game("yoyoPower"));
		assertEquals(0, phone.game("yoyoType"));
		// Subtracting the camera turns room pixels into view pixels. x + 5 is the middle of the 10
		// px wide player, and y - 8 lies inside its 17 px height above the feet.
		int x = left() - phone.game("cameraX");
		int y = feet() - phone.game("cameraY");
		assertEquals(0xE6C83C, pixel(x + 5, y - 8));
		assertEquals(0xF03C5A, pixel(3, 6));
		assertEquals(0xFA50C8, pixel(5, 14));
		assertEquals(0x5A3C1E, pixel(x + 5, y + 5));
	}

	/**
	 * Walking, jumping, landing on and dropping through a platform,
	 * ceilings and walls, jumping sideways, and the view scrolling.
	 */
	@Test
	public void playerMovesThroughRoom() throws Exception
	{
		assertEquals(70, feet());
		// Feet start at 70, so a peak below 50 means a rise of more than 20 px.
		assertTrue(jump(Phone.KEY_2, 300) < 50);
		land();
		assertEquals(70, feet());

		phone.walkTo(14);
		assertTrue(phone.game("cameraX") > 0);
		// A short jump lands on the platform's top at 50, and KEY_8 then drops through it to the
		// ground.
		jump(Phone.KEY_2, 150);
		land();
		assertEquals(50, feet());
		phone.key(Phone.KEY_8);
		land();
		assertEquals(70, feet());

		phone.walkTo(18);
		// Under the ceiling, the peak is its bottom plus the player's height: 40 + 17 = 57.
		assertEquals(57, jump(Phone.KEY_2, 500));
		land();

		phone.hold(Phone.KEY_6, 1500);
		// The wall at column 23 begins at 253 px, so the left edge stops at 253 - 10 = 243.
		assertEquals(23 * 11 - 10, left());

		int x = left();
		assertTrue(jump(Phone.KEY_1, 100) < 70);
		land();
		// The KEY_1 jump carries the player back more than one 11 px column.
		assertTrue(left() < x - 11);
	}

	/**
	 * Walks right until a dialog opens.
	 * @param what what opens it.
	 */
	private void walkToDialog(String what) throws Exception
	{
		phone.display().keyPressed(Phone.KEY_6);
		// State 6 means a dialog is open, and it stops the walk.
		Phone.waitFor(what, 5000, () -> phone.game("state") == 6);
		phone.display().keyReleased(Phone.KEY_6);
	}

	/**
	 * Pages a dialog to its end, and answers the text numbers and speakers
	 * shown, as "text/speaker" each.
	 * @return the texts and speakers in order.
	 */
	private String page() throws Exception
	{
		StringBuilder shown = new StringBuilder();

		while (phone.game("state") == 6)
		{
			String line = phone.game("messageId") + "/" + phone.game("speaker") + " ";

			// Consecutive repeats are skipped, so each text and speaker pair is listed once per
			// stretch.
			if (!shown.toString().endsWith(line))
				shown.append(line);

			// Pages only after messageTime is below -300, as Phone.walk does.
			if (phone.game("messageTime") < -300)
				phone.key(Phone.KEY_1);
			else
				Thread.sleep(5);
		}

		return shown.toString().trim();
	}

	/**
	 * A power-up, a heart container, the yoyos and a life, each with
	 * its first message.
	 */
	@Test
	public void pickupsGiveWhatTheyHold() throws Exception
	{
		phone.enter(4, 1);
		phone.walkTo(5);
		walkToDialog("the power-up");
		assertEquals(2, phone.game("yoyoPower"));
		assertEquals("3/0", page());
		walkToDialog("the heart container");
		assertEquals(6, phone.game("maxLives"));
		assertEquals("2/0", page());
		walkToDialog("the high jump yoyo");
		assertEquals(1, phone.game("yoyoType"));
		assertEquals("4/0", page());
		walkToDialog("the climbing yoyo");
		assertEquals(2, phone.game("yoyoType"));
		assertEquals("5/0", page());
		// The high-jump yoyo stays owned after the climbing yoyo is taken, so * and # can still
		// pick it.
		assertTrue(((boolean[]) Phone.get(phone.game, "ownedYoyos"))[1]);

		// Column 18 costs a life and column 19 gives one back.
		phone.walkTo(18);
		assertEquals(4, phone.game("lives"));
		phone.walkTo(19);
		assertEquals(5, phone.game("lives"));
	}

	/**
	 * A sign tells its story speaker by speaker, paged with any key,
	 * and play goes on.
	 */
	@Test
	public void signTellsStory() throws Exception
	{
		phone.enter(4, 1);
		walkToDialog("the sign");
		String[] lines = (String[]) Phone.get(Phone.get(phone.game, "textBox"), "lines");
		// The box's first two lines together must begin text 9.
		assertTrue(GameMIDlet.getText(9).startsWith(lines[0] + " " + lines[1]));
		assertEquals("9/0 10/1 11/0", page());
		assertEquals(1, phone.game("state"));
		assertEquals(0, tile(4, 6));
		phone.walkTo(5);

		TextPager pager = (TextPager) Phone.get(phone.game, "textBox");
		// The box keeps the lines array read above, which now shows the new text. The word too
		// long for the first line moves whole to the second.
		pager.setText("Yozo sees Mmmmmmmmmmmmmmmmmmmmmmmm");
		assertEquals("Yozo sees", lines[0]);
		assertEquals("Mmmmmmmmmmmmmmmmmmmmmmmm", lines[1]);
	}

	/**
	 * The yoyo flies to the switch in front and comes back, * and #
	 * go through the yoyos owned, and the high-jump and climbing yoyos act.
	 */
	@Test
	public void yoyoThrowsChangesAndActs() throws Exception
	{
		phone.enter(4, 1);
		phone.walkTo(13);
		assertEquals(2, phone.game("yoyoType"));
		// STAR steps down through the owned yoyo types and POUND steps up.
		phone.key(Phone.STAR);
		assertEquals(1, phone.game("yoyoType"));
		phone.key(Phone.STAR);
		assertEquals(0, phone.game("yoyoType"));
		phone.key(Phone.POUND);
		assertEquals(1, phone.game("yoyoType"));

		// Type 1, the high-jump yoyo, must rise more than 40 px. Type 2 must rise more than 50 px
		// and end in action 7 or 8.
		assertTrue(jump(Phone.KEY_2, 700) < 70 - 40);
		land();
		phone.key(Phone.POUND);
		assertEquals(2, phone.game("yoyoType"));
		assertTrue(jump(Phone.KEY_2, 1000) < 70 - 50);
		assertTrue(phone.game("action") == 7 || phone.game("action") == 8);

		phone.key(Phone.STAR);
		land();
		phone.walkTo(20);
		phone.key(Phone.KEY_5);
		Phone.waitFor("the throw", 500, () -> phone.game("yoyoState") == 1);
		assertEquals(1, phone.game("targetType"));
		// 23 * 11 = 253 px, << 4 = 4048: the left edge of column 23 in 1/16 px.
		assertEquals(23 * 11 << 4, phone.game("yoyoTargetX"));
		Phone.waitFor("the return", 2000, () -> phone.game("yoyoState") == 2);
		Phone.waitFor("the catch", 2000, () -> phone.game("yoyoState") == 0);
	}

	/**
	 * The yoyo hits a switch, and its gate opens tile by tile and lets
	 * the player pass; shut, it blocks.
	 */
	@Test
	public void switchOpensGate() throws Exception
	{
		phone.enter(4, 1);
		phone.walkTo(24);
		phone.hold(Phone.KEY_6, 500);
		// The shut gate at column 26 stops the player's left edge at 26 * 11 - 10 = 276.
		assertEquals(26 * 11 - 10, left());
		assertEquals(30, tile(26, 3));

		phone.walkTo(20);
		// Tapping right turns the player toward the switch before the throw.
		phone.key(Phone.KEY_6);
		phone.key(Phone.KEY_5);
		// The gate's tile at (26, 3) must pass from 30 through 29 and 28 to 27, and only then lets
		// the player by.
		Phone.waitFor("the gate opening", 2000, () -> tile(26, 3) == 29);
		Phone.waitFor("the gate half open", 500, () -> tile(26, 3) == 28);
		Phone.waitFor("the gate open", 500, () -> tile(26, 3) == 27);
		phone.walkTo(28);
	}

	/**
	 * A door leads to its room, at its spawn point, and back.
	 */
	@Test
	public void doorsLeadBetweenRooms() throws Exception
	{
		phone.enter(4, 1);
		// Room 1's spawn is column 2, at 22 px.
		assertEquals(2 * 11, left());
		assertEquals(70, feet());
		phone.walkTo(1);
		phone.key(Phone.KEY_8);
		Phone.waitFor("room 0", 3000, () -> phone.game("room") == 0 && phone.game("state") == 1);
		assertEquals(2 * 11, left());
	}

	/**
	 * Throws the yoyo until an enemy has lost all its health, turning to it
	 * first.
	 * @param list the game's field of those enemies.
	 * @param index where the enemy's entry starts.
	 */
	private void fight(String list, int index) throws Exception
	{
		Phone.waitFor(list + " beaten", 30000, () ->
		{
			short[] enemies = (short[]) Phone.get(phone.game, list);

			if (phone.game("yoyoState") == 0 && phone.game("state") == 1)
			{
				// The entry's value at index + 1 is compared with playerX, so it is an x in the
				// same units. The turn is made only when it disagrees with the player's frame,
				// where frames below 5 are taken as facing left.
				boolean behind = enemies[index + 1] < phone.game("playerX");

				if (behind != phone.game("playerFrame") < 5)
					phone.key(behind ? Phone.KEY_4 : Phone.KEY_6);

				// Throws only when the yoyo is back and play is on, so the fight is not waiting
				// while a dialog is open.
				phone.key(Phone.KEY_5);
			}

			// The entry's value at index + 4 is its health; the fight ends at 0 or below.
			return enemies[index + 4] <= 0;
		});
	}

	/**
	 * A bat hurts the player with sound, vibration and a blink, dies to
	 * the yoyo and comes back later.
	 */
	@Test
	public void batHurtsDiesAndComesBack() throws Exception
	{
		phone.enter(6, 2);
		Phone.waitFor("the bat's bite", 8000, () -> phone.game("lives") < 5);
		assertTrue(phone.game("hurtTime") > 0);
		assertTrue((Boolean) Phone.get(Phone.get(SoundManager.class, "damageSound"), "playing"));
		assertTrue((Long) Phone.get(com.nokia.mid.ui.DeviceControl.class, "vibraEnd") > 0);
		fight("bats", 0);
		// A first value of -1 marks the bat gone; any value of 0 or more marks it back.
		Phone.waitFor("the bat gone", 2000, () -> ((short[]) Phone.get(phone.game, "bats"))[0] == -1);
		Phone.waitFor("the bat back", 7000, () -> ((short[]) Phone.get(phone.game, "bats"))[0] >= 0);
	}

	/**
	 * Stones and golems lose health to the yoyo until they die, and a
	 * worm rises and sinks.
	 */
	@Test
	public void stoneGolemAndWorm() throws Exception
	{
		phone.enter(6, 2);
		phone.walkTo(14);
		fight("stones", 0);
		Phone.waitFor("the stone gone", 2000, () -> ((short[]) Phone.get(phone.game, "stones"))[0] == -1);
		phone.walkTo(23);
		fight("golems", 0);
		Phone.waitFor("the golem gone", 2000, () -> ((short[]) Phone.get(phone.game, "golems"))[0] == -1);
		phone.walkTo(34);
		Phone.waitFor("the worm rising", 2000, () -> ((short[]) Phone.get(phone.game, "worms"))[0] == 1);
		Phone.waitFor("the worm sinking", 6000, () -> ((short[]) Phone.get(phone.game, "worms"))[0] == -1);
	}

	/**
	 * In the rain area the screen shakes, drops fall and hurt, and
	 * outside it they stop.
	 */
	@Test
	public void rainShakesFallsHurtsAndStops() throws Exception
	{
		phone.enter(10, 4);
		phone.walkTo(9);
		Phone.waitFor("the quake", 1000, () -> phone.game("rainState") == 1);
		Phone.waitFor("the shaking", 2000, () -> phone.game("shakeX") != 0 || phone.game("shakeY") != 0);
		Phone.waitFor("the drops", 4000, () -> phone.game("rainState") == 2);
		assertEquals(2, ((short[]) Phone.get(phone.game, "drops"))[0]);
		Phone.waitFor("a drop's hit", 10000, () -> phone.game("lives") < 5);
		phone.walkTo(3);
		// Leaving the rain area at column 3 stops the shaking at once; the rain itself stops
		// later.
		assertEquals(0, phone.game("shakeX") | phone.game("shakeY"));
		Phone.waitFor("the rain stopping", 5000, () -> phone.game("rainState") == 0);
	}

	/**
	 * The last life lost shows the game-over text, saves the
	 * progress and returns to the title, where Continue goes on in the saved
	 * room with full lives.
	 */
	@Test
	public void deathSavesAndContinues() throws Exception
	{
		phone.enter(10, 4);
		phone.walkTo(20);
		Phone.waitFor("the death", 15000, () -> phone.game("state") == 2);
		Thread.sleep(100);
		assertEquals(GameMIDlet.getText(1), Phone.get(phone.game, "scrollText"));
		Phone.waitFor("the title", 5000, () -> phone.current() == phone.title);
		phone.key(Phone.KEY_5);
		phone.command(BaseCanvas.continueCommand);
		Phone.waitFor("the saved room", 3000, () -> phone.current() == phone.game && phone.game("state") == 1);
		assertEquals(4, phone.game("room"));
		assertEquals(5, phone.game("lives"));
		// Continue after a death resumes at the saved room's spawn with all 5 lives.
		assertEquals(2 * 11, left());
	}

	/**
	 * The freed friend speaks and opens the gate, and the final boss
	 * sinks, speaks and ends the game at the title.
	 */
	@Test
	public void bossesFreeFriendAndEndGame() throws Exception
	{
		phone.enter(8, 3);
		phone.walkTo(8);
		fight("bosses", 0);
		walkToDialog("the friend's story");
		assertEquals("12/1 13/1", page());
		Phone.waitFor("the gate open", 2000, () -> tile(17, 3) == 27);
		phone.walkTo(21);
		phone.key(Phone.KEY_8);
		Phone.waitFor("room 5", 3000, () -> phone.game("room") == 5 && phone.game("state") == 1);

		phone.walkTo(8);
		fight("bosses", 0);
		Phone.waitFor("the boss sinking", 3000, () -> ((short[]) Phone.get(phone.game, "bosses"))[0] == 2);
		Phone.waitFor("the boss's words", 5000, () -> phone.game("state") == 6);
		assertEquals("14/2 15/0", page());
		Phone.waitFor("the title", 3000, () -> phone.current() == phone.title);
		assertFalse(phone.game.isRunning());
	}

	/**
	 * Types a cheat code.
	 * @param code the keys, as digits.
	 */
	private void type(String code) throws Exception
	{
		for (int i = 0; i < code.length(); i++)
			phone.key(code.charAt(i));
	}

	/**
	 * The cheat codes give invincibility, the climbing yoyo, power, a
	 * maximum life and a life.
	 */
	@Test
	public void cheatsGiveTheirGifts() throws Exception
	{
		type("77772888339442555337777");
		assertTrue(phone.flag("cheatInvincible"));
		type("223326633887");
		assertEquals(2, phone.game("yoyoType"));
		type("555885533");
		assertEquals(2, phone.game("yoyoPower"));
		type("22555222255777766688555");
		assertEquals(6, phone.game("maxLives"));
		type("777793333855566688833");
		assertEquals(6, phone.game("lives"));
	}
}
