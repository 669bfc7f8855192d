/*
 * A mutable wrapper around one public int field.
 */
package unnamed;

public class IntBox {
    public int value;
}
