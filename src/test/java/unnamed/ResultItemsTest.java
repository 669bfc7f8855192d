package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Issue 6: the items of the resolver's answer (codes of stubs/standin/codes.txt) through ItemHandler,
 * as MessageHandler reaches it after a scan. One phone for the class, so the order is fixed: history
 * first (before any scan), the call last (placing it ends the program).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultItemsTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startToScanner(null);
    }

    @Test
    public void t1HistoryIsEmptyBeforeAScanThenTheResolversPageWhoseRowRescans() throws Exception {
        openHistory();
        waitShows(Phone.string("msg_history_empty"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitTop("CameraScreen");

        String info = "This code is part of a test campaign.";
        scan("5A3C000B");
        waitShows(info);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitTop("CameraScreen");

        openHistory();
        Phone.waitPage("history");
        waitShows("5A3C000B");
        Phone.press(Phone.FIRE);
        waitShows(info);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitPage("history");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitTop("CameraScreen");
    }

    @Test
    public void t1bUpwardDragOnAHistoryRowIsNoTapButATapRescans() throws Exception {
        openHistory();
        Phone.waitPage("history");
        waitShows("5A3C000B");
        Object row = null;
        for (Object w : (List<?>) Phone.field(Phone.top(), "items"))
            if (Phone.cls("ListItem").isInstance(w) && (Boolean) Phone.call(w, "isActive")) row = w;
        Object area = null;
        for (Object r : new ArrayList<Object>((List<?>) Phone.field("ItemListCanvas", "handlers"))) // regions of the last paints
            if (Phone.call(r, "getId").equals(Phone.call(row, "getSerial"))) area = r;
        int x = (Integer) Phone.field(area, "x") + 20, y = (Integer) Phone.field(area, "y") + (Integer) Phone.field(area, "height") / 2;
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        display.pointerPressed(x, y);
        display.pointerDragged(x, y - 6);
        display.pointerReleased(x, y - 6);
        Thread.sleep(1500);
        assertEquals("history", Phone.page());
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
        waitShows("This code is part of a test campaign.");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitPage("history");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitTop("CameraScreen");
    }

    @Test
    public void t1cInfoWithAWordWiderThanTheRowKeepsAllItsText() throws Exception {
        String text = "Write to membership-secretary@example.com for a card.";
        scan("5A3C00F1");
        waitShows(text);
        StringBuilder laidOut = new StringBuilder();
        for (Object row : (List<?>) Phone.field(Phone.top(), "rows"))
            for (Object w : (List<?>) row)
                if (Phone.cls("Copyable").isInstance(w)) laidOut.append(Phone.call(w, "getText"));
        assertEquals(text, laidOut.toString());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitTop("CameraScreen");
    }

    @Test
    public void t2MessageIsSentOnlyWithNumberAndText() throws Exception {
        scan("5A3C0002");
        waitShows("+15550101|", "VOTE YES|");
        Phone.press(Phone.LEFT_SOFT);
        waitShows(Phone.string("msg_sms_success"));
        assertEquals("[sms://+15550101\tVOTE YES]", Files.readAllLines(Phone.sms.toPath()).toString());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitTop("CameraScreen");

        scan("5A3C0012");
        waitShows("+15550107");
        Phone.press(Phone.LEFT_SOFT);
        Thread.sleep(1000);
        assertEquals(1, Files.readAllLines(Phone.sms.toPath()).size());
        assertTrue(screen().contains("+15550107"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitTop("CameraScreen");
    }

    @Test
    public void t3ContactIsSaved() throws Exception {
        scan("5A3C0003");
        waitShows("Jane Doe|", "+15550102|");
        Phone.press(Phone.LEFT_SOFT);
        waitShows(Phone.string("msg_contact_saved"));
        String saved = new String(Files.readAllBytes(Phone.contacts.toPath()), "UTF-8");
        assertTrue(saved, saved.contains("TEL;MOBILE:+15550102") && saved.contains("N:Doe;Jane;")
                && saved.contains("BDAY:1980-01-31"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitTop("CameraScreen");
    }

    @Test
    public void t3ContactBornBefore1970KeepsItsBirthday() throws Exception {
        scan("5A3C0013");
        waitShows("John Smith|", "+15550109|");
        Phone.press(Phone.LEFT_SOFT);
        waitShows(Phone.string("msg_contact_saved"));
        String saved = new String(Files.readAllBytes(Phone.contacts.toPath()), "UTF-8");
        assertTrue(saved, saved.contains("N:Smith;John;") && saved.contains("BDAY:1965-04-12"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitTop("CameraScreen");
    }

    @Test
    public void t4ConfigItemBecomesASetting() throws Exception {
        assertEquals("true", Phone.saved("conf_share_app"));
        scan("5A3C0006");
        Phone.waitFor("the config value saved", () -> "false".equals(Phone.saved("conf_share_app")));
        Phone.waitTop("CameraScreen");
    }

    @Test
    public void t4InfoItemIsShownWhenAMarketDataItemFollowsIt() throws Exception {
        scan("5A3C0014");
        waitShows("Thank you for joining the spring campaign.");
        assertEquals("south", Phone.saved("mkt_region"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitTop("CameraScreen");
    }

    @Test
    public void t5OptionalUpdateShowsItsPageWithTheUpdateCommand() throws Exception {
        scan("5A3C000C");
        waitShows("A new version is available.|");
        Object update = Phone.field(Phone.field(Phone.top(), "menuBar"), "leftCommand");
        assertEquals(Phone.string("text_update"), Phone.call(update, "getText"));
        assertEquals("http://example.com/app.jad", Phone.call(Phone.call(update, "getActionHandler"), "getTarget"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitTop("CameraScreen");
    }

    @Test
    public void t5ScannedCodeReachesTheResolverAsItReads() throws Exception {
        scan("rtsp://media.example.com/live?ch=a+b&lang=en");
        waitShows("The code rtsp://media.example.com/live?ch=a+b&lang=en is not known.");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitTop("CameraScreen");
    }

    @Test
    public void t6CodeListRunsTheChosenCallWhoseOkPlacesIt() throws Exception {
        scan("5A3C0005");
        waitShows("Example shop|", "Call the shop|");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        waitShows("+15550104|");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the call placed", () -> Phone.urls.contains("tel:+15550104"));
    }

    private static void scan(String code) throws Exception {
        SymbolImages qr = SymbolImages.render(SymbolImages.modules(
                new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 0, 0)), 2, 4, 0);
        Phone.picture(qr.png(code.replaceAll("\\W", "_") + ".png"));
        Phone.waitTop("CameraScreen");
        Phone.press(Phone.RIGHT_SOFT);
    }

    private static void openHistory() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.FIRE);
    }

    private static void waitShows(String... texts) throws Exception {
        Phone.waitFor("the screen showing " + String.join(", ", texts), () -> {
            String shown = Phone.shown() ? screen() : "";
            for (String t : texts) {
                if (!shown.contains(t)) return false;
            }
            return true;
        });
    }

    /** The strings of the top screen's widgets and soft keys, each followed by '|', once painted. */
    private static String screen() throws Exception {
        Object top = Phone.top();
        // "" until the screen is laid out for painting (lastWidth is set after the layout)
        if (!Phone.cls("ItemListCanvas").isInstance(top) || (Integer) Phone.field(top, "lastWidth") == 0) return "";
        List<Object> parts = new ArrayList<Object>((List<?>) Phone.field(top, "items"));
        Object bar = Phone.field(top, "menuBar");
        parts.add(Phone.field(bar, "leftCommand"));
        parts.add(Phone.field(bar, "rightCommand"));
        StringBuilder sb = new StringBuilder();
        for (Object w : parts) {
            for (Class<?> k = w == null ? Object.class : w.getClass(); k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        sb.append(f.get(w)).append('|');
                    }
                }
            }
        }
        return sb.toString();
    }
}
