/*
 * Stand-in for the JSR-75 (PIM) Contact of a phone's contacts, which MicroEmulator 2.0.4 does
 * not have. The field, attribute and array-element numbers are JSR-75's; only those of the
 * fields AppActions.fillContact fills.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {

    int ADDR = 100;
    int BIRTHDAY = 101;
    int EMAIL = 103;
    int FORMATTED_ADDR = 104;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int ORG = 109;
    int TEL = 115;

    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_WORK = 512;

    int ADDR_COUNTRY = 6;
    int NAME_SUFFIX = 4;
}
