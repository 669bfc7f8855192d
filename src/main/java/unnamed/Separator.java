package unnamed;

import javax.microedition.lcdui.Graphics;

public class Separator extends Widget
{
	public void paint(Graphics g, int screenLeft, int screenTop, int selected)
	{
		// draw separator
		g.setColor(0xaaaaaa);
		g.drawLine(0, screenTop + selected - 1, super.getWidth(), screenTop + selected - 1);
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
