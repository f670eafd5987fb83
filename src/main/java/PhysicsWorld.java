/**
 * Moves boxes through the room's tiles.  Positions and moves are in 1/16
 * pixel.  Each tile has a type: 0 is free, 1 is solid, and 2 is a platform,
 * which holds a box that falls onto it from above and lets it through from
 * below and from the sides.
 */

public class PhysicsWorld
{
	/**
	 * The room's live tile array, row by row.
	 */
	private byte[] tiles;

	/**
	 * The number of tile columns.
	 */
	private int columns;

	/**
	 * The number of tile rows.
	 */
	private int rows;

	/**
	 * The tile width in 1/16 pixel.
	 */
	private int tileWidth;

	/**
	 * The tile height in 1/16 pixel.
	 */
	private int tileHeight;

	/**
	 * The type of each tile index.
	 */
	private byte[] tileTypes;

	/**
	 * How far, in 1/16 pixel, a moving box may clip a tile's corner and slide
	 * past it.
	 */
	private int tolerance;

	/**
	 * The free part of the last move across.
	 */
	private int dx;

	/**
	 * The free part of the last move down.
	 */
	private int dy;

	/**
	 * Sets the map that boxes move through.
	 * @param tiles the live tile array, row by row.
	 * @param columns the number of columns.
	 * @param rows the number of rows.
	 * @param tileWidth the tile width in pixels.
	 * @param tileHeight the tile height in pixels.
	 * @param tileTypes the type of each tile index.
	 */
	public void setMap(byte[] tiles, int columns, int rows, int tileWidth, int tileHeight, byte[] tileTypes)
	{
		this.tiles = tiles;
		this.columns = columns;
		this.rows = rows;
		this.tileWidth = tileWidth << 4;
		this.tileHeight = tileHeight << 4;
		this.tileTypes = tileTypes;
	}

	/**
	 * Returns the tile types given with the map.
	 * @return the type of each tile index.
	 */
	public byte[] getTileTypes()
	{
		return tileTypes;
	}

	/**
	 * Sets how far a moving box may clip a tile's corner and slide past it.
	 * @param pixels the tolerance in pixels.
	 */
	public void setTolerance(int pixels)
	{
		tolerance = pixels << 4;
	}

	/**
	 * Forgets the map.
	 */
	public void reset()
	{
		tiles = null;
		columns = 0;
		rows = 0;
	}

	/**
	 * Returns the free part of the last move across.
	 * @return the move across in 1/16 pixel.
	 */
	public int getDx()
	{
		return dx;
	}

	/**
	 * Returns the free part of the last move down.
	 * @return the move down in 1/16 pixel.
	 */
	public int getDy()
	{
		return dy;
	}

	/**
	 * Moves a box through the map's tiles, first across, then down.
	 * @param x the box's left.
	 * @param y the box's top.
	 * @param width the box's width.
	 * @param height the box's height.
	 * @param dx the move across.
	 * @param dy the move down.
	 * @return true if the tiles cut the move short.
	 */
	public boolean collide(int x, int y, int width, int height, int dx, int dy)
	{
		return collideWith(x, y, width, height, dx, dy, tileTypes);
	}

	/**
	 * Moves a box through the map's tiles with another table of tile types.
	 * The free part of the move is then given by getDx() and getDy().
	 * @param x the box's left.
	 * @param y the box's top.
	 * @param width the box's width.
	 * @param height the box's height.
	 * @param dx the move across.
	 * @param dy the move down.
	 * @param types the type of each tile index.
	 * @return true if the tiles cut the move short.
	 */
	public boolean collideWith(int x, int y, int width, int height, int dx, int dy, byte[] types)
	{
		this.dx = dx;
		this.dy = dy;

		if (tiles == null)
			return false;

		// Across: the first column ahead with a solid tile beside the box.
		if (dx != 0)
		{
			int edge = dx > 0 ? x + width : x;
			int first = dx > 0 ? ceil(edge, tileWidth) : floor(edge, tileWidth) - 1;
			int last = dx > 0 ? floor(edge + dx - 1, tileWidth) : floor(edge + dx, tileWidth);
			int step = dx > 0 ? 1 : -1;

			for (int column = first; column * step <= last * step; column += step)
			{
				if (blocked(types, column, column, floor(y + tolerance, tileHeight),
					floor(y + height - tolerance - 1, tileHeight), false))
				{
					this.dx = (dx > 0 ? column : column + 1) * tileWidth - edge;
					break;
				}
			}
		}

		// Down: the first row ahead with a tile under or over the box.
		if (dy != 0)
		{
			int left = x + this.dx;
			int edge = dy > 0 ? y + height : y;
			int first = dy > 0 ? ceil(edge, tileHeight) : floor(edge, tileHeight) - 1;
			int last = dy > 0 ? floor(edge + dy - 1, tileHeight) : floor(edge + dy, tileHeight);
			int step = dy > 0 ? 1 : -1;
			int slide = dy > 0 ? 0 : tolerance;

			for (int row = first; row * step <= last * step; row += step)
			{
				if (blocked(types, floor(left + slide, tileWidth),
					floor(left + width - slide - 1, tileWidth), row, row, dy > 0))
				{
					this.dy = (dy > 0 ? row : row + 1) * tileHeight - edge;
					break;
				}
			}
		}

		return this.dx != dx || this.dy != dy;
	}

	/**
	 * Answers whether a solid tile, or a platform where platforms hold, lies
	 * in a range of the map.
	 * @param types the type of each tile index.
	 * @param fromColumn the first column.
	 * @param toColumn the last column.
	 * @param fromRow the first row.
	 * @param toRow the last row.
	 * @param landing whether the box falls onto the range, so that platforms
	 * hold it.
	 * @return true if the range is blocked.
	 */
	private boolean blocked(byte[] types, int fromColumn, int toColumn, int fromRow, int toRow, boolean landing)
	{
		for (int row = fromRow; row <= toRow; row++)
		{
			for (int column = fromColumn; column <= toColumn; column++)
			{
				if (column >= 0 && column < columns && row >= 0 && row < rows)
				{
					int type = types[tiles[column + row * columns]];

					if (type == 1 || (type == 2 && landing))
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * Divides, rounding down.
	 * @param value the value.
	 * @param size the divisor.
	 * @return the value divided by the size, rounded down.
	 */
	private static int floor(int value, int size)
	{
		return value < 0 ? -((-value + size - 1) / size) : value / size;
	}

	/**
	 * Divides, rounding up.
	 * @param value the value.
	 * @param size the divisor.
	 * @return the value divided by the size, rounded up.
	 */
	private static int ceil(int value, int size)
	{
		return -floor(-value, size);
	}
}
