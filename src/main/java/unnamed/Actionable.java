package unnamed;

/**
 * Contract for objects that can be switched on or off and carry an Action.
 */
public interface Actionable {
	/** 
	 * Czy obiekt jest aktywny?
	 */
	public boolean isActive();
	
	/**
	 * Ustaw czy obiekt aktywny czy nie.
	 */
	public void setActive(boolean active);
	
	/**
	 * Pobierz Action dla tego obiektu.
	 */
	public Action getActionHandler();
}
