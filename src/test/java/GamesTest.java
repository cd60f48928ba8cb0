/*
 * Nine games are driven through the emulator one by one, in name order, reading game state by
 * reflection through Emu. toList reaches the game list once per JVM and then returns at once, and
 * startGame moves the list cursor to game k, checks the rules and start-notice messages and
 * returns the running scene. Each test presses that game's keys, checks a scene field, and must
 * finish with quit so the next startGame again begins on the list screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each game of the list starts after its rules in the scene mode of its screen, its own
 * keys play it, and Back with Yes returns to the list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GamesTest {
    /**
     * Parallel tables indexed by game number k (0 to 8): the game screen to wait for, the rules
     * message id and the scene mode. For example, game 2 expects screen 22, rules 187 and mode 7.
     */
    static final int[] SCREENS = {24, 25, 22, 26, 27, 28, 29, 30, 31};
    static final int[] RULES = {185, 186, 187, 188, 189, 195, 190, 192, 191};
    static final int[] MODES = {2, 5, 7, 8, 6, 4, 1, 3, 9};
    /**
     * Shared by every caller in the JVM, including the other test classes that call toList or
     * startGame.
     */
    private static boolean started;

    /** From the start to the game list of a profile. */
    static void toList() throws Exception {
        if (started) {
            return;
        }
        // Set before the steps run, so a start that fails partway is not tried again by later
        // tests.
        started = true;
        Emu.start();
        Emu.profile("ME");
        Emu.toMenu();
        Emu.toHub();
        Emu.keys(Emu.DOWN, 2);
        Emu.key(Emu.FIRE);
        Emu.waitScreen(23);
    }

    /** Chooses game k in the list, closes its rules and the start notice, and returns the scene. */
    static Object startGame(int k) throws Exception {
        toList();
        // at most once round the nine games: off the list (after a failed test) this fails, not hangs
        for (int i = 0; i < 9 && ((Number) Emu.get("GameUtil", "currentItem")).intValue() != k; i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
        Emu.waitScreen(5);
        assertEquals(RULES[k], Emu.get("GameUtil", "menuId"));
        // LEFT_SOFT closes the rules, and the start notice (166) shows before the game screen
        // appears.
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(5);
        assertEquals(166, Emu.get("GameUtil", "menuId"));
        Emu.waitScreen(SCREENS[k]);
        assertEquals(2, ((Number) Emu.get("GameUtil", "menuMode")).intValue());
        // The scene is GameUtil's currentMap object, whose fields the tests read with Emu.of.
        Object scene = Emu.get("GameUtil", "currentMap");
        assertEquals(MODES[k], Emu.of(scene, "mode"));
        return scene;
    }

    /** Back asks whether to quit; Yes returns to the list. */
    static void quit(int k) throws Exception {
        // RIGHT_SOFT brings up the quit question (183), LEFT_SOFT answers Yes, and the list screen
        // (23) returns.
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(5);
        assertEquals(183, Emu.get("GameUtil", "menuId"));
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(23);
    }

    static Object held(Object scene, int key, String field) throws Exception {
        // The key stays down for 200 ms and the field is read before release, so the value
        // reflects the held key.
        Emu.press(key);
        Thread.sleep(200);
        Object v = Emu.of(scene, field);
        Emu.release(key);
        return v;
    }

    @Test
    public void game0Plank() throws Exception {
        Object scene = startGame(0);
        assertEquals(true, held(scene, Emu.RIGHT, "turnRight"));
        quit(0);
    }

    @Test
    public void game1ClearBoard() throws Exception {
        Object scene = startGame(1);
        // Row and column are packed as row*10+col so a single compare covers both; row 2, column 3
        // gives 23.
        int at = (Byte) Emu.of(scene, "puzzleRow") * 10 + (Byte) Emu.of(scene, "puzzleCol");
        Emu.key(Emu.DOWN);
        Emu.key(Emu.RIGHT);
        assertNotEquals(at, (Byte) Emu.of(scene, "puzzleRow") * 10 + (Byte) Emu.of(scene, "puzzleCol"));
        quit(1);
    }

    @Test
    public void game2Race() throws Exception {
        Object scene = startGame(2);
        int goal = ((int[]) Emu.of(scene, "carGoal"))[0];
        Emu.key(Canvas.KEY_NUM1);
        assertEquals(goal + 12, ((int[]) Emu.of(scene, "carGoal"))[0]);
        quit(2);
    }

    @Test
    public void game3Pipes() throws Exception {
        Object scene = startGame(3);
        int col = (Integer) Emu.of(scene, "gridCol");
        Emu.key(Emu.RIGHT);
        // The column wraps, so RIGHT from column 4 gives 0.
        assertEquals((col + 1) % 5, Emu.of(scene, "gridCol"));
        quit(3);
    }

    @Test
    public void game4Typing() throws Exception {
        Object scene = startGame(4);
        Emu.key(Canvas.KEY_NUM3);
        assertArrayEquals("3".getBytes(), (byte[]) Emu.of(scene, "typedDigits"));
        quit(4);
    }

    @Test
    public void game5Matching() throws Exception {
        Object scene = startGame(5);
        int col = (Integer) Emu.of(scene, "selCol");
        Emu.key(Emu.RIGHT);
        assertEquals((col + 1) % 4, Emu.of(scene, "selCol"));
        quit(5);
    }

    @Test
    public void game6Platforms() throws Exception {
        Object scene = startGame(6);
        assertEquals(-614, held(scene, Emu.LEFT, "steerInput"));
        quit(6);
    }

    @Test
    public void game7Blocks() throws Exception {
        Object scene = startGame(7);
        assertEquals((byte) 4, Emu.of(scene, "stage"));
        boolean[][] shape = (boolean[][]) Emu.of(scene, "movingShape");
        Emu.key(Canvas.KEY_NUM0);
        // The 2D shape arrays are compared with deepEquals, because equals on arrays only compares
        // references.
        assertFalse(java.util.Arrays.deepEquals(shape, (boolean[][]) Emu.of(scene, "movingShape")));
        quit(7);
    }

    @Test
    public void game8Walk() throws Exception {
        Object scene = startGame(8);
        byte at = (Byte) Emu.of(scene, "cursorPos");
        // In the last column (at % 5 == 4) the test steps LEFT, so the move always has a neighbour
        // in the row.
        Emu.key(at % 5 == 4 ? Emu.LEFT : Emu.RIGHT);
        assertNotEquals(at, Emu.of(scene, "cursorPos"));
        quit(8);
    }
}
