package unnamed;

public class DecoderResult
{
  public int mode;
  public int width, height;
  public int flags;
  public short format;
  public int[] values = new int[8];
  public short capacity, bufferLength;
  public short[] buffer;
  public short[] pixels;
  public ScanState state;
  public IntBox counter;
  public IntHolder holder;
}
