/*
 * Starts a new game and walks out of world 0 by its west edge, which should bring up the purchase
 * screen for a world unlock. It then expects that screen to end in world 1, at entry 8's tile,
 * with 8 kept in the world state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** JOBS 11: world 8 is locked: the unlock screen, refused, sets the player at world 1 entry 8. */
public class LockedWorldTest {
    @Test
    public void lockedWorldUnpaidSetsThePlayerBack() throws Exception {
        GameHarness.newGame();
        GameHarness.walkTo(GameHarness.tile(2), GameHarness.tile(7));
        // Row 6's lower edge lines the player up with the west gap that holding left walks into.
        GameHarness.walkTo(GameHarness.tile(1), GameHarness.tile(6) + 16);
        GameHarness.hold(-3, 16);
        assertTrue(GameHarness.at(19));
        assertEquals("关卡开启", Strings.messages[67 + ScreenState.variant]);
        assertEquals(5, RequestTask.kind);
        assertTrue(ExitsTest.toWorld(1));
        assertEquals("entry 8", GameHarness.tile(3), GameWorld.player.posX);
        assertEquals(GameHarness.tile(9), GameWorld.player.posY);
        assertEquals(8, GameWorld.state.buffer[1]);
    }
}
