package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A string of text drawn on a canvas.
 */
public class LinkItem extends Widget implements Copyable,
		Actionable {

	/**
	 * The text of the message.
	 */
	private String text;

	/**
	 * Text color when the item does not have the focus.
	 */
	private int textColor = 0xFF;

	/**
	 * Text color when the item has the focus.
	 * The focusTextColor is painted over a background
	 * with the <code>focusBackground</code> color.
	 */
	private int focusTextColor = 0xFFFFFF;

	/**
	 * Background color behind the text when the item has the focus.
	 */
	private int focusBackground = 0xF0852F;

	private String hint = null;

	/**
	 * Flag indicating whether the alternate text is displayed
	 * instead of the text.
	 */
	private boolean useAlternate = false;

	/**
	 * Alternate text for this item.
	 */
	private String alternateText = "";
	
	private String key = "";

	/**
	 * Flag indicating that this item has the focus.
	 */
	private boolean selected = false;

	/**
	 * Item action.
	 */
	private Action action;

	/**
	 * Margin around the text.
	 */
	private int padding = 2;

	/**
	 * Build a new LinkItem with the given text.
	 */
	public LinkItem(String s) {
		super();
		font = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
		text = s;
	}

	/**
	 * Build a new LinkItem with the given text and serial number.
	 */
	private LinkItem(String s, int id) {
		super(id);
		font = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
		text = s;
	}

	public void setKey(String name) {
		key = name;
		text = Resources.getInstance().getString(name);
		if (text == null) {
			text = "";
		}
	}

	/**
	 * Return whether this item has the focus.
	 *
	 * @return Active (flag focus)
	 */
	public boolean isActive() {
		return selected;
	}

	/**
	 * Set the new value of the focus flag.
	 *
	 * @param a Active (flag focus)
	 */
	public void setActive(boolean a) {
		selected = a;
	}

	/**
	 * Set the alternate text for this entry.
	 *
	 * @param alt Alternate text for the entry
	 */
	public void setTruncatedText(String alt) {
		alternateText = alt;
	}

	public boolean isTruncatable() {
		return useAlternate;
	}

	/**
	 * Define the action that results from selecting this object.
	 *
	 * @param a Item action
	 */
	public void setAction(Action a) {
		action = a;
	}

	/**
	 * Return the action of this item, or null if none was set.
	 *
	 * @return the action object.
	 */
	public Action getActionHandler() {
		return action;
	}

	/**
	 * Paint this item on the given Graphics context.
	 *
	 * @param g  Graphics context on which to draw.
	 * @param x  Horizontal position on the screen.
	 * @param y  Vertical position on the screen.
	 * @param maxH Height allotted to the item.
	 */
	public void paint(Graphics g, int x, int y, int maxH) {
		g.setFont(font);
		int baseY = y;
		String t = text;

		if (useAlternate) {
			t = alternateText;
		}

		// Vertical anchoring
		switch (horizontalAlign) {
			case 1:
				baseY += (maxH - font.getHeight()) / 2;
				break;
			case 2:
				baseY += maxH - font.getHeight();
				break;
			default:
				break;
		}

		if (selected) {
			g.setColor(focusBackground);
			g.fillRect(x + padding, baseY, font.stringWidth(t), font.getHeight());
			g.setColor(focusTextColor);
		} else {
			g.setColor(textColor);
		}

		g.drawString(t, x + padding, baseY, 0);

		ItemListCanvas.registerHandler(
				new Region(getSerial(), x + padding, baseY,
						font.stringWidth(t),
						font.getHeight()));
	}

	/**
	 * Return the width of this item.
	 *
	 * @return Width of the text plus the padding on both sides
	 */
	public int getWidth() {
		return (font.stringWidth(text) + 2 * padding);
	}

	/**
	 * Return the height of the item in pixels.
	 *
	 * @return Height of the item
	 */
	public int getHeight() {
		return font.getHeight();
	}

	public String getText() {
		return text;
	}

	public Copyable copyWithText(String s) {
		LinkItem newItem = new LinkItem(s, getSerial());
		newItem.selected = this.selected;
		newItem.key = this.key;
		return newItem;
	}

	public int measureText(String s) {
		return font.stringWidth(s);
	}

}
