package unnamed;

import java.util.Vector;

public class ObjectList extends Vector
{
	public Object itemAt(int index)
	{
		return super.elementAt(index);
	}
	
	public void addItem(Object item)
	{
	    super.addElement(item);
	}
}
