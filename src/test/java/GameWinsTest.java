import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J26-J35: each game played by its rules, reading the board as a player looks at it, until its
 * end; the success message follows and the score is stored as the profile's best for that game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameWinsTest {
    interface Move {
        void play(Object scene) throws Exception;
    }

    /** Starts game k, plays it with the move until its result message shows, returns the id. */
    static int play(int k, long ms, Move move) throws Exception {
        Object scene = GamesTest.startGame(k);
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            int id = (Integer) Emu.get("GameUtil", "menuId");
            if (Emu.screen() == 5 && id >= 167 && id <= 182) {
                Thread.sleep(500);
                return id;
            }
            if (Emu.screen() == GamesTest.SCREENS[k]) {
                move.play(scene);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("game " + k + " did not end");
    }

    /** A success at or above the target, stored as the best score; then back to the list. */
    static void won(int k, int id) throws Exception {
        int amount = (Integer) Emu.get("GameUtil", "amount");
        assertTrue("success message, got " + id + " at " + amount, id >= 167 && id <= 172);
        assertTrue(amount >= GameEndsTest.TARGETS[k]);
        assertEquals(amount, ((int[][]) Emu.get("GameUtil", "bestScores"))[0][k]);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(23);
    }

    static int amount() throws Exception {
        return (Integer) Emu.get("GameUtil", "amount");
    }

    @Test
    public void game4TypingTheNumbersOfTheCells() throws Exception {
        won(4, play(4, 130000, scene -> {
            // the youngest cell on the board: its number typed as two digits pops it
            int[] cells = (int[]) Emu.of(scene, "cellBits");
            long[] hit = (long[]) Emu.of(scene, "lastHit");
            int best = -1;
            for (int i = 0; i < cells.length; i++) {
                if ((cells[i] & 1) != 0 && (best < 0 || hit[i] > hit[best])) {
                    best = i;
                }
            }
            if (best >= 0 && amount() < 300) {
                int v = (cells[best] & 0xfe) >> 1;
                Emu.key(Canvas.KEY_NUM0 + v / 10);
                Emu.key(Canvas.KEY_NUM0 + v % 10);
            }
        }));
    }

    @Test
    public void game5MatchingTheAskedType() throws Exception {
        won(5, play(5, 130000, scene -> {
            if ((Boolean) Emu.of(scene, "buttonLocked") || amount() >= 250) {
                return;
            }
            // the button of the asked type: down to its row, across to its column, FIRE
            int[][][] cells = (int[][][]) Emu.of(scene, "buttonCells");
            int type = (Integer) Emu.of(scene, "pickedType");
            Object shuffled = Emu.of(scene, "resetTick");
            for (int r = 0; r < 2; r++) {
                for (int c = 0; c < 4; c++) {
                    if (cells[r][c][3] == type && cells[r][c][2] != -1) {
                        if (r != (Integer) Emu.of(scene, "selRow")) {
                            Emu.key(Emu.DOWN);
                        }
                        int d = (c - (Integer) Emu.of(scene, "selCol") + 4) % 4;
                        Emu.keys(d == 3 ? Emu.LEFT : Emu.RIGHT, d == 3 ? 1 : d);
                        if (shuffled.equals(Emu.of(scene, "resetTick"))) {
                            Emu.key(Emu.FIRE);
                        }
                        return;
                    }
                }
            }
        }));
    }
}
