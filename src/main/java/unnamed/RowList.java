package unnamed;

import java.util.Vector;

public class RowList extends Vector {
    private int totalHeight;


    public RowList() {
        totalHeight = 0;
    }


    /**
     * Only this path adds lineHeight to the total. Rows from appendRaw are left out of
     * getTotalHeight, and a non-WidgetRow throws ClassCastException.
     */
    public synchronized void addElement(Object obj) {
        super.addElement(obj);
        totalHeight += ((WidgetRow) obj).lineHeight;
    }


    public synchronized void appendRaw(Object obj) {
        super.addElement(obj);
    }


    public int getTotalHeight() {
        return totalHeight;
    }
}
