import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The room's tiles: reads them from the level, lets them change during play
 * and draws them under the view.
 */

public class TileMap
{
	/**
	 * The number of tile columns.
	 */
	private int columns;

	/**
	 * The number of tile rows.
	 */
	private int rows;

	/**
	 * The tiles, row by row.
	 */
	private byte[] tiles = new byte[0];

	/**
	 * The tile images, by tile index.
	 */
	private Image[] tileImages;

	/**
	 * The tiles across that cover the view at any scroll.
	 */
	private int viewColumns;

	/**
	 * The tiles down that cover the view at any scroll.
	 */
	private int viewRows;

	/**
	 * Reads the room's tiles: the columns, the rows, then the tile bytes row
	 * by row.
	 * @param stream the level stream.
	 * @throws IOException if the level cannot be read.
	 */
	public void load(DataInputStream stream) throws IOException
	{
		columns = stream.readUnsignedByte();
		rows = stream.readUnsignedByte();
		tiles = new byte[columns * rows];
		stream.readFully(tiles);
	}

	/**
	 * Returns the number of tile columns.
	 * @return the columns.
	 */
	public int getColumns()
	{
		return columns;
	}

	/**
	 * Returns the number of tile rows.
	 * @return the rows.
	 */
	public int getRows()
	{
		return rows;
	}

	/**
	 * Returns the live tile array, row by row.
	 * @return the tiles.
	 */
	public byte[] getTiles()
	{
		return tiles;
	}

	/**
	 * Changes one tile.
	 * @param x the tile's column.
	 * @param y the tile's row.
	 * @param tile the new tile index.
	 */
	public void setTile(int x, int y, byte tile)
	{
		tiles[x + y * columns] = tile;
	}

	/**
	 * Forgets the room.
	 */
	public void clear()
	{
		columns = 0;
		rows = 0;
		tiles = new byte[0];
	}

	/**
	 * Sets the tile images and how many tiles cover the view.
	 * @param images the tile images, by tile index.
	 * @param across the tiles across that cover the view.
	 * @param down the tiles down that cover the view.
	 */
	public void setTileImages(Image[] images, int across, int down)
	{
		tileImages = images;
		viewColumns = across;
		viewRows = down;
	}

	/**
	 * Draws the tiles under a view into an area of the screen.  What lies
	 * outside the room is left black.
	 * @param g the graphics to draw with.
	 * @param x the area's left.
	 * @param y the area's top.
	 * @param width the area's width.
	 * @param height the area's height.
	 * @param viewX the view's left in room pixels.
	 * @param viewY the view's top in room pixels.
	 */
	public void draw(Graphics g, int x, int y, int width, int height, int viewX, int viewY)
	{
		g.setClip(x, y, width, height);
		g.setColor(0, 0, 0);
		g.fillRect(x, y, width, height);

		if (tileImages == null)
			return;

		int firstColumn = viewX < 0 ? (viewX - 10) / 11 : viewX / 11;
		int firstRow = viewY < 0 ? (viewY - 9) / 10 : viewY / 10;

		for (int row = firstRow; row < firstRow + viewRows; row++)
		{
			for (int column = firstColumn; column < firstColumn + viewColumns; column++)
			{
				if (column >= 0 && column < columns && row >= 0 && row < rows)
				{
					g.drawImage(tileImages[tiles[column + row * columns]],
						x + column * 11 - viewX, y + row * 10 - viewY,
						Graphics.TOP|Graphics.LEFT);
				}
			}
		}
	}
}
