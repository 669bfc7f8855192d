package unnamed;

public interface EventHandler2 {
	int handle(KeyCodes key, Object context);
}
