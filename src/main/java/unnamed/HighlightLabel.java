package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * command of a command bar: a soft key (style 1 left, 2 right)
 * or an entry of its drop down menu (any other style)
 *
 */
public class HighlightLabel extends Widget implements Actionable {

	private int textColor = 0xffffff;

	private boolean selected = false;

	private Action action;

	private String text = "";

	// color of the highlighted menu entry
	private int highlightBase;

	{
		Theme tl = Theme.getInstance();
		highlightBase = tl.getColor("hl_color_base");
	}

	public HighlightLabel() {
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}

	public void paint(Graphics g, int x, int y, int itemHeight) {
		g.setFont(this.font);
		if (selected) {
			g.setColor(highlightBase);
			g.fillRect(1, y, getWidth() - 1, itemHeight);
		}
		g.setColor(textColor);
		g.drawString(text, x, y, 0);

		ItemListCanvas.registerHandler(new Region(getSerial(), 0, y, getWidth(), itemHeight));
	}

	public int getHeight() {
		return this.font.getHeight() + 2;
	}

	public void loadText(String key) {
		text = Resources.getInstance().getString(key);
		if (text == null) {
			text = "";
		}
	}

	public void setText(String text) {
		if (text == null)
			return;
		this.text = text;
	}

	/**
	 * the text of the command
	 */
	public String getText() {
		return text;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	/**
	 * style from a page menu: "soft1" left soft key, "soft2" right soft key
	 */
	public void setStyle(String type) {
		if ("soft1".equals(type))
			style = 1;
		else if ("soft2".equals(type))
			style = 2;
		else
			style = 0;
	}

	public int getStyle() {
		return style;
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

	/**
	 * id of the touch region of this command
	 */
	public int getHandler() {
		return getSerial();
	}

}
