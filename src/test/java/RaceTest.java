import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * J28 and J35: the race ends by its own rule; left alone it fails, held back with keys 1-6 it
 * succeeds, the success stores the best score in the profile, and exit writes it to the record.
 */
public class RaceTest {
    static int result() throws Exception {
        long end = System.currentTimeMillis() + 120000;
        int k = 0;
        while (System.currentTimeMillis() < end) {
            int screen = Emu.screen();
            int id = (Integer) Emu.get("GameUtil", "menuId");
            if (screen == 5 && id >= 167 && id <= 182) {
                Thread.sleep(500);
                return id;
            }
            if (screen == 22 && k >= 0) {
                Emu.key(Canvas.KEY_NUM1 + (k++ % 6));
            } else {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("no result");
    }

    @Test
    public void failureThenSuccessStoresTheBestScore() throws Exception {
        GamesTest.startGame(2);
        // left alone: no key, the race ends by itself below the target 210
        long end = System.currentTimeMillis() + 60000;
        while (!(Emu.screen() == 5 && (Integer) Emu.get("GameUtil", "menuId") >= 167) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        int id = (Integer) Emu.get("GameUtil", "menuId");
        assertTrue("failure message, got " + id, id >= 177 && id <= 182);
        assertTrue((Integer) Emu.get("GameUtil", "amount") < 210);
        assertEquals(0, ((int[][]) Emu.get("GameUtil", "bestScores"))[0][2]);
        Thread.sleep(500);
        // OK plays again: the rules are skipped, the start notice comes first
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(5);
        assertEquals(166, Emu.get("GameUtil", "menuId"));
        Emu.waitScreen(22);
        id = result();
        assertTrue("success message, got " + id, id >= 167 && id <= 172);
        int score = (Integer) Emu.get("GameUtil", "amount");
        assertTrue(score >= 210);
        assertEquals(score, ((int[][]) Emu.get("GameUtil", "bestScores"))[0][2]);
        // anything but OK returns to the list
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(23);
        // exit from the main menu writes the record: best score of game 2 at slot bytes 78-79
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(10);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(14);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(9);
        Emu.key(Emu.UP);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(5);
        Emu.key(Emu.LEFT_SOFT);
        Thread.sleep(1500);
        byte[] rec = Emu.record();
        assertEquals(score, ((rec[1 + 78] & 0xff) << 8) | (rec[1 + 79] & 0xff));
    }
}
