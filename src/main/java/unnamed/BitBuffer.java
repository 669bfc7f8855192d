package unnamed;

/**
 * Pairs a short array with a count kept apart from data.length.
 */
public class BitBuffer {
    public short[] data;
    public int length;
}
