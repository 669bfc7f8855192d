package unnamed;

public class ObjectState
{
  public int id;
  public int x, y;
  public int speed;
  public short state;
  public int[] stats = new int[8];
  public short hp, mp;
  public short[] frames;
  public short[] tiles;
  public ScanState sprite;
  public IntBox animation;
  public IntHolder hitbox;
}
