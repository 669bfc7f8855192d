package unnamed;

public class ScreenPanel {

    private CodeSet left;
    private CodeSet right;
    private ViewDef[] items;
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

    public void addItem(ViewDef item) {
        if (item == null) {
            return;
        }
        if (this.items == null) {
            this.items = new ViewDef[1];
        }
        int sz = this.items.length;
        if (this.count >= sz) {
            ViewDef[] ray = new ViewDef[sz + 3];
            System.arraycopy(this.items, 0, ray, 0, sz);
            this.items = ray;
        }
        this.items[this.count] = item;
        this.count++;
    }
    
    public int getCount() {
        return this.count;
    }
    
    public ViewDef getItem(int i) {
        if (i < 0 || i >= this.count) {
            return null;
        }
        return this.items[i];
    }
    
    public boolean hasItems() {
        if ((this.left != null && this.left.getCount() > 0) 
            || (this.right != null && this.right.getCount() > 0)
            || (this.getCount() > 0)) {
            return true;
        }
        return false;
    }
}
