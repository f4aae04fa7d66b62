/*
 * Runs world and rule checks against one started game that every test shares, each test reaching
 * its state through helpers. toMenu backs out to the main menu, menu picks an entry, newGame plays
 * through story and intro into world 0, and play reuses a game already idle there. Direct calls
 * into GameWorld and Player3 run inside lock, between frames.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;

public class WorldRulesTest {
    /**
     * The surface value the wall cells report.
     */
    static final int MAX = Integer.MAX_VALUE;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        wait(() -> MainGameCanvas.state == 5);
    }

    static void wait(BooleanSupplier c) {
        // Fails after a limit of 30000, then lets two more frames run before the caller goes on.
        assertTrue(GameHarness.until(c, 30000));
        GameHarness.frames(2);
    }

    /** Runs r between two game frames (the frame update holds the canvas lock). */
    static void lock(Runnable r) {
        synchronized (App.gameCanvas) {
            r.run();
        }
    }

    /**
     * Idle in play: state 6, phase 0, no fade, no dialog and a player in animation 0, so key input
     * moves the player.
     */
    static boolean ready() {
        return MainGameCanvas.state == 6 && GameWorld.phase == 0 && !GameWorld.fadingIn
            && GameWorld.activeDialog == null && GameWorld.player != null && GameWorld.player.animIndex == 0;
    }

    static void toMenu() {
        // Takes at most 20 steps, each chosen by the state. In 13 and 15 it takes the bottom entry
        // with three downs and the right soft key. In 19 it waits five frames, in 16 it presses
        // the right soft key, and anywhere else the left one.
        for (int i = 0; i < 20 && MainGameCanvas.state != 5; i++) {
            int s = MainGameCanvas.state;
            if (s == 13 || s == 15) {
                for (int k = 0; k < 3; k++) GameHarness.key(-2);
                GameHarness.key("SOFT2");
            } else if (s == 19) {
                GameHarness.frames(5);
            } else {
                GameHarness.key(s == 16 ? "SOFT2" : "SOFT1");
            }
            GameHarness.frames(2);
        }
        wait(() -> MainGameCanvas.state == 5);
    }

    /** Main menu entry: 0 continue, 1 new game, 2 scores. */
    static void menu(int choice) {
        toMenu();
        // Five ups put the cursor on the top entry wherever it was.
        for (int k = 0; k < 5; k++) GameHarness.key(-1);
        // With no saved game there is no continue entry, so counting starts at 1 and choice keeps
        // naming the same entry.
        for (int k = HelpState.hasSavedGame ? 0 : 1; k < choice; k++) GameHarness.key(-2);
        GameHarness.key("SOFT2");
    }

    static void newGame() {
        menu(1);
        wait(() -> MainGameCanvas.state == 9);
        GameHarness.key("SOFT2");
        wait(() -> MainGameCanvas.state == 6 && GameWorld.phase == 1);
        // The left soft key is pressed during intro phase 1, and the game must still end idle in
        // world 0.
        GameHarness.key("SOFT1");
        wait(() -> GameWorld.worldType == 0 && ready());
    }

    static void surfaces(int[] box, int min, int max) {
        // Boxes hold the pixel x and y in slots 0 and 1 and the width and height in slots 3 and 4,
        // with 32-pixel cells: cell (9, 3) starts at 288, 96.
        GameWorld.computeSurfaces(box);
        assertEquals(min, GameWorld.minSurface);
        assertEquals(max, GameWorld.maxSurface);
    }

    @Test
    public void terrainHeightsAndWallStopsPlayer() {
        newGame();
        lock(() -> {
            surfaces(new int[] {0, 384, 0, 32, 32, 0}, MAX, MAX); // wall cell (0,12)
            surfaces(new int[] {288, 96, 0, 32, 32, 0}, 120, 120); // raised block (9,3)
            // At 64 wide the box covers two cells, so min and max take floor 0 and block 120.
            surfaces(new int[] {240, 96, 0, 64, 32, 0}, 0, 120); // floor (7,3) to block
            int[] top = {676, -20, 0, 20, 10, 0}; // above the north gap: clamped onto floor (21,0)
            surfaces(top, 0, 0);
            assertEquals(0, top[1]);
            int[] out = {896, 512, 0, 10, 10, 0}; // past the corner: moved back onto wall (27,15)
            surfaces(out, MAX, MAX);
            // The box is moved back until its right edge is x 895, the last pixel of column 27,
            // and its width is cut to 1.
            assertEquals(895, out[0]);
            assertEquals(1, out[3]);
            GameWorld.computeSurfaces(new int[] {448, 416, 0, 32, 32, 0}); // hazard (14,13)
            // The hazard cell gives 96 | 31, which is 127.
            assertEquals(96 | 31, GameWorld.bestSurface);
            GameWorld.computeSurfaces(new int[] {400, 416, 0, 32, 32, 0}); // half on floor: floor ranks higher
            assertEquals(0, GameWorld.bestSurface);
        });
        GameHarness.hold(-3, 30);
        // Wall column 0 covers x 0 to 31, so the player's left bound stops at 32.
        assertEquals(32, GameWorld.player.bounds[0]); // against wall column 0, not the map edge
    }

    @Test
    public void northExitOpensAtStat6() {
        newGame();
        GameHarness.walkTo(112, 380);
        GameHarness.walkTo(624, 380);
        GameHarness.walkTo(624, 48);
        GameHarness.walkTo(704, 48); // below the north gap, tiles 21-22
        GameHarness.hold(-1, 12);
        // With stat 6 at 0 the gap stays shut: still world 0, stopped at y 0.
        assertEquals(0, GameWorld.worldType);
        assertEquals(0, GameWorld.player.bounds[1]);
        // Stat 6 is set under lock; three more frames holding up then carry the player into world
        // 1.
        lock(() -> Player3.setStat(6, 1));
        GameHarness.hold(-1, 3);
        wait(() -> GameWorld.worldType == 1 && ready());
    }

    static int noteFlags() {
        // Walks the entity list under the canvas lock and returns bits 2 and 4 (mask 6) of the
        // kind 22 actor that started at (112, 432).
        synchronized (App.gameCanvas) {
            for (Object o : GameWorld.entities) {
                Actor a = (Actor) o;
                if (a.type.kind == 22 && a.originX == 112 && a.originY == 432) return a.flags & 6;
            }
        }
        throw new AssertionError("no note at tile 3,13");
    }

    @Test
    public void collectedNoteSurvivesSaveAndContinue() {
        newGame();
        assertEquals(0, noteFlags());
        GameHarness.walkTo(112, 420); // onto the note at tile (3,13)
        assertEquals(1, Player3.stats[3]);
        // The note now counts 1 in stat 3 and has both flag bits set.
        assertEquals(6, noteFlags());
        // toMenu leaves play through the shop (18) and the pause menu's last entry, which saves as
        // PauseMenuTest shows; continue must then reload the same note state.
        menu(0);
        wait(() -> GameWorld.worldType == 0 && ready());
        assertEquals(1, Player3.stats[3]);
        assertEquals(6, noteFlags());
    }

    @Test
    public void setStatCapsAndZeroHealth() {
        toMenu();
        lock(() -> {
            short[] s = Player3.stats;
            // Stat 2 at 6 caps stat 1 at 6, so 9 becomes 6, and stats[0] mirrors both as 6 << 8 |
            // 6 = 1542.
            Player3.setStat(2, 6);
            Player3.setStat(1, 9);
            assertEquals(6, s[1]);
            assertEquals(6 << 8 | 6, s[0]);
            // Each stat has its own cap: 25 for stat 14, 500 for stat 3 and 10 for stat 5.
            Player3.setStat(14, 26);
            Player3.setStat(3, 501);
            Player3.setStat(5, 11);
            assertEquals(25, s[14]);
            assertEquals(500, s[3]);
            assertEquals(10, s[5]);
            // pendingFlag is cleared first, so the 1 seen afterwards comes from zero health;
            // stats[0] keeps its high byte while the low byte drops to 0.
            StateController.pendingFlag = 0;
            Player3.setStat(1, 0);
            assertEquals(1, StateController.pendingFlag);
            assertEquals(6 << 8, s[0]);
            StateController.pendingFlag = 0;
            // Health is restored so the shared game does not carry zero health into later tests.
            Player3.setStat(1, 6);
        });
    }

    static void play() {
        // A fresh game starts only when the shared one is not idle in world 0.
        if (!ready() || GameWorld.worldType != 0) newGame();
    }

    /**
     * Pays for a purchase by hand: while the request screen shows, pending is cleared and ready
     * set under lock, and play (6) must come back.
     */
    static void buyPaid(int key) {
        GameHarness.key(key);
        wait(() -> MainGameCanvas.state == 19);
        lock(() -> {
            RequestTask.pending = false;
            RequestTask.ready = true;
        });
        wait(() -> MainGameCanvas.state == 6);
    }

    @Test
    public void shopRefusedReturnsToShopPaidGrants() {
        play();
        GameHarness.key("SOFT1");
        wait(() -> MainGameCanvas.state == 18);
        // '1' (49) unpaid raises request kind 1 and returns to the shop (18).
        GameHarness.key(49);
        wait(() -> MainGameCanvas.state == 19);
        assertEquals(1, RequestTask.kind);
        wait(() -> MainGameCanvas.state != 19);
        assertEquals(18, MainGameCanvas.state);
        // Health goes to 1 first, so the paid '1' is seen refilling stat 1 to stat 2.
        lock(() -> Player3.setStat(1, 1));
        buyPaid(49);
        assertEquals(Player3.stats[2], Player3.stats[1]);
        int notes = Player3.stats[3];
        GameHarness.key("SOFT1");
        wait(() -> MainGameCanvas.state == 18);
        // A paid '6' (54) adds 100 to stat 3.
        buyPaid(54);
        assertEquals(notes + 100, Player3.stats[3]);
    }

    @Test
    public void lockedWorldRefusedGoesToWorld1Entry8() {
        newGame();
        // Goes up column x 48 to y 224, then left into world 0's west exit.
        GameHarness.walkTo(48, 348);
        GameHarness.walkTo(48, 224);
        GameHarness.hold(-3, 20); // west exit to the locked world 8
        assertEquals(5, RequestTask.kind);
        wait(() -> MainGameCanvas.state == 6 && GameWorld.worldType == 1);
        assertEquals(8, GameWorld.state.buffer[1]);
        // Entry 8 of world 1 is (112, 304), the values LockedWorldTest gets from tile(3) and
        // tile(9).
        assertEquals(112, GameWorld.player.posX);
        assertEquals(304, GameWorld.player.posY);
    }

    @Test
    public void scoreUploadRefusedShowsScores() {
        // Scores raise request kind 6, and once it is refused the score table (7) shows.
        menu(2);
        wait(() -> MainGameCanvas.state == 19);
        assertEquals(6, RequestTask.kind);
        wait(() -> MainGameCanvas.state != 19);
        assertEquals(7, MainGameCanvas.state);
    }

    @Test
    public void deathOffersReviveThenScoreUploadThenEnds() {
        play();
        // Zero health first raises request kind 7 on screen 19; when that passes, kind 6 becomes
        // active on the same screen.
        lock(() -> Player3.setStat(1, 0));
        wait(() -> MainGameCanvas.state == 19);
        assertEquals(7, RequestTask.kind);
        wait(() -> RequestTask.kind == 6 && RequestTask.active);
        assertEquals(19, MainGameCanvas.state);
        GameHarness.key(-5); // send: the gateway refuses
        wait(() -> MainGameCanvas.state != 19);
        // The refused upload ends the run in state 15 with GameWorld no longer initialized.
        assertEquals(15, MainGameCanvas.state);
        assertFalse(GameWorld.initialized);
    }
}
