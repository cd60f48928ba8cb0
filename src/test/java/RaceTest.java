import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * The race ends by its own rule; left alone it fails, held back with keys 1-6 it
 * succeeds, the success stores the best score in the profile, and exit writes it to the record.
 */
public class RaceTest {
    @Test
    public void failureThenSuccessStoresTheBestScore() throws Exception {
        // left alone: no key, the race ends by itself below the target 210
        int id = GameWinsTest.play(2, 60000, scene -> { });
        assertTrue("failure message, got " + id, id >= 177 && id <= 182);
        assertTrue((Integer) Emu.get("GameUtil", "amount") < 210);
        assertEquals(0, ((int[][]) Emu.get("GameUtil", "bestScores"))[0][2]);
        // OK plays again: the rules are skipped, the start notice comes first
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(5);
        assertEquals(166, Emu.get("GameUtil", "menuId"));
        Emu.waitScreen(22);
        int[] k = {0};
        id = GameWinsTest.playOn(2, Emu.get("GameUtil", "currentMap"), 120000, scene -> Emu.key(Canvas.KEY_NUM1 + k[0]++ % 6));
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
