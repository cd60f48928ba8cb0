import static org.junit.Assert.*;

import org.junit.Test;

/** The compatibility test, saving its result, browsing saved results. */
public class CompatTest {
    static byte[] answer() throws Exception {
        return (byte[]) Emu.get("GameUtil", "answer");
    }

    /** Waits for the bar of a bar screen to stop growing, then goes on with OK. */
    static void barThenNext(int screen, int next) throws Exception {
        Emu.waitScreen(screen);
        Thread.sleep(1500);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(next);
        Thread.sleep(600);
    }

    /** Types both dates: the first chain, then down to the second one's year and left to its month. */
    static void dates() throws Exception {
        Emu.digits("07151985");
        Emu.key(Emu.DOWN);
        Emu.keys(Emu.LEFT, 2);
        Emu.digits("03111990");
    }

    @Test
    public void testSaveAndBrowse() throws Exception {
        Emu.start();
        Emu.profile("ME");
        Emu.toMenu();
        Emu.toHub();
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.waitScreen(32);
        Emu.key(Emu.FIRE);
        Emu.waitScreen(33);
        Thread.sleep(600);
        // two names: ANN 1+5+5 = 11 -> 2, BOB 2+6+2 = 10 -> 1, together 3: 30 %
        Emu.type("ann");
        Emu.key(Emu.LEFT_SOFT);
        assertEquals("an empty field keeps OK from going on", 33, Emu.screen());
        Emu.key(Emu.DOWN);
        Emu.type("bob");
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(34);
        assertEquals(30, answer()[0]);
        barThenNext(34, 35);
        // two dates: 7/15/1985 -> 2007 -> 9, 3/11/1990 -> 2004 -> 6, together 15 -> 6: 60 %
        dates();
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(36);
        assertEquals(60, answer()[1]);
        // Back goes one step back, OK on again
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(35);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(34);
        barThenNext(34, 35);
        dates();
        Emu.key(Emu.LEFT_SOFT);
        barThenNext(36, 37);
        // two numbers: 1234 -> 1, 5678 -> 8, together 9: 90 %
        Emu.digits("1234");
        Emu.key(Emu.DOWN);
        Emu.digits("5678");
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(38);
        assertEquals(90, answer()[2]);
        barThenNext(38, 39);
        assertEquals(60, Emu.get("GameUtil", "amount"));
        barThenNext(39, 44);
        // OK asks whether to save; Yes opens the result rows
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(5);
        assertEquals(56, Emu.get("GameUtil", "menuId"));
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(40);
        Thread.sleep(1500);
        Emu.key(Emu.FIRE);
        Thread.sleep(500);
        Emu.type("pair");
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(5);
        assertEquals(59, Emu.get("GameUtil", "menuId"));
        assertEquals("PAIR", new String(((byte[][][]) Emu.get("GameUtil", "resultNames"))[0][0]).toUpperCase());
        assertArrayEquals(new byte[] {30, 60, 90}, ((byte[][][]) Emu.get("GameUtil", "resultScores"))[0][0]);
        byte[] rec = Emu.record();
        assertEquals("PAIR", new String(rec, 1 + 92, 4).toUpperCase());
        assertEquals(60, rec[1 + 92 + 7]);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(32);
        // The saved results (row 1); the filled row opens its page, Back returns
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.waitScreen(45);
        Thread.sleep(1500);
        Emu.key(Emu.FIRE);
        Thread.sleep(1500);
        Emu.key(Emu.RIGHT_SOFT);
        Thread.sleep(1500);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(32);
        // the test again with other inputs: ZOE 8+6+5 = 19 -> 1, KAY 2+1+7 = 10 -> 1: 20 %;
        // 1/1/2000 -> 2002 -> 4, 12/31/1999 -> 2042 -> 8, together 12 -> 3: 30 %;
        // 10 -> 1 and 5 -> 5: 60 %
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Emu.waitScreen(33);
        Thread.sleep(600);
        Emu.type("zoe");
        Emu.key(Emu.DOWN);
        Emu.type("kay");
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(34);
        assertEquals(20, answer()[0]);
        barThenNext(34, 35);
        Emu.digits("01012000");
        Emu.key(Emu.DOWN);
        Emu.keys(Emu.LEFT, 2);
        Emu.digits("12311999");
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(36);
        assertEquals(30, answer()[1]);
        barThenNext(36, 37);
        Emu.digits("10");
        Emu.key(Emu.DOWN);
        Emu.digits("5");
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(38);
        assertEquals(60, answer()[2]);
        barThenNext(38, 39);
        assertEquals((20 + 30 + 60) / 3, Emu.get("GameUtil", "amount"));
    }
}
