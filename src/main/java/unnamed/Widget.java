package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for a rectangular drawable item on a canvas.
 */
public abstract class Widget {

	/**
	 * Counter of widgets created, used to number them.
	 */
	private static int instanceCount = 0;

	/**
	 * Serial number of this widget.
	 */
	private int serial = 0;

	/**
	 * Width of this widget.
	 */
	private int width = 0;

	/**
	 * Horizontal anchor of the widget in its row
	 * (4 centers the row, 5 aligns it to the right).
	 */
	public int horizontalAlign = 2;

	/**
	 * Vertical anchor used if the height of the widget is
	 * different from the height allotted to the widget
	 * (1 centers the widget, 2 aligns it to the bottom).
	 */
	public int verticalAlign = 3;

	/**
	 * Font to be used for this widget.
	 */
	public Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/**
	 * Style of the widget (soft key position of a command).
	 */
	protected int style = 0;

	/**
	 * Constructor numbering the widget from the instance counter.
	 */
	public Widget() {
		// Serials from this constructor start at 1 in creation order. Widget(int) leaves the
		// counter alone, so an explicit id may repeat one already given.
		instanceCount++;
		serial = instanceCount;
		// init is empty, so both constructors do nothing beyond setting the serial.
		init();
	}

	/**
	 * Constructor taking the serial number as parameter.
	 *
	 * @param id Serial number for this widget
	 */
	public Widget(int id) {
		serial = id;
		init();
	}

	/**
	 * Common initialization for all class constructors.
	 */
	private void init() {
	}

	/**
	 * Flag indicating whether this item is visible.
	 */
	private boolean visible;

	/**
	 * Set the visibility flag for this item.
	 *
	 * @param visible Flag to be stored
	 */
	public void setVisible(boolean visible) {
		// visible starts false, so a widget stays hidden until setVisible(true) is called.
		this.visible = visible;
	}

	/**
	 * Test if the given item is visible.
	 *
	 * @return Stored visibility flag
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Retrieve the serial number of this widget.
	 *
	 * @return Serial number of the widget
	 */
	public int getSerial() {
		return serial;
	}

	/**
	 * Return the height of the item in pixels.
	 *
	 * @return Height of the item
	 */
	public abstract int getHeight();

	/**
	 * Paint this item on the given Graphics context.
	 *
	 * @param g    Graphics context for this draw call
	 * @param x    Left margin of the item
	 * @param y    Top margin of the item
	 * @param maxH Height allotted to the item
	 */
	public abstract void paint(Graphics g, int x, int y, int maxH);

	/**
	 * Store a new width for this widget.
	 */
	public void setWidth(int w) {
		// Width starts at 0 until set, while height comes from the subclass.
		width = w;
	}

	/**
	 * Return the width of this widget.
	 *
	 * @return Widget's width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Set the horizontal anchor of this widget.
	 *
	 * @param anchor Anchor code
	 */
	public void setHorizontalAlign(int anchor) {
		horizontalAlign = anchor;
	}

	/**
	 * Set the vertical anchor of this widget.
	 *
	 * @param anchor Anchor code
	 */
	public void setVerticalAlign(int anchor) {
		verticalAlign = anchor;
	}

	/**
	 * The disposed flag.
	 */
	private boolean disposed = false;

	/**
	 * This only sets a flag; nothing is released here, and no method of this class clears it
	 * again.
	 */
	public void dispose() {
		disposed = true;
	}

	public boolean isDisposed() {
		return disposed;
	}

}
