package unnamed;

/**
 * handle the event of list item
 * 
 *
 */
public interface EventHandler {
	/** execute an action.
	 * @param item which has triggered this action.
	 */
	public void handle(ListItem2 item);

}
