/*
 * Fills profile slot 2 in memory, has storeSoundLevel write the level and every profile to the
 * record, then wipes slot 2 and the level and reruns the start-up loader. The assertions read the
 * arrays fetched at the start, so they pass only if the loader refills those same arrays rather
 * than replacing them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The 547-byte record keeps the level and the profiles, and the start-up loader restores them. */
public class RecordTest {
    @Test
    public void startUpRestoresLevelAndProfilesFromTheRecord() throws Exception {
        Emu.start();
        byte[][] names = (byte[][]) Emu.get("GameUtil", "profileNames");
        byte[][] fullNames = (byte[][]) Emu.get("GameUtil", "fullNames");
        int[][] dates = (int[][]) Emu.get("GameUtil", "birthDates");
        boolean[] flags = (boolean[]) Emu.get("GameUtil", "profileFlags");
        int[][] best = (int[][]) Emu.get("GameUtil", "bestScores");
        byte[][][] resultNames = (byte[][][]) Emu.get("GameUtil", "resultNames");
        byte[][][] results = (byte[][][]) Emu.get("GameUtil", "resultScores");
        names[2] = "ZOE".getBytes();
        fullNames[2] = "ZOE ALPHA".getBytes();
        dates[2] = new int[] {12, 5, 1990};
        flags[2] = true;
        best[2] = new int[9];
        best[2][4] = 321;
        resultNames[2] = new byte[10][];
        results[2] = new byte[10][];
        resultNames[2][7] = "PAIR".getBytes();
        results[2][7] = new byte[] {60, 40, 80};
        // Storing the level writes the whole record: byte 0 is the level, and slot 2 begins at 1 +
        // 2 * 182 = 365, after one level byte and two 182-byte slots.
        Emu.call("GameUtil", "storeSoundLevel", 3);
        assertEquals(3, Emu.record()[0]);
        assertEquals('Z', Emu.record()[1 + 2 * 182]);
        // flags[2] stays true; only the nullable fields and the level are cleared, so the loader
        // must bring them back.
        names[2] = null;
        fullNames[2] = null;
        dates[2] = null;
        best[2] = null;
        resultNames[2] = null;
        results[2] = null;
        Emu.set("Config", "soundLevel", 0);
        // run the start-up loader again, as a new start does
        Object game = Emu.game();
        // The waits follow the loader through screen 3 and back to screen 1, allowing up to 60 s
        // for the load.
        game.getClass().getMethod("setScreen", short.class, short.class).invoke(game, (short) 1, (short) 3);
        Emu.waitScreen(3);
        Emu.waitScreen(1, 60000);
        assertEquals(3, Emu.get("Config", "soundLevel"));
        assertEquals("ZOE", new String(names[2]).trim());
        assertEquals("ZOE ALPHA", new String(fullNames[2]).trim());
        assertArrayEquals(new int[] {12, 5, 1990}, dates[2]);
        assertTrue(flags[2]);
        assertEquals(321, best[2][4]);
        assertEquals("PAIR", new String(resultNames[2][7]).trim());
        assertArrayEquals(new byte[] {60, 40, 80}, results[2][7]);
        // Slots 0 and 1 held no profile when the record was written, so they stay empty after the
        // load.
        assertNull(names[0]);
        assertNull(names[1]);
    }
}
