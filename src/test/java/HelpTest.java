import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** JOBS 17: "帮助" shows the help text, which scrolls with up/down; back returns. */
public class HelpTest {
    @Test
    public void helpScrollsAndBackReturns() throws Exception {
        GameHarness.start();
        GameHarness.at(5);
        GameHarness.key(-2);
        GameHarness.key(-2);
        GameHarness.key("SOFT2");
        assertTrue(GameHarness.at(10));
        assertEquals("应用规则", TextUtil.lines[1]);
        GameHarness.hold(-2, 5);
        assertTrue("scrolled", TextUtil.scrollY > 0);
        // Up is held twice as long as down was, so scrollY can only end at 0 if scrolling stops at
        // the top.
        GameHarness.hold(-1, 10);
        assertEquals(0, TextUtil.scrollY);
        GameHarness.key("SOFT1");
        assertTrue(GameHarness.at(5));
    }
}
