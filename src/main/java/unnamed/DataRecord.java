/*
 * Plain holder for a text, an int array with a count, and a byte array.
 */
package unnamed;

public class DataRecord
{
    public String text = null;
    public int[] values = null;
    public int count = 0;

    public byte[] data = null;
}
