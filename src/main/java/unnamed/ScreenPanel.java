package unnamed;

public class ScreenPanel {

    private ItemList left;
    private ItemList right;
    private Screen2[] items;
    private int count = 0;
    
    public ItemList getLeft() {
        return this.left;
    }

    public void setLeft(ItemList left) {
        this.left = left;
    }

    public ItemList getRight() {
        return this.right;
    }

    public void setRight(ItemList right) {
        this.right = right;
    }

    public void addItem(Screen2 item) {
        if (item == null) {
            return;
        }
        if (this.items == null) {
            this.items = new Screen2[1];
        }
        int sz = this.items.length;
        if (this.count >= sz) {
            Screen2[] ray = new Screen2[sz + 3];
            System.arraycopy(this.items, 0, ray, 0, sz);
            this.items = ray;
        }
        this.items[this.count] = item;
        this.count++;
    }
    
    public int getCount() {
        return this.count;
    }
    
    public Screen2 getItem(int i) {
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
