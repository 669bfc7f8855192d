/*
 * Hands the StatusMessage carried by an event to the top screen when that screen is an
 * EventHandler; otherwise the message is dropped, and 0 is always returned.
 */
package unnamed;

public class DialogHandler implements InputEventHandler
{
	public int handle(InputEvent event, Object unusedData)
	{
		StatusMessage dialog;
		dialog = (StatusMessage) event.getData();
		
		Screen currentScreen;
		currentScreen = ScreenStack.peek();
		{
			if (currentScreen instanceof EventHandler)
			{
				((EventHandler) currentScreen).handle(dialog);
			}
		}
		return 0;
	}
}
