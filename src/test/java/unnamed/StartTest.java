package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void firstStartAgreesToEulaAndReachesScanner() throws Exception {
        Phone.startToScanner(null);
        assertEquals("true", Phone.saved("conf_eula_agreed"));
    }

    /** ImageScaler.scale, as Resources scales the splash to the screen: each row's right edge keeps to its row. */
    @Test
    public void scaledImageKeepsEachRowToItself() throws Exception {
        int black = 0xff000000, white = 0xffffffff;
        Image picture = Image.createRGBImage(new int[] {black, black, black, black, white, black, black, black}, 4, 2, true);
        Image scaled = (Image) Phone.call("ImageScaler", "scale", picture, 2, 2);
        int[] pixels = new int[4];
        scaled.getRGB(pixels, 0, 2, 0, 0, 2, 2);
        assertEquals("right edge of the first row", Integer.toHexString(black), Integer.toHexString(pixels[1]));
        assertEquals("right edge of the second row", Integer.toHexString(black), Integer.toHexString(pixels[3]));
    }
}
