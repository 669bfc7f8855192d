package unnamed;

public class ModeState 
{	
    public short[] upperTable;
    public short[] punctTable;
    public short[] x12Table;

    public short mode;
    public short upperShift;	
}
