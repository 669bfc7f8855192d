package unnamed;

public class ListItem2 {
    private boolean enabled = false;
    private String text = "";
    private int index = -1;
    private int id = -1;
    public static Thread worker = null;

    public ListItem2(int id, String text) {
        this.id = id;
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

    public int getId() {
        return this.id;
    }
}
