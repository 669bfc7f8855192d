/*
 * Runs one camera snapshot for the given screen; on success it shows a processing status and hands
 * the frame to the screen, and on failure it dismisses the dialog and alerts.
 */
package unnamed;

class CaptureTask implements Runnable {
	private final CameraScreen screen;

	CaptureTask(CameraScreen screen) {
		this.screen = screen;
	}

	public void run() {
		FlagSet.addFlags(32);
		CameraFrame buffer = new CameraFrame();
		Throwable error = Camera.captureSnapshot(buffer);
		// Flag 32 is cleared whether or not the capture failed.
		FlagSet.removeFlags(32);

		if (error == null) {
			screen.setDialog(new StatusMessage(-1, Resources.getInstance().getString("text_decode_processing")));
			screen.postResult(buffer);
		} else {
			screen.dismissDialog();
			String msg = error.getMessage();
			if (msg == null) {
				msg = Resources.getInstance().getString("msg_camera_error_take");
			}
			// Only the exit alert shows the error's own message.
			if (error instanceof SecurityException) {
				AlertScreen.showExitAlert(msg, Resources.getInstance().getString("text_alert_error"));
			} else {
				AlertScreen.showAlert(Resources.getInstance().getString("msg_camera_error_take"), Resources.getInstance().getString("text_alert_error"));
			}
			FlagSet.removeFlags(16);
		}
	}
}
