/*
 * Builds and draws a score breakdown of ten rows, most of them a player stat times a per-row
 * multiplier. initRows must run first: it reads resource 313 into rowSpec, four ints per row (icon
 * frame, stat index, multiplier, row height), and sums the row heights. computeTotal fills
 * rowCounts and rowTotals from the player and returns their sum. paintBreakdown draws those
 * values, shifted by scrollOffset, into an off-screen buffer, then blits it clipped to the content
 * box.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 统计详情面板：显示玩家各项数值明细，支持滚动。
 * 10个计算行 + 标题区域，可滚动查看。
 */
public final class StatsPanel {

    // ========== 计算行布局 (4个值/行) ==========
    private static int[] rowSpec;     // [frameIdx, statIdx, multiplier, rowH]
    /**
     * Both arrays are indexed by row 0..9. A total is count times multiplier, except row 8, whose
     * total is time-based.
     */
    private static int[] rowCounts;   // 运行时统计值
    private static int[] rowTotals;   // 运行时乘积值

    // ========== 滚动状态 ==========
    static String title;
    static boolean scrollable;
    static int viewHeight;         // 可视区高度
    static int startY;
    static int contentHeight;      // 内容总高度
    static int totalsY;
    static int totalsHeight;
    static int scrollOffset;
    static int totalHeight;        // 计算行总高度

    static SpriteSheet buffer;

    // ========== 初始化 ==========

    public static void initRows() {
        rowSpec = new int[40];
        rowCounts = new int[10];
        rowTotals = new int[10];
        ByteStream ps = new ByteStream(ResourceCache.take(313));
        for (int i = 0; i < 10; i++) {
            int b = i << 2;
            rowSpec[b] = ps.readByte();
            rowSpec[b + 1] = ps.readByte();
            // Frame and stat index are read as bytes, the multiplier as a short.
            rowSpec[b + 2] = ps.readShort();
            {
                // Row 7 uses sprite 15 and the others sprite 10. Row 8 is text only, so its height
                // ignores any icon. E.g. lineHeight 12 with a 16 px frame gives 18; row 8 gives
                // 14.
                int spriteIdx = i == 7 ? 15 : 10, spriteType = 0;
                // 行高 = max(字体高, 第8行无图标?0:sprite高度) + 2
                rowSpec[b + 3] = Math.max(SpriteSheet.lineHeight,
                        i == 8 ? 0 : SpriteCache.getSprite(spriteIdx, spriteType).frameHeight(rowSpec[b])) + 2;
            }
            totalHeight += rowSpec[b + 3];
        }
    }

    // ========== 渲染 ==========

    /**
     * 绘制详情面板到缓冲区并blit到sheet。
     */
    public static void paintBreakdown(SpriteSheet sheet) {
        // Resets the clip to the whole sheet so an earlier clip cannot cut off the background.
        sheet.graphics.setClip(0, 0, sheet.width, sheet.height);

        // 背景
        sheet.graphics.setColor(16771674);
        sheet.graphics.fillRect(0, 0, SoftKeyCanvas.screenWidth, SoftKeyCanvas.barY);

        // 标题
        sheet.drawSheet(SpriteCache.getSprite(5, 0), SoftKeyCanvas.centerX, 4, Graphics.HCENTER | Graphics.TOP);

        // 滚动箭头
        if (scrollable) {
            // scrollOffset runs from 0 down to contentHeight - totalHeight, which is negative when
            // rows overflow. The up arrow shows once scrolled below the top; the down arrow shows
            // while rows remain below.
            if (scrollOffset < 0)
                sheet.drawUpArrow(SoftKeyCanvas.screenWidth - 9, viewHeight / 2 - 5, 0);
            if (scrollOffset > contentHeight - totalHeight)
                sheet.drawDownArrow(SoftKeyCanvas.screenWidth - 9, viewHeight / 2 + 5, 0);
        }

        // 内容和总计框
        int pad = 4;
        sheet.drawFrameBorder(pad, startY - 2, SoftKeyCanvas.screenWidth - pad * 2, contentHeight + 4);
        sheet.drawFrameBorder(pad, totalsY - 2, SoftKeyCanvas.screenWidth - pad * 2, totalsHeight + 4);

        // 渐变底色（内容区画到缓冲区）
        buffer.drawGradientBar(pad + 2, startY, SoftKeyCanvas.screenWidth - pad * 2 - 4, contentHeight, true, true, 22911, 41183);
        // The content gradient goes into the buffer, so the scrolled rows draw over it there. The
        // totals gradient goes straight onto the sheet.
        sheet.drawGradientBar(pad + 2, totalsY, SoftKeyCanvas.screenWidth - pad * 2 - 4, totalsHeight, true, true, 22911, 41183);

        // 总计文字
        sheet.drawCenteredText(title, totalsY + 1, 0);

        // ========== 绘制每行 ==========
        int ry = startY + scrollOffset;
        // Rows stack from startY plus scrollOffset, each advancing by its stored height. Rows
        // outside the box are still drawn and are cut by the clip at the blit.
        for (int i = 0; i < 10; i++) {
            int rh = rowSpec[(i << 2) + 3];
            // Row 8 shows message 30 followed by its time score, instead of count, icon and total.
            if (i == 8) {
                // 第8行: 仅显示文字
                buffer.drawCenteredText(buildLabel(30, rowTotals[i]), ry, 0);
            } else {
                // 带图标的行: "计数 x 图标 = 总计"
                int spriteIdx = (i == 7 ? 15 : 10);
                SpriteSheet sp = SpriteCache.getSprite(spriteIdx, 0);
                int frameIdx = rowSpec[i << 2];
                String cntStr = new StringBuffer().append(rowCounts[i]).append("x").toString();
                String totalStr = new StringBuffer(" = ").append(rowTotals[i]).toString();
                int cntW = SpriteSheet.font.stringWidth(cntStr);
                int iconW = sp.frameWidth(frameIdx);
                int totalW = SpriteSheet.font.stringWidth(totalStr);
                int totalLineW = cntW + iconW + totalW;
                // Count, icon and total are centred as one group. E.g. widths 18+16+30=64 on a 176
                // px screen start at 88-32=56.
                int drawX = SoftKeyCanvas.screenWidth / 2 - totalLineW / 2;
                // Text and icon are each centred vertically in the row. The frame offsets then
                // shift the icon to its drawing origin.
                int textY = ry + rh / 2 - SpriteSheet.lineHeight / 2;
                int iconY = ry + rh / 2 - sp.frameHeight(frameIdx) / 2;
                buffer.drawTextAt(cntStr, drawX, textY, 0);
                buffer.drawFrame(sp, drawX + cntW + sp.frameOffsetX(frameIdx),
                        iconY + sp.frameOffsetY(frameIdx), frameIdx, 0);
                buffer.drawTextAt(totalStr, drawX + cntW + iconW, textY, 0);
            }
            ry += rh;
        }

        // 设置剪切区域并blit缓冲区
        sheet.setClipRect(pad + 2, startY, SoftKeyCanvas.screenWidth - pad * 2 - 4, contentHeight);
        // Only the part of the buffer inside the content box shows, because of the clip set just
        // before.
        sheet.graphics.drawImage(buffer.image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // ========== 数值计算 ==========

    /**
     * 从Player3读取各stat，乘法计算得到各行的值和总和。
     */
    public static int computeTotal() {
        // rowSpec must be loaded, since stat indices and multipliers come from it.
        Player3 p = GameWorld.player;
        int i;
        for (i = 0; i < 10; i++)
            rowCounts[i] = p.getStat(rowSpec[(i << 2) + 1]);
        // 第3行为 stat 8..12 之和
        rowCounts[3] = p.getStat(8) + p.getStat(9) + p.getStat(10) + p.getStat(11) + p.getStat(12);
        // Row 8 counts the player's ticks instead of a stat, and its product total is overwritten
        // below. The score falls linearly from 4000 to 2000 at 40000 ticks, then follows
        // 80000000/ticks. E.g. 20000 ticks give 3000 and 50000 give 1600.
        rowCounts[8] = p.tickCount;
        for (i = 0; i < 10; i++)
            rowTotals[i] = rowCounts[i] * rowSpec[(i << 2) + 2];
        // 时间：<=40000 → 4000 - ticks*4000/80000, 否则 → 80000000/ticks
        if (rowCounts[8] <= 40000)
            rowTotals[8] = 4000 - rowCounts[8] * 4000 / 80000;
        else
            rowTotals[8] = 80000000 / rowCounts[8];
        int total = 0;
        for (i = 0; i < 10; i++)
            total += rowTotals[i];
        // A negative sum is reported as 0.
        return total < 0 ? 0 : total;
    }

    /**
     * 拼接 "messages[idx]+value"，太长则截取到空格处。
     */
    public static String buildLabel(int msgIdx, int value) {
        // String.valueOf turns a null message into the text "null" instead of failing.
        String s = new StringBuffer(String.valueOf(Strings.messages[msgIdx])).append(value).toString();
        // When the label comes within 12 px of the screen width, everything after the first space
        // is dropped and ": " goes before the value. E.g. "Time bonus 3000" becomes "Time: 3000".
        // A label with no space, or one starting with a space, is unchanged.
        if (SpriteSheet.font.stringWidth(s) >= SoftKeyCanvas.screenWidth - 12) {
            int sp = s.indexOf(32);
            if (sp > 0)
                s = new StringBuffer(String.valueOf(s.substring(0, sp))).append(": ").append(value).toString();
        }
        return s;
    }
}
