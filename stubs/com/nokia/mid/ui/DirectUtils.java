package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for Nokia's UI API DirectUtils, which no registry serves.
 */

public class DirectUtils
{
	/**
	 * Returns the DirectGraphics that draws upon the given graphics.
	 * @param g the MIDP graphics.
	 * @return the DirectGraphics for it.
	 */
	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		return new DirectGraphics(g);
	}
}
