/**
 * Posts message 0 through TextUtil, then passes 16777215 (0xFFFFFF) for both canvas colors.
 */
public final class Launcher {
   public static void showSplash() {
      TextUtil.postMessage(0, 0);
      App.gameCanvas.setColors(16777215, 16777215);
   }
}
