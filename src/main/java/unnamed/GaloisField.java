package unnamed;

public class GaloisField {
	public short[] exp;
	public short[] log;
	public short[] syndromes;
	public short[] locations;
	public short[] locator;
	public short[] errorValues;
	public short erasureCount;
	public short[] erasures;
}
