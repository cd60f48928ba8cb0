import static org.junit.Assert.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The canvas turns keys into GameUtil's events: each press also posts 42, a release press + 21. */
public class KeysTest {
    static int[] events(int code, boolean release) throws Exception {
        Object canvas = Emu.get("CMIDlet", "canvas");
        Method press = Emu.cls("AudioHelper").getDeclaredMethod("keyPressed", int.class);
        Method up = Emu.cls("AudioHelper").getDeclaredMethod("keyReleased", int.class);
        press.setAccessible(true);
        up.setAccessible(true);
        press.invoke(canvas, code);
        if (release) {
            up.invoke(canvas, code);
        }
        int n = (Integer) Emu.get("AudioHelper", "keyBufferCount");
        int[] events = java.util.Arrays.copyOf((int[]) Emu.get("AudioHelper", "keyBuffer"), n);
        Emu.set("AudioHelper", "keyBufferCount", 0);
        return events;
    }

    @Test
    public void keysBecomeEvents() throws Exception {
        Emu.start();
        // the loop is held so that the buffered events stay where the test can read them
        Emu.set("AudioHelper", "paused", true);
        Thread.sleep(100);
        Emu.set("AudioHelper", "keyBufferCount", 0);
        assertArrayEquals(new int[] {7, 42, 28}, events(Canvas.KEY_NUM7, true));
        assertArrayEquals(new int[] {0, 42}, events(Canvas.KEY_NUM0, false));
        assertArrayEquals(new int[] {11, 42}, events(Canvas.KEY_POUND, false));
        assertArrayEquals(new int[] {12, 42, 33}, events(Emu.UP, true));
        assertArrayEquals(new int[] {13, 42}, events(Emu.DOWN, false));
        assertArrayEquals(new int[] {14, 42}, events(Emu.LEFT, false));
        assertArrayEquals(new int[] {15, 42}, events(Emu.RIGHT, false));
        assertArrayEquals(new int[] {19, 42}, events(Emu.CLEAR, false));
        // soft keys and FIRE have no release event
        assertArrayEquals(new int[] {65, 42}, events(Emu.LEFT_SOFT, true));
        assertArrayEquals(new int[] {66, 42}, events(Emu.RIGHT_SOFT, true));
        assertArrayEquals(new int[] {65, 42}, events(Emu.FIRE, true));
        // while the input is locked, presses are dropped
        Emu.set("AudioHelper", "inputLocked", true);
        assertArrayEquals(new int[0], events(Canvas.KEY_NUM1, false));
        Emu.set("AudioHelper", "inputLocked", false);
        Emu.set("AudioHelper", "paused", false);
    }
}
