/*
 * Stand-in for the JSR-75 (PIM) PIMList of a phone's contacts, which MicroEmulator 2.0.4 does
 * not have. Only the members the program (AppActions.fillContact) calls.
 */
package javax.microedition.pim;

public interface PIMList {

    void close() throws PIMException;

    boolean isSupportedField(int field);

    int stringArraySize(int stringArrayField);

    boolean isSupportedArrayElement(int stringArrayField, int arrayElement);
}
