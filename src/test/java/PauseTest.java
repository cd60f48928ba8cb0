import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Hidden during a game, the game is saved and the pause menu opens when the MIDlet comes
 * back; resume returns to the game as it was; rules and quit panels; quit returns to the list.
 */
public class PauseTest {
    static void pause() throws Exception {
        InterruptTest.notify("hideNotify");
        InterruptTest.notify("showNotify");
        Emu.waitScreen(6);
        Thread.sleep(400);
    }

    static int row() throws Exception {
        return (Integer) Emu.call("AudioHelper", "getWidget", 24, 0).getClass().getMethod("getSelectedLine")
                .invoke(Emu.call("AudioHelper", "getWidget", 24, 0));
    }

    @Test
    public void pauseResumeRulesAndQuit() throws Exception {
        Object scene = GamesTest.startGame(5);
        Emu.key(Emu.RIGHT);
        int col = (Integer) Emu.of(scene, "selCol");
        pause();
        assertEquals((short) 28, Emu.get("GameUtil", "pauseReturnScreen"));
        // the record was saved on the way
        assertEquals('M', Emu.record()[1]);
        // resume: row 0
        assertEquals(0, row());
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(28);
        assertSame(scene, Emu.get("GameUtil", "currentMap"));
        assertEquals(col, Emu.of(scene, "selCol"));
        Emu.key(Emu.RIGHT);
        assertEquals((col + 1) % 4, Emu.of(scene, "selCol"));
        // the rules panel (row 2) shows this game's rules, Back closes it
        pause();
        Emu.keys(Emu.DOWN, 2);
        Emu.key(Emu.LEFT_SOFT);
        assertEquals(3, Emu.get("GameUtil", "hintTimer"));
        Emu.key(Emu.RIGHT_SOFT);
        assertEquals(0, Emu.get("GameUtil", "hintTimer"));
        // quit (row 3) asks, Yes returns to the game list
        Emu.key(Emu.DOWN);
        Emu.key(Emu.LEFT_SOFT);
        assertEquals(4, Emu.get("GameUtil", "hintTimer"));
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(23);
    }
}
