/**
 * Posts TextUtil message 0 with argument 0 and sets both game-canvas colors to 0xFFFFFF.
 */
public final class DisplayReset {
    public static void resetDisplay() {
        TextUtil.postMessage(0, 0);
        App.gameCanvas.setColors(16777215, 16777215);
    }
}
