/**
 * 帮助画面：多行滚动显示游戏说明文本。
 */
public final class HelpScreen {

    /** 进入帮助画面 */
    public static void showHelp() {
        // Resets the help page and wraps message 26 into TextUtil.lines. It labels the soft keys
        // (left 9, right 7) and sets white bar text on a black bar.
        HelpState.page = 0;
        TextUtil.lines = TextUtil.wrapMessage(26);
        TextUtil.postMessage(7, 9);
        App.gameCanvas.setColors(16777215, 0);
    }

    /** 帮助画面渲染，按 TextUtil.scrollY 偏移绘制可见行。 */
    public static void paintHelp(SpriteSheet s) {
        s.clearBlack();
        int barY = SoftKeyCanvas.barY;
        // 设置剪切区域为帮助区
        s.graphics.setClip(0, 0, SoftKeyCanvas.screenWidth, barY);
        for (int i = 0; i < TextUtil.lines.length; i++) {
            int y = 0 + i * SpriteSheet.lineHeight - TextUtil.scrollY;
            if (y > 0 - SpriteSheet.lineHeight && y < SoftKeyCanvas.barY)
                s.drawCenteredText(TextUtil.lines[i], y, 12040191);
        }
    }
}
