package unnamed;

public class BitGrid {

	public byte[] data;
		
    public int offset;
    
    public int length;
    
	
}
