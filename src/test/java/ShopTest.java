/*
 * Opens the shop from play with the left soft key and tries all six purchases by digit key. Each
 * shows the refusal line and returns to the shop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** JOBS 12: the shop's six purchases by SMS, each refused ("短信发送失败"); back to the pause menu. */
public class ShopTest {
    @Test
    public void sixPurchasesEachRefusedBackInTheShop() throws Exception {
        GameHarness.newGame();
        GameHarness.key("SOFT1");
        assertTrue(GameHarness.at(18));
        for (int digit = 1; digit <= 6; digit++) {
            // Codes 49 to 54 are the digit keys 1 to 6, so variants 0 to 5.
            GameHarness.key(48 + digit);
            assertTrue(GameHarness.at(19));
            assertEquals(digit - 1, ScreenState.variant);
            assertEquals("短信发送失败", TextUtil.lines[3]);
            assertTrue(GameHarness.at(18));
        }
        // Health is still the new game's 5.
        assertEquals(5, Player3.getStat(1));
        GameHarness.key("SOFT1");
        assertTrue("back: the pause menu", GameHarness.at(13));
    }
}
