import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.Test;

/** Hidden on a menu, the MIDlet shows the interrupt notice when it comes back; OK returns. */
public class InterruptTest {
    static void notify(String name) throws Exception {
        Method m = Emu.cls("AudioHelper").getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(Emu.get("CMIDlet", "canvas"));
        Thread.sleep(200);
    }

    @Test
    public void noticeAfterHidingOnTheMenu() throws Exception {
        Emu.toMenu();
        Emu.key(Emu.DOWN);
        notify("hideNotify");
        assertTrue((Boolean) Emu.get("AudioHelper", "paused"));
        notify("showNotify");
        Emu.waitScreen(7);
        assertEquals((short) 9, Emu.get("GameUtil", "interruptReturnScreen"));
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(9);
        // the menu was kept as it was
        assertEquals((byte) 1, Emu.get("GameUtil", "currentItem"));
        Emu.key(Emu.DOWN);
        assertEquals((byte) 2, Emu.get("GameUtil", "currentItem"));
    }
}
