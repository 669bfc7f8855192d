package unnamed;

public interface Copyable
{
    public String getText();
    
    public Copyable copyWithText(String _instance);
    
    public int measureText(String _name);
    
    public boolean isTruncatable();
    
    public void setTruncatedText(String _name);
}
