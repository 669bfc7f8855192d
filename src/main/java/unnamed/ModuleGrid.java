package unnamed;

public class ModuleGrid
{
    public short width;
    public short height;
    public short[] modules;
    public short[] codewords;
}
