/*
 * Stand-in for the JSR-75 (PIM) ContactList of a phone's contacts, which MicroEmulator 2.0.4
 * does not have. Only the member the program (AppActions.fillContact) calls.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {

    Contact createContact();
}
