package unnamed;

import java.util.Vector;

public class SettingsVector extends Vector  {

    public int position = 0;
    
    public int level = 0;

    public int limit = 0;

    public int offset = 0;
    
    public void setLevel(int level) {
        if (level <= 0 || level > 100) {
            return;
        }
        this.level = level;
    }
}
