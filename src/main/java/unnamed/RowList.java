package unnamed;

import java.util.Vector;

public class RowList extends Vector {
    private int totalWeight;


    public RowList() {
        totalWeight = 0;
    }


    public synchronized void addElement(Object obj) {
        super.addElement(obj);
        totalWeight += ((FontVector) obj).lineHeight;
    }


    public synchronized void appendRaw(Object obj) {
        super.addElement(obj);
    }


    public int getTotalWeight() {
        return totalWeight;
    }
}
