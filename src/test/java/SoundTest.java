/*
 * Waits for world 0's music, then '#' (35) sets soundOff, starts the label timer and drops the
 * player. In the shop, '#' turns sound back on and writes 0 to the save header. After resuming,
 * walking onto the note at tile (3, 13) must create a player again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** JOBS 16: '#' toggles sound on any screen with its label; world music plays while it is on. */
public class SoundTest {
    @Test
    public void poundTogglesSoundAndMusicFollowsIt() throws Exception {
        GameHarness.newGame();
        assertTrue("world 0's music", GameHarness.until(() -> SoundPlayer.player != null, 3000));
        GameHarness.key(35);
        assertEquals(1, SoundPlayer.soundOff);
        assertTrue("the label shows", SoundPlayer.pauseTimer > 0);
        assertNull("music stops", SoundPlayer.player);
        GameHarness.key("SOFT1");
        GameHarness.at(18);
        GameHarness.key(35);
        assertEquals("on another screen too", 0, SoundPlayer.soundOff);
        assertEquals(0, SaveStore.readHeader()[0]);
        GameHarness.key("SOFT1");
        GameHarness.at(13);
        GameHarness.key("SOFT2");
        GameHarness.at(6);
        GameHarness.walkTo(GameHarness.tile(3), GameHarness.tile(13));
        assertNotNull("the note's sound", SoundPlayer.player);
    }
}
