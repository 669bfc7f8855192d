/*
 * Widget that draws nothing and reports zero width and height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Spacer extends Widget
{
	public int getHeight()
	{
		return 0;
	}

	public int getWidth()
	{
		return 0;
	}

	public void paint(Graphics gfx, int screenLeft, int screenTop, int height)
	{
	}
}
