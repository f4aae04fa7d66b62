import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** JOBS 15: options: sound on/off, the credits (scroll by themselves, then back), about. */
public class OptionsTest {
    @Test
    public void soundCreditsAndAbout() throws Exception {
        GameHarness.start();
        GameHarness.at(5);
        for (int i = 0; i < 3; i++) {
            GameHarness.key(-2);
        }
        GameHarness.key("SOFT2");
        GameHarness.at(8);
        assertTrue(TextUtil.lines[0].endsWith("开"));
        GameHarness.key("SOFT2");
        // Two frames pass before soundOff and the header are read.
        GameHarness.frames(2);
        assertEquals("sound off", 1, SoundPlayer.soundOff);
        assertEquals("kept in the save header", 1, SaveStore.readHeader()[0]);
        assertTrue(TextUtil.lines[0].endsWith("关"));
        GameHarness.key(-2);
        GameHarness.key("SOFT2");
        GameHarness.at(11);
        int y = TextUtil.scrollY;
        GameHarness.frames(3);
        assertTrue("the credits scroll", TextUtil.scrollY > y);
        assertTrue("and end by themselves", GameHarness.at(8));
        GameHarness.key(-2);
        GameHarness.key("SOFT2");
        assertTrue("about", GameHarness.at(12));
        GameHarness.key("SOFT1");
        GameHarness.at(8);
        GameHarness.key("SOFT1");
        assertTrue(GameHarness.at(5));
    }
}
