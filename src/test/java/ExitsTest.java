/*
 * Walks a new game to the north exit, first without and then with a jiggy (stat 6), and through it
 * into world 1. It comes back to world 0 by a teleport pad and checks what world 0 kept: a
 * collected note, and an NPC's reward once given, after a drop has been left and the world
 * reloaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** JOBS 10: exits gated by stat 6, the world's name, teleport pads, and what a world keeps. */
public class ExitsTest {
    /**
     * Waits up to 6 s for world w to be loaded, with a player, in state 6.
     */
    static boolean toWorld(int w) {
        boolean reached = GameHarness.until(() -> GameWorld.worldType == w && MainGameCanvas.state == 6 && GameWorld.player != null, 6000);
        // The test thread can look in while the world is still loading; one whole frame ends it.
        GameHarness.frames(1);
        return reached;
    }

    @Test
    public void exitsPadsAndWhatWorldsKeep() throws Exception {
        GameHarness.newGame();
        GameHarness.walkTo(GameHarness.tile(3), GameHarness.tile(13));
        assertEquals("a note collected", 1, Player3.getStat(3));
        GameHarness.walkTo(GameHarness.tile(3), GameHarness.tile(11));
        GameHarness.walkTo(GameHarness.tile(20), GameHarness.tile(10));
        GameHarness.walkTo(GameHarness.tile(21), GameHarness.tile(2));
        GameHarness.walkTo(GameHarness.tile(21) + 16, GameHarness.tile(1));
        GameHarness.hold(-1, 16);
        // Holding up at the exit without stat 6 leaves the player in world 0.
        assertEquals("the north exit wants a jiggy", 0, GameWorld.worldType);
        GameHarness.walkTo(GameHarness.tile(20), GameHarness.tile(8));
        assertEquals(1, Player3.getStat(6));
        GameHarness.walkTo(GameHarness.tile(20), GameHarness.tile(2));
        GameHarness.walkTo(GameHarness.tile(21) + 16, GameHarness.tile(1));
        GameHarness.hold(-1, 16);
        assertTrue("through it to world 1", toWorld(1));
        // tile(6) is 208, the x of world 1's entry point.
        assertEquals("at its entry point", GameHarness.tile(6), GameWorld.player.posX);
        // Fewer than 16 ticks after arrival, the name of world 1 is message 31 + 1.
        assertTrue("with its name", GameWorld.tickCount < 16 && Strings.messages[31 + 1].length() > 0);
        Player3.setStat(7, 1);
        // A boss with both bits of flags 6 counts as gone, and a gone boss opens the exits.
        GameWorld.boss.flags |= 6;
        GameHarness.walkTo(GameHarness.tile(1), GameHarness.tile(9));
        GameHarness.walkTo(GameHarness.tile(1), GameHarness.tile(10));
        GameHarness.frames(2);
        GameHarness.key(42);
        assertTrue("the pad takes the player to world 0", toWorld(0));
        assertEquals(1, Player3.getStat(3));
        GameHarness.walkTo(GameHarness.tile(23), GameHarness.tile(10));
        GameHarness.walkTo(GameHarness.tile(5), GameHarness.tile(11));
        GameHarness.walkTo(GameHarness.tile(4), GameHarness.tile(13));
        // The note at tile(4), tile(13) raises stat 3 to 2, so the note taken before the trip was
        // not put back.
        assertEquals("the collected note stays collected", 2, Player3.getStat(3));
        GameHarness.walkTo(GameHarness.tile(2), GameHarness.tile(13));
        GameHarness.walkTo(GameHarness.tile(7), GameHarness.tile(13));
        GameHarness.walkTo(GameHarness.tile(4), GameHarness.tile(11));
        GameHarness.talk(GameHarness.tile(6), GameHarness.tile(10));
        GameHarness.dialogOut();
        // A drop has no save slot of its own: leaving the world must not write it over the NPC's.
        for (int i = 0; i < 40; i++) {
            Player3.stats[2] = 30;
            Player3.setStat(1, 30);
            if (EnemiesTest.defeat(5) && dropLeft()) {
                break;
            }
            GameHarness.exitAndContinue();
        }
        assertTrue("a drop was left", dropLeft());
        GameHarness.exitAndContinue();
        GameHarness.walkTo(GameWorld.player.posX, GameHarness.tile(10));
        GameHarness.walkTo(GameHarness.tile(5), GameHarness.tile(11));
        assertEquals("the NPC keeps its reward given", "班卓,带40个音符回来.",
            GameHarness.talk(GameHarness.tile(6), GameHarness.tile(10)));
    }

    /**
     * A drop is any actor of kind 25 to 28 with flag 0x80 set.
     */
    static boolean dropLeft() {
        for (Object a : GameWorld.entities.toArray()) {
            if ((((Actor) a).flags & 0x80) != 0 && ((Actor) a).type.kind >= 25 && ((Actor) a).type.kind <= 28) {
                return true;
            }
        }
        return false;
    }
}
