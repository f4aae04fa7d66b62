/*
 * Sets health to 0 and follows the death screens: the fade, the revive purchase, the refused score
 * upload and the game-over menu. It then continues and dies again on a hazard.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** JOBS 19: health 0: fade, revive (refused), score upload (refused), the game-over menu; hazards. */
public class DeathTest {
    @Test
    public void healthZeroAndHazardDeaths() throws Exception {
        GameHarness.newGame();
        synchronized (App.gameCanvas) {
            Player3.setStat(1, 0);
        }
        assertTrue("fades", GameHarness.until(() -> GameWorld.tickCount > GameWorld.nextEventTick, 2000));
        assertTrue(GameHarness.at(19));
        // State 19's title is message 67 plus ScreenState.variant, which is 75 for the revive.
        assertEquals("复活", Strings.messages[67 + ScreenState.variant]);
        assertTrue("then the score upload", GameHarness.until(() -> RequestTask.kind == 6 && RequestTask.active, 5000));
        GameHarness.frames(1);
        GameHarness.key("SOFT2");
        // The failure text is expected as the fourth line of TextUtil.lines, so while there are
        // fewer than four lines the test keeps waiting.
        assertTrue("sent and refused", GameHarness.until(() -> TextUtil.lines != null && TextUtil.lines.length > 3
            && "短信发送失败".equals(TextUtil.lines[3]), 3000));
        assertTrue("then the game-over menu", GameHarness.at(15));
        GameHarness.key("SOFT2");
        assertTrue("continue", GameHarness.at(6));
        // Continuing brings health back to 5.
        assertEquals(5, Player3.getStat(1));
        GameHarness.walkTo(GameHarness.tile(3), GameHarness.tile(11));
        GameHarness.walkTo(GameHarness.tile(14), GameHarness.tile(11));
        GameHarness.hold(-2, 10);
        assertTrue("a hazard death", GameHarness.until(() -> GameWorld.player == null || GameWorld.player.animIndex == 20, 3000));
        assertTrue(GameHarness.at(15));
    }
}
