import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The title screen for the game.
 */

public class TitleScreen extends BaseCanvas
{
	private boolean needsRedraw = true;
	private Image titleImage;
	private Form form;
	private int frameCount;
	private int tickCount;
	private MenuScreen menu;
	private String text;
	private boolean firstUpdate = true;
	private boolean finished;
	private Displayable previousScreen;

	/**
	 * Sets the text to show when the user requests "Help".  This is set outside
	 * of the screen to support localization of the text.
	 * @param text the help text to show.
	 */

	public void setText(String text)
	{
		this.text = text;
	}

	/**
	 * Sets the menu screen that is refreshed along with this screen when a
	 * setting changes.
	 * @param menu the menu screen.
	 */

	public void setMenu(MenuScreen menu)
	{
		this.menu = menu;
	}

	/**
	 * The chosen action: 1 for a new game, 2 to continue, 0 for none.
	 */
	private int pendingAction;
	private int timer = 0;
	private Image splashImage;

	/**
	 * A value of 1 asks for a new game, anything else continues. finished makes the run loop
	 * switch screens.
	 */
	private void finishChoice()
	{
		// Tell the main application whether to start the game over.
		midlet.setNewGameRequested(pendingAction == 1);
		// Reset so the next update sleeps again.
		finished = true;
		pendingAction = 0;
	}

	public void restartTimer()
	{
		timer = 0;
	}

	/**
	 * Handles the title screen commands: quitting, starting or continuing the
	 * game, showing the help and about texts, and toggling the settings.
	 * @param command the command that was selected.
	 * @param displayable the displayable object originating the command.
	 */

	public synchronized void commandAction(Command command, Displayable displayable)
	{
		// Handle command from the superclass:

		super.commandAction(command, displayable);

		if (command == BaseCanvas.exitCommand)
		{
			midlet.requestQuit();
		}
		else if (displayable == form && command == backCommand)
		{
			Display display = Display.getDisplay(midlet);
			// Restarting the timer makes the menu appear again five seconds after returning to
			// this screen.
			if (previousScreen == this)
				timer = 0;
			display.setCurrent(previousScreen);
			previousScreen = null;

			// The form is reused, so the previous text must be removed before the next help or
			// about text is appended.
			while (form.size() > 0)
				form.delete(0);
			return;
		} else

		if (command == newGameCommand)
		{
			// New Game
			pendingAction = 1;
			finishChoice();
		}
        else
		if (command == continueCommand)
		{
			// Continue Game
			pendingAction = 2;
			finishChoice();
		}
        else
		if (command == helpCommand)
		{
			form.setTitle(midlet.getString(1));
			form.append(text);
			Display display = Display.getDisplay(midlet);
			// May be the game screen, whose commands also arrive here, so Back returns to wherever
			// help was opened.
			previousScreen = display.getCurrent();
			display.setCurrent(form);
		}
        else
		if (command == aboutCommand)
		{
			form.setTitle(midlet.getString(11));
			form.append("Yoyo Fighter v1.0.0\nCopyright 2002 Northwind Games\nwww.northwind.example");
			Display display = Display.getDisplay(midlet);
			previousScreen = display.getCurrent();
			display.setCurrent(form);
		}
		else if (command == soundOnCommand || command == soundOffCommand)
		{
			// Toggle sound
			settings[1]++;
			settings[1] %= 2;

			// Both screens are refreshed so each shows the new setting's label.
			refresh();
			menu.refresh();

			SoundManager.setEnabled(settings[1] == 1);
			changeMenu();
		}
		else if (command == effectsOnCommand || command == effectsOffCommand)
		{
			// Toggle the screen effects setting
			settings[2]++;
			settings[2] %= 2;

			refresh();
			menu.refresh();

			ScreenEffects.setEnabled(settings[2] == 1);
			changeMenu();
		}
	}

	/**
	 * Initializes the title screen.  Loads the splash image and sets up the
	 * form used for the help and about texts.
	 * @param value the argument to pass in, if any.
	 */

	public void initialize(Object value) throws Exception
	{
		// Let the superclass initialize.
		super.initialize(value);

		// Initialize the title-screen specific items.

		try
		{
			// The splash is optional; without it the splash phase is skipped.
			splashImage = Image.createImage("/splash.png");
		}
		catch (Exception ignore)
		{
			splashImage = null;
		}

		form = new Form("");
		form.addCommand(backCommand);
		form.setCommandListener(this);
	}

	/**
	 * Loads the title image and resets the choice state before the title
	 * screen is shown.
	 */

	public void onEnter()
	{
		try
		{
			// Reloaded on each entry because release drops it; if loading fails, drawLogo draws
			// nothing.
			titleImage = Image.createImage("/title.png");
		}
		catch (Exception ignore)
		{
		}
		pendingAction = 0;
		finished = false;
		needsRedraw = true;

		super.onEnter();
	}

	public void resetTimer()
	{
		timer = 0;
	}

	/**
	 * Advances the title screen timers, removes the splash image after four
	 * seconds, shows the menu at five seconds and starts the title music on
	 * the first update.
	 * @param elapsed the time increase.
	 * @param keyState unused.
	 */

	public void update(int elapsed, int keyState)
	{
		try
		{
			tickCount += elapsed;

			// Advances a frame once more than 20 ms has built up; the excess time is dropped.
			if (tickCount > 1000 / 50)
			{
				tickCount = 0;
				frameCount++;
			}

			timer += elapsed;

			if (splashImage != null)
			{
				needsRedraw = true;

				// No menu or music during the splash's first 4000 ms. The timer is then reset, so
				// the menu appears 5000 ms after the splash ends.
				if (timer < 4000)
					return;

				splashImage = null;
				timer = 0;
			}

			// Once the timer passes five seconds, show the menu.

			if (timer >= 5000 && timer - elapsed < 5000)
				showMenu();

			// If this is the first time running,
			// then start the title screen music.

			if (firstUpdate)
			{
				firstUpdate = false;
				SoundManager.playTitle();
			}

			// Sleep a little unless a choice has been made.

			switch (pendingAction)
			{
				case 1:
				case 2:
				{
					break;
				}
				default:
				{
					Thread.sleep(10);
				}
			}
		}
		catch (Exception ignore)
		{
		}
	}

	/**
	 * Paints the title screen when a redraw is needed.
	 * @param surface the surface to paint on.
	 */

	public void paintScreen(Graphics surface)
	{
		if (needsRedraw)
		{
			// Black background on color displays, white on monochrome.
			if (Display.getDisplay(midlet).isColor())
				surface.setColor(0, 0, 0);
			else
				surface.setColor(255, 255, 255);

			surface.fillRect(0, 0, getWidth(), getHeight());
		}

		if (needsRedraw)
		{
			needsRedraw = false;
			drawLogo(surface);
		}
	}

	/**
	 * Draws the splash or title image centered in a 96 by 65 area in the
	 * middle of the screen.
	 * @param surface the graphics surface on which to draw the logo.
	 */
	private void drawLogo(Graphics surface)
	{
		// The image might not have been successfully loaded, so
		// we need to make sure that it exists before we try to
		// use it.

		if (titleImage == null)
			return;

		// Centers a 96 by 65 area; a 128 by 128 screen gives 16, 31.
		int centerX = (getWidth() - 96) / 2;
		int centerY = (getHeight() - 65) / 2;

		// While the splash image is present, it is shown
		// from one to three seconds, after which the
		// screen is cleared.

		if (splashImage != null)
		{
			// The splash is drawn from 1000 to 3000 ms, then cleared until update removes it at
			// 4000 ms.
			if (timer >= 3000)
			{
				if (Display.getDisplay(midlet).isColor())
					surface.setColor(0, 0, 0);
				else
					surface.setColor(255, 255, 255);
				surface.fillRect(0, 0, getWidth(), getHeight());
			} else

			if (timer >= 1000)
			{
				// An image larger than the area gives a negative offset and extends past it.
				int x = (96 - splashImage.getWidth()) / 2;
				int y = (65 - splashImage.getHeight()) / 2;

				surface.drawImage(splashImage, centerX + x, centerY + y,
								  Graphics.TOP|Graphics.LEFT);
			}

			return;
		}

		int x = (96 - titleImage.getWidth()) / 2;
		int y = (65 - titleImage.getHeight()) / 2;

		surface.drawImage(titleImage, centerX + x, centerY + y, Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Shows the menu in response to input at the given position.
	 * @param x the x-coordinate.
	 * @param y the y-coordinate.
	 */

	public void skipIntro(final int x, final int y)
	{
		showMenu();
	}

	/*
	 * So that the title screen's image will be properly repainted, set
	 * the redraw-required flag.
	 * @see javax.microedition.lcdui.Canvas#showNotify()
	 */
	public void showNotify()
	{
		super.showNotify();
		needsRedraw = true;
	}

	public void release()
	{
		super.release();
		SoundManager.stopSound();
		// Far past 5000, so the menu cannot show again until the timer is reset.
		timer = 100000;
		titleImage = null;
		splashImage = null;
	}

	public boolean isFinished()
	{
		return finished;
	}
}
