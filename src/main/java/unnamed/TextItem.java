package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Single-line text widget. The alternate text replaces the text only when painting.
 */
public class TextItem extends Widget implements Copyable {
    private String text;
    private int color;
    private boolean useAltText;
    private String altText;
    private String resourceKey;
    private int padding;
    private boolean splittable;


    public TextItem(String text) {
        this.color = 0;
        this.useAltText = false;
        this.altText = "";
        this.resourceKey = null;
        this.padding = 2;
        this.splittable = false;

        this.text = text;
    }


    public void setText(String text) {
        // A null argument is ignored and the previous text is kept.
        if (text == null) return;

        this.text = text;
    }


    public void wrapLines() {
        splittable = true;
    }


    public boolean isSplittable() {
        return splittable;
    }


    public void setResourceKey(String resKey) {
        resourceKey = resKey;

        text = Resources.getInstance().getString(resourceKey);

        // A missing resource becomes an empty string, so paint and getWidth never see null text.
        if (text == null) text = "";
    }


    public void setTruncatedText(String s) {
        altText = s;
    }


    public boolean isTruncatable() {
        return useAltText;
    }


    public void paint(Graphics graphics, int leftOffset, int topOffset, int height) {
        graphics.setFont(font);
        graphics.setColor(color);

        String s = text;

        // Painting uses altText when useAltText is set, but getWidth always measures text.
        if (useAltText) s = altText;

        switch (verticalAlign) {
            case 0:
                graphics.drawString(s, leftOffset + padding, topOffset, 0);
                break;
            case 1:
                // Centres in the row: height 20 with a 14 px font gives y = 3.
                int y = (height - font.getHeight()) / 2;
                graphics.drawString(s, leftOffset + padding, topOffset + y, 0);
                break;
            // Any value other than 0 or 1 aligns to the bottom.
            case 2:
            default:
                y = height - font.getHeight();
                graphics.drawString(s, leftOffset + padding, topOffset + y, 0);
                break;
        }
    }


    public int getWidth() {
        // Padding counts on both sides: 40 px of text with padding 2 is 44.
        return font.stringWidth(text) + padding * 2;
    }


    public int getHeight() {
        return font.getHeight();
    }


    public String getText() {
        return text;
    }


    public void setColor(String _color) {
        if (_color == null) return;

        try {
            // Parsed as hex, so "FF0000" gives 0xFF0000; bad input keeps the previous color.
            color = Integer.parseInt(_color, 16);
        } catch (Exception e) {
            return;
        }
    }


    public void setFont(Font f) {
        if (f != null) font = f;
    }


    public Copyable copyWithText(String label) {
        // Only the text, alignment and font carry over. Color, padding, alt text and resource key
        // revert to their defaults.
        TextItem newItem = new TextItem(label);

        newItem.horizontalAlign = horizontalAlign;
        newItem.font = font;

        return newItem;
    }


    public int measureText(String s) {
        return font.stringWidth(s);
    }
}
