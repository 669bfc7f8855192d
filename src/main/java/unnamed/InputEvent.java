package unnamed;

public class InputEvent 
{
	//fields
	private int kind = 0;
	private int x = -1;
	private int y = -1;
	private int z = -1;
	private Object data = null;

	private InputEvent(int kind, int x, int y, int z, Object data) 
	{
		this.kind = kind;
		this.x = x;
		this.y = y;
		this.z = z;
		this.data = data;
	}

	public static InputEvent withXY(int x, int y) 
	{
		return new InputEvent(0, x, y, -1, null);
	}

	public static InputEvent withXY(int x, int y, Object data) 
	{
		return new InputEvent(0, x, y, -1, data);
	}

	public static InputEvent withZY(int z, int y) 
	{
		return new InputEvent(255, -1, y, z, null);
	}

	public static InputEvent withZY(int z, int y, Object data) 
	{
		return new InputEvent(255, -1, y, z, data);
	}

	public int getKind() 
	{
		return this.kind;
	}

	public int getX() 
	{
		return this.x;
	}

	public int getY() 
	{
		return this.y;
	}

	public int getZ() 
	{
		return this.z;
	}

	public Object getData() 
	{
		return this.data;
	}
}
