package unnamed;

public class ResultCommandHandler implements EventHandler2
{
	public int handle(InputEvent event, Object unusedData)
	{
		ListItem2 selectedItem;
		selectedItem = (ListItem2) event.getData();
		
		Lifecycle currentScreen;
		currentScreen = ScreenStack.peek();
		{
			if (currentScreen instanceof EventHandler)
			{
				((EventHandler) currentScreen).onItemSelected(selectedItem);
			}
		}
		return 0;
	}
}
