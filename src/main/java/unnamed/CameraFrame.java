/*
 * Holds one camera frame's pixels and size; setPixels stores the given short array by reference
 * along with its width and height.
 */
package unnamed;

public class CameraFrame {
    private static CameraFrame instance = null;
    public byte[] byteData = null;
    public short[] shortData = null;
    public int width = 0;
    public int height = 0;

    public void setPixels(short[] pixels, int width, int height) {
        this.shortData = pixels;
        this.width = width;
        this.height = height;
    }
}
