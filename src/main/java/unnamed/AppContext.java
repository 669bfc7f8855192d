/*
 * Static access point: settings storage, resources and actions come from singletons, and each
 * createDataFormat call returns a new HashtableCodec. setMidlet must run before getActions, which
 * passes the stored MIDlet on.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class AppContext {

    private static MIDlet midlet;
    
    public static void setMidlet(MIDlet m) {
        midlet = m;
    }
    
    public static Storage getSettingsStorage() {
        return RecordStoreCache.getInstance();
    }
    
    public static ResourceStore getResourceStore() {
        return AppResources.getInstance();
    }
    
    public static ActionHandler getActions() {
        return AppActions.getInstance(midlet);
    }

    public static DataFormat createDataFormat() {
       return new HashtableCodec(); 
    }
}
