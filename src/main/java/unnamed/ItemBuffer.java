package unnamed;

import java.util.Vector;

public class ItemBuffer {

    public FilterRule pending;

    private Vector rules = new Vector();

    public void startPending() {
        this.pending = new FilterRule();
    }

    public void commitPending() {
        if (this.pending != null) {
            this.rules.addElement(this.pending);
        }
        this.pending = null;
    }

    public void addAll(ItemBuffer other) {
        for (int i = 0; i < other.rules.size(); i++) {
            FilterRule rule = new FilterRule();
            rule.copyFrom((FilterRule) other.rules.elementAt(i));
            this.rules.addElement(rule);
        }
    }

    public String getText() {
        String s = "";
        for (int i = 0; i < this.rules.size(); i++) {
            s += ((FilterRule) this.rules.elementAt(i)).describe();
        }
        return s;
    }
}
