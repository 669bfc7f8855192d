package unnamed;

import java.util.Hashtable;

public interface Storage {

    boolean loadSettings(Hashtable to);

    Hashtable getSettings();
}
