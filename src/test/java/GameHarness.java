import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet App in MicroEmulator without a window, for JUnit tests. Surefire gives each test
 * class its own JVM, so start() is called once per class (in @BeforeClass).
 */
public final class GameHarness {
    private static final Object LOCK = new Object();
    private static long painted;
    private static MutableImage screen;
    private static Canvas other;

    /**
     * Starts App the way the emulator's headless launcher does: memory RMS, App loaded by the
     * system class loader (so tests see its static fields), device profile device/device.xml.
     */
    public static synchronized void start() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() instanceof App) {
            return;
        }
        String root = new File(".").getCanonicalFile().toURI().toString();
        Headless.main(new String[] {"--classpath", root, "--appclassloader", "system",
            "--device", "device/device.xml", "App"});
        if (!(MIDletBridge.getCurrentMIDlet() instanceof App)) {
            throw new IllegalStateException("App did not start; see the emulator's log above");
        }
        DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(image -> {
            synchronized (LOCK) {
                screen = image;
                painted++;
                LOCK.notifyAll();
            }
        });
    }

    /** Raw key code through the emulator's display: press, one frame, release, one frame. */
    public static void key(int code) {
        org.microemu.DisplayAccess da = access().getDisplayAccess();
        da.keyPressed(code);
        frames(1);
        da.keyReleased(code);
        frames(1);
    }

    /** Raw key code held for n frames, then released. */
    public static void hold(int code, int n) {
        org.microemu.DisplayAccess da = access().getDisplayAccess();
        da.keyPressed(code);
        frames(n);
        da.keyReleased(code);
        frames(1);
    }

    /**
     * A button of the device profile by name (SOFT1, SOFT2, SELECT, UP, DOWN, LEFT, RIGHT, 0..9,
     * ASTERISK, POUND), pressed as a click on it in the emulator window: SOFT1 sends -21, SOFT2 -22.
     */
    public static void key(String button) {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getName().equals(button)) {
                im.buttonPressed(b, '\0');
                frames(1);
                im.buttonReleased(b, '\0');
                sleep(60); // the emulator delivers a button's release 50 ms late
                frames(1);
                return;
            }
        }
        throw new IllegalArgumentException("no button " + button);
    }

    /** Waits until the emulator has painted n more frames (each wait gives up after 2 s). */
    public static void frames(int n) {
        synchronized (LOCK) {
            for (long target = painted + n; painted < target;) {
                long before = painted;
                try {
                    LOCK.wait(2000); // the game paints at most every 100 ms
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                if (painted == before) {
                    return;
                }
            }
        }
    }

    /** Polls cond every 20 ms until it holds or timeoutMs passes; returns its last value. */
    public static boolean until(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An interruption: pauseApp as the emulator does when its window is minimized, and another
     * screen takes the display, so the game canvas gets hideNotify and isShown() turns false.
     */
    public static void hide() {
        access().pauseApp();
        if (other == null) {
            other = new Canvas() {
                protected void paint(Graphics g) {
                }
            };
        }
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(other);
        until(() -> !App.gameCanvas.isShown(), 2000);
    }

    /** Ends the interruption: startApp, then the game canvas is current again (showNotify). */
    public static void show() throws Exception {
        access().startApp();
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(App.gameCanvas);
        until(App.gameCanvas::isShown, 2000);
    }

    /** A copy of the last painted screen (176 x 220), or null before the first paint. */
    public static BufferedImage screenshot() {
        synchronized (LOCK) {
            if (screen == null) {
                return null;
            }
            Image img = ((J2SEMutableImage) screen).getImage();
            BufferedImage copy = new BufferedImage(img.getWidth(null), img.getHeight(null),
                BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(img, 0, 0, null);
            return copy;
        }
    }

    /** Waits for the screen state s and one more frame, so that its entry action has run. */
    public static boolean at(int s) {
        boolean reached = until(() -> MainGameCanvas.state == s, 20000);
        frames(1);
        return reached;
    }

    /** The centre of tile t. */
    public static int tile(int t) {
        return t * 32 + 16;
    }

    /**
     * From the main menu: new game, the story skipped with select, the intro cutscene skipped with
     * back; returns once the player stands in world 0 after the walk-in.
     */
    public static void newGame() throws Exception {
        start();
        until(() -> MainGameCanvas.state == 5, 20000);
        at(5);
        key("SOFT2");
        at(9);
        key("SOFT2");
        until(() -> GameWorld.phase >= 1, 10000);
        key("SOFT1");
        until(() -> GameWorld.worldType == 0 && !GameWorld.fadingIn && GameWorld.player != null
            && GameWorld.player.animIndex == 0, 20000);
    }

    /** Walks the player to (x, y), x first, with the arrow keys. */
    public static void walkTo(int x, int y) {
        for (int k = 0; k < 6; k++) {
            int dx = x - GameWorld.player.posX;
            if (Math.abs(dx) > 3) {
                hold(dx > 0 ? -4 : -3, Math.max(1, Math.abs(dx) / 4));
            }
            int dy = y - GameWorld.player.posY;
            if (Math.abs(dy) > 3) {
                hold(dy > 0 ? -2 : -1, Math.max(1, Math.abs(dy) / 4));
            }
            if (Math.abs(x - GameWorld.player.posX) <= 3 && Math.abs(y - GameWorld.player.posY) <= 3) {
                return;
            }
        }
    }

    /** Presses select until the open dialog closes. */
    public static void dialogOut() {
        for (int i = 0; i < 60 && GameWorld.activeDialog != null; i++) {
            key(-5);
        }
    }

    /** Stands left of the NPC at (x, y), faces it and presses '*'; returns the dialog's first line. */
    public static String talk(int x, int y) {
        walkTo(x - 28, y);
        hold(-4, 1);
        key(42);
        until(() -> GameWorld.activeDialog != null, 3000);
        return GameWorld.activeDialog == null ? null : GameWorld.activeDialog.lines[0];
    }

    /** Pause menu "退出" to the main menu, then its "继续". */
    public static void exitAndContinue() {
        key("SOFT1");
        key("SOFT1");
        for (int i = 0; i < 3; i++) {
            key(-2);
        }
        key("SOFT2");
        at(5);
        org.junit.Assert.assertEquals("继续", TextUtil.lines[0]);
        key("SOFT2");
        until(() -> MainGameCanvas.state == 6 && GameWorld.player != null, 3000);
        frames(1);
    }

    private static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
    }
}
