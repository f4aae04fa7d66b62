/*
 * Plays one new game and checks each move through key input: walking right, turning left, jumping
 * with '5' (53) and the backpack attack with '*' (42). It then checks the roll from right plus
 * '*', climbing once skill 10 is set, resting at height 120, falling off and gliding. It ends by
 * checking that Player3.conditions uses every listed condition number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** JOBS 4: walking, jumping, the backpack attack, the roll, climbing and gliding, by the rules. */
public class MoveTest {
    /**
     * Waits for the player's animation to become anim, passing frames * 100 as until's limit.
     */
    static boolean saw(int anim, int frames) {
        return GameHarness.until(() -> GameWorld.player.animIndex == anim, frames * 100);
    }

    @Test
    public void movesAsTheRuleTablesAllow() throws Exception {
        GameHarness.newGame();
        Player3 p = GameWorld.player;
        int x = p.posX;
        GameHarness.hold(-4, 4);
        assertTrue("right", p.posX > x);
        GameHarness.hold(-2, 2);
        GameHarness.hold(-3, 2);
        assertEquals("faces left", 3, p.facing);
        GameHarness.key(53);
        assertTrue("jump", GameHarness.until(() -> p.posZ > 0, 1000));
        GameHarness.until(() -> p.animIndex == 0, 3000);
        GameHarness.key(42);
        assertTrue("backpack attack", saw(4, 3));
        GameHarness.until(() -> p.animIndex == 0, 3000);
        // The roll needs right and '*' down together, which key and hold cannot give, so presses
        // go straight to the emulator's DisplayAccess and both are released afterwards.
        org.microemu.DisplayAccess keys = org.microemu.MIDletBridge.getMIDletAccess(org.microemu.MIDletBridge
            .getCurrentMIDlet()).getDisplayAccess();
        keys.keyPressed(-4);
        GameHarness.frames(3);
        keys.keyPressed(42);
        assertTrue("roll", saw(5, 3));
        keys.keyReleased(42);
        keys.keyReleased(-4);
        // Climbing is taught: here it is unlocked as the NPC's dialog does.
        p.skills[10] = 1;
        GameHarness.walkTo(GameHarness.tile(9), GameHarness.tile(6));
        GameHarness.hold(-1, 12);
        assertTrue("climbs", saw(10, 5) || p.posZ > 0);
        GameHarness.hold(-1, 40);
        // Height 120 is also the top that computeSurfaces reports for the raised block in
        // WorldRulesTest.
        assertEquals("on the platform", 120, p.posZ);
        GameHarness.hold(-1, 18);
        assertTrue("falls off the edge", GameHarness.until(() -> p.animIndex == 1, 2000));
        GameHarness.key(53);
        assertTrue("glides", saw(6, 3));
        // Marks each condition used by a rule; 7 and 8 are left out of the required list, and any
        // condition of 20 or more would throw here.
        int[] used = new int[20];
        for (byte c : Player3.conditions) {
            used[c] = 1;
        }
        for (int c : new int[] {0, 1, 2, 3, 4, 5, 6, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19}) {
            assertEquals("condition " + c + " has a rule", 1, used[c]);
        }
    }
}
