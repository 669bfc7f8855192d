package unnamed;

public class AnimationData {
	public short[] frames;
	public short[] offsets;
	public short[] indices;
	public short[] widths;
	public short[] heights;
	public short[] deltas;
	public short count;
	public short[] flags;
}
