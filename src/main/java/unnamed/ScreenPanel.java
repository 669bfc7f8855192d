/*
 * Holds a left and a right CodeSet and a growable list of ViewDef. hasItems is true when either
 * set has a positive count or any view was added.
 */
package unnamed;

public class ScreenPanel {

    private CodeSet left;
    private CodeSet right;
    private ViewDef[] views;
    private int count = 0;
    
    public CodeSet getLeft() {
        return this.left;
    }

    public void setLeft(CodeSet left) {
        this.left = left;
    }

    public CodeSet getRight() {
        return this.right;
    }

    public void setRight(CodeSet right) {
        this.right = right;
    }

    public void addView(ViewDef view) {
        if (view == null) {
            return;
        }
        if (this.views == null) {
            this.views = new ViewDef[1];
        }
        // Null views are ignored. The array starts at one slot and grows by three when full, so
        // the second view grows it to 4.
        int sz = this.views.length;
        if (this.count >= sz) {
            ViewDef[] ray = new ViewDef[sz + 3];
            System.arraycopy(this.views, 0, ray, 0, sz);
            this.views = ray;
        }
        this.views[this.count] = view;
        this.count++;
    }
    
    public int getViewCount() {
        return this.count;
    }
    
    public ViewDef getView(int i) {
        // An out-of-range index returns null instead of throwing, so slots past count are never
        // exposed.
        if (i < 0 || i >= this.count) {
            return null;
        }
        return this.views[i];
    }
    
    public boolean hasItems() {
        if ((this.left != null && this.left.getCount() > 0) 
            || (this.right != null && this.right.getCount() > 0)
            || (this.getViewCount() > 0)) {
            return true;
        }
        return false;
    }
}
