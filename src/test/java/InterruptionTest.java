import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** JOBS 21: hiding and showing the game during play opens the pause menu. */
public class InterruptionTest {
    @Test
    public void hideAndShowPauses() throws Exception {
        GameHarness.newGame();
        GameHarness.hide();
        GameHarness.show();
        assertTrue(GameHarness.at(13));
    }
}
