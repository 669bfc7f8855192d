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
	
	public DecodeRequest(short[] ff, int input1, int input2, int input3, boolean input4) 
	{
		pixels = ff;
		width = input1;
		height = input2;
		supportFlags = input3;
		retryAllowed = input4;
	}
}
