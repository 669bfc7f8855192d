package unnamed;

/**
 * Adds no behaviour; both constructors pass straight to ItemListCanvas.
 */
public class ModalScreen extends ItemListCanvas {

	public ModalScreen() {
		super();
	}

	public ModalScreen(boolean fullScreen) {
		super(fullScreen);
	}

}
