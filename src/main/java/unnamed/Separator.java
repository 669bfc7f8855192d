/*
 * Widget that draws a gray line along the last row of its slot; it is 1 px tall and reports zero
 * width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Separator extends Widget
{
	public void paint(Graphics g, int screenLeft, int screenTop, int height)
	{
		// draw separator
		g.setColor(0xaaaaaa);
		g.drawLine(0, screenTop + height - 1, super.getWidth(), screenTop + height - 1);
	}

	public int getHeight()
	{
		return 1;
	}

	public int getWidth()
	{
		return 0;
	}
}
