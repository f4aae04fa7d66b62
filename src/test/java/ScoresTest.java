import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** JOBS 18: "分数": the upload screen, refused, then the table of the five best (state 7). */
public class ScoresTest {
    @Test
    public void uploadRefusedThenTheBestFive() throws Exception {
        GameHarness.start();
        GameHarness.at(5);
        assertEquals("no score yet", 0, GameData.bestScores[0]);
        synchronized (App.gameCanvas) {
            GameData.keepScore(120);
            GameData.keepScore(800);
        }
        GameHarness.key(-2);
        GameHarness.key("SOFT2");
        assertTrue(GameHarness.at(19));
        assertEquals("上传积分", Strings.messages[67 + ScreenState.variant]);
        assertTrue(GameHarness.at(7));
        // Each row's tier icon in its own tier's palette: 800 is tier 2 (bronze), 120 tier 0 (the
        // sheet's own silver), whatever row was drawn before.
        assertEquals(0xCD7F32, colour(GameData.rowIcons[0]));
        assertEquals(0xC0C0C0, colour(GameData.rowIcons[1]));
        GameHarness.key("SOFT1");
        assertTrue(GameHarness.at(5));
    }

    static int colour(SpriteSheet icons) {
        int[] px = new int[1];
        icons.image.getRGB(px, 0, 1, 1, 1, 1, 1);
        return px[0] & 0xFFFFFF;
    }
}
