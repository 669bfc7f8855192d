package unnamed;

public class TextComponent extends AppException
{
    public TextComponent() {}

    public TextComponent(String s)
    {
    	super(s);
    }
}
