import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each game played by its rules, reading the board as a player looks at it, until its
 * end; the success message follows and the score is stored as the profile's best for that game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameWinsTest {
    interface Move {
        void play(Object scene) throws Exception;
    }

    /** Starts game k, plays it with the move until its result message shows, returns the id. */
    static int play(int k, long ms, Move move) throws Exception {
        return playOn(k, GamesTest.startGame(k), ms, move);
    }

    /** Plays the running game k with the move until its result message shows, returns the id. */
    static int playOn(int k, Object scene, long ms, Move move) throws Exception {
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
    /** The hidden piece's next unrevealed cell (or, to lose, the next empty one), or null. */
    static int[] blockTarget(Object scene, boolean hit) throws Exception {
        boolean[][] piece = (boolean[][]) Emu.of(scene, "pieceShape");
        byte[][] state = (byte[][]) Emu.of(scene, "cellState");
        int x = (Integer) Emu.of(scene, "selX"), y = (Integer) Emu.of(scene, "selY");
        for (int r = state.length - 1; r >= 0; r--) {
            for (int c = 0; c < state[r].length; c++) {
                boolean in = r >= y && r - y < piece.length && c >= x && c - x < piece[0].length && piece[r - y][c - x];
                if (state[r][c] == 0 && in == hit && (hit || r >= 2)) {
                    return new int[] {r, c};
                }
            }
        }
        return null;
    }

    /** One step of the block game: place the shape, then walk the cursor to the target and fire. */
    static void blockStep(Object scene, boolean hit) throws Exception {
        byte stage = (Byte) Emu.of(scene, "stage");
        if (stage == 4) {
            Emu.key(Emu.FIRE);
        } else if (stage == 0) {
            int[] t = blockTarget(scene, hit);
            int row = (Integer) Emu.of(scene, "cursorRow"), col = (Integer) Emu.of(scene, "cursorCol");
            // down first and up last: the board narrows at the top
            Emu.key(t[0] > row ? Emu.DOWN : t[1] != col ? (t[1] < col ? Emu.LEFT : Emu.RIGHT)
                    : t[0] < row ? Emu.UP : Emu.FIRE);
        }
    }

    @Test
    public void game7BlocksFindingTheHiddenPiece() throws Exception {
        // hitting every turn and moving first, the player loses only when the piece to find has
        // more cells than the player's own; such a loss is played again
        int id;
        int tries = 0;
        do {
            Object scene = GamesTest.startGame(7);
            id = playOn(7, scene, 180000, s -> blockStep(s, true));
            assertTrue("lost to a piece no larger, got " + id, id < 177
                    || (Integer) Emu.of(scene, "totalCells") > (Integer) Emu.of(scene, "movingCells"));
            Emu.key(Emu.RIGHT_SOFT);
            Emu.waitScreen(23);
        } while (id >= 177 && ++tries < 5);
        assertTrue("success message, got " + id, id >= 167 && id <= 172);
    }

    @Test
    public void game7BlocksMissingUntilTheOtherSideFindsYours() throws Exception {
        int id = play(7, 600000, scene -> blockStep(scene, false));
        assertTrue("failure message, got " + id, id >= 177);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(23);
    }
    /** The pipe tiles' openings: up, down, left, right (MiniGameScene's connection table). */
    static final int[] SIDES = {3, 12, 10, 6, 5, 9, 13, 11, 14, 7, 2, 4, 1, 8, 15, 0};
    static final int UP_SIDE = 1, DOWN_SIDE = 2, LEFT_SIDE = 4, RIGHT_SIDE = 8;

    /**
     * A route of cells from the start corner to the exit corner, each with a tile of the board
     * opening toward its neighbours on the route, as the tile positions to swap in; null if none.
     */
    static int[] route(int[] board, int start, int exit, int[] path, int len, boolean exact) {
        int at = path[len - 1];
        if (at == 20 + exit) {
            int[] from = new int[len];
            return match(board, path, len, 0, from, new boolean[25], exact) ? from : null;
        }
        int[] steps = {-5, 5, -1, 1};
        for (int d = 0; d < 4 && len < 13; d++) {
            int next = at + steps[d];
            boolean inside = next >= 0 && next < 25 && (d < 2 || next / 5 == at / 5);
            boolean fresh = true;
            for (int i = 0; i < len && inside; i++) {
                fresh &= path[i] != next;
            }
            if (inside && fresh && board[next] != 15) {
                path[len] = next;
                int[] from = route(board, start, exit, path, len + 1, exact);
                if (from != null) {
                    return from;
                }
            }
        }
        return null;
    }

    /** Openings cell i of the route needs: toward its neighbours, up into the start, down out of the exit. */
    static int needs(int[] path, int len, int i) {
        int need = i == 0 ? UP_SIDE : 0;
        need |= i == len - 1 ? DOWN_SIDE : 0;
        for (int j = i - 1; j <= i + 1; j += 2) {
            if (j >= 0 && j < len) {
                int d = path[j] - path[i];
                need |= d == -5 ? UP_SIDE : d == 5 ? DOWN_SIDE : d == -1 ? LEFT_SIDE : RIGHT_SIDE;
            }
        }
        return need;
    }

    static boolean match(int[] board, int[] path, int len, int i, int[] from, boolean[] used, boolean exact) {
        if (i == len) {
            return true;
        }
        int need = needs(path, len, i);
        for (int p = 0; p < 25; p++) {
            int sides = SIDES[board[p]];
            if (!used[p] && board[p] != 15 && (exact ? sides == need : (sides & need) == need)) {
                used[p] = true;
                from[i] = p;
                if (match(board, path, len, i + 1, from, used, exact)) {
                    return true;
                }
                used[p] = false;
            }
        }
        return false;
    }

    /** Moves the pipe cursor to a cell, the short way round the wrapping board. */
    static void pipeCursor(Object scene, int cell) throws Exception {
        int dr = (cell / 5 - (Integer) Emu.of(scene, "gridRow") + 5) % 5;
        int dc = (cell % 5 - (Integer) Emu.of(scene, "gridCol") + 5) % 5;
        Emu.keys(dr > 2 ? Emu.UP : Emu.DOWN, dr > 2 ? 5 - dr : dr);
        Emu.keys(dc > 2 ? Emu.LEFT : Emu.RIGHT, dc > 2 ? 5 - dc : dc);
    }

    @Test
    public void game3PipesSwappedIntoARoute() throws Exception {
        int id = play(3, 120000, scene -> {
            if ((Boolean) Emu.of(scene, "started")) {
                return;
            }
            int[][][] cells = (int[][][]) Emu.of(scene, "boardCells");
            int[] board = new int[25];
            for (int p = 0; p < 25; p++) {
                board[p] = cells[p / 5][p % 5][4];
            }
            int start = (Integer) Emu.of(scene, "startCol"), exit = (Integer) Emu.of(scene, "endCol");
            int[] path = new int[13];
            path[0] = start;
            int[] from = route(board, start, exit, path, 1, true);
            if (from == null) {
                from = route(board, start, exit, path, 1, false);
            }
            // swap each route cell's tile into place, keeping track of where the others went
            int[] where = new int[25];
            for (int p = 0; p < 25; p++) {
                where[p] = p;
            }
            for (int i = 0; i < from.length; i++) {
                int src = where[from[i]];
                int dst = path[i];
                pipeCursor(scene, src);
                Emu.key(Emu.FIRE);
                pipeCursor(scene, dst);
                Emu.key(Emu.FIRE);
                for (int p = 0; p < 25; p++) {
                    where[p] = where[p] == dst ? src : where[p] == src ? dst : where[p];
                }
            }
            assertTrue((Boolean) Emu.of(scene, "started"));
            assertEquals(10 * from.length, amount());
        });
        assertTrue("success message, got " + id, id >= 167 && id <= 172);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(23);
    }
    /**
     * A walk of at most depth steps (12-15 for up, down, left, right) from pos that ends next to
     * the goal with the running sum at zero, each cell counting its value up to three visits.
     */
    static String walk(byte[] values, byte[] hits, int pos, int sum, int goal, int depth) {
        int[] steps = {-5, 5, -1, 1};
        for (int d = 0; d < 4; d++) {
            int next = pos + steps[d];
            boolean inside = next >= 0 && next < 25 && (d < 2 || next / 5 == pos / 5);
            if (inside && next == goal && sum == 0) {
                return "" + (char) (12 + d);
            }
            if (inside && next != goal && depth > 0) {
                int add = hits[next] < 3 ? values[next] : 0;
                hits[next]++;
                String rest = walk(values, hits, next, sum + add, goal, depth - 1);
                hits[next]--;
                if (rest != null) {
                    return (char) (12 + d) + rest;
                }
            }
        }
        return null;
    }

    @Test
    public void game8WalkToTheGoalAtZeroKeepsAHigherBest() throws Exception {
        int[] arrows = {Emu.UP, Emu.DOWN, Emu.LEFT, Emu.RIGHT};
        GamesTest.toList();
        // a higher best score of the profile stays
        ((int[][]) Emu.get("GameUtil", "bestScores"))[0][8] = 999;
        int id = play(8, 60000, scene -> {
            String path = null;
            for (int depth = 1; path == null && depth < 14; depth++) {
                path = walk((byte[]) Emu.of(scene, "values"), ((byte[]) Emu.of(scene, "hitCounts")).clone(),
                        (Byte) Emu.of(scene, "cursorPos"), (Byte) Emu.of(scene, "sum"),
                        (Byte) Emu.of(scene, "goalPos"), depth);
            }
            assertNotNull("no walk to the goal", path);
            for (char step : path.toCharArray()) {
                Emu.key(arrows[step - 12]);
            }
        });
        assertTrue("success message, got " + id, id >= 167 && id <= 172);
        assertTrue(amount() >= 150);
        assertEquals(999, ((int[][]) Emu.get("GameUtil", "bestScores"))[0][8]);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(23);
    }
    /** Marks the group of equal cells at (r, c) with -2 in a copy of the board; returns its size. */
    static int group(byte[][] b, byte[][] mark, int r, int c, byte v) {
        if (r < 0 || r > 5 || c < 0 || c > 5 || b[r][c] != v || mark[r][c] == -2) {
            return 0;
        }
        mark[r][c] = -2;
        return 1 + group(b, mark, r - 1, c, v) + group(b, mark, r + 1, c, v) + group(b, mark, r, c - 1, v)
                + group(b, mark, r, c + 1, v);
    }

    /** The board after clearing the marked cells: pieces drop, empty columns close to the left. */
    static byte[][] cleared(byte[][] b, byte[][] mark) {
        byte[][] n = new byte[6][6];
        int to = 5;
        for (int c = 5; c >= 0; c--) {
            int row = 5;
            for (int r = 5; r >= 0; r--) {
                if (b[r][c] != -1 && mark[r][c] != -2) {
                    n[row--][to] = b[r][c];
                }
            }
            while (row >= 0) {
                n[row--][to] = -1;
            }
            if (n[5][to] != -1) {
                to--;
            }
        }
        for (; to >= 0; to--) {
            for (int r = 0; r < 6; r++) {
                n[r][to] = -1;
            }
        }
        return n;
    }

    static int nodes;

    /** The best score reachable from this board within the search's budget; move[0..1] its first group. */
    static int clearBest(byte[][] b, int score, int[] move) {
        int best = score, goal = Math.max(300, score + 1);
        byte[][] seen = new byte[6][6];
        for (int r = 0; r < 6 && nodes < 20000 && best < goal; r++) {
            for (int c = 0; c < 6 && nodes < 20000 && best < goal; c++) {
                if (b[r][c] == -1 || seen[r][c] == -2) {
                    continue;
                }
                byte[][] mark = new byte[6][6];
                int size = group(b, mark, r, c, b[r][c]);
                group(b, seen, r, c, b[r][c]);
                if (size >= 3) {
                    nodes++;
                    int got = clearBest(cleared(b, mark), score + size * (size < 8 ? size + 6 : 14), new int[2]);
                    if (got > best) {
                        best = got;
                        move[0] = r;
                        move[1] = c;
                    }
                }
            }
        }
        return best;
    }

    @Test
    public void game1ClearingTheBoardInGroups() throws Exception {
        won(1, play(1, 180000, scene -> {
            if ((Byte) Emu.of(scene, "puzzleState") != 0) {
                return;
            }
            byte[][] b = (byte[][]) Emu.of(scene, "grid");
            int[] move = {-1, -1};
            nodes = 0;
            clearBest(b, amount(), move);
            if (move[0] < 0) {
                return;
            }
            // down the column, along the bottom row, up to the group, and clear it
            Emu.keys(Emu.DOWN, 5 - (Byte) Emu.of(scene, "puzzleRow"));
            int dc = move[1] - (Byte) Emu.of(scene, "puzzleCol");
            Emu.keys(dc < 0 ? Emu.LEFT : Emu.RIGHT, Math.abs(dc));
            Emu.keys(Emu.UP, 5 - move[0]);
            Emu.key(Emu.FIRE);
            Thread.sleep(1000);
        }));
    }
    @Test
    public void game0PlankBalancedFor60Seconds() throws Exception {
        int[] held = {0};
        won(0, play(0, 150000, scene -> {
            // tilt the plank against the ball's place and motion, until 60 s of balance score 300
            int[] ball = ((int[][]) Emu.of(scene, "targets"))[0];
            int want = Math.max(-15 << 10, Math.min(15 << 10, ball[2] / 2 + ball[3] * 20));
            int tilt = (Integer) Emu.of(scene, "tilt");
            int key = amount() >= 300 ? 0 : tilt < want - 1500 ? Emu.LEFT : tilt > want + 1500 ? Emu.RIGHT : 0;
            hold(held, key);
        }));
    }
    static int sceneInt(Object scene, String name) throws Exception {
        return (Integer) Emu.of(scene, name);
    }

    /** Holds one arrow (or none) on the canvas, releasing the one held before. */
    static void hold(int[] held, int key) throws Exception {
        if (key != held[0]) {
            if (held[0] != 0) {
                Emu.canvasKey("keyReleased", held[0]);
            }
            if (key != 0) {
                Emu.canvasKey("keyPressed", key);
            }
            held[0] = key;
        }
    }

    @Test
    public void game6PlatformsSteeredThroughTheGapsToTheGoal() throws Exception {
        int[] held = {0};
        Move move = scene -> {
            // steer over the nearest gap of the platform row below, and at the bottom over the goal
            int x = sceneInt(scene, "jumperX") >> 10, feet = (sceneInt(scene, "jumperY") >> 10) + sceneInt(scene, "jumperH");
            int w = sceneInt(scene, "jumperW"), step = sceneInt(scene, "rowStep"), base = sceneInt(scene, "baseY");
            Object bounds = Emu.of(scene, "bounds");
            int left = (Integer) Emu.of(bounds, "x"), right = left + (Integer) Emu.of(bounds, "width") - w;
            int row = Math.max(0, (feet - base - 1) / step);
            int to = sceneInt(scene, "panelX") + sceneInt(scene, "panelW") / 2 - w / 2;
            if (row < 70) {
                int[][] layout = (int[][]) Emu.get("MiniGameScene", "platformLayout");
                int[] cells = layout[((byte[]) Emu.of(scene, "platformSequence"))[row]];
                int[] px = (int[]) Emu.of(scene, "platformX");
                int best = Integer.MAX_VALUE;
                // above the rows the jumper first walks off its starting ledge at the right
                int ledge = left + (Integer) Emu.of(bounds, "width")
                        - (Integer) Emu.call("GameUtil", "frameWidth", 74, Emu.call("GameUtil", "frameOf", 65610));
                for (int tx = left; tx <= right; tx++) {
                    boolean free = feet > base || tx + w + 2 <= ledge;
                    for (int c = 0; c < 5; c++) {
                        int pw = cells[c] == -1 ? 0 : (Integer) Emu.call("GameUtil", "frameWidth", 74,
                                Emu.call("GameUtil", "frameOf", cells[c]));
                        free &= cells[c] == -1 || tx + w + 2 <= px[c] || tx >= px[c] + pw + 2;
                    }
                    // and keeps clear of the weak bubbles rising below, which carry it up and out
                    for (int[] o : (int[][]) Emu.of(scene, "obstacles")) {
                        int ox = o[0] >> 10, oy = o[1] >> 10;
                        free &= o[6] != 65606 || oy + o[3] < feet - w || oy > feet + 120
                                || tx + w + 8 <= ox || tx >= ox + o[2] + 8;
                    }
                    // near the bottom, the gap nearest the goal below
                    int near = row >= 67 ? to : x;
                    if (free && Math.abs(tx - near) < Math.abs(best - near)) {
                        best = tx;
                    }
                }
                to = best == Integer.MAX_VALUE ? x : best;
            }
            int ahead = x + (sceneInt(scene, "velX") >> 10) * 3;

            hold(held, ahead < to - 1 ? Emu.RIGHT : ahead > to + 1 ? Emu.LEFT : 0);
        };
        int id = play(6, 150000, move);
        // a bubble may still carry the jumper out of the view: OK plays again
        for (int i = 0; i < 3 && id >= 177; i++) {
            hold(held, 0);
            Emu.key(Emu.LEFT_SOFT);
            Emu.waitScreen(5);
            Emu.waitScreen(29);
            id = playOn(6, Emu.get("GameUtil", "currentMap"), 150000, move);
        }
        won(6, id);
    }
}
