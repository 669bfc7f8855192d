package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.datamatrix.DataMatrixWriter;
import org.junit.Test;

public class DataMatrixScanTest {

    /** A camera picture of the modules (blurred a little, as a camera sees them). */
    static File picture(boolean[][] modules, int scale, String name) throws Exception {
        return SymbolImages.render(modules, 4, scale, 0).png(name + ".png");
    }

    /** From a first start to the scanner, then one scan of the picture. */
    static void startAndScan(File picture) throws Exception {
        Phone.startToScanner(picture);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void registeredTelCodeOpensCallPageWhoseOkPlacesTheCall() throws Exception {
        // 5A3C0001: a hexadecimal code BarcodeDecoder sends to the resolver; the stand-in knows it as a tel item
        startAndScan(picture(SymbolImages.modules(new DataMatrixWriter().encode("5A3C0001",
                BarcodeFormat.DATA_MATRIX, 0, 0)), 8, "dm-tel"));
        Phone.waitPage("Call the help desk");
        assertTrue(Phone.urls.isEmpty());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the call", () -> !Phone.urls.isEmpty());
        assertEquals("tel:+15550100", Phone.urls.get(0));
        Phone.waitFor("the program to leave the phone to the call", () -> Phone.ended);
    }
}
