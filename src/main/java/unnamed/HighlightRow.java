/*
 * A selectable list row that paints a text label, and paints a filled background and theme-colored
 * lines when active. Theme colors are read once for each instance at construction. The active flag
 * chooses between plain black text and the highlighted look. An Action can be stored on the row
 * and read back.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * selectable labels
 * 
 *
 */
public class HighlightRow extends Widget implements Actionable {

	private int selectedTextColor = 0xffffff;

	private boolean selected = false;

	private Action action;

	private String label;

	// color style of the highlighted row;
	private int highlightTop1;

	private int highlightTop2;

	private int highlightBase;

	private int highlightBottom1;

	private int highlightBottom2;

	private int highlightBottom3;

	{
		// Theme lookups run in an instance initializer, so each new row takes the theme colors in
		// effect when it is created.
		Theme tl = Theme.getInstance();
		highlightTop1 = tl.getColor("hl_color_top1");
		highlightTop2 = tl.getColor("hl_color_top2");
		highlightBase = tl.getColor("hl_color_base");
		highlightBottom1 = tl.getColor("hl_color_bott1");
		highlightBottom2 = tl.getColor("hl_color_bott2");
		highlightBottom3 = tl.getColor("hl_color_bott3");
	}

	public void paint(Graphics g, int x, int y, int itemHeight) {
		g.setFont(this.font);
		// paint the item
		g.setColor(0xaaaaaa);
		// The gray separator is drawn first, so when the row is selected the fill and the line at
		// y + itemHeight paint over it.
		g.drawLine(0, y + itemHeight, getWidth(), y + itemHeight);
		int textColor = 0;
		if (selected) {
			// use gradient color to draw.
			g.setColor(highlightBase);
			// The fill uses getHeight(), which is font height plus 4, not itemHeight, so the two
			// heights can differ.
			g.fillRect(0, y, this.getWidth(), this.getHeight());

			g.setColor(highlightBottom3);
			g.drawLine(0, y, getWidth(), y);
			g.setColor(highlightBottom2);
			g.drawLine(0, y + 1, getWidth(), y + 1);
			g.setColor(highlightBottom1);
			g.drawLine(0, y + 2, getWidth(), y + 2);
			g.setColor(highlightTop2);
			g.drawLine(0, y + itemHeight, getWidth(), y + itemHeight);
			g.setColor(highlightTop1);
			g.drawLine(0, y + itemHeight - 1, getWidth(), y + itemHeight - 1);

			textColor = selectedTextColor;
		}
		try {
			g.setColor(textColor);
			// Text sits 8 pixels right of x and 1 below y; any exception here, such as from a null
			// label, is swallowed and the row keeps what was painted.
			g.drawString(label, x + 8, y + 1, 0);
		} catch (Exception e) {

		}
	}

	public int getHeight() {
		// Example: a 14-pixel font gives an 18-pixel row.
		return this.font.getHeight() + 4;// plus stroke width
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public Action getActionHandler() {
		return action;
	}

	public boolean isActive() {
		return this.selected;
	}

	public void setActive(boolean selected) {
		this.selected = selected;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
