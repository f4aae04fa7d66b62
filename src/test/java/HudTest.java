/*
 * Starts a new game and walks through world 0 while watching the StatusBar animators. The notes
 * bar (index 1) starts closed and slides open once a note is picked up. The requirement bar (index
 * 12) opens beside an NPC, labelled with stat 3 over the 5 needed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** JOBS 5: a bar slides open when its value changes; beside an NPC the wanted amount shows. */
public class HudTest {
    @Test
    public void barsOpenOnChangeAndShowWhatAnNpcWants() throws Exception {
        GameHarness.newGame();
        StatusBar notes = GameWorld.animators[1];
        assertEquals(0, notes.barWidth);
        GameHarness.walkTo(GameHarness.tile(3), GameHarness.tile(13));
        assertTrue("the notes bar opens", GameHarness.until(() -> notes.barWidth > 0, 2000));
        assertEquals("1", notes.label);
        // The value packs two counts: 5 << 8 | 5 is 1285, five in the high byte and five in the
        // low one, the same layout setStat keeps in stats[0].
        assertEquals("health segments", 5 << 8 | 5, GameWorld.animators[0].curValue);
        GameHarness.walkTo(GameHarness.tile(4), GameHarness.tile(11));
        // Ends 28 pixels short of column 6, next to the NPC that TalkTest addresses at tile (6,
        // 10).
        GameHarness.walkTo(GameHarness.tile(6) - 28, GameHarness.tile(10));
        StatusBar wanted = GameWorld.animators[12];
        assertTrue("the requirement bar opens", GameHarness.until(() -> wanted.barWidth > 0, 2000));
        assertEquals(Player3.getStat(3) + "/5", wanted.label);
    }
}
