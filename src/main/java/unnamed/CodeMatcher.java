package unnamed;

public class CodeMatcher 
{
	//fields
	private int kind = -1;
	private int firstValue = -1;
	private int secondValue = -1;
	private int thirdValue = -1;
	private InputEventHandler target;

	public CodeMatcher(InputEvent inputEvent, InputEventHandler target) 
	{		
		this.kind = inputEvent.getKind();
		this.firstValue = inputEvent.getZ();
		this.secondValue = inputEvent.getX();
		this.thirdValue =inputEvent.getY();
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
		    int keyCode = inputEvent.getZ();
		    int keyData = inputEvent.getY();
		    if (valuesMatch(keyCode, this.firstValue) && valuesMatch(keyData, this.thirdValue)) 
		        return true;
		}
		else if(this.kind == 0)
		{
		    int posX = inputEvent.getX();
		    int posY = inputEvent.getY();
		    if (valuesMatch(posX, this.secondValue) && valuesMatch(posY, this.thirdValue)) 
		        return true;
		}
		
		return false;		
	}

	public InputEventHandler getTarget() 
	{
		return this.target;
	}

	//-100 acts as a wildcard
	public boolean valuesMatch(int i, int i1) 
	{
		if((i == -100) || (i1 == -100))
            return true;
		else
			return(i == i1);
	}
}
