/*
 * Stand-in for the JSR-75 (PIM) PIMItem of a phone's contacts, which MicroEmulator 2.0.4 does
 * not have. Only the members the program (AppActions.fillContact) calls. commit() declares no
 * PIMException (JSR-75's does) because fillContact, which calls it, neither declares nor
 * catches one; a failed commit throws an unchecked exception instead.
 */
package javax.microedition.pim;

public interface PIMItem {

    void addString(int field, int attributes, String value);

    void addStringArray(int field, int attributes, String[] value);

    void addDate(int field, int attributes, long value);

    void commit();
}
