package unnamed;

/**
 * Shared buffers for decoding.
 */
public class Workspace{ 

	public short[] bitA;

	public short[] bitB;

	public short[] numC;

	public short[] numD;

	public short value;

	public short[] numE;

	public short[] numF;
}
