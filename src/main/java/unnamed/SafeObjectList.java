/*
 * Wraps a Vector. add reports the new size through sizeOut, and get returns null for any index out
 * of range.
 */
package unnamed;

import java.util.Vector;

public class SafeObjectList
{
    private Vector items = new Vector();

    public int size()
    {
        return this.items.size();
    }

    /**
     * sizeOut needs at least one slot; the new count is written to slot 0.
     */
    public void add(Object item, int[] sizeOut) {
        this.items.addElement(item);
        sizeOut[0] = this.items.size();
    }

    /**
     * Indexes at or past the end are ignored.
     */
    public void removeAt(int index) {
        if (index >= this.items.size()) {
            return;
        }
        this.items.removeElementAt(index);
    }

    public Object get(int index) {
        int count = this.items.size();
        if ((index < 0) || (count <= 0) || (index >= count)) {
            return null;
        }
        return this.items.elementAt(index);
    }
}
