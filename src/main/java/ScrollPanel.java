import javax.microedition.lcdui.Graphics;

/**
 * The pause menu's totals screen (state 14): under message 27, one row for each player stat that
 * a status bar shows (slots 0 to 19), with that bar's icon and the number. It is drawn once into
 * buffer, which is taller than the screen when the rows do not fit.
 */
public final class ScrollPanel {
    static SpriteSheet buffer;
    static boolean scrollable;
    static int contentHeight;
    static int scrollOffset;

    public static void showPanel() {
        SpriteSheet icons = SpriteCache.getSprite(10, 0);
        byte[] table = GameWorld.lookupTable;
        boolean[] shown = new boolean[30];
        int[] slots = new int[20];
        int rows = 0;
        // A stat shown by several bars gets one row, the first bar's.
        for (int slot = 0; slot < 20; slot++) {
            if (!shown[table[88 + slot]]) {
                shown[table[88 + slot]] = true;
                slots[rows++] = slot;
            }
        }
        int rowHeight = Math.max(SpriteSheet.lineHeight, icons.frameHeight(table[3])) + 4;
        int top = SpriteSheet.lineHeight + 8;
        contentHeight = Math.max(SoftKeyCanvas.barY, top + rows * rowHeight + 4);
        scrollable = contentHeight > SoftKeyCanvas.barY;
        scrollOffset = 0;
        buffer = new SpriteSheet(SoftKeyCanvas.screenWidth, contentHeight, true);
        buffer.drawGradientBar(0, 0, SoftKeyCanvas.screenWidth, contentHeight, true, true, 22911, 41183);
        buffer.drawCenteredShadowText(Strings.messages[27], 4, 16776960);
        for (int row = 0; row < rows; row++) {
            int slot = slots[row];
            int y = top + row * rowHeight;
            int value = GameWorld.getSlotValue(slot);
            int icon = table[(slot << 2) + 3];
            // Segmented bars pack the count in the low byte and the segments above it.
            String text = table[(slot << 2) + 2] <= 1 ? (value & 0xFF) + "/" + (value >> 8) : String.valueOf(value);
            buffer.drawFrame(icons, 40 - icons.frameWidth(icon) / 2 + icons.frameOffsetX(icon), y + (rowHeight - icons.frameHeight(icon)) / 2 + icons.frameOffsetY(icon), icon, 0);
            buffer.drawTextAt(text, 64, y + (rowHeight - SpriteSheet.lineHeight) / 2, 16777215);
        }
        TextUtil.postMessage(0, 9);
    }

    public static void render(SpriteSheet sheet) {
        sheet.clearBlack();
        sheet.setClipRect(0, 0, SoftKeyCanvas.screenWidth, SoftKeyCanvas.barY);
        sheet.graphics.drawImage(buffer.image, 0, scrollOffset, Graphics.TOP | Graphics.LEFT);
        if (scrollOffset < 0) {
            sheet.drawUpArrow(SoftKeyCanvas.screenWidth - 9, 4, 16776960);
        }
        if (scrollOffset > SoftKeyCanvas.barY - contentHeight) {
            sheet.drawDownArrow(SoftKeyCanvas.screenWidth - 9, SoftKeyCanvas.barY - 4, 16776960);
        }
    }
}
