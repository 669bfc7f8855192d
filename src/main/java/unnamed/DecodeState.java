package unnamed;

public class DecodeState {
    public byte[] modules;
    public short dimension;
    public short version;
    public short[] data;
    public int length;
    public short stage;
    public short workVersion;
    public short ecLevel;
    public short ecMargin;
    public short charsetFlags;
    public short structuredIndex;
    public short structuredTotal;
    public short structuredParity;
}
