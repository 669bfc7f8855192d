/*
 * Stand-in for the JSR-75 (PIM) entry point of a phone's contacts, which MicroEmulator 2.0.4
 * does not have. Only contact lists exist (ContactStore); a committed contact is written where a
 * try can read it, see ContactStore.
 */
package javax.microedition.pim;

public class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    private PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM();
        }
        return instance;
    }

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (mode < READ_ONLY || mode > READ_WRITE) {
            throw new IllegalArgumentException("mode " + mode);
        }
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("list type " + pimListType + " is not supported");
        }
        return new ContactStore(mode != READ_ONLY);
    }
}
