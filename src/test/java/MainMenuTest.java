/*
 * Checks main-menu navigation: two downs and one up move HelpState.cursor from 0 to 2 and back to
 * 1. A third entry opens help (state 10), and the left soft key returns. Selecting 退出 must leave
 * the host with no App as its current MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** JOBS 2: up/down move the highlight, select opens the entry, "退出" quits. */
public class MainMenuTest {
    @Test
    public void highlightMovesSelectOpensAndExitQuits() throws Exception {
        GameHarness.start();
        GameHarness.at(5);
        GameHarness.key(-2);
        GameHarness.key(-2);
        assertEquals(2, HelpState.cursor);
        GameHarness.key(-1);
        assertEquals(1, HelpState.cursor);
        GameHarness.key(-2);
        GameHarness.key("SOFT2");
        GameHarness.at(10);
        assertEquals("help", 10, MainGameCanvas.state);
        GameHarness.key("SOFT1");
        GameHarness.at(5);
        for (int i = 0; i < 5; i++) {
            GameHarness.key(-2);
        }
        assertEquals("退出", TextUtil.lines[HelpState.cursor]);
        GameHarness.key("SOFT2");
        // Quitting does not finish within the key press, so the test waits up to 5000 for the host
        // to drop the App before asserting.
        GameHarness.until(() -> !(MIDletBridge.getCurrentMIDlet() instanceof App), 5000);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof App);
    }
}
