package unnamed;

public class ResultCommandHandler implements EventHandler2
{
	public int handle(InputEvent event, Object unusedData)
	{
		ListItem2 selectedItem;
		selectedItem = (ListItem2) event.getData();
		
		Screen currentScreen;
		currentScreen = Display2.peek();
		{
			if (currentScreen instanceof EventHandler)
			{
				((EventHandler) currentScreen).handle(selectedItem);
			}
		}
		return 0;
	}
}
