package unnamed;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs ScanLife the way the host does: MicroEmulator's Headless (memory RMS) in this JVM, with the
 * camera, SMS and contacts stand-ins and the resolver stand-in (through the HTTP proxy setting).
 * One phone per JVM: surefire forks a fresh JVM for each test class. The program's classes are
 * those of the MIDlet's class loader, so tests reach them by name (call, field).
 */
public final class Phone {

    /** Buttons of MicroEmulator's default device (MIDP key codes -6, -7, -5, -1, -2). */
    public static final String LEFT_SOFT = "SOFT1", RIGHT_SOFT = "SOFT2", FIRE = "SELECT", UP = "UP", DOWN = "DOWN";
    public static final long TIMEOUT = 20000;

    /** URLs the program handed to platformRequest, in order. */
    public static final List<String> urls = new CopyOnWriteArrayList<String>();
    public static volatile boolean ended;
    public static File sms, contacts;
    public static int serverPort;
    private static MIDlet midlet;

    private Phone() {
    }

    /** Starts the resolver stand-in and the program; the camera sees picture (may be null). */
    public static synchronized void start(File picture) throws Exception {
        if (midlet != null) throw new IllegalStateException("one phone per JVM");
        System.setProperty("java.awt.headless", "true");
        picture(picture);
        File dir = new File("target/phone");
        dir.mkdirs();
        sms = File.createTempFile("sms", ".txt", dir);
        contacts = File.createTempFile("contacts", ".txt", dir);
        sms.deleteOnExit();
        contacts.deleteOnExit();
        System.setProperty("scanlife.sms.file", sms.getPath());
        System.setProperty("scanlife.contacts.file", contacts.getPath());
        serverPort = standin.ResolverServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(serverPort));
        Headless.main(new String[] {"com.elveren.application.ScanLife"});
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null) throw new IllegalStateException("MicroEmulator did not start ScanLife, see its log");
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (p, m, a) -> {
                    if (m.getName().equals("platformRequest")) urls.add((String) a[0]);
                    if (m.getName().equals("notifyDestroyed")) ended = true;
                    try {
                        return m.invoke(host, a);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
    }

    /** Starts the program and goes the first start's way to the scanner: EULA, Agree, help0, Next; returns it. */
    public static Object startToScanner(File picture) throws Exception {
        start(picture);
        waitPage("eula");
        press(LEFT_SOFT);
        waitPage("help0");
        press(RIGHT_SOFT);
        return waitTop("CameraScreen");
    }

    /** A string of the program's current language. */
    public static String string(String key) throws Exception {
        return (String) call(call("Resources", "getInstance"), "getString", key);
    }

    /** A setting as the program saved it in RMS. */
    public static Object saved(String key) throws Exception {
        return ((java.util.Hashtable<?, ?>) call(call("RecordStoreCache", "getInstance"), "getSettings")).get(key);
    }

    public static void picture(File picture) {
        if (picture == null) System.clearProperty("scanlife.camera.image");
        else System.setProperty("scanlife.camera.image", picture.getAbsolutePath());
    }

    /** Presses and releases a device button (LEFT_SOFT, ...) through MicroEmulator's input method. */
    public static void press(String button) {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getFunctionalName() == ButtonName.getButtonName(button)) {
                im.buttonPressed(b, '\0');
                im.buttonReleased(b, '\0');
                return;
            }
        }
        throw new IllegalArgumentException(button);
    }

    /** The program's class unnamed.name, as the MIDlet's class loader loaded it. */
    public static Class<?> cls(String name) throws ClassNotFoundException {
        return midlet.getClass().getClassLoader().loadClass(name.indexOf('.') < 0 ? "unnamed." + name : name);
    }

    /** The screen on top of the program's ScreenStack. */
    public static Object top() throws Exception {
        return call("ScreenStack", "peek");
    }

    public static String topName() throws Exception {
        Object top = top();
        return top == null ? null : top.getClass().getSimpleName();
    }

    /** Calls a method: target is a class name (static) or an object of the program. */
    public static Object call(Object target, String method, Object... args) throws Exception {
        boolean stat = target instanceof String;
        for (Class<?> k = stat ? cls((String) target) : target.getClass(); k != null; k = k.getSuperclass())
            for (Method m : k.getDeclaredMethods())
                if (m.getName().equals(method) && stat == Modifier.isStatic(m.getModifiers()) && fits(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    // a method handle, not Method.invoke: the JDK's generated accessors would be
                    // defined through the MIDlet's class loader, which cannot load jdk.internal classes
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    try {
                        return stat ? h.invokeWithArguments(args) : h.bindTo(target).invokeWithArguments(args);
                    } catch (Exception | Error e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new RuntimeException(t);
                    }
                }
        throw new NoSuchMethodException(target + "." + method);
    }

    /** Reads a field: target is a class name (static) or an object of the program. */
    public static Object field(Object target, String name) throws Exception {
        for (Class<?> k = target instanceof String ? cls((String) target) : target.getClass(); k != null; k = k.getSuperclass())
            for (Field f : k.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f.get(Modifier.isStatic(f.getModifiers()) ? null : target);
                }
        throw new NoSuchFieldException(target + "." + name);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Polls until the condition holds, else fails after TIMEOUT. */
    public static void waitFor(String what, Check condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.ok()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (top screen: " + topName() + ", page " + page() + ")");
            Thread.sleep(50);
        }
    }

    /** Waits until the top screen's class simple name is name and it is on the display; returns it. */
    public static Object waitTop(String name) throws Exception {
        waitFor("top screen " + name, () -> name.equals(topName()) && shown());
        return top();
    }

    /** Waits until the page called name (e.g. "eula") is on top and on the display; returns it. */
    public static Object waitPage(String name) throws Exception {
        waitFor("page " + name, () -> name.equals(page()) && shown());
        return top();
    }

    /** Whether the top screen is the Displayable MicroEmulator shows (and sends keys to). */
    public static boolean shown() throws Exception {
        Object top = top();
        return top != null && Display.getDisplay(midlet).getCurrent() == top && ((Displayable) top).isShown();
    }

    /** The name of the page on top (its Named caption, e.g. "eula"), or null if it has none. */
    public static String page() throws Exception {
        Object top = top();
        return cls("Named").isInstance(top) ? (String) field(top, "title") : null;
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++)
            if (args[i] != null && !MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])) return false;
        return true;
    }
}
