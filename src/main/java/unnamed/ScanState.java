package unnamed;

public class ScanState {
	public short startX;
	public short startY;
	public short endX;
	public short endY;
	public int mode;
}
