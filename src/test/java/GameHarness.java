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

    private static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
    }
}
