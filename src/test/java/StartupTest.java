import static org.junit.Assert.*;

import org.junit.Test;

/** The start-up loader runs to 100 % and hands over to the sound question, with a new record. */
public class StartupTest {
    @Test
    public void loaderReachesSoundQuestionAndCreatesRecord() throws Exception {
        Emu.start();
        assertEquals(1, Emu.screen());
        byte[] rec = Emu.record();
        assertEquals(547, rec.length);
        assertEquals(2, rec[0]);
    }
}
