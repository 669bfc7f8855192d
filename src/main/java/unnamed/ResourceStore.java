package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public interface ResourceStore 
{	
    public boolean loadConfig(Hashtable table);		
    public boolean loadStrings(Hashtable table, String language);
    public boolean loadImages(Hashtable table, float scale);
    public Image loadImage(String key);
    public String getVersion();

    public ViewDef loadView(String name);
    
    public boolean saveView(ViewDef view);

    public boolean saveImage(String key, byte[] data);

    public boolean saveStrings(String language, byte[] data);
}
