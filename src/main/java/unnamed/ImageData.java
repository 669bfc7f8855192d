package unnamed;

public class ImageData {

	public byte[] data;
		
    public int width;
    
    public int height;
    
	
}
