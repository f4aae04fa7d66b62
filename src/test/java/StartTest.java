/*
 * A spinning thread records each distinct MainGameCanvas.state from launch until the main menu
 * (5). The test then requires splash (2) before title (4), world 18 behind the menu and 新游戏 as the
 * first line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** JOBS 1: the host creates App; splash (2), title (4), then the main menu (5) over world 18. */
public class StartTest {
    @Test
    public void splashTitleThenMenuOverHomeWorld() throws Exception {
        List<Integer> seen = new ArrayList<Integer>();
        Thread watch = new Thread(() -> {
            while (MainGameCanvas.state != 5) {
                // Only changes are appended, so the list gives the order of states, though a state
                // that lasts only between two polls can be missed.
                if (seen.isEmpty() || seen.get(seen.size() - 1) != MainGameCanvas.state) {
                    seen.add(MainGameCanvas.state);
                }
                Thread.yield();
            }
        });
        watch.start();
        GameHarness.start();
        // join waits at most 20000; if state 5 never comes, the assertions report whatever was
        // seen.
        watch.join(20000);
        GameHarness.frames(2);
        assertTrue(seen.toString(), seen.indexOf(2) >= 0 && seen.indexOf(2) < seen.indexOf(4));
        assertEquals(5, MainGameCanvas.state);
        assertEquals(18, GameWorld.worldType);
        assertEquals("新游戏", TextUtil.lines[0]);
    }
}
