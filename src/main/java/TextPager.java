import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text pager class breaks text into pages for display in stories.
 */

public class TextPager
{
	private int width;
	private int height;
	private Font font;
	private int lineCount = 0;
	/**
	 * setText can store at most 50 wrapped lines.
	 */
	private String[] lines = new String[50];
	private int scrollOffset = 0;
	private int visibleLines = 2;

	private static final int colorWhiteR = 255;
	private static final int colorWhiteG = 255;
	private static final int colorWhiteB = 255;
	private static final int colorGrayR  =  64;
	private static final int colorGrayG  =  64;
	private static final int colorGrayB  =  64;

	/**
	 * Constructs the text pager for the given font and width and height.
	 * @param font the font to use in width calculations.
	 * @param width the width of the display area.
	 * @param height the height of the display area.
	 */

	public TextPager(final Font font, final int width, final int height)
	{
		this.font   = font;
		this.width  = width;
		this.height = height;

		// Lines that fit the height, less one above 3; for example height 60 with a 14-pixel font
		// gives 4, reduced to 3.
		visibleLines = this.height / this.font.getHeight();

		if (visibleLines > 3)
			visibleLines--;
	}

	/**
	 * Advances the text to display the next page of text if there is more text
	 * available to display.
	 */

	public boolean nextPage()
	{
		// On the last page nothing changes and false is returned.
		if (scrollOffset + visibleLines < lineCount)
		{
			scrollOffset += visibleLines;
			return true;
		}

		return false;
	}

	/**
	 * Sets the text to be paged to the string.  The string is converted into
	 * lines that will fit into the given width.
	 * @param text the text to be paged.
	 */

	public void setText(String text)
	{
		lineCount = 0;
		scrollOffset = 0;
		int from = 0;
		int lastSpace = -1;
		int start = 0;
		int end = 0;

		while (start < text.length())
		{
			// "word" holds the whole candidate line from start to the next space, not a single
			// word.
			end = text.indexOf(' ', from);

			if (end == -1)
				end = text.length();

			String word = text.substring(start, end);
			int length = font.stringWidth(word);

			// Keeps extending the candidate line while it still fits and text remains.
			if (length <= this.width && end != text.length())
			{
				lastSpace = end;
				from = end + 1;
				continue;
			}

			// Breaks at the last space that fit; for example "the quick brown" with room only for
			// "the quick" yields "the quick", then continues at "brown".
			if (lastSpace != -1)
			{
				if (end == text.length() && length <= this.width)
					lastSpace = text.length();
				lines[lineCount] = text.substring(start, lastSpace);
				lineCount++;
				start = lastSpace + 1;
				from = start;
				lastSpace = -1;
				continue;
			}

			// A single word wider than the area is kept whole on its own line.
			lines[lineCount] = word;
			lineCount++;
			start = end;
		}

		// Clears lines left over from a longer previous text.
		for (int i = lineCount; i < lines.length; i++)
			lines[i] = null;
	}

	/**
	 * Paints the list of text on the given surface at the given coordinates.
	 * @param buf the graphics object on which to draw.
	 * @param x the x-coordinate to draw at.
	 * @param y the y-coordinate to draw at.
	 */

	public void draw(Graphics buf, int x, int y)
	{
		int top = y;

		buf.setFont(font);

		// A marker below the text signals more pages to come.
		if (scrollOffset + visibleLines < lineCount)
		{
			drawScrollMarker(buf, x + (width - 5) / 2, top + height + 1, true);
		}
		else
		{
			buf.setColor(colorWhiteR, colorWhiteG, colorWhiteB);
			buf.fillRect(x + width - 5, top + height + 1, 5, 5);
		}

		buf.setColor(colorWhiteR, colorWhiteG, colorWhiteB);

		for (int i = scrollOffset; i < lineCount && i - scrollOffset < visibleLines; i++)
		{
			buf.drawString(lines[i], x, y, Graphics.TOP|Graphics.LEFT);
			y += font.getHeight();
		}
	}

	/**
	 * Draws a scroll marker at the given position below the text area.
	 * @param buf the graphics surface to draw upon.
	 * @param x the x-coordinate to draw the marker at.
	 * @param y the y-coordinate to draw the marker at.
	 * @param up true to draw the marker in white, false to draw it in gray.
	 */

	public static void drawScrollMarker(Graphics buf, int x, int y, boolean up)
	{
		if (up)
			buf.setColor(colorWhiteR, colorWhiteG, colorWhiteB);
			else
			buf.setColor(colorGrayR, colorGrayG, colorGrayB);

		// Rows of 1, 3 and 5 pixels form a triangle 5 wide with its tip at y + 2.
		buf.fillRect(x + 2, y + 2, 1, 1);
		buf.fillRect(x + 1, y + 1, 3, 1);
		buf.fillRect(x + 0, y + 0, 5, 1);
	}
}
