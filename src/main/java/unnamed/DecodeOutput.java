package unnamed;

public class DecodeOutput
{
  public short length;
  public int   totalCount;
  public short index, fileId;
  public short[] chars;
}
