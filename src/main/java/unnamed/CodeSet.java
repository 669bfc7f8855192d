package unnamed;

public class CodeSet {

    private String title;

    private CodeBlock[] items;

    private int count = 0;

    public CodeSet(int size) {
        items = new CodeBlock[size];
    }

    public CodeSet() { this(5); }

    public int getCount() { return count; }
    
    public CodeBlock getItem(int index) { 
        // Slots at or past count are never returned, even though the array may be larger.
        if (index < 0 || index >= count)
            return null;
        else
            return items[index]; 
    }

    /**
     * Null codes are ignored. A full array is replaced by one 5 slots larger, so the default size
     * goes 5, 10, 15.
     */
    public synchronized void addItem(CodeBlock code) {
        if (code == null)
            return;
        
        int length = items.length;
        
        if (count >= length) {
            int grow = 5;
            CodeBlock[] temp = new CodeBlock[length + grow];
            
            System.arraycopy(items, 0, temp, 0, length);
            
            items = temp;
        }
        
        items[count++] = code;
    }

    public void setTitle(String title) { this.title = title; }

    public String getTitle() { return title; }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("CodeSet");
        sb.append(" title=");
        sb.append(title == null ? "" : title);
        sb.append(" size=");
        sb.append(getCount());
        sb.append("\n");
        
        // Every entry below count is non-null because addItem drops null codes.
        for (int i = 0; i < count; ++i)
            sb.append(items[i].toString());
        
        return sb.toString();
    }
    
}
