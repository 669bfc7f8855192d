/*
 * Plain mutable scan fields, all zeroed by MatrixDecoder.reset.
 */
package unnamed;

public class ScanState {
	public short charsetFlags;
	public short ecLevel;
	public short structuredTotal;
	public short structuredIndex;
	public int mode;
}
