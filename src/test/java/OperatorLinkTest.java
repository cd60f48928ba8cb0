import static org.junit.Assert.*;

import org.junit.Test;

/** With the JAD's link properties the main menu has the operator entry and OK opens the link. */
public class OperatorLinkTest {
    /** From the menu: the operator entry (row 2), then OK on its first page. */
    static void openFirstPage() throws Exception {
        Emu.keys(Emu.DOWN, 2);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(48);
        Thread.sleep(500);
        Emu.key(Emu.LEFT_SOFT);
        Thread.sleep(500);
    }

    @Test
    public void operatorEntryOpensTheChosenLink() throws Exception {
        Emu.start("/operator.jad");
        int[][] codes = (int[][]) Emu.get("GameUtil", "codes");
        assertArrayEquals(new int[] {5, 6, 10, 7, 8, 9}, codes[0]);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(8);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(9);
        openFirstPage();
        assertEquals("http://localhost/more-1", Emu.get("Widget", "chosenLink"));
        assertEquals(48, Emu.screen());
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(9);
    }
}
