import static org.junit.Assert.*;

import org.junit.Test;

/** A game link set to NO is left out, so the operator menu opens on the operator page. */
public class OperatorPageTest {
    @Test
    public void gameLinkSetToNoIsLeftOutAndTheOperatorPageOpensItsLink() throws Exception {
        Emu.toMenu("/operator-page.jad");
        OperatorLinkTest.openFirstPage();
        assertEquals("http://localhost/op", Emu.get("Widget", "chosenLink"));
    }
}
