package unnamed;

public class ScanResultSet 
{
	public int[][] matrix;
	public BitBuffer topLeft;
	public BitBuffer topRight;
	public BitBuffer bottomLeft;
	public BitBuffer bottomRight;
	public BitBuffer center;
	public BitBuffer extra;
	
	public ScanResultSet()
	{
		this.matrix = new int[7][3];
	}	
}
