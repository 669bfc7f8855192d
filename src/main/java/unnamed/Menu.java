package unnamed;

public class Menu {
	
    private String title;
	
    private MenuItem[] items;
	
    private int count = 0;
	
    public Menu(String title, int size) {
        this.title = title;
        items = new MenuItem[size];
    }
    
    public Menu(String title) {
        this(title, 5);
    }
    
    public String getTitle() { return title; }
    
    public int getCount() { return count; }
	
    /**
     * Null items are ignored. A full array grows by 5 slots, so a menu created with size 5 holds
     * 10 after its sixth add.
     */
    public void addItem(MenuItem mi) {
        if (mi == null) return;
		
        int length = items.length;
        
        if (count >= length) {
            int grow = 5;
            MenuItem[] temp = new MenuItem[length + grow];
            
            System.arraycopy(items, 0, temp, 0, length);
            
            items = temp;
        }
        
        items[count++] = mi;
    }
    
    /**
     * Returns null for any index outside 0 to count-1 rather than throwing.
     */
    public MenuItem getItem(int index) {
    	if (index < 0 || index >= count)
    		return null;
        return items[index];
    }
	
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("menu");
        sb.append(" type=");
        sb.append(title);
        sb.append("\n");
        
        // Entries below count are non-null because addItem drops null items.
        for (int i = 0; i < count; ++i)
            sb.append(items[i].toString());
        
        sb.append("menu end");
        sb.append("\n");
        
        return sb.toString();
    }
}
