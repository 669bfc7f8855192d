package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The commands of the scanner's menu, run one after the other on one phone (exit last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuCommandsTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startToScanner(null);
    }

    /** Opens the scanner's menu and runs the entry whose command target is target. */
    static void menu(String target) throws Exception {
        Object bar = Phone.field(Phone.waitTop("CameraScreen"), "menuBar");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the menu", () -> (Boolean) Phone.call(bar, "isMenuOpen"));
        for (Object item; !target.equals(Phone.call(Phone.call(item = Phone.call(bar, "getSelectedItem"), "getActionHandler"), "getTarget"));) {
            Object from = item;
            Phone.press(Phone.DOWN);
            Phone.waitFor("the next entry", () -> Phone.call(bar, "getSelectedItem") != from);
        }
        Phone.press(Phone.FIRE);
    }

    /** The label of the scanner's right soft key. */
    static Object scanLabel() throws Exception {
        return Phone.call(Phone.call(Phone.field(Phone.waitTop("CameraScreen"), "menuBar"), "getCommand", 2), "getText");
    }

    /** The texts of the top screen's widgets, one a line; a selected language row starts with '*'. */
    static String texts() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Object item : (Vector<?>) Phone.call(Phone.top(), "getItems"))
            if (Phone.cls("Copyable").isInstance(item)) sb.append(Phone.call(item, "getText")).append('\n');
            else if (Phone.cls("HighlightRow").isInstance(item))
                sb.append((Boolean) Phone.call(item, "isActive") ? "*" : "").append(Phone.field(item, "label")).append('\n');
        return sb.toString();
    }

    @Test
    public void a_shareSendsTheInvitationOnceANumberIsEntered() throws Exception {
        menu("share");
        Phone.waitTop("SmsInviteScreen");
        Phone.press(Phone.LEFT_SOFT); // Send with no number: nothing is sent
        Phone.press(Phone.DOWN);
        Phone.press("KEY_NUM5");
        Phone.waitFor("the phone TextBox", () -> Phone.field(Phone.top(), "textBox") != null);
        TextBox box = (TextBox) Phone.field(Phone.top(), "textBox");
        Phone.waitFor("the phone TextBox shown", () -> box.isShown());
        box.setString("5551234");
        Phone.press(Phone.RIGHT_SOFT); // OK
        Phone.waitFor("the number on the page", () -> "5551234".equals(Phone.field(Phone.top(), "phone")));
        Phone.waitTop("SmsInviteScreen");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the SMS", () -> Phone.sms.length() > 0);
        assertEquals("sms://5551234\t" + Phone.string("text_sms_invite_msg") + "\n",
                new String(Files.readAllBytes(Phone.sms.toPath()), StandardCharsets.UTF_8));
        Phone.waitFor("the sent alert", () -> "AlertScreen".equals(Phone.topName()));
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void b_updateShowsTheResolversUpdateItemAndEndsTheWaitScreen() throws Exception {
        menu("update");
        Phone.waitFor("the update page", () -> texts().contains("A new version of scanlife-midp is available."));
        Phone.waitFor("the end of the wait screen's thread", () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().endsWith(".WaitScreen") && frame.getMethodName().equals("run")));
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void c_settingsDownloadsALanguageThatDoesNotShip() throws Exception {
        menu("setting");
        Phone.waitFor("the language list", () -> texts().equals("*English\nFrançais\n"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the language alert", () -> "AlertScreen".equals(Phone.topName()));
        assertEquals("fr", Phone.saved("conf_lang_select"));
        assertNotNull(Phone.call(Phone.call("RecordStoreCache", "getInstance"), "openLangResource", "fr"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("Scanner", scanLabel());
    }

    @Test
    public void d_settingsSwitchesBackToAShippedLanguage() throws Exception {
        menu("setting");
        Phone.waitFor("the language list", () -> texts().equals("English\n*Français\n"));
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the English scanner", () -> "Scan".equals(scanLabel()));
        assertEquals("en", Phone.saved("conf_lang_select"));
    }

    @Test
    public void e_pauseReleasesTheCameraAndExitEndsTheProgram() throws Exception {
        Object camera = Phone.waitTop("CameraScreen");
        Phone.waitFor("the camera preview", () -> (Boolean) Phone.field("Camera", "previewing"));
        Thread.sleep(700); // past the scanner's own camera check, DelayedCloseTask, 500 ms after it is shown
        Object player = Phone.field("Camera", "player");
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        assertFalse((Boolean) Phone.field("Camera", "previewing"));
        assertEquals(javax.microedition.media.Player.CLOSED, Phone.call(player, "getState"));
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        Phone.waitFor("the camera preview again", () -> Phone.field("Camera", "player") != null
                && (Integer) Phone.call(Phone.field("Camera", "player"), "getState") == 400);
        Phone.picture(DataMatrixScanTest.picture(new boolean[][] {{true}}, 4, "resumed"));
        assertNull(Phone.call("Camera", "captureSnapshot", Phone.cls("CameraFrame").getDeclaredConstructor().newInstance()));
        assertTrue(camera == Phone.top());
        menu("exit");
        Phone.waitFor("the end of the program", () -> Phone.ended);
    }
}
