package unnamed;

public class FrameData
{
  public short flags;
  public int   delay;
  public short x, y;
  public short[] data;
}
