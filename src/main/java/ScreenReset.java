public final class ScreenReset {
    /**
     * Posts message 0, then sets the canvas colour to white (0xFFFFFF).
     */
    public static void resetScreen() {
        TextUtil.postMessage(0, 0);
        App.gameCanvas.setColors(0xFFFFFF, 0);
    }
}
