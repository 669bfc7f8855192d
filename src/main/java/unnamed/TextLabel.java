/*
 * Title widget that draws its text in a large bold system font, centred over a filled background,
 * with three horizontal lines drawn near the given height. Text too wide for the widget is cut and
 * ends in "...". The widget's height is one and a half font heights.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLabel
    extends Widget
{
    private int backgroundColor = 91028;
    private int textColor = 16777215;
    private String text = "";

    public TextLabel() {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    /**
     * Null is ignored and the previous text is kept.
     */
    public void setText(String value) {
        if (value == null)
            return ;
        this.text = value;
    }

    /**
     * A key without a string leaves empty text, so truncate and paint never see null.
     */
    public void setTextKey(String key) {
        this.text = Resources.getInstance().getString(key);
        if (this.text == null) {
            this.text = "";
        }
    }

    public boolean isVisible() {
        return true;
    }

    /**
     * Integer arithmetic rounds down: font height 16 gives 24, and 15 gives 22.
     */
    public int getHeight() {
        return this.font.getHeight() * 15 / 10;
    }

    public void paint(Graphics g, int x, int y, int height) {
        g.setFont(this.font);
        g.setColor(this.backgroundColor);
        g.fillRect(x, y, getWidth(), height);
        g.setColor(87680);
        g.drawLine(x, height - 2, getWidth(), height - 2);
        g.setColor(82016);
        g.drawLine(x, height - 1, getWidth(), height - 1);
        g.setColor(11184810);
        g.drawLine(x, height, getWidth(), height);
        g.setColor(this.textColor);
        String shown = truncate(this.text, getWidth(), 0);
        // Minus binds tighter than the shift: width 240, x 0 and a 100-pixel text give a left edge
        // of 70.
        g.drawString(shown, getWidth() - x - this.font.stringWidth(shown) >> 1, height - this.font.getHeight() - y >> 1, 0);
    }

    private String truncate(String value, int maxWidth, int padding) {
        if (value == null) {
            return value;
        }
        if (this.font.stringWidth(value) + padding <= maxWidth) {
            return value;
        }
        // Example: maxWidth 100, an ellipsis 12 wide and padding 0 leave 88. Characters are summed
        // until the running width passes 88, and that character is excluded, so the kept prefix
        // fits within 88.
        int available = maxWidth - this.font.stringWidth("...") - padding;
        char[] chars = value.toCharArray();
        int width = 0;
        int count = 0;
        for (count = 0; count < chars.length;
                 count++) {
            width += this.font.charWidth(chars[count]);
            if (width > available) {
                break;
            }
        }
        return new StringBuffer().append(value.substring(0, count)).append("...").toString();
    }
}
