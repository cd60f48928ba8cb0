import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host the way the README's start
 * command does, once per JVM (Surefire forks a JVM per test class), and drives it by keys through
 * its canvas. The host loads the MIDlet's classes with its own class loader (which serves their
 * resources), so the test reads the program's state through that loader by name.
 */
final class Emu {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, CLEAR = -8;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    private static ClassLoader loader;

    /**
     * Starts the MIDlet and waits until the start-up loader has handed over to screen 1. A JAD
     * given in the test resources supplies the MIDlet's properties.
     */
    static synchronized void start(String... jad) throws Exception {
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            String props = jad.length == 0 ? "" : Emu.class.getResource(jad[0]).getFile();
            org.microemu.app.Headless.main(jad.length == 0 ? new String[] {"--rms", "memory", "CMIDlet"}
                    : new String[] {"--rms", "memory", "--propertiesjad", props, "CMIDlet"});
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        waitScreen(1, 60000);
    }

    /** From the start through the sound question and the title to the main menu. */
    static void toMenu(String... jad) throws Exception {
        start(jad);
        key(FIRE);
        waitScreen(8);
        key(FIRE);
        waitScreen(9);
    }

    /** Puts a profile with a name and empty scores and results in slot 0, as screen 14 does. */
    static void profile(String name) throws Exception {
        ((byte[][]) get("GameUtil", "profileNames"))[0] = name.getBytes();
        ((int[][]) get("GameUtil", "bestScores"))[0] = new int[9];
        ((byte[][][]) get("GameUtil", "resultNames"))[0] = new byte[10][];
        ((byte[][][]) get("GameUtil", "resultScores"))[0] = new byte[10][];
    }

    /** From the main menu to the hub of the profile in slot 0. */
    static void toHub() throws Exception {
        key(FIRE);
        waitScreen(14);
        key(FIRE);
        waitScreen(10);
    }

    static void digits(String d) throws Exception {
        for (char c : d.toCharArray()) {
            key(Canvas.KEY_NUM0 + (c - '0'));
        }
    }

    static Class<?> cls(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of one of the program's classes. */
    static Object get(String cls, String name) throws Exception {
        return field(cls(cls), name).get(null);
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls(cls), name).set(null, value);
    }

    /** Calls a static method of one of the program's classes. */
    static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : cls(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object game() throws Exception {
        return get("GameUtil", "instance");
    }

    /** A field of the GameUtil instance (its own or BaseScreen's). */
    static Object state(String name) throws Exception {
        return field(cls("GameUtil"), name).get(game());
    }

    static int screen() throws Exception {
        return ((Number) state("screenId")).intValue();
    }

    static boolean queued(int event) throws Exception {
        return (Boolean) call("GameUtil", "isQueued", event);
    }

    /** Waits until screen s is current and no change is pending. */
    static void waitScreen(int s, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!(game() != null && screen() == s && !queued(45))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + s + " not reached; at " + (game() == null ? -1 : screen()));
            }
            Thread.sleep(10);
        }
        Thread.sleep(200);
    }

    static void waitScreen(int s) throws Exception {
        waitScreen(s, 15000);
    }

    static void canvasKey(String method, int code) throws Exception {
        Object canvas = get("CMIDlet", "canvas");
        Method m = cls("AudioHelper").getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(canvas, code);
    }

    /** Presses and releases a key, then lets the game loop run a few passes. */
    static void key(int code) throws Exception {
        press(code);
        release(code);
    }

    static void press(int code) throws Exception {
        canvasKey("keyPressed", code);
        Thread.sleep(60);
    }

    static void release(int code) throws Exception {
        canvasKey("keyReleased", code);
        Thread.sleep(160);
    }

    /** A field of one of the program's objects. */
    static Object of(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Types text on the keypad: each character by repeated presses of its key (space on #). */
    static void type(String text) throws Exception {
        String[] pads = {".0", "1.,", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
        for (char c : text.toLowerCase().toCharArray()) {
            if (c == ' ') {
                key(Canvas.KEY_POUND);
            }
            for (int d = 0; d < pads.length && c != ' '; d++) {
                int i = pads[d].indexOf(c);
                if (i >= 0) {
                    keys(Canvas.KEY_NUM0 + d, i + 1);
                    break;
                }
            }
            Thread.sleep(1100);
        }
    }

    /**
     * The app's record, as saveRecord wrote it. The store is left open: MicroEmulator hands out
     * the app's own store object, and closing it would close the app's.
     */
    static byte[] record() throws Exception {
        return RecordStore.openRecordStore("AMANumPow", false).getRecord(1);
    }
}
