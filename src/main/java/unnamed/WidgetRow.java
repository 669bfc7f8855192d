/*
 * Vector that also carries row layout: alignment, width and a line height taken from the default
 * font.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public class WidgetRow
        extends Vector {
    public int alignment = 3;
    public static Font defaultFont = Font.getDefaultFont();
    public int lineHeight = defaultFont.getHeight();
    public int width = 0;
    private boolean dirty = false;
}
