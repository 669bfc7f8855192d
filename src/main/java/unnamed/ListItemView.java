/*
 * A list row widget that paints one text entry in a light box with a top and left border. It
 * registers the painted box as a Region with ItemListCanvas so the row can be found by its serial.
 * Long text is wrapped character by character to the box width and cut with "..." when it runs
 * past the given height. The active flag draws a highlight frame, and copyWithText makes a fresh
 * row that shares this row's style.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ListItemView extends Widget implements Copyable, Actionable {

	private String text;
	private boolean selected;
	private Action action;
	private int padding;
	private boolean enabled;
	
	private boolean focused;

	/**
	 * A new row has padding 4 and starts unselected, disabled and unfocused, with no action.
	 */
	public ListItemView(String text) {
		this.selected = false;
		this.padding = 4;
		enabled = false;
		focused = false;
		this.text = text;
	}

	/**
	 * Font height plus padding on both sides, e.g. a 16 px font gives 24.
	 */
	public int getHeight() {
		int h = font.getHeight();
		return h + (padding * 2);
	}
	
	public void setTruncatedText(String title) {
		// IGNORE
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean getEnabled() {
		return enabled;
	}


	public void paint(Graphics g, int x, int y, int height) {
		int left = x + padding;
		int top = y + padding;
		// The width subtracts left, which already includes x and the padding, e.g. x 0 and a 240
		// px widget give left 4 and width 232.
		int width = ( getWidth() - padding - left );

		g.setColor( 0x00FBFBFB );		// bkgd
		g.fillRect( left, top, width, height );

		// register handler
		Region r = new Region( getSerial(), left, top, width, height );
		// A region is registered on every paint, with the same bounds as the filled box.
		ItemListCanvas.registerHandler(r);
		int r2 = left + width;
		int b2 = top + height;
		g.setColor( 0x00AAAAAA );		// border
		g.drawLine(left, top, r2, top);
		g.drawLine(left, top, left, b2);

		int tx = left + padding;
		int ty = top + padding;
		g.setColor( 0x00000000 );
		g.setFont(font);

		// wrap
		if ( font.stringWidth(text) >= width)
		{
			// Text can use the box width less the padding on both sides.
			int aw = width - (padding << 1);
			Vector tv = wrapText( text, aw );
			int dy = font.getHeight();
			// The first value works out to padding plus one font height, and each line adds
			// another, e.g. padding 4 and font 16 give 36 then 52 against height; the last line is
			// drawn even when it passes height.
			int lineBottom = ty - y + dy - padding;
			for (int a = 0; a < tv.size(); a ++)
			{
				String t = (String) tv.elementAt(a);
				lineBottom += dy;

				if ( lineBottom > height && a < (tv.size() - 1) )
				{
					// display as much as you can and end with an ellipsis "..."
					// trim the last three char
					int l = t.length();
					// A line of three characters or fewer stops drawing without an ellipsis.
					if (l <= 3) // nothing left to draw
						break;
					
					t = t.substring(0, l - 3);
					g.drawString(t + "...", tx, ty, Graphics.TOP | Graphics.LEFT);
					break;
				}
				g.drawString(t, tx, ty, Graphics.TOP | Graphics.LEFT);
				
				ty += font.getHeight();
			}
		} else {
			g.setColor( 0x00000000 );
			g.drawString(text, tx, ty, Graphics.TOP | Graphics.LEFT);
		}

		// The selected frame is two pixels thick on the top and left and one pixel on the right
		// and bottom.
		if (selected) {
			g.setColor(0x00015591);
			g.drawLine(left, top, r2, top);
			g.drawLine(left - 1, top - 1, r2, top - 1);
			g.drawLine(left, top, left, b2);
			g.drawLine(left - 1, top - 1, left - 1, b2);
			g.drawLine(r2, top, r2, b2);
			g.drawLine(left, b2, r2, b2);
		}
		
	}
	
	/**
	 * Greedy wrap that ignores spaces: when the running width passes the limit, the line ends
	 * before the current character, and pos-- measures that character again at the start of the
	 * next line. With 4 px characters and width 10, "abcd" gives "ab" and "cd". A line never ends
	 * before holding one character, so a single character wider than the limit still makes a line.
	 * Empty text gives an empty vector.
	 */
	public Vector wrapText(String text, int width) {
		Vector v = new Vector();
		int w = 0;
		int lastLine = 0;
		int lastSpace = -1;
		int aW = width;
		char c[] = text.toCharArray();
		for (int pos = 0; pos < c.length; pos++)
		{
			w += font.charWidth( c[pos] );
			if (w > aW && pos > lastLine)
			{
				v.addElement( text.substring(lastLine, pos) );
				lastLine = pos;
				pos--;
				w = 0;
			} else if ( pos == (c.length - 1) ) {
				v.addElement( text.substring(lastLine) );
			}
		}
		return v;
		
	}
	
	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public boolean getFocused() {
		return focused;
	}
	
	public int measureText(String text) {

		// Always returns 0.
		return 0;
	}
	
	public void setActive(boolean active) {
		// The active state is the selected flag that paint uses for the highlight frame.
		selected = active;
	}
	
	public boolean isActive() {
		return selected;
	}

	public boolean isTruncatable() {
		return false;
	}

	public Action getActionHandler() {
		return action;
	}

	public String init() {
		return text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Copyable copyWithText(String text) {
		// The copy shares this row's style, but selection, enabled, focus and action all start at
		// the constructor defaults.
		ListItemView copy = new ListItemView(text);
		copy.style = super.style;
		return copy;
	}

}
