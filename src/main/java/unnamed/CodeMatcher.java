package unnamed;

public class CodeMatcher 
{
	//fields
	private int kind = -1;
	private int z = -1;
	private int x = -1;
	private int y = -1;
	private InputEventHandler target;

	public CodeMatcher(InputEvent inputEvent, InputEventHandler target) 
	{		
		this.kind = inputEvent.getKind();
		this.z = inputEvent.getZ();
		this.x = inputEvent.getX();
		this.y =inputEvent.getY();
		this.target = target;
	} 


	public boolean matches(InputEvent inputEvent) 
	{
	    if (inputEvent == null) 		
	    	return false;
	    
		int eventType = inputEvent.getKind();	
		
		if(eventType != this.kind)
			return false;
		
		if (this.kind == 255 )
		{
		    int eventZ = inputEvent.getZ();
		    int eventY = inputEvent.getY();
		    if (valuesMatch(eventZ, this.z) && valuesMatch(eventY, this.y)) 
		        return true;
		}
		else if(this.kind == 0)
		{
		    int eventX = inputEvent.getX();
		    int eventY = inputEvent.getY();
		    if (valuesMatch(eventX, this.x) && valuesMatch(eventY, this.y)) 
		        return true;
		}
		
		return false;		
	}

	public InputEventHandler getTarget() 
	{
		return this.target;
	}

	//-100 acts as a wildcard
	public boolean valuesMatch(int value, int expected) 
	{
		if((value == -100) || (expected == -100))
            return true;
		else
			return(value == expected);
	}
}
