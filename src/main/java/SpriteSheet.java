import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A drawing surface and a sprite source in one. Frames are cut from image according to frameMode,
 * and the draw methods render into graphics, which stays null until attachGraphics is called.
 */
public final class SpriteSheet
{
    private byte frameMode;
    private byte tileW;
    private byte tileH;
    private byte cols;
    private byte[] frameTable;

    public static Font font;
    public static int lineHeight;

    public Image image;
    public int width;
    public int height;
    public Graphics graphics;

    /**
     * In-memory canvas for offscreen rendering.
     */
    public SpriteSheet(int width, int height, boolean createSurface) {
        // With createSurface false, image and graphics stay null, so attachGraphics must be called
        // before any draw method.
        this.width = width;
        this.height = height;

        if (createSurface) {
            this.image = Image.createImage(width, height);
            attachGraphics(this.image.getGraphics());
        }
    }

    /**
     * Constructs a sprite sheet from PNG data followed by frame information
     * and optional alternate palettes.
     * 
     * @param pngData Raw PNG byte data with the trailing sheet data.
     * @param palette Alternate palette to copy over the PLTE data; values below 1 keep the image's own palette.
     */
    public SpriteSheet(byte[] pngData, int palette) {
        // --- Walk the PNG chunks after the signature and IHDR ---
        int chunkDataLen = 0;
        int chunkType = 0;
        
        // Skips the 8-byte PNG signature and the 25-byte IHDR chunk (4 length, 4 type, 13 data, 4
        // CRC): 8 + 25 = 33.
        int pos = 33;
        
        int targetChunkSize = 0; 
        int targetDataStart = 0; 

        // Locate the palette chunk, stopping after the first empty chunk (IEND)
        do
        {
            // Both fields are read big-endian, as PNG stores them.
            chunkDataLen = MathUtil.readInt(pngData, pos);
            chunkType = MathUtil.readInt(pngData, pos + 4);
            
            if (chunkType == 0x504C5445) // "PLTE"
            {
                // palette data plus its CRC
                targetDataStart = pos + 8;
                // Without a PLTE chunk this size stays 0, and the palette copy below moves
                // nothing.
                targetChunkSize = chunkDataLen + 4;
            }
            
            // The 12 bytes are the length, type and CRC around the data, so a 48-byte PLTE
            // advances pos by 60.
            pos += 12 + chunkDataLen;
        } while (chunkDataLen != 0);
        
        // pos now sits just past the empty chunk's CRC, so this is the length of the PNG alone.
        // The sheet data after it never reaches the image decoder.
        int pngDataLen = pos;
        
        // --- Sheet data stored after the PNG ---
        ByteStream stream = new ByteStream(pngData);
        stream.position = pos;
        
        // Frame layout: 0 = whole image, 1 = fixed-size tiles, 2 = frame table
        if (stream.position < stream.buffer.length) 
        {
            // Only modes 1 and 2 read more bytes here. Any other value leaves the tile size and
            // frame table unset.
            frameMode = stream.readByte();
            
            // Tile width and height
            if (frameMode == 1) {
                this.tileW = stream.readByte();
                this.tileH = stream.readByte();
            }
            
            // Frame table, 8 bytes per frame
            if (frameMode == 2) {
                // The stored count is in frames, 8 bytes each, so 5 frames read 40 bytes.
                int size = stream.readShort() * 8;
                this.frameTable = new byte[size];
                stream.readBytes(frameTable);
            }
        }
        
        // Alternate palettes, each the size of the PLTE data plus CRC
        if (stream.position < stream.buffer.length) 
        {
			// The stored byte counts the alternate palettes; index 0 stands for the image's own
			// palette.
			int paletteCount = 1 + stream.readByte();
			
            // Palette n starts (n - 1) * targetChunkSize bytes into the stored list. With 48 bytes
            // of palette plus 4 of CRC, palette 2 copies from 52 bytes in. Each stored
            // palette's CRC replaces the old CRC along with the data.
            if (palette > 0 && palette < paletteCount) 
            {
                // This writes into the caller's pngData array, which no longer holds the original
                // palette afterwards.
                System.arraycopy(stream.buffer, 
                                 stream.position + (palette - 1) * targetChunkSize, 
                                 pngData, 
                                 targetDataStart, 
                                 targetChunkSize);
            }
        }
        
        // This must follow the palette copy, because the image is decoded from the patched bytes.
        this.image = Image.createImage(pngData, 0, pngDataLen);
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();

        // Number of tile columns
        if (frameMode == 1)
        {
            // A zero tile width throws ArithmeticException here.
            this.cols = (byte) (this.width / this.tileW);
        }
    }

    /**
     * Attaches a graphics context for rendering, setting the font.
     * 
     * @param graphics Graphics context to attach.
     */
    public final void attachGraphics(Graphics graphics) {
        // Uses the static font, so font must be set before any surface is created or attached.
        graphics.setFont(font);
        this.graphics = graphics;
    }

    /**
     *  Draw a substring with color
     */
    private void drawTextColor(String text, int start, int length, int x, int y, int color) {
        graphics.setColor(color);
        graphics.drawSubstring(text, start, length, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draw a substring with shadow.
     */
    public final void drawTextShadow(String text, int start, int length, int x, int y, int color) {
        drawTextColor(text, start, length, x + 1, y + 1, 0x000000);
        drawTextColor(text, start, length, x, y, color);
    }

    /**
     *  Draw a string with color.
     */
    public final void drawTextAt(String text, int x, int y, int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     *  Draw centered text with shadow.
     */
    public final void drawCenteredShadowText(String text, int y, int color) {
        // Centres on SoftKeyCanvas.centerX, not on this sheet's own width.
        int x = SoftKeyCanvas.centerX - (font.stringWidth(text) / 2);
        // The black copy is drawn first, one pixel down and right, so the coloured text lands on
        // top of it.
        drawTextAt(text, x + 1, y + 1, 0x000000);
        drawTextAt(text, x, y, color);
    }

    /**
     *  Draw centered text.
     */
    public final void drawCenteredText(String text, int y, int color) {
        int x = SoftKeyCanvas.centerX - (font.stringWidth(text) / 2);
        drawTextAt(text, x, y, color);
    }

    /**
     * Draw a single frame from the sprite sheet.
     * 
     * @param sheet Sprite sheet.
     * @param x     Draw X position.
     * @param y     Draw Y position.
     * @param tile  Frame number.
     * @param flags 0 draws as is, any other value mirrors horizontally.
     */
    public final void drawFrame(SpriteSheet sheet, int x, int y, int tile, int flags) 
    {
        // A negative frame number draws nothing in every mode.
        if (tile < 0) return;
        
        // whole image
        if (sheet.frameMode == 0)
        {
            drawRegionFrame(sheet, x, y, 0, 0, sheet.width, sheet.height, flags);
        }
        // fixed size frames
        else if (sheet.frameMode == 1) 
        {
            // Frames are numbered row by row. With 4 columns of 16x16 tiles, frame 6 comes from
            // (32, 16).
            int sx = (tile % sheet.cols) * sheet.tileW;
            int sy = (tile / sheet.cols) * sheet.tileH;
            int w = sheet.tileW;
            int h = sheet.tileH;

            // A frame that would reach past the image edge is skipped, not clipped.
            if (((sx + w) <= sheet.width) && ((sy + h) <= sheet.height))
            {
                drawRegionFrame(sheet, x, y, sx, sy, w, h, flags);
            }
        }
        // variable-sized frames
        else if (sheet.frameMode == 2) 
        {
            // Each table record is 8 bytes: x and y as 16-bit little-endian values, then signed
            // width, height and anchor offsets.
            int idx = tile << 3;
            // The table length is a multiple of 8, so a start index below it leaves the whole
            // record in range. Frames past the table draw nothing.
            if (idx < sheet.frameTable.length) 
            {
                int sx = (sheet.frameTable[idx + 0] & 0xFF) | (sheet.frameTable[idx + 1] << 8);
                int sy = (sheet.frameTable[idx + 2] & 0xFF) | (sheet.frameTable[idx + 3] << 8);
                int w = sheet.frameTable[idx + 4];
                int h = sheet.frameTable[idx + 5];
                int ox = sheet.frameTable[idx + 6]; // x offset
                int oy = sheet.frameTable[idx + 7]; // y offset

                // A negative stored size means the full image size.
                if (w < 0) w = sheet.width;
                if (h < 0) h = sheet.height;

                // Mirroring flips the anchor within the frame: w 16 and ox 4 give 11.
                if (flags != 0) ox = w - ox - 1;

                // The anchor offsets shift the frame so that the anchor point lands on (x, y).
                drawRegionFrame(sheet, x - ox, y - oy, sx, sy, w, h, flags);
            }
        }
    }

    /**
     * Draw a region of a sprite sheet.
     * 
     * @param sheet Sprite sheet.
     * @param x Draw X position.
     * @param y Draw Y position.
     * @param sx Source X position.
     * @param sy Source Y position.
     * @param w Region width.
     * @param h Region height.
     * @param flags 0 draws as is, any other value mirrors horizontally.
     */
    private void drawRegionFrame(SpriteSheet sheet, int x, int y, int sx, int sy, int w, int h, int flags) 
    {
        if (flags == 0) 
        {
            // An unmirrored frame is drawn by clipping to the target rectangle and placing the
            // whole image so that the source region lands at (x, y).
            setClipRect(x, y, w, h);
            drawImageAt(sheet.image, x - sx, y - sy);
            // Resets the clip to this whole surface, so any clip the caller set beforehand is
            // lost.
            graphics.setClip(0, 0, width, height);
        } 
		else
        {
			try 
			{
				// drawRegion throws when the region lies outside the image. The exception is only
				// printed, and the frame is skipped.
				graphics.drawRegion(sheet.image, sx, sy, w, h, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
			}
			catch (Exception e)
			{
				System.out.println("====================");
				e.printStackTrace();
				System.out.println("x="+sx + " y="+sy+ " w="+w+" h="+h+" xd="+x+ " yd="+y);
				System.out.println("img="+sheet.image);
				System.out.println("ih="+ sheet.image.getHeight());
				System.out.println("iw="+ sheet.image.getWidth());
				System.out.println("--------------------");
			}
        }
    }


    /**
     * Draw image at a position.
     * 
     * @param image Image to draw.
     * @param x Draw X position.
     * @param y Draw Y position.
     */
    public final void drawImageAt(Image image, int x, int y) {
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Set clipping rectangle.
     * 
     * @param x Clip X position.
     * @param y Clip Y position.
     * @param w Clip width.
     * @param h Clip height.
     */
    public final boolean setClipRect(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        // Always returns true.
        return true;
    }

    /**
     * Draw another sprite sheet.
     * 
     * @param sheet Sprite sheet to draw.
     * @param x Draw X position.
     * @param y Draw Y position.
     * @param flags Anchor flags.
     */
    public final void drawSheet(SpriteSheet sheet, int x, int y, int flags) {
        graphics.drawImage(sheet.image, x, y, flags);
    }

    /**
     * Fill entire canvas with white.
     */
    public final void clearWhite() {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * Fill entire canvas with black.
     */
    public final void clearBlack() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * Render a menu list box that includes title, scrolling list, and arrows.
     *
     * @param title    Title string to display at the top of the box.
     * @param items    Array of item strings to display in the list.
     * @param scrollY  Vertical scroll offset in pixels.
     * @param maxScroll Largest scroll offset; no down arrow is drawn when scrollY equals it.
     */
    public final void drawListBox(String title, String[] items, int scrollY, int maxScroll) {
        int boxW = SoftKeyCanvas.screenWidth;
        // The box spans from the top of the screen down to the soft-key bar.
        int boxH = SoftKeyCanvas.barY;
        int titleH = lineHeight + 5;

        // Fill entire background.
        graphics.setColor(0x616161);
        graphics.fillRect(0, 0, boxW, boxH);

        // Title bar.
        graphics.setColor(0x006EAA);
        graphics.fillRect(3, 3, boxW - 6, titleH - 2);
        graphics.setColor(0x000000);
        graphics.drawRect(2, 2, boxW - 4, titleH);
        graphics.drawRect(2, 2+3+titleH, boxW - 4, boxH-titleH-7);
        graphics.setColor(0xFF9255);
        graphics.drawRect(1, 1, boxW - 4, titleH);
        graphics.drawRect(1, 1+3+titleH, boxW - 4, boxH-titleH-7);
        drawCenteredShadowText(title, 5, 0xFF9255);

        // Set clipping region for list area.
        graphics.setClip(3, 6 + titleH, boxW - 6, boxH - titleH - 9);

        // Clear list area.
        graphics.setColor(0x004955);
        // The fill covers the whole screen, but the clip set just above limits it to the list
        // area.
        graphics.fillRect(0, 0, boxW, boxH);

        // Draw list items with vertical scroll.
        for (int i = 0; i < items.length; i++) {
            // Item rows are lineHeight apart and shifted up by scrollY.
            int y = i * lineHeight - scrollY;
            // Rows lying wholly above or below the box are skipped.
            if (y > -lineHeight && y < boxH) {
                drawCenteredText(items[i], titleH + y, 0xB7B7FF);
            }
        }

        // Restore clipping to entire screen.
        graphics.setClip(0, 0, boxW, boxH);

        // Draw scroll arrows.
        if (scrollY != 0) {
            drawUpArrow(boxW - 9, 3 + 1, 0xffff00);
        }
        // The down arrow shows while the list plus one spare row is taller than the box after
        // scrolling. With lineHeight 12, 20 items and boxH 200, scrollY 60 gives 252 - 60 = 192,
        // so no arrow is drawn.
        if (scrollY != maxScroll && ((items.length + 1) * lineHeight - scrollY) > boxH) {
            drawDownArrow(boxW - 9, 14, 0xffff00);
        }
    }

    /**
     * Draw a solid up arrow at the given position.
     */
    public final void drawUpArrow(int x, int y, int color) {
        graphics.setColor(color);
        // Rows widen from 1 to 9 pixels going down, so the tip sits at (x, y).
        for (int i = 0; i < 5; i++) graphics.drawLine(x - i, y + i, x + i, y + i);
    }

    /**
     * Draw a solid down arrow at the given position.
     */
    public final void drawDownArrow(int x, int y, int color) {
        graphics.setColor(color);
        // The tip sits at (x, y) and the base four rows above it.
        for (int i = 0; i < 5; i++) graphics.drawLine(x - i, y - i, x + i, y - i);
    }

    /**
     * Get frame width.
     * 
     * @param tile Frame number.
     * @return Frame width.
     */
    public final int frameWidth(int tile) 
    {
        int w = 0;
        if (frameMode == 0) w = width;
        if (frameMode == 1) w = tileW;
        // Mode 2 reads the table with no range check, so a frame past the table throws
        // ArrayIndexOutOfBoundsException.
        if (frameMode == 2) w = frameTable[(tile << 3) + 4];
        // A negative stored width means the full image width, as in drawFrame.
        if (w < 0) w = width;
        return w;
    }

    /**
     * Get frame height.
     * 
     * @param tile Frame number.
     * @return Frame height.
     */
    public final int frameHeight(int tile) 
    {
        int h = 0;
        if (frameMode == 0) h = height;
        if (frameMode == 1) h = tileH;
        if (frameMode == 2) h = frameTable[(tile << 3) + 5];
        if (h < 0) h = height;
        return h;
    }

    /**
     * Get frame X offset.
     * 
     * @param tile Frame number.
     * @return Frame X offset.
     */
    public final int frameOffsetX(int tile) {
        // Only table frames carry anchor offsets; the other modes report 0.
        return (frameMode == 2) ? frameTable[(tile << 3) + 6] : 0;
    }

    /**
     * Get frame Y offset.
     * 
     * @param tile Frame number.
     * @return Frame Y offset.
     */
    public final int frameOffsetY(int tile) {
        return (frameMode == 2) ? frameTable[(tile << 3) + 7] : 0;
    }

    /**
     * Draw a label box around a string, positioned by anchor flags.
     * HCENTER, RIGHT, VCENTER and BOTTOM move the box; other flags
     * leave it at the top left of the anchor point.
     *
     * @param text   The text to display inside the box.
     * @param x      The anchor point X coordinate.
     * @param y      The anchor point Y coordinate.
     * @param align  Anchor flags.
     */
    public final void drawLabelBox(String text, int x, int y, int align) {
        // The three extra pixels leave room for the outline and a text margin.
        int fontW = font.stringWidth(text) + 3;
        int fontH = lineHeight + 2;

        // With both HCENTER and RIGHT set, the box moves left by one and a half widths.
        if ((align & Graphics.HCENTER) != 0) x -= fontW / 2;
        if ((align & Graphics.RIGHT) != 0) x -= fontW;
        if ((align & Graphics.VCENTER) != 0) y -= fontH / 2;
        if ((align & Graphics.BOTTOM) != 0) y -= fontH;

        graphics.setColor(0xFFFF00);
        graphics.drawRect(x, y, fontW, fontH);
        graphics.setColor(0x000000);
        // The fill sits inside the outline, which drawRect draws one pixel wider and taller than
        // its arguments.
        graphics.fillRect(x + 1, y + 1, fontW - 1, fontH - 1);
        drawTextAt(text, x + 2, y + 2, 0xFFFF00);
    }

/**
 * Draw a blue-green gradient as nested bands that grow darker toward the
 * vertical centre of the area.
 *
 * @param x      The X position of the drawing area.
 * @param y      The Y position of the drawing area.
 * @param w      The drawing width.
 * @param h      The drawing height.
 * @param dir    Not used.
 * @param inv    Not used.
 * @param dark   Not used.
 * @param light  Not used.
 */
public final void drawGradientBar(int x, int y, int w, int h, boolean dir, boolean inv, int dark, int light) 
{
    // Heights below 2 give no bands.
    int halfH = h / 2;

    for (int i = 0; i < halfH; i++)
    {
        int py = y + i;
        // Each band is one row shorter at top and bottom than the one before, so the later, darker
        // bands cover the middle of the earlier ones.
        int ph = h - i - i;
        int ii = halfH - i - 1;

        // ii falls from halfH - 1 to 0, so the outer band is brightest. With halfH 10, the outer
        // band is green 152, blue 213, and the centre band is green 89 (0x59), blue 127.
        int g = 0x59 + (71 * ii / halfH);
        int b = 127 + (96 * ii / halfH);

        // Red stays 0.
        int layeredColor = (g << 8) | b;
        graphics.setColor(layeredColor);
        graphics.fillRect(x, py, w, ph);
    }
}

    /**
     * Draw a framed border: two dark outlines with a light outline on top.
     * 
     * @param x Left X position.
     * @param y Top Y position.
     * @param w Width.
     * @param h Height.
     */
    public final void drawFrameBorder(int x, int y, int w, int h)
    {
        graphics.setColor(0x000000);
        // Given w - 1 and h - 1, drawRect covers exactly w by h pixels.
        graphics.drawRect(x, y, w - 1, h - 1);
        graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
        graphics.setColor(0xF29F65);
        // Drawn last, so the light outline overlays the dark ones along the top and left.
        graphics.drawRect(x, y, w - 2, h - 2);
    }
}
