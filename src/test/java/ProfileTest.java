import static org.junit.Assert.*;

import org.junit.Test;

/** Profile slots, hub, full name, birth date, flag and commit, delete. */
public class ProfileTest {
    static int mode() throws Exception {
        return ((Number) Emu.get("GameUtil", "menuMode")).intValue();
    }

    @Test
    public void createProfileEnterNumbersAndDelete() throws Exception {
        Emu.toMenu();
        Emu.key(Emu.FIRE);
        Emu.waitScreen(14);
        // An empty slot opens the name field; an empty name is refused
        Emu.key(Emu.FIRE);
        assertEquals(1, mode());
        Emu.key(Emu.LEFT_SOFT);
        assertEquals(14, Emu.screen());
        Emu.type("ann");
        assertEquals(2, mode());
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(10);
        assertEquals("ANN", new String(((byte[][]) Emu.get("GameUtil", "profileNames"))[0]));
        assertEquals('A', Emu.record()[1]);
        assertArrayEquals(new int[9], ((int[][]) Emu.get("GameUtil", "bestScores"))[0]);
        // Back returns to the slots, a filled slot selects the profile
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(14);
        Emu.key(Emu.FIRE);
        Emu.waitScreen(10);
        // The profile has no full name yet, so its numbers start with the name: two words
        Emu.key(Emu.FIRE);
        Emu.waitScreen(15);
        Emu.type("ab");
        assertEquals(0, mode());
        Emu.type(" cd");
        assertEquals(1, mode());
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(16);
        // 31 February is refused with the error message and the screen stays
        Emu.digits("02311985");
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(5);
        assertEquals(45, Emu.get("GameUtil", "menuId"));
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(16);
        Emu.keys(Emu.CLEAR, 10);
        Emu.digits("07151985");
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(17);
        // Left/right choose the flag, OK commits the profile and its numbers
        Emu.key(Emu.LEFT);
        assertEquals(true, Emu.get("GameUtil", "flagChoice"));
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(18);
        assertArrayEquals(new int[] {9, 1, 9, 15}, ((int[][]) Emu.get("GameUtil", "profileNumbers"))[0]);
        byte[] rec = Emu.record();
        assertEquals("AB CD", new String(rec, 11, 5).toUpperCase());
        assertEquals(15, rec[71]);
        assertEquals(7, rec[72]);
        assertEquals(1985, ((rec[73] & 0x7f) << 8) | (rec[74] & 0xff));
        assertTrue((rec[73] & 0x80) != 0);
        // Back to the slots, delete mode, Yes clears the slot and saves
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(10);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(14);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Emu.keys(Emu.DOWN, 1);
        Emu.key(Emu.FIRE);
        Emu.waitScreen(5);
        assertEquals(36, Emu.get("GameUtil", "menuId"));
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(14);
        assertNull(((byte[][]) Emu.get("GameUtil", "profileNames"))[0]);
        assertEquals(0, Emu.record()[1]);
    }
}
