package unnamed;

public interface InputEventHandler {
	int handle(InputEvent event, Object context);
}
