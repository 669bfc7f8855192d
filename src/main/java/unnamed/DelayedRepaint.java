/*
 * Clears a canvas's status dialog after a delay and repaints it, unless a different dialog
 * replaced it; the dialog to compare against is captured at construction.
 */
package unnamed;

class DelayedRepaint implements Runnable
{
	StatusMessage token;

	private final int delaySeconds;
	private final ItemListCanvas canvas;

	DelayedRepaint(ItemListCanvas canvas, int delaySeconds)
	{
		super();
		this.canvas = canvas;
		this.delaySeconds = delaySeconds;
		token = ItemListCanvas.getDialogOf(this.canvas);
	}

	public void run()
	{
		try
		{
			// An interrupted sleep is swallowed, so the clearing check simply runs early.
			Thread.sleep(delaySeconds * 1000);
		}
		catch (Exception e)
		{
		}
		
		// clear the dialog only if it was not replaced meanwhile
		if (token == ItemListCanvas.getDialogOf(canvas))
		{
			ItemListCanvas.setDialogOf(canvas, null);
			canvas.repaint();
		}
	}
}
