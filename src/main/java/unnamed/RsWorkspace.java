package unnamed;

/**
 * Shared buffers for decoding.
 */
public class RsWorkspace{ 

	public short[] syndromes;

	public short[] errorPositions;

	public short[] locator;

	public short[] errorValues;

	public short errorCount;

	public short[] expTable;

	public short[] logTable;
}
