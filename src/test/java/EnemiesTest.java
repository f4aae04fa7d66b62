import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * JOBS 8: enemies move (the trap steers), hurt on contact, fall to attacks (puff, stat 23); the
 * thief and the eggs.
 */
public class EnemiesTest {
    static Actor find(int type) {
        for (Object a : GameWorld.entities.toArray()) {
            if (((Actor) a).type.kind == type && (((Actor) a).flags & 0x80000002) == 0) {
                return (Actor) a;
            }
        }
        return null;
    }

    /** Walks up beside the enemy and attacks it until stat 23 counts it; true if a puff is left. */
    static boolean defeat(int type) {
        int defeated = Player3.getStat(23);
        for (int i = 0; i < 60 && Player3.getStat(23) == defeated; i++) {
            Actor e = find(type);
            if (e == null) {
                continue;
            }
            int side = e.posX > GameWorld.player.posX ? 1 : -1;
            GameHarness.walkTo(e.posX - side * 22, e.posY);
            GameHarness.hold(side > 0 ? -4 : -3, 1);
            GameHarness.key(42);
            if (GameHarness.until(() -> Player3.getStat(23) > defeated, 500)) {
                return find(47) != null;
            }
        }
        return false;
    }

    @Test
    public void enemiesMoveHurtAndFallThiefStealsAndEats() throws Exception {
        GameHarness.newGame();
        Player3.stats[2] = 30;
        Player3.setStat(1, 30);
        GameHarness.walkTo(GameHarness.tile(18), GameHarness.tile(11));
        // The trap (53) sets off along its row as it comes into view and steers at a player
        // standing ahead of it, a little off its line.
        GameHarness.walkTo(GameHarness.tile(20), GameHarness.tile(12) + 16);
        GameHarness.walkTo(GameHarness.tile(22), GameHarness.tile(12) + 16);
        assertTrue("the trap bends toward the player", GameHarness.until(() -> {
            Actor trap = find(53);
            return trap != null && trap.moveY < 0;
        }, 3000));
        GameHarness.until(() -> find(53) == null, 3000);
        Player3.setStat(1, 30);
        Actor patrol = find(5);
        int x = patrol.posX;
        GameHarness.frames(10);
        assertTrue("the patrol walks its route", patrol.posX != x);
        for (int i = 0; i < 20 && Player3.getStat(1) == 30; i++) {
            GameHarness.walkTo(patrol.posX, patrol.posY - 30);
            GameHarness.hold(-2, 6);
        }
        assertTrue("contact costs health", Player3.getStat(1) < 30);
        assertTrue("attacked until defeated, a puff is left", defeat(5));
        GameHarness.walkTo(GameHarness.tile(17), GameHarness.tile(11));
        GameHarness.walkTo(GameHarness.tile(15), GameHarness.tile(9));
        java.util.Vector<Actor> dropped = new java.util.Vector<Actor>();
        for (int i = 0; i < 60 && Player3.getStat(13) > 0; i++) {
            Actor thief = find(17);
            // From above, so that the eggs land in the upper half of its walk, in view.
            GameHarness.walkTo(thief.posX, thief.posY - 14);
            GameHarness.hold(-2, 2);
            // Every egg knocked out is watched: one that lands out of view is gone for good.
            for (Object egg : GameWorld.entities.toArray()) {
                if (((Actor) egg).type.kind == 54 && !dropped.contains(egg)) {
                    dropped.add((Actor) egg);
                }
            }
        }
        assertTrue("the thief knocks eggs out", Player3.getStat(13) == 0 && !dropped.isEmpty());
        // Waits below its walk: eggs knocked from above land mostly in its lower half, in view.
        GameHarness.walkTo(GameHarness.tile(17), GameHarness.tile(12));
        int held = Player3.getStat(13);
        assertTrue("and eats them", GameHarness.until(() -> {
            for (Actor egg : dropped) {
                if ((egg.flags & 0x80000000) != 0) {
                    return Player3.getStat(13) == held;
                }
            }
            return false;
        }, 150000));
    }
}
