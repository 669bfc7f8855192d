package unnamed;

/**
 * handle a status message
 * 
 *
 */
public interface EventHandler {
	/** execute an action.
	 * @param message which has triggered this action.
	 */
	public void handle(StatusMessage message);

}
