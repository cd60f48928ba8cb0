import static org.junit.Assert.*;

import org.junit.Test;

/** Yes on the exit question ends the MIDlet. */
public class ExitTest {
    @Test
    public void yesOnTheExitQuestionEndsTheMidlet() throws Exception {
        Emu.toMenu();
        Emu.key(Emu.UP);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(5);
        Emu.key(Emu.LEFT_SOFT);
        long end = System.currentTimeMillis() + 10000;
        while (isRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(2, Emu.get("CMIDlet", "appState"));
        assertFalse(isRunning());
    }

    /** MicroEmulator shows its launcher once the MIDlet has called notifyDestroyed. */
    private static boolean isRunning() {
        return org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CMIDlet");
    }
}
