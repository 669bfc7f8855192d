/*
 * Lazily loaded singleton of string values read from the /theme.xml resource through the
 * application's DataFormat. getColor loads on first use, parses the named entry as hex with an 0x
 * prefix or as decimal, and falls back to 0xffffff.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

public class Theme {

    private static String themePath = "/theme.xml";
    
    private static int defaultColor = 0xffffff;
    
    private static Theme instance = null;
    
    private Hashtable values = null;
    
    private Theme() {
        
    }
    
    public static Theme getInstance() {
        if (instance == null) {
            instance = new Theme();
        }
        return instance;
    }
    
    public boolean load() {
        boolean loaded;
        loaded = false;
        // The table is replaced before the stream check. If the resource is missing, the table
        // stays empty, later getColor calls do not retry, and they return the default.
        this.values = new Hashtable();
        InputStream is;
        is = Runtime.getRuntime().getClass().getResourceAsStream(themePath);
        if (is == null) {
            return false;
        }
        loaded = AppContext.createDataFormat().readStrings(is, this.values);
        // close it
        try {
            if (is != null) {
                is.close();
            }
        } catch (Exception ioe) {
            // ignore
        }
        return loaded;
    }
    
    public int getColor(String name) {
        int color;
        color = defaultColor;
        boolean loaded = true;
        if (this.values == null) {
            loaded = this.load();
        }
        if (!loaded) {
            return color;
        }
        String value;
        value = (String) this.values.get(name);
        if (value == null) {
            return color;
        }
        try {
            // "0x00FF00" gives 65280, "255" gives 255, and "red" fails to parse, so the default
            // stays.
            if (value.startsWith("0x") || value.startsWith("0X")) {
                color = Integer.parseInt(value.substring(2), 16);
            } else {
                color = Integer.parseInt(value);
            }
        } catch (Exception e) {
            // keep the default colour
        }
        return color;
    }
}
