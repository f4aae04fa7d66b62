/*
 * Opens the pause menu (state 13) with two left soft keys, passing the shop (18). It picks entries
 * with choose: three ups reach the top, then entry downs. It checks continue (6), the totals panel
 * (14), which moves to -7 on one down, options (8), and that exiting to the menu (5) writes save
 * record 2, empty until then.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** JOBS 13: the pause menu: continue, totals (scrolls), options, exit to the main menu (saves). */
public class PauseMenuTest {
    static void pause() {
        GameHarness.key("SOFT1");
        GameHarness.at(18);
        GameHarness.key("SOFT1");
        GameHarness.at(13);
    }

    static void choose(int entry, int state) {
        GameHarness.key(-1);
        GameHarness.key(-1);
        GameHarness.key(-1);
        for (int i = 0; i < entry; i++) {
            GameHarness.key(-2);
        }
        GameHarness.key("SOFT2");
        GameHarness.at(state);
        assertEquals(state, MainGameCanvas.state);
    }

    @Test
    public void continueTotalsOptionsAndExitSaving() throws Exception {
        GameHarness.newGame();
        pause();
        choose(0, 6);
        pause();
        choose(1, 14);
        assertTrue("the totals are taller than the screen", ScrollPanel.scrollable);
        GameHarness.key(-2);
        assertEquals(-7, ScrollPanel.scrollOffset);
        GameHarness.key("SOFT1");
        GameHarness.at(13);
        choose(2, 8);
        GameHarness.key("SOFT1");
        GameHarness.at(13);
        // Record 2 is still empty after continue, totals and options, so the exit below is the
        // step that writes it.
        assertEquals(0, SaveStore.readRecord(2).length);
        choose(3, 5);
        assertNotEquals("saved", 0, SaveStore.readRecord(2).length);
    }
}
