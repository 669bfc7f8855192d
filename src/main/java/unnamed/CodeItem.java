/*
 * Draws one selectable list row: an optional icon on the left, single-line text cut to fit with an
 * ellipsis, a gray separator below, and a themed gradient when selected. Each paint registers the
 * row's area with ItemListCanvas under its serial. setIcon is where the row height is computed, so
 * it must run, even with null, before getHeight returns more than zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CodeItem extends Widget implements Actionable
{
    private String text;
    
    private Image icon = null;
    private int rowHeight;
    private int iconOffsetY = 1;
    
    // highlight gradient
    private int gradientTop1;
    private int gradientTop2;
    private int baseColor;
    private int gradientBottom1;
    private int gradientBottom2;
    private int gradientBottom3;
    private int highlightText = 0xffffff;
    
    
    private boolean selected = false;
    
    private Action action;
    
    public CodeItem()
    {
        // Highlight colors are read into fields once, when the row is built.
        Theme theme =  Theme.getInstance();
		
        gradientTop1 = theme.getColor("hl_color_top1");
        gradientTop2 = theme.getColor("hl_color_top2");
        baseColor = theme.getColor("hl_color_base");
        gradientBottom1 = theme.getColor("hl_color_bott1");
        gradientBottom2 = theme.getColor("hl_color_bott2");
        gradientBottom3 = theme.getColor("hl_color_bott3");
    }

    public void paint(Graphics g, int offset_x,int offset_y,int height) {
        int color = 0;

        g.setFont(font);
        
        // draw line
        g.setColor(0xaaaaaa);
        g.drawLine(0,offset_y+height,getWidth(),offset_y+height);

        // Registered on every paint, so the hit region follows the row's current y offset.
        ItemListCanvas.registerHandler(new Region(getSerial(),0,offset_y,getWidth(),getHeight()));
        
        
        // Selection turns the text white and draws three lines at the top and two at the bottom
        // over the base fill.
        if (selected) {
            // highlighting gradient
            color = highlightText;
            g.setColor(baseColor);
            g.fillRect(0,offset_y,getWidth(),getHeight());
                
            g.setColor(gradientBottom3);
            g.drawLine(0,offset_y,getWidth(),offset_y);
            g.setColor(gradientBottom2);
            g.drawLine(0,offset_y+1,getWidth(),offset_y+1);
            g.setColor(gradientBottom1);
            g.drawLine(0,offset_y+2,getWidth(),offset_y+2);

            g.setColor(gradientTop2);
            g.drawLine(0,offset_y+height,getWidth(),offset_y+height);
            g.setColor(gradientTop1);
            g.drawLine(0,offset_y+height-1,getWidth(),offset_y+height-1);
        }
        

        int iconWidth = icon == null ? 0 : icon.getWidth();
        try {
            g.setColor(color);   
            // Text starts 8 pixels after the icon, and the same offset is passed so that
            // truncation leaves room for it.
            String t = truncateText(text,getWidth(),offset_x+iconWidth+8);
            g.drawString(t,
                      offset_x+iconWidth+8,offset_y+iconOffsetY, 0);
           
            if (icon != null) {
                // The icon sits 4 pixels in and is centered vertically in the given height.
                g.drawImage(icon,offset_x+4,offset_y+((height-icon.getHeight())>>1),0);
            }
        } catch (Exception e) {
	    }
   }

    private String truncateText(String text,int _width,int _offset_x) {
        if (text == null)
                return text;
        if ((font.stringWidth(text)+_offset_x) <= _width)
                return text;
        // This is the budget left after the ellipsis and offset. Width 100, offset 28 and a
        // 9-pixel ellipsis leave 63, so with 10-pixel characters the loop stops at the seventh and
        // six are kept.
        int width = _width-font.stringWidth("...")-_offset_x;
        char[] input = text.toCharArray();
        int n = 0;
        int textWidth=0;
        for (n=0; n<input.length; n++) {
            textWidth+=font.charWidth(input[n]);
            if (textWidth>width) {
                break;
            }
        }
        String ret = text.substring(0,n)+"...";
        return ret;
    }
    
    public int getHeight()
    {
      
      return rowHeight;
    }
    
    public void setAction(Action _action)
    {
        action = _action;
    }
    
    public Action getActionHandler()
    {
        return action;
    }
    
    public boolean isActive()
    {
        return selected;
    }
    
    public void setActive(boolean value)
    {
        selected = value;
    }
    public void setText(String _text) {
        text = _text;
    }

    public void setIcon(Image _icon) {
        icon = _icon;
        // Row height is font height plus 4, raised to icon height plus 4 if that is larger, and
        // the text is pushed down by half the difference. For example, font 16 and icon 28 give a
        // row of 32 and a text offset of 6.
        rowHeight = font.getHeight()+4;
        if (_icon != null) {
            int ih = _icon.getHeight()+4;
            if (rowHeight < ih) {
                iconOffsetY = (ih-rowHeight)/2;
                rowHeight = ih;
            }
        }
    }
}
