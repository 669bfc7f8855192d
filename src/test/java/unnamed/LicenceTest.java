package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import org.junit.BeforeClass;
import org.junit.Test;

/** Behind the licence checks: every licence here fails one (wrong signature, wrong sdk id, expired). */
public class LicenceTest {

    private static Object manager;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startToScanner(null);
        Phone.call("ScanService", "getInstance"); // what the first scan does: makes the engine and loads the licence
        manager = Phone.field(Phone.field("ScanService", "engine"), "activationManager");
    }

    /** The built-in licence text for the given sdk id. */
    private static Object licence(String sdk) throws Exception {
        Object licence = Phone.cls("License").newInstance();
        String xml = ((String) Phone.call("DeviceInfo", "getLicenseXml")).replace("SDK_ID", sdk);
        Phone.call(licence, "loadFromBytes", xml.getBytes("UTF-8"));
        return licence;
    }

    /** Scans the picture and waits for the alert; returns its message after checking OK leads back to the scanner. */
    private static String scanToAlert(SymbolImages picture, String name) throws Exception {
        Phone.picture(picture.png(name));
        Phone.press(Phone.RIGHT_SOFT);
        Object alert = Phone.waitTop("AlertScreen");
        String text = null;
        for (Object item : (List<?>) Phone.field(alert, "items"))
            if (item.getClass().getSimpleName().equals("TextItem")) text = (String) Phone.field(item, "text");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitTop("CameraScreen");
        return text;
    }

    @Test
    public void storedLicenceWhoseSignatureDoesNotVerifyIsNotUsed() throws Exception {
        Object store = Phone.call("StorageAccess", "getInstance");
        String xml = ((String) Phone.call("DeviceInfo", "getLicenseXml")).replace("LICENSE_ID", "STORED")
                .replace("SIGNATURE", "5a3c00015a3c0001");
        Phone.call(store, "saveBytes", xml.getBytes("UTF-8"), "lic.dat");
        try {
            Phone.call(Phone.field(manager, "cache"), "reset"); // the program's way to reload the licence
            assertEquals("?sdkid=SDK_ID&userid=" + Phone.field(manager, "userId") + "&licenseid=LICENSE_ID",
                    Phone.call(manager, "buildQueryString"));
        } finally {
            Phone.call("javax.microedition.rms.RecordStore", "deleteRecordStore", "lic.dat");
        }
    }

    @Test
    public void licenceOfAnotherSdkIsRefused() throws Exception {
        Object verifier = Phone.field(manager, "cache");
        assertFalse((Boolean) Phone.call(verifier, "matchesKey", licence("OTHER_SDK")));
        assertTrue((Boolean) Phone.call(verifier, "matchesKey", licence("SDK_ID")));
    }

    @Test
    public void expiredLicenceRequestsActivation() throws Exception {
        Object state = Phone.field(manager, "state");
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true) {
            public void println(String line) {
                console.println(line);
                super.println(line);
            }
        });
        state.getClass().getField("year").setInt(state, 2000); // in memory only: the stored and built-in texts stay
        try {
            scanToAlert(SymbolImages.render(SymbolImages.modules(new QRCodeWriter().encode("http://example.com/",
                    BarcodeFormat.QR_CODE, 0, 0)), 4, 5, 0), "qr-web.png");
        } finally {
            state.getClass().getField("year").setInt(state, 3000);
            System.setOut(console);
        }
        String requests = log.toString();
        String request = "[resolver] POST http://activation.vendor.example/activation/activation {sdkid=SDK_ID, userid="
                + Phone.field(manager, "userId") + ", licenseid=LICENSE_ID, action=activate";
        assertTrue(requests, requests.contains(request));
        assertEquals("one request", requests.indexOf("[resolver]"), requests.lastIndexOf("[resolver]"));
    }

    @Test
    public void refusedReactivationShowsTheAlertAndStoresNothing() throws Exception {
        // 5A3C0010: the stand-in answers with an activation item, reactivate=true
        String text = scanToAlert(SymbolImages.render(SymbolImages.modules(new DataMatrixWriter().encode("5A3C0010",
                BarcodeFormat.DATA_MATRIX, 0, 0)), 4, 8, 0), "dm-activation.png");
        assertEquals("Activation failed.", text);
        assertNull(Phone.call("RecordStoreUtil", "readRecordStore", "lic.dat"));
        assertFalse((Boolean) Phone.field(Phone.field(Phone.field("ScanService", "engine"), "activationRequest"), "busy"));
        assertFalse((Boolean) Phone.call("FlagSet", "hasFlags", 4));
    }

    @Test
    public void builtInLicenceDecodesQrAndDataMatrix() throws Exception {
        assertEquals(12 | 2 | 1, Phone.call(manager, "getFlags"));
        assertFalse((Boolean) Phone.call(manager, "isValid")); // decode_direct: no plain-text codes
        assertFalse((Boolean) Phone.call(manager, "isTrial")); // local_direct_web: web codes go to the resolver
    }
}
