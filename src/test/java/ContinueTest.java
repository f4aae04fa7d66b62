/*
 * Collects a note at tile(3), tile(13), leaves to the main menu and continues, then expects world
 * 0, the same x and the note still counted.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** JOBS 14: "继续" resumes the saved world, place and stats. */
public class ContinueTest {
    @Test
    public void continueResumesTheSave() throws Exception {
        GameHarness.newGame();
        GameHarness.walkTo(GameHarness.tile(3), GameHarness.tile(13));
        GameHarness.exitAndContinue();
        assertEquals(0, GameWorld.worldType);
        assertEquals(GameHarness.tile(3), GameWorld.player.posX);
        assertEquals(1, Player3.getStat(3));
    }
}
