/**
 * 文本工具集：软键标签、对话框渲染、文本换行。
 */
public final class TextUtil {

    /** 设置底部软键标签 */
    public static void postMessage(int right, int left) {
        // setLabels takes (left, right), the reverse order.
        // Index 0 shows no label.
        App.gameCanvas.setLabels(left, right);
    }

    /** 按消息索引获取换行文本 */
    public static String[] wrapMessage(int msgIdx) {
        // Wraps to the screen width minus 10 px.
        return wrapToWidth(Strings.messages[msgIdx], SoftKeyCanvas.screenWidth - 10);
    }

    /** 将文本按最大宽度换行 */
    public static String[] wrapToWidth(String text, int maxWidth) {
        // 确保以换行符结尾
        if (text.charAt(text.length() - 1) != 10)
            text = new StringBuffer(String.valueOf(text)).append('\n').toString();
        // An empty text fails at charAt above. Otherwise the text now ends in '\n', so the loop
        // always emits the last line.
        java.util.Vector lines = new java.util.Vector();
        int lineStart = 0, lastSpace = 0;
        int len = text.length();
        char c;
        for (int i = 0; i < len; i++) {
            c = text.charAt(i);
            // Only spaces and newlines are break candidates; the text before each is measured from
            // lineStart.
            if (c == 32 || c == 10) {
                String segment = text.substring(lineStart, i);
                if (SpriteSheet.font.stringWidth(segment) > maxWidth) {
                    // Too wide with an earlier space on this line: the text up to that space is
                    // emitted. Setting i to the space lets the loop's i++ resume just after it.
                    if (lastSpace > lineStart) {
                        lines.addElement(text.substring(lineStart, lastSpace));
                        lineStart = lastSpace + 1;
                        i = lastSpace;
                    } else {
                        // No space to break at, so it steps back one character at a time until the
                        // prefix fits and splits mid-word there. The remainder becomes the next
                        // line.
                        int breakPt = i;
                        do {
                            breakPt--;
                        } while (SpriteSheet.font.stringWidth(text.substring(lineStart, breakPt)) > maxWidth);
                        lastSpace = breakPt;
                        lines.addElement(text.substring(lineStart, breakPt));
                        lineStart = breakPt;
                        i = breakPt;
                    }
                } else if (c == 10) {
                    // A newline that fits ends the line there, so consecutive newlines give empty
                    // strings.
                    lines.addElement(segment);
                    lineStart = i + 1;
                } else {
                    // A fitting space only records a possible break point.
                    lastSpace = i;
                }
            }
        }
        return toArray(lines);
    }

    /** 按消息索引获取分行文本 */
    public static String[] splitMessage(int msgIdx) {
        String text = Strings.messages[msgIdx];
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        int nl;
        // Only text ending in a newline is collected; a trailing part without one is dropped. A
        // newline at index 0 stops the loop at once, giving no lines.
        while ((nl = text.indexOf(10, start)) > 0) {
            lines.addElement(text.substring(start, nl));
            start = nl + 1;
        }
        return toArray(lines);
    }

    /** Vector转String[] */
    private static String[] toArray(java.util.Vector v) {
        int n = v.size();
        String[] arr = new String[n];
        for (int i = 0; i < n; i++)
            arr[i] = (String) v.elementAt(i);
        return arr;
    }

    /** 计算文本行的最大像素宽度 */
    public static int maxWidth(String[] texts) {
        // Returns 0 for an empty array.
        int maxW = 0;
        for (int i = texts.length - 1; i >= 0; i--) {
            int w = SpriteSheet.font.stringWidth(texts[i]);
            if (w > maxW)
                maxW = w;
        }
        return maxW;
    }

    // ========== 文本对话框渲染 ==========
    /** 多行文本对话框滚动偏移 */
    public static int scrollY;
    /** 多行文本框最大宽度 */
    public static int dialogWidth;
    /** 多行文本数组 */
    public static String[] lines;

    /** 绘制文本对话框（居中竖排，选中行高亮） */
    public static void drawDialog(SpriteSheet s, String[] txt, int active) {
        int totalH = txt.length * SpriteSheet.lineHeight;
        int topY;
        // Centres the block between y 70 and barY, and if it would spill past barY it is pinned to
        // end there. E.g. barY 189 with 4 lines of 12 px: 70 + (189-70-48)/2 = 105.
        if ((topY = 70 + (SoftKeyCanvas.barY - 70 - totalH) / 2) + totalH > SoftKeyCanvas.barY)
            topY = SoftKeyCanvas.barY - totalH;
        // dialogWidth is read here, not computed. The box extends 5 px beyond it on each side.
        int boxX = (SoftKeyCanvas.screenWidth - dialogWidth) / 2 - 5;
        int boxW = dialogWidth + 10;
        s.graphics.setColor(1584268);
        s.graphics.drawRect(boxX, topY, boxW, totalH + 4);
        s.graphics.setColor(5919058);
        s.graphics.fillRect(boxX + 1, topY + 1, boxW - 1, totalH + 3);
        // Rows start 2 px below the border's top. Only the row at index active gets the highlight
        // colour, so an out-of-range value highlights none.
        for (int i = 0; i < txt.length; i++)
            s.drawCenteredShadowText(txt[i], topY + i * SpriteSheet.lineHeight + 2, i == active ? 16776960 : 13027204);
    }
}
