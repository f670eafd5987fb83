/**
 * A canvas that shows its menu when it is hidden while visible and not paused.
 */

public class MenuScreen extends BaseCanvas
{
	public boolean canSkip()
	{
		return true;
	}

	public void hideNotify()
	{
		boolean gameShowing = visible && !isPaused();

		super.hideNotify();

		// Show the menu if the screen was active when hidden.
		if (gameShowing)
			showMenu();
	}
}
