package unnamed;

public interface EventHandler2 {
	int handle(InputEvent key, Object context);
}
