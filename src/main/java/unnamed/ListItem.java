/*
 * Draws one two-line list row, a title and subtitle beside an optional icon, and when highlighted
 * a theme-coloured background with edge lines. Each paint registers a hit region under the
 * widget's serial with ItemListCanvas. getActionHandler hands out the row's Action after removing
 * userid, licenseid and sdkid parameters from its target.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListItem extends Widget implements Actionable
{
	private boolean highlighted;
	
	// top gradient
	private int topColor1;
	private int topColor2;
	
	// base color
	private int baseColor;
	
	// bottom gradient
	private int bottomColor1;
	private int bottomColor2;
	private int bottomColor3;
	
	private String title;
	private String subtitle;
	private int color = 0xFFFFFF;
	private String iconPath = "";
	
	private Image icon = null;
	private Action link;

	public ListItem()
	{
		super();
		this.highlighted = false;
		// The icon is first looked up for an empty path; setIconPath reloads it.
		icon = Resources.getInstance().getImage(iconPath);
		
		Theme themeLoader = Theme.getInstance();
		topColor1 = themeLoader.getColor("hl_color_top1");
		topColor2 = themeLoader.getColor("hl_color_top2");
		baseColor = themeLoader.getColor("hl_color_base");
		bottomColor1 = themeLoader.getColor("hl_color_bott1");
		bottomColor2 = themeLoader.getColor("hl_color_bott2");
		bottomColor3 = themeLoader.getColor("hl_color_bott3");
	}

	public boolean isActive()
	{
		return this.highlighted;
	}

	public void setActive(boolean highlighted)
	{
		this.highlighted = highlighted;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setSubtitle(String subtitle)
	{
		this.subtitle = subtitle;
	}

	public void setIconPath(String iconPath)
	{
		this.iconPath = iconPath;
		icon = Resources.getInstance().getImage(this.iconPath);
	}

	public void setLink(Action link)
	{
		this.link = link;
	}

	/**
	 * Removes userid=, licenseid= and sdkid= in that order and changes link's target in place, so
	 * link must be set first; e.g. a?userid=5&x=1 becomes a?x=1, and a?x=1&userid=5 becomes a?x=1&
	 * because with no following ampersand everything from the parameter on is cut.
	 */
	public Action getActionHandler()
	{
		String original = link.getTarget();
		String processed = original;
		int pos;
		int end;
		
		// remove userid
		pos = original.indexOf("userid=");
		if (pos >= 0)
		{
			processed = original.substring(0, pos);
			end = original.indexOf("&", pos);
			if (end > 0)
				processed = processed + original.substring(end + 1);
		}
		
		// remove licenseid
		original = processed;
		pos = original.indexOf("licenseid=");
		if (pos >= 0)
		{
			processed = original.substring(0, pos);
			end = original.indexOf("&", pos);
			if (end > 0)
				processed = processed + original.substring(end + 1);
		}
		
		// remove sdkid
		original = processed;
		pos = original.indexOf("sdkid=");
		if (pos >= 0)
		{
			processed = original.substring(0, pos);
			end = original.indexOf("&", pos);
			if (end > 0)
				processed = processed + original.substring(end + 1);
		}
		
		link.setTarget(processed);
		
		return link;
	}
	
	public void paint(Graphics gfx, int screenLeft, int screenTop, int height)
	{
		gfx.setFont(font);
	
		// draw separator
		gfx.setColor(0xaaaaaa);
		// A highlighted row later redraws this bottom line in topColor2.
		gfx.drawLine(0, screenTop + height, this.getWidth(), screenTop + height);
		
		int titleColor = 0;
		int subtitleColor = 87441;
		
		// Registered on every paint, so the hit area follows the row's current screen position.
		ItemListCanvas.registerHandler(new Region(this.getSerial(), 0, screenTop, this.getWidth(), this.getHeight()));

		// Highlight fills with baseColor, draws the three bottom colours across the top three rows
		// and the two top colours on the last two rows.
		if (highlighted)
		{
				gfx.setColor(baseColor);
				gfx.fillRect(0, screenTop, this.getWidth(), this.getHeight());
				
				gfx.setColor(baseColor);
				gfx.setColor(bottomColor3);
				gfx.drawLine(0, screenTop, this.getWidth(), screenTop);
				gfx.setColor(bottomColor2);
				gfx.drawLine(0, screenTop + 1, this.getWidth(), screenTop + 1);
				gfx.setColor(bottomColor1);
				gfx.drawLine(0, screenTop + 2, this.getWidth(), screenTop + 2);
				gfx.setColor(topColor2);
				gfx.drawLine(0, screenTop + height, this.getWidth(), screenTop + height);
				gfx.setColor(topColor1);
				gfx.drawLine(0, screenTop + height - 1, this.getWidth(), screenTop + height - 1);
	
			titleColor = color;
			subtitleColor = color;
		}

		int iconWidth = icon == null ? 0 : icon.getWidth();
		try
		{
			gfx.setColor(titleColor);
			// Text starts 8 px right of the icon; the title sits 1 px below the top and the
			// subtitle one font height plus 2 px down, both shortened by fitText.
			gfx.drawString(fitText(title, this.getWidth(), screenLeft + iconWidth + 8), screenLeft + iconWidth + 8, screenTop + 1, 0);
			gfx.setColor(subtitleColor);
			gfx.drawString(fitText(subtitle, this.getWidth(), screenLeft + iconWidth + 8), screenLeft + iconWidth + 8, screenTop + font.getHeight() + 2, 0);

			// The icon is centred vertically: with height 40 and a 16 px icon it is drawn 12 px
			// down.
			if (icon != null)
				gfx.drawImage(icon, screenLeft + 4, screenTop + ((height - icon.getHeight()) >> 1), 0);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns text unchanged if it fits after offset, else the longest prefix within the budget
	 * plus an ellipsis; e.g. width 100, offset 20 and a 9 px ellipsis leave 71 px, so with 8 px
	 * characters eight fit (64) and the ninth would reach 72.
	 */
	private String fitText(String text, int width, int offset)
	{
		if (text == null)
			return text;

		if (font.stringWidth(text) + offset <= width)
			return text;

		int theWidth = width - font.stringWidth("...");
		theWidth -= offset;

		char[] all = text.toCharArray();
		int acc = 0;
		int i = 0;

		while (i < all.length)
		{
			acc += font.charWidth(all[i]);
			if (acc > theWidth)
				break;
			++i;
		}
		return text.substring(0, i) + "...";
	}

	/**
	 * Two font lines plus 4 px of padding, matching the text positions used by paint.
	 */
	public int getHeight()
	{
		return font.getHeight() * 2 + 4;
	}
}
