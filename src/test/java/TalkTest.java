/*
 * Uses one new game for three NPCs. The one at tile (6, 10) first asks for notes; once stat 3
 * reaches 6 it teaches climbing, setting skill 10. Talking at (12, 9) reveals a jiggy at (13, 6)
 * that stat 6 then counts. With health set to 2, the type 41 NPC at (4, 6) raises stat 1 to stat
 * 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** JOBS 7: an NPC's dialog, unmet and met requirement, its reward; the reveal; the refill. */
public class TalkTest {
    @Test
    public void npcsTalkRewardRevealAndRefill() throws Exception {
        GameHarness.newGame();
        assertEquals("not enough notes", "班卓,带40个音符回来.", GameHarness.talk(GameHarness.tile(6), GameHarness.tile(10)));
        GameHarness.dialogOut();
        GameHarness.walkTo(GameHarness.tile(5), GameHarness.tile(12));
        GameHarness.walkTo(GameHarness.tile(2), GameHarness.tile(13));
        GameHarness.walkTo(GameHarness.tile(7), GameHarness.tile(13));
        assertEquals(6, Player3.getStat(3));
        GameHarness.walkTo(GameHarness.tile(4), GameHarness.tile(11));
        assertEquals("met", "现在,你可以学习攀爬了.", GameHarness.talk(GameHarness.tile(6), GameHarness.tile(10)));
        GameHarness.dialogOut();
        assertEquals("climbing taught (action 1)", 1, GameWorld.player.skills[10]);
        GameHarness.walkTo(GameHarness.tile(10), GameHarness.tile(7));
        GameHarness.walkTo(GameHarness.tile(13), GameHarness.tile(6));
        // Before the reveal, standing at (13, 6) collects nothing.
        assertEquals("the jiggy here is hidden", 0, Player3.getStat(6));
        GameHarness.talk(GameHarness.tile(12), GameHarness.tile(9));
        GameHarness.dialogOut();
        // After the reveal the player walks off (13, 6) and back on before stat 6 is checked.
        GameHarness.walkTo(GameHarness.tile(13), GameHarness.tile(7));
        GameHarness.walkTo(GameHarness.tile(13), GameHarness.tile(6));
        assertEquals("revealed (action 3) and collected", 1, Player3.getStat(6));
        Player3.setStat(1, 2);
        GameHarness.walkTo(GameHarness.tile(3), GameHarness.tile(9));
        GameHarness.talk(GameHarness.tile(4), GameHarness.tile(6));
        GameHarness.dialogOut();
        assertEquals("type 41 refills health", Player3.getStat(2), Player3.getStat(1));
    }
}
