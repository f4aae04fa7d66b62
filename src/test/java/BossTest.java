/*
 * Plays a new game into world 1 and fights its boss, then takes the pad to world 17 and fights the
 * last boss. It then follows the ending to the score breakdown and the best scores. fight() reads
 * GameWorld.boss afresh on each call, so it fights whichever world is loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/** JOBS 20: bosses: intro, hit points, shut pads, defeat, rising away; the last one's ending. */
public class BossTest {
    /**
     * Gives up after 80 rounds, or as soon as the boss has both bits of flags 6 set. Each round
     * does one of three things: it closes an open dialog; it waits five frames while stamina is 0,
     * so the defeat dialog and the rise can come; or it walks beside the boss, faces it and
     * presses '*' (code 42).
     */
    static void fight() {
        BossActor boss = GameWorld.boss;
        for (int r = 0; r < 80 && (boss.flags & 6) == 0; r++) {
            if (GameWorld.activeDialog != null) {
                GameHarness.dialogOut();
            } else if (boss.stamina == 0) {
                GameHarness.frames(5);
            } else {
                // side is 1 when the boss is right of the player, and the player stops 26 pixels
                // short on that side. For example, a boss at x 300 gives a target of 274, and -4
                // then faces the player right, toward the boss.
                int side = boss.posX > GameWorld.player.posX ? 1 : -1;
                GameHarness.walkTo(boss.posX - side * 26, boss.posY);
                GameHarness.hold(side > 0 ? -4 : -3, 1);
                GameHarness.key(42);
                GameHarness.frames(4);
            }
        }
    }

    @Test
    public void bossesFallAndTheLastEndsTheGame() throws Exception {
        GameHarness.newGame();
        // Health is raised to 40 with its stat 2 set to match. Stat 6 at 2 is enough for the
        // stat-6 gated exit, and stat 7 is set to 1, as ExitsTest does before it uses a pad.
        synchronized (App.gameCanvas) {
            Player3.stats[2] = 40;
            Player3.setStat(1, 40);
            Player3.setStat(6, 2);
            Player3.setStat(7, 1);
        }
        GameHarness.walkTo(GameHarness.tile(3), GameHarness.tile(11));
        GameHarness.walkTo(GameHarness.tile(20), GameHarness.tile(2));
        GameHarness.walkTo(GameHarness.tile(21) + 16, GameHarness.tile(1));
        // Holding up for 16 frames at x tile(21) + 16, that is 704, walks through the north exit.
        GameHarness.hold(-1, 16);
        GameHarness.until(() -> GameWorld.worldType == 1 && MainGameCanvas.state == 6, 6000);
        BossActor boss = GameWorld.boss;
        // Walking in from the entry point brings the player within 96 pixels of the boss on both
        // axes, which opens its intro.
        GameHarness.walkTo(GameHarness.tile(6), GameHarness.tile(6));
        assertTrue("its intro in world " + GameWorld.worldType, GameHarness.until(() -> GameWorld.activeDialog != null, 3000));
        GameHarness.dialogOut();
        assertTrue("the fight", (boss.flags & 0x2000000) != 0);
        assertEquals("its hit points on bar 21", boss.stamina, GameWorld.getSlotValue(21));
        // Entities 1 and 2 are the pads; a sum of 0 means both show animation 0, shut.
        assertEquals("the pads shut", 0, ((Actor) GameWorld.entities.elementAt(1)).animIndex
            + ((Actor) GameWorld.entities.elementAt(2)).animIndex);
        fight();
        assertEquals("defeated and gone", 6, boss.flags & 6);
        // Stat 23 counts defeats, so it is 1 after the first boss.
        assertEquals(1, Player3.getStat(23));
        GameHarness.walkTo(GameHarness.tile(10), GameHarness.tile(1));
        GameHarness.key(42);
        GameHarness.until(() -> GameWorld.worldType == 17 && MainGameCanvas.state == 6, 6000);
        GameHarness.walkTo(GameHarness.tile(4), GameHarness.tile(6));
        GameHarness.until(() -> GameWorld.activeDialog != null, 3000);
        fight();
        assertTrue("the ending", GameHarness.until(() -> GameWorld.phase >= 8, 5000));
        assertEquals("the last boss counted", 2, Player3.getStat(23));
        for (int i = 0; i < 600 && GameWorld.phase < 13; i++) {
            GameHarness.key(-5);
        }
        assertTrue("the score breakdown", GameHarness.at(16));
        assertTrue(StatsPanel.title, StatsPanel.title.startsWith("总分："));
        int total = Integer.parseInt(StatsPanel.title.substring(3));
        assertTrue("the player's numbers", total > 0);
        Field counts = StatsPanel.class.getDeclaredField("rowCounts");
        counts.setAccessible(true);
        // rowCounts is private, so it is read by reflection; its row 4 holds stat 23.
        assertEquals("the breakdown's defeats (row 4, stat 23)", 2, ((int[]) counts.get(null))[4]);
        GameHarness.key("SOFT2");
        assertTrue(GameHarness.at(7));
        assertEquals("among the five best", total, GameData.bestScores[0]);
        byte[] header = SaveStore.readHeader();
        // The total is stored low byte first: 300 is 44 in header[1] and 1 in header[2], and 44 +
        // 256 = 300.
        assertEquals("kept in the save header", total, (header[1] & 0xFF) + (header[2] << 8));
    }
}
