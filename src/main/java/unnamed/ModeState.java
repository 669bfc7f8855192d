package unnamed;

public class ModeState 
{	
    public short[] upperTable;
    public short[] punctTable;
    public short[] byteTable;

    public short mode;
    public short upperShift;	
}
