package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;

/** Issue 3: from the scanner's snapshot of a QR code to the resolver's web item. */
public class QrScanTest {

    @Test
    public void scanOpensTheWebItemAfterNoCodeAndCancel() throws Exception {
        SymbolImages qr = SymbolImages.render(SymbolImages.modules(
                new QRCodeWriter().encode("http://example.com/", BarcodeFormat.QR_CODE, 0, 0)), 2, 4, 0);
        SymbolImages noise = SymbolImages.render(new boolean[][] {{true, false, true}, {false, true, true}}, 10, 7, 20);
        Object scanner = Phone.startToScanner(noise.png("noise.png"));

        // no code: after the retry with the inverted image, the decode error on the status line
        Phone.press(Phone.RIGHT_SOFT);
        String error = Phone.string("text_decode_error");
        Phone.waitFor("the decode error", () -> {
            Object dialog = Phone.field(scanner, "dialog");
            return dialog != null && error.equals(Phone.call(dialog, "getText"));
        });

        // the wait screen shows while the resolver does not answer, and its Cancel returns to the scanner
        Phone.picture(qr.png("web.png"));
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitTop("WaitScreen");
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitTop("CameraScreen");
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(Phone.serverPort));
        }

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the web item opened", () -> !Phone.urls.isEmpty());
        assertEquals("http://example.com/", Phone.urls.get(0));
        Phone.waitFor("the program to end", () -> Phone.ended);
        assertTrue(Phone.ended);
    }
}
