import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The collision rules, on the physics of a new game in room 0 of the shipped
 * level: the wall at column 23 (rows 4 to 6), the ceiling over columns 17 to
 * 19 (row 3), the platform over columns 13 to 15 (row 5) and the ground at
 * row 7.  Boxes are the player's, 10 by 17 pixels, in 1/16 pixel.
 */

public class PhysicsTest
{
	/**
	 * The phone the MIDlet runs on.
	 */
	private static Phone phone;

	/**
	 * The game's physics.
	 */
	private static PhysicsWorld physics;

	/**
	 * Starts a new game, and stops it so that only the test moves boxes.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		phone = Phone.start(false);
		phone.newGame();
		// Only the game thread is paused, so the world stays as room 0 left it while the test
		// calls collide directly.
		phone.midlet.pauseApp();
		Phone.waitFor("the pause", 1000, () -> phone.game.isPaused());
		physics = (PhysicsWorld) Phone.get(phone.game, "physics");
	}

	/**
	 * Ends the MIDlet.
	 */
	@AfterClass
	public static void stop() throws Exception
	{
		phone.stop();
	}

	/**
	 * A solid tile stops a box flush, from the left, the right, above and
	 * below.
	 */
	@Test
	public void solidStopsFromEachSide() throws Exception
	{
		// Box width 160 and height 272 are 10 and 17 px. Its right edge, 242 + 10 = 252, is 1 px
		// left of the wall at 23 * 11 = 253, so the 3 px move shrinks to 16.
		assertTrue(physics.collide((253 - 11) << 4, 53 << 4, 160, 272, 48, 0));
		assertEquals(16, physics.getDx());
		assertEquals(0, physics.getDy());

		// The wall ends at 253 + 11 = 264, 1 px left of the box.
		assertTrue(physics.collide(265 << 4, 53 << 4, 160, 272, -48, 0));
		assertEquals(-16, physics.getDx());

		// The box's bottom, 52 + 17 = 69, is 1 px above the ground at 70.
		assertTrue(physics.collide(30 << 4, 52 << 4, 160, 272, 0, 50));
		assertEquals(16, physics.getDy());

		// Columns 17 to 19 span 187 to 219 px. The box's top at 41 is 1 px below the ceiling's
		// bottom at 40.
		assertTrue(physics.collide(195 << 4, 41 << 4, 160, 272, 0, -50));
		assertEquals(-16, physics.getDy());
	}

	/**
	 * A platform holds a box falling onto it, and lets it through from below
	 * and from the sides; with the solid-only table it lets a falling box
	 * through too.
	 */
	@Test
	public void platformHoldsOnlyFromAbove() throws Exception
	{
		// The bottom, 32 + 17 = 49, is 1 px above the platform's top at 50.
		assertTrue(physics.collide(150 << 4, 32 << 4, 160, 272, 0, 50));
		assertEquals(16, physics.getDy());

		assertFalse(physics.collide(150 << 4, 61 << 4, 160, 272, 0, -50));
		assertEquals(-50, physics.getDy());

		// The box's right edge at 140 moves toward the platform starting at 13 * 11 = 143, with
		// its rows overlapping.
		assertFalse(physics.collide(130 << 4, 53 << 4, 160, 272, 50, 0));
		assertEquals(50, physics.getDx());

		// The solid-only table does not count the platform, so the same fall as above goes through
		// whole.
		assertFalse(physics.collideWith(150 << 4, 32 << 4, 160, 272, 0, 50, (byte[]) Phone.get(phone.game, "solidTiles")));
		assertEquals(50, physics.getDy());
	}

	/**
	 * A box may clip a tile's corner by up to the tolerance, 4 pixels, and
	 * slide past; by more it is stopped.
	 */
	@Test
	public void cornerWithinToleranceSlidesPast() throws Exception
	{
		// The right edge reaches 4 px into column 17 at 187. A box 5 px in is stopped.
		assertFalse(physics.collide((187 - 10 + 4) << 4, 41 << 4, 160, 272, 0, -50));
		assertTrue(physics.collide((187 - 10 + 5) << 4, 41 << 4, 160, 272, 0, -50));
	}

	/**
	 * A move through free tiles is whole.
	 */
	@Test
	public void freeMoveIsWhole() throws Exception
	{
		assertFalse(physics.collide(40 << 4, 20 << 4, 160, 272, 37, -21));
		assertEquals(37, physics.getDx());
		assertEquals(-21, physics.getDy());
	}
}
