import static org.junit.Assert.*;

import org.junit.Test;

/** Sound question, title, main menu: from the start to the menu and its cursor. */
public class MenuTest {
    @Test
    public void soundQuestionTitleAndMenu() throws Exception {
        Emu.start();
        // The level starts at the record's 2 and stays within 0..5
        assertEquals(2, Emu.get("Config", "soundLevel"));
        Emu.keys(Emu.LEFT, 3);
        assertEquals(0, Emu.get("Config", "soundLevel"));
        Emu.keys(Emu.RIGHT, 7);
        assertEquals(5, Emu.get("Config", "soundLevel"));
        Emu.key(Emu.LEFT);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(8);
        assertEquals(4, Emu.record()[0]);
        // OK on the title goes to the main menu
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(9);
        // Without the JAD's link properties the menu has no operator entry
        assertArrayEquals(new int[] {5, 6, 7, 8, 9}, ((int[][]) Emu.get("GameUtil", "codes"))[0]);
        // the cursor moves and wraps over the five rows
        assertEquals((byte) 0, Emu.get("GameUtil", "currentItem"));
        Emu.key(Emu.DOWN);
        assertEquals((byte) 1, Emu.get("GameUtil", "currentItem"));
        Emu.keys(Emu.UP, 2);
        assertEquals((byte) 4, Emu.get("GameUtil", "currentItem"));
        // OK dispatches on the command: row 4 of {5,6,7,8,9} is 9, the exit question
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(5);
        assertEquals(31, Emu.get("GameUtil", "menuId"));
        // No returns to the menu
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(9);
        // options (row 1) opens 13 directly, Back returns
        Emu.keys(Emu.DOWN, 2);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(13);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(9);
        // profiles (row 0) goes through the loader to 14
        Emu.key(Emu.UP);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(14);
    }
}
