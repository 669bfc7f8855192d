/*
 * Text holder that can be measured, copied with new text, and truncated.
 */
package unnamed;

public interface Copyable
{
    public String getText();
    
    public Copyable copyWithText(String text);
    
    public int measureText(String text);
    
    public boolean isTruncatable();
    
    public void setTruncatedText(String text);
}
