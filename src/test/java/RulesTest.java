import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the jobs rest on: the date check, the numbers, the result bands, shape rotation. */
public class RulesTest {
    static boolean valid(int day, int month, int year) throws Exception {
        return (Boolean) Emu.call("GameUtil", "isValidDate", (Object) new int[] {day, month, year});
    }

    @Test
    public void rules() throws Exception {
        Emu.start();
        // Year 1000-9999, day and month ranges, the 31st and February
        assertTrue(valid(31, 12, 9999));
        assertFalse(valid(1, 1, 999));
        assertFalse(valid(1, 1, 10000));
        assertFalse(valid(0, 5, 2000));
        assertFalse(valid(15, 13, 2000));
        assertFalse(valid(31, 4, 2000));
        assertTrue(valid(31, 5, 2000));
        assertTrue(valid(29, 2, 2024));
        assertFalse(valid(29, 2, 2023));
        assertFalse(valid(30, 2, 2024));
        // The consonant number keeps the master numbers, the name number does not:
        // R + T = 9 + 2 = 11
        assertEquals(11, Emu.call("GameUtil", "nameNumber", "rt".getBytes(), 2));
        assertEquals(2, Emu.call("GameUtil", "nameNumber", "rt".getBytes(), 1));
        assertEquals(22, Emu.call("GameUtil", "digitalRoot", 1993, true));
        assertEquals(4, Emu.call("GameUtil", "digitalRoot", 1993, false));
        // The result text takes one text per answer by 25 % bands
        String block = new String((byte[]) Emu.call("GameUtil", "buildTextBlock", (Object) new byte[] {25, 26, 100}));
        String expected = text(216) + "\n\n" + text(221) + "\n\n" + text(227);
        assertEquals(expected, block);
        // The block game's shapes turn by quarter turns: 2 and 3 are 1 done twice and
        // three times, and four single turns give the shape back
        boolean[][] l = {{true, false}, {true, false}, {true, true}};
        boolean[][] turned = l;
        for (int i = 1; i <= 4; i++) {
            turned = turn(turned, 1);
            if (i < 4) {
                assertTrue(java.util.Arrays.deepEquals(turn(l, i), turned));
                assertFalse(java.util.Arrays.deepEquals(l, turned));
            }
        }
        assertTrue(java.util.Arrays.deepEquals(l, turned));
        assertArrayEquals(new boolean[] {true, true, true}, turn(l, 1)[0]);
    }

    static boolean[][] turn(boolean[][] shape, int quarterTurns) throws Exception {
        return (boolean[][]) Emu.call("MiniGameScene", "rotateShape", shape, quarterTurns);
    }

    static String text(int id) throws Exception {
        return new String((byte[]) Emu.call("GameUtil", "getText", id));
    }
}
