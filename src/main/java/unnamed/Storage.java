/*
 * Contract to save settings as a Hashtable and read them back.
 */
package unnamed;

import java.util.Hashtable;

public interface Storage {

    boolean saveSettings(Hashtable settings);

    Hashtable getSettings();
}
