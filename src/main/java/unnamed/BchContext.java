package unnamed;

public class BchContext 
{
	public int[][] matrix;
	public BitBuffer upperDataMask;
	public BitBuffer lowerDataMask;
	public BitBuffer firstMask;
	public BitBuffer secondMask;
	public BitBuffer upperData;
	public BitBuffer word;
	
	public BchContext()
	{
		this.matrix = new int[7][3];
	}	
}
