import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    @Test
    public void reachesMainMenu() throws Exception {
        assertTrue("main menu (state 5) within 20 s, state is " + MainGameCanvas.state,
            GameHarness.until(() -> MainGameCanvas.state == 5, 20000));
    }
}
