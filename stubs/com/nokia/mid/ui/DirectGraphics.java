package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for Nokia's UI API DirectGraphics, which no registry serves.  It
 * draws through the MIDP Graphics it wraps; MIDP has no alpha, so only the
 * low 24 bits of a colour are used.
 */

public class DirectGraphics
{
	/**
	 * The MIDP graphics drawn upon.
	 */
	private Graphics graphics;

	/**
	 * Wraps the given MIDP graphics.
	 * @param graphics the graphics to draw upon.
	 */
	DirectGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}

	/**
	 * Sets the current colour from an ARGB value, without its alpha.
	 * @param argbColor the colour as 0xAARRGGBB.
	 */
	public void setARGBColor(int argbColor)
	{
		graphics.setColor(argbColor & 0xFFFFFF);
	}
}
