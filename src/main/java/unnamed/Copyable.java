package unnamed;

public interface Copyable
{
    public String init();
    
    public Copyable withLabel(String _instance);
    
    public int indexOf(String _name);
    
    public boolean isActive();
    
    public void discard(String _name);
}
