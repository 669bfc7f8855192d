package unnamed;

public class Outline
{
    public short startX;
    public short startY;
    public short[] xCoords;
    public short[] yCoords;
}
