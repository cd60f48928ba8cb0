import static org.junit.Assert.*;

import org.junit.Test;

/** Options, sound level, delete all data. */
public class OptionsTest {
    @Test
    public void soundLevelIsStoredAndDeleteAllClearsProfiles() throws Exception {
        Emu.toMenu();
        Emu.key(Emu.DOWN);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(13);
        // The slider moves within 0..5 and OK stores the level in the record
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(46);
        Emu.keys(Emu.RIGHT, 5);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(13);
        assertEquals(5, Emu.get("Config", "soundLevel"));
        assertEquals(5, Emu.record()[0]);
        // Back leaves the picker without storing
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(46);
        Emu.keys(Emu.LEFT, 7);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(13);
        assertEquals(5, Emu.record()[0]);
        // A profile exists, Yes on the question clears it and saves
        byte[][] names = (byte[][]) Emu.get("GameUtil", "profileNames");
        names[1] = "ANNA".getBytes();
        Emu.key(Emu.DOWN);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(5);
        assertEquals(32, Emu.get("GameUtil", "menuId"));
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(5);
        assertEquals(33, Emu.get("GameUtil", "menuId"));
        assertNull(names[1]);
        assertEquals(0, Emu.record()[1 + 182]);
        Emu.key(Emu.LEFT_SOFT);
        Emu.waitScreen(13);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitScreen(9);
    }
}
