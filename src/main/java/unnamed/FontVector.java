package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public class FontVector
        extends Vector {
    public int spacing = 3;
    public static Font defaultFont = Font.getDefaultFont();
    public int lineHeight = defaultFont.getHeight();
    public int cursor = 0;
    private boolean dirty = false;
}
