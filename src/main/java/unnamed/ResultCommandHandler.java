package unnamed;

public class ResultCommandHandler implements InputEventHandler
{
	public int handle(InputEvent event, Object unusedData)
	{
		ListItem2 selectedItem;
		selectedItem = (ListItem2) event.getData();
		
		Screen currentScreen;
		currentScreen = ScreenStack.peek();
		{
			if (currentScreen instanceof EventHandler)
			{
				((EventHandler) currentScreen).handle(selectedItem);
			}
		}
		return 0;
	}
}
