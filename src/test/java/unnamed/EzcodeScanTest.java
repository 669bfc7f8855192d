package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Scans EZcodes under the built-in licence; the last test ends the program (it opens a web address). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EzcodeScanTest {

    private static final String MASK = "7fa7ea7fa7ea7fa7ea7f";

    @BeforeClass
    public static void start() throws Exception {
        // 5A3C08: the hex of the 8x8 symbol's three bytes, registered with the stand-in as a tel item
        DataMatrixScanTest.startAndScan(DataMatrixScanTest.picture(EzcodeDecodeTest.ez8(0x5A, 0x3C, 0x08), 12, "ez8"));
    }

    @Test
    public void t1_code8x8ShowsItsItem() throws Exception {
        Phone.waitPage("Call the sales desk");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitTop("CameraScreen");
    }

    @Test
    public void t2_code11x11Of19DigitsIsRefusedWithoutDecodeDirect() throws Exception {
        Phone.picture(DataMatrixScanTest.picture(EzcodeDecodeTest.ez11("8F00C0FFEE0DDBA11E5", MASK, -1), 10, "ez19"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the decode error", () -> {
            Object dialog = Phone.field(Phone.top(), "dialog");
            return dialog != null && "No barcode found".equals(Phone.field(dialog, "text"));
        });
        assertEquals("CameraScreen", Phone.topName());
        assertTrue(Phone.urls.isEmpty());
    }

    @Test
    public void t3_code11x11LosesLeadingZerosAndShowsItsItem() throws Exception {
        // the stand-in knows 123456789 (an offer page), not 0000000000123456789
        Phone.picture(DataMatrixScanTest.picture(EzcodeDecodeTest.ez11("0000000000123456789", MASK, -1), 10, "ez11"));
        Phone.waitFor("the scanner to be ready", () -> Phone.field(Phone.top(), "dialog") == null);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the item's web page", () -> !Phone.urls.isEmpty());
        assertEquals("http://example.com/offer", Phone.urls.get(0));
    }
}
