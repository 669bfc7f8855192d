package unnamed;

public class BchContext 
{
	public int[][] matrix;
	public BitBuffer topLeft;
	public BitBuffer topRight;
	public BitBuffer bottomLeft;
	public BitBuffer bottomRight;
	public BitBuffer center;
	public BitBuffer extra;
	
	public BchContext()
	{
		this.matrix = new int[7][3];
	}	
}
