package unnamed;

public class CameraFrame {
    private static CameraFrame instance = null;
    public byte[] byteData = null;
    public short[] shortData = null;
    public int offset = 0;
    public int length = 0;

    public void setRange(short[] buffer, int offset, int length) {
        this.shortData = buffer;
        this.offset = offset;
        this.length = length;
    }
}
