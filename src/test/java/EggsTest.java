/*
 * In a new game, picks up fire eggs and enters egg mode with '0'. It fires a normal egg and then a
 * fire egg with '*', and switches egg kinds with '7' and '1'. It checks that the fire egg burns
 * away a block of kind 45.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** JOBS 9: egg mode, '*' fires the chosen egg, 1/7 choose, fire eggs burn the blocks 44/45. */
public class EggsTest {
    @Test
    public void eggModeFiresChoosesAndFireBurnsBlocks() throws Exception {
        GameHarness.newGame();
        GameHarness.walkTo(GameHarness.tile(17), GameHarness.tile(6));
        GameHarness.walkTo(GameHarness.tile(17), GameHarness.tile(4));
        GameHarness.dialogOut();
        assertEquals("fire eggs collected", 5, Player3.getStat(15));
        GameHarness.walkTo(GameHarness.tile(21), GameHarness.tile(3));
        GameHarness.key(48);
        assertEquals("egg mode", 12, GameWorld.player.animIndex);
        // Holding right for one frame faces the player right before the shot.
        GameHarness.hold(-4, 1);
        GameHarness.key(42);
        assertEquals("a normal egg fired", 9, Player3.getStat(13));
        // '7' moves the selection past the ice eggs' slot, which the player has none of, to slot
        // 15.
        GameHarness.key(55);
        assertEquals("7 skips the ice eggs the player lacks", 15, Player3.selectedSlot);
        GameHarness.frames(3);
        GameHarness.key(42);
        assertEquals(4, Player3.getStat(15));
        Actor block = null;
        // If there are several actors of kind 45, the last one in the entity list is the one kept.
        for (Object a : GameWorld.entities.toArray()) {
            block = ((Actor) a).type.kind == 45 ? (Actor) a : block;
        }
        Actor burnt = block;
        assertTrue("the block is burnt away", GameHarness.until(() -> (burnt.flags & 6) == 6, 2000));
        GameHarness.key(49);
        assertEquals("1 goes back to normal eggs", 13, Player3.selectedSlot);
        GameHarness.until(() -> GameWorld.player.animIndex == 12, 1000);
        // '0' is pressed only after animation 12 is back, and it takes the player out of egg mode
        // to animation 0.
        GameHarness.key(48);
        assertEquals(0, GameWorld.player.animIndex);
    }
}
