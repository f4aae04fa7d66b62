/*
 * Walks a new game over three pickups: an empty honeycomb whose first pickup opens a dialog, an
 * egg nest, and a honeycomb that rolls health on bar 20.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** JOBS 6: collectibles raise their stat, the first of a group explains, honeycombs roll health. */
public class CollectTest {
    @Test
    public void collectiblesRaiseStatsAndExplainTheFirst() throws Exception {
        GameHarness.newGame();
        GameHarness.walkTo(GameHarness.tile(2), GameHarness.tile(9));
        // The empty honeycomb is picked up on the step from row 9 to row 8.
        GameHarness.walkTo(GameHarness.tile(2), GameHarness.tile(8));
        assertEquals("empty honeycomb", 1, Player3.getStat(5));
        assertNotNull("its first one opens dialog 287", GameWorld.activeDialog);
        // Only the first 16 characters of the dialog's first line are compared.
        assertEquals("你捡到一个空蜂巢.把它带到环行山", GameWorld.activeDialog.lines[0].substring(0, 16));
        GameHarness.dialogOut();
        GameHarness.walkTo(GameHarness.tile(15), GameHarness.tile(6));
        GameHarness.walkTo(GameHarness.tile(15), GameHarness.tile(4));
        assertEquals("egg nest", 15, Player3.getStat(13));
        GameHarness.dialogOut();
        GameHarness.walkTo(GameHarness.tile(18), GameHarness.tile(11));
        GameHarness.walkTo(GameHarness.tile(18), GameHarness.tile(12));
        assertTrue("the health roll runs on bar 20", GameHarness.until(() -> GameWorld.animators[20].selected, 2000));
        GameHarness.dialogOut();
        // Waits up to 8 s for the roll to stop; the health it lands on must lie from 1 to 5.
        GameHarness.until(() -> !GameWorld.animators[20].selected, 8000);
        assertTrue(Player3.getStat(1) >= 1 && Player3.getStat(1) <= 5);
        assertNotNull("its sound was played", SoundPlayer.player);
    }
}
