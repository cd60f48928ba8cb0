import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Numerology menu, reveal, number and meaning, meanings tree, quiz. */
public class NumerologyTest {
    static String text(Object widget) throws Exception {
        java.lang.reflect.Field f = widget.getClass().getDeclaredField("htmlBytes");
        f.setAccessible(true);
        return new String((byte[]) f.get(widget)).toUpperCase();
    }

    static String layoutText(int type) throws Exception {
        int slot = (Integer) Emu.call("GameUtil", "findSlot", type);
        return text(Emu.call("GameUtil", "leftNeighbour", slot, 0));
    }

    static String resource(int id) throws Exception {
        return new String((byte[]) Emu.call("GameUtil", "getText", id)).toUpperCase();
    }

    /** OK on the meaning: the first one ends its animation if it still runs (mode 0). */
    static void leaveMeaning() throws Exception {
        if (((Number) Emu.get("GameUtil", "menuMode")).intValue() == 0) {
            Emu.key(Emu.FIRE);
        }
        Emu.key(Emu.FIRE);
        Emu.waitScreen(18);
    }

    @Test
    public void numbersTheirMeaningsAndTheQuiz() throws Exception {
        Emu.start();
        // a profile with its full name and date, as screen 17 stores it
        ((byte[][]) Emu.get("GameUtil", "profileNames"))[1] = "ZOE".getBytes();
        ((byte[][]) Emu.get("GameUtil", "fullNames"))[1] = "Zoe Kay".getBytes();
        ((int[][]) Emu.get("GameUtil", "birthDates"))[1] = new int[] {3, 11, 1990};
        ((int[][]) Emu.get("GameUtil", "bestScores"))[1] = new int[9];
        Emu.call("GameUtil", "computeProfileNumbers", 1);
        int[] numbers = ((int[][]) Emu.get("GameUtil", "profileNumbers"))[1];
        // date 3 + 11 + 1990 = 2004 gives 6; name Z O E K A Y = 8+6+5+2+1+7 = 29, 11, then 2;
        // consonants Z K (Y after a consonant at the end sounds as a vowel) = 10 gives 1; day 3
        assertArrayEquals(new int[] {6, 2, 1, 3}, numbers);
        Emu.toMenu();
        Emu.key(Emu.FIRE);
        Emu.waitScreen(14);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.waitScreen(10);
        // The hub's numbers entry opens the menu, since the profile has its full name
        Emu.key(Emu.FIRE);
        Emu.waitScreen(18);
        // The name number (row 1) is revealed, shown, then its meaning (texts 95 + n - 1)
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.waitScreen(19);
        Emu.waitScreen(20);
        Thread.sleep(600);
        assertEquals("2", layoutText(27).trim());
        Emu.key(Emu.FIRE);
        Emu.waitScreen(21);
        assertEquals(resource(95 + 2 - 1), layoutText(2));
        leaveMeaning();
        // the date number (row 0): 65 skips the reveal
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Emu.waitScreen(19);
        Emu.key(Emu.FIRE);
        Emu.waitScreen(20);
        Thread.sleep(600);
        assertEquals("6", layoutText(27).trim());
        Emu.key(Emu.FIRE);
        Emu.waitScreen(21);
        assertEquals(resource(85 + 6 - 1), layoutText(2));
        leaveMeaning();
        // The tree (row 4): branch 0, its exit opens the quiz of the date number
        Emu.keys(Emu.DOWN, 4);
        Emu.key(Emu.FIRE);
        Emu.waitScreen(41);
        Thread.sleep(500);
        Emu.key(Emu.FIRE);
        Thread.sleep(800);
        Emu.keys(Emu.DOWN, 2);
        Emu.key(Emu.FIRE);
        Emu.waitScreen(43);
        Thread.sleep(800);
        // A wrong answer shows "wrong", the right one "right"
        int[] date = (int[]) Emu.get("GameUtil", "codeDigits");
        int answer = (Integer) Emu.call("GameUtil", "digitSumByMode", date, 0);
        Emu.key(Canvas.KEY_NUM0 + (answer % 9 + 1));
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(5);
        assertEquals(64, Emu.get("GameUtil", "menuId"));
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(43);
        Thread.sleep(800);
        date = (int[]) Emu.get("GameUtil", "codeDigits");
        answer = (Integer) Emu.call("GameUtil", "digitSumByMode", date, 0);
        Emu.key(Canvas.KEY_NUM0 + answer);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(5);
        assertEquals(63, Emu.get("GameUtil", "menuId"));
        // anything but OK leaves to the numerology menu
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(18);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(10);
    }
}
