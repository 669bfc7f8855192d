/*
 * Stand-in for the JSR-75 (PIM) PIMException of a phone's contacts, which MicroEmulator 2.0.4
 * does not have.
 */
package javax.microedition.pim;

public class PIMException extends Exception {

    public PIMException(String message) {
        super(message);
    }
}
