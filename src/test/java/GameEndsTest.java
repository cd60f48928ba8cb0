import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A game ends by its own rule (the plank tips over) or by its time limit, and the result message
 * follows the score: success (167-172) only when it reached the target, failure (177-182) here.
 */
public class GameEndsTest {
    static final int[] TARGETS = {300, 300, 210, 0, 300, 250, 250, 0, 150};

    /** Starts game k and waits, giving no key, until its result message shows. */
    static int playToEnd(int k, long ms) throws Exception {
        int id = GameWinsTest.play(k, ms, scene -> { });
        assertEquals((Integer) Emu.get("GameUtil", "amount") >= TARGETS[k], id <= 172);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(23);
        return id;
    }

    @Test
    public void plankLeftAloneTipsOver() throws Exception {
        // the plank left alone tips over: failure
        assertTrue(playToEnd(0, 60000) >= 177);
    }

    @Test
    public void typingLeftAloneRunsOutOfTime() throws Exception {
        // no digit typed: the 90 s limit ends the game below its target
        assertTrue(playToEnd(4, 120000) >= 177);
    }
}
