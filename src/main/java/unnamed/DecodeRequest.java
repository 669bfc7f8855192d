package unnamed;

public class DecodeRequest 
{
	public int supportFlags = 0;
	public boolean retryAllowed = false;
	public short[] pixels = null;
	public int width = 0;
	public int height = 0;

	public DecodeRequest() 
	{		
	}
	
	public DecodeRequest(short[] pixels, int width, int height, int supportFlags, boolean retryAllowed) 
	{
		this.pixels = pixels;
		this.width = width;
		this.height = height;
		this.supportFlags = supportFlags;
		this.retryAllowed = retryAllowed;
	}
}
