/*
 * Full-screen canvas base that reserves a bottom bar for soft-key labels. The constructor sets
 * static layout values that other screens read: bar height from the font line height, bar top at
 * 204 minus that height, and the centre of the area above it. setLabels picks label texts from
 * Strings.messages and setColors stores the colours; paintBar then draws both into the bar.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 软键标签管理：屏幕底部信息栏，显示左右软键标签。
 */
public abstract class SoftKeyCanvas extends Canvas {
    /** 信息栏高度 */
    private static int barHeight;
    /** 屏幕宽度 */
    public static int screenWidth;
    /** 信息栏Y坐标 */
    public static int barY;
    /** 屏幕中心X */
    public static int centerX;
    /** 信息栏以上区域中心Y */
    public static int centerY;
    private String leftLabel;
    private String rightLabel;
    private int textColor;
    private int barColor;

    public SoftKeyCanvas() {
        setFullScreenMode(true);
        barHeight = SpriteSheet.lineHeight + 3;
        screenWidth = getWidth();
        // The bar is anchored at y 204, not at the canvas height. E.g. lineHeight 12 gives
        // barHeight 15, barY 189 and centerY 94.
        barY = 204 - barHeight;
        centerX = screenWidth >> 1;
        centerY = barY >> 1;
    }

    public final void paintBar(SpriteSheet g) {
        // The font stays set on graphics after this method.
        Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.graphics.setFont(f);
        g.graphics.setClip(0, barY, screenWidth, barHeight);
        g.graphics.setColor(barColor);
        g.graphics.fillRect(0, barY, screenWidth, barHeight);
        g.graphics.setColor(textColor);
        if (leftLabel != null)
            g.graphics.drawString(leftLabel, 1, barY + 1, Graphics.TOP | Graphics.LEFT);
        if (rightLabel != null)
            g.graphics.drawString(rightLabel, screenWidth - f.stringWidth(rightLabel), barY + 1, Graphics.TOP | Graphics.LEFT);
        // Restores a clip reaching from the top to the bar's bottom, so later drawing is not
        // confined to the bar.
        g.graphics.setClip(0, 0, screenWidth, barY + barHeight);
    }

    public final void setLabels(int leftIdx, int rightIdx) {
        leftLabel = (leftIdx != 0) ? Strings.messages[leftIdx] : null;
        rightLabel = (rightIdx != 0) ? Strings.messages[rightIdx] : null;
    }

    protected final void setColors(int tColor, int bColor) {
        textColor = tColor;
        barColor = bColor;
    }
}
