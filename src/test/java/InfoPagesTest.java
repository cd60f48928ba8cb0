import static org.junit.Assert.*;

import org.junit.Test;

/** Help and about: the text page opens over the menu and Back closes it without re-entry. */
public class InfoPagesTest {
    static String pageText() throws Exception {
        int slot = (Integer) Emu.call("GameUtil", "findSlot", 29);
        Object w = Emu.call("GameUtil", "leftNeighbour", slot, 0);
        java.lang.reflect.Field f = w.getClass().getDeclaredField("htmlBytes");
        f.setAccessible(true);
        return new String((byte[]) f.get(w));
    }

    static String text(int id) throws Exception {
        return new String((byte[]) Emu.call("GameUtil", "getText", id));
    }

    @Test
    public void helpAndAboutOpenOverTheMenuAndClose() throws Exception {
        Emu.toMenu();
        Emu.keys(Emu.DOWN, 2);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(11);
        Thread.sleep(500);
        assertEquals(text(0).toUpperCase(), pageText().toUpperCase());
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(9);
        // the menu was kept, not entered again: the cursor is still on help
        assertEquals((byte) 2, Emu.get("GameUtil", "currentItem"));
        Emu.key(Emu.DOWN);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(12);
        Thread.sleep(500);
        // no JAD here, so "$" becomes text 83 instead of the MIDlet-Version
        assertEquals(text(1).replace("$", text(83)).toUpperCase(), pageText().toUpperCase());
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(9);
        assertEquals((byte) 3, Emu.get("GameUtil", "currentItem"));
        // the pages' texts: a target right after a partial match is still replaced, and a text
        // that ends in an icon wraps to one line
        assertEquals("aQ", new String((byte[]) Emu.call("GameUtil", "replaceBytes", "aab".getBytes(),
                "ab".getBytes(), "Q".getBytes())));
        assertArrayEquals(new int[] {0, 10}, (int[]) Emu.call("GameUtil", "wrapLines", "AB ^65603^".getBytes(),
                new int[11][], 100, 0));
    }
}
