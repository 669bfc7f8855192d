package unnamed;

public class PlaneData 
{	
    public short[] planeY;
    public short[] planeU;
    public short[] planeV;

    public short widthValue;
    public short heightValue;	
}
