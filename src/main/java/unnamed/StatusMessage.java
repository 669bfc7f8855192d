/*
 * Holds a status text, a display time in seconds and an enabled flag. Creating one or calling
 * setEnabled sets the shared static worker reference to null. getText returns "" in place of a
 * null text.
 */
package unnamed;

public class StatusMessage {
    private boolean enabled = false;
    private String text = "";
    private int index = -1;
    private int seconds = -1;
    public static Thread worker = null;

    public StatusMessage(int seconds, String text) {
        this.seconds = seconds;
        this.text = text;
        this.enabled = true;
        worker = null;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        worker = null;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getText() {
        return this.text == null ? "" : this.text;
    }

    public int getSeconds() {
        return this.seconds;
    }
}
