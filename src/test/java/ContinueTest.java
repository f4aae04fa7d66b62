import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** JOBS 14: "继续" resumes the saved world, place and stats. */
public class ContinueTest {
    @Test
    public void continueResumesTheSave() throws Exception {
        GameHarness.newGame();
        GameHarness.walkTo(GameHarness.tile(3), GameHarness.tile(13));
        GameHarness.key("SOFT1");
        GameHarness.key("SOFT1");
        for (int i = 0; i < 3; i++) {
            GameHarness.key(-2);
        }
        GameHarness.key("SOFT2");
        GameHarness.at(5);
        assertEquals("继续", TextUtil.lines[0]);
        GameHarness.key("SOFT2");
        GameHarness.until(() -> MainGameCanvas.state == 6 && GameWorld.player != null, 3000);
        assertEquals(0, GameWorld.worldType);
        assertEquals(GameHarness.tile(3), GameWorld.player.posX);
        assertEquals(1, Player3.getStat(3));
    }
}
