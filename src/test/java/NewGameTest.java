/*
 * Follows a new game from the main menu: the story screen (state 9) must scroll by itself. The
 * intro then runs for at most 600 steps or until world 0, pressing -5 whenever a dialog is open
 * and otherwise stepping one frame. Phases 1 to 6 must each be seen, and the fade-in must carry
 * the player north into world 0 in state 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** JOBS 3: the story, loading, the intro cutscene (phases 1-7) and the walk-in in world 0. */
public class NewGameTest {
    @Test
    public void storyIntroThenWalkInToWorldZero() throws Exception {
        GameHarness.start();
        GameHarness.at(5);
        GameHarness.key("SOFT2");
        GameHarness.at(9);
        assertTrue("the story scrolls by itself", GameHarness.until(() -> TextUtil.scrollY > 2, 3000));
        GameHarness.key("SOFT2");
        boolean[] phases = new boolean[8];
        for (int i = 0; i < 600 && GameWorld.worldType != 0; i++) {
            // Records the phase before acting, so a phase lasting a single step is still counted.
            phases[GameWorld.phase] = true;
            if (GameWorld.activeDialog != null) {
                GameHarness.key(-5);
            } else {
                GameHarness.frames(1);
            }
        }
        for (int p = 1; p <= 6; p++) {
            assertTrue("phase " + p, phases[p]);
        }
        assertTrue(GameHarness.until(() -> GameWorld.fadingIn, 3000));
        int y = GameWorld.player.posY;
        GameHarness.until(() -> !GameWorld.fadingIn, 5000);
        assertTrue("walked north", GameWorld.player.posY < y);
        assertEquals(0, GameWorld.worldType);
        assertEquals(6, MainGameCanvas.state);
    }
}
