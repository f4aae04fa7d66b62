import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public final class App extends MIDlet {
    public static App instance;
    private static Display display;
    public static MainGameCanvas gameCanvas;

    static String smsChannel;
    static String smsGameId;
    static String smsNumber;
    private static String smsFallbackNumber;

    @Override
    public final void startApp() {
    }

    @Override
    public final void pauseApp() {
        notifyPaused();
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        // Sound is stopped before the canvas shuts down.
        SoundPlayer.stopPlayer();
        MainGameCanvas.shutdown();
    }

    /**
     * Reads the SMS settings from application properties and uses defaults when a property is
     * absent or empty.
     */
    public App() {
        smsChannel = getAppProperty("SMS-Channel");
        smsGameId = getAppProperty("SMS-GameId");
        if (smsChannel == null || smsChannel.length() <= 0) {
            smsChannel = "99E";
        }
        if (smsGameId == null || smsGameId.length() <= 0) {
            smsGameId = "GAME_ID_PLACEHOLDER";
        }
        // No property is read for the two numbers, so the defaults below apply unless the fields
        // were already set.
        if (smsNumber == null || smsNumber.length() <= 0) {
            smsNumber = "10600000000";
        }
        if (smsFallbackNumber == null || smsFallbackNumber.length() <= 0) {
            smsFallbackNumber = "10600000000";
        }
        instance = this;
        display = Display.getDisplay(this);
        SpriteSheet.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        SpriteSheet.lineHeight = SpriteSheet.font.getHeight();
        SpriteSheet.lineHeight -= 1;
        App.gameCanvas = new MainGameCanvas();
        display.setCurrent(App.gameCanvas);
    }
}
