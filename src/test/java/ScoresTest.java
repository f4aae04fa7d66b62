import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** JOBS 18: "分数": the upload screen, refused, then the table of the five best (state 7). */
public class ScoresTest {
    @Test
    public void uploadRefusedThenTheBestFive() throws Exception {
        GameHarness.start();
        GameHarness.at(5);
        GameHarness.key(-2);
        GameHarness.key("SOFT2");
        assertTrue(GameHarness.at(19));
        assertEquals("上传积分", Strings.messages[67 + ScreenState.variant]);
        assertTrue(GameHarness.at(7));
        assertEquals("no score yet", 0, GameData.startValues[0]);
        GameHarness.key("SOFT1");
        assertTrue(GameHarness.at(5));
    }
}
