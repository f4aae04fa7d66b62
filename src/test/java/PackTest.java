/*
 * Checks the resource layer against the packed game data after the game reaches the main menu. It
 * covers ResourceCache loads, shared and missing entries and take, and SpriteSheet frame sizes,
 * anchors and mirroring drawn on a 40 x 40 white sheet. It also covers alternate palettes and
 * ByteStream shorts, strings and writes, and builds one SpriteData record by hand.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class PackTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        // Waits up to 20000 for state 5, so every test runs against a started game.
        assertTrue(GameHarness.until(() -> MainGameCanvas.state == 5, 20000));
    }

    @Test
    public void cacheLoadTakeRemapsAndMissing() {
        byte[] png = ResourceCache.load(10);
        // 0x89 followed by 'P' begins the PNG signature, so entry 10 comes back as PNG data.
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        // These indices return the very same array: 184 with 190, and 191 with 189.
        assertSame(ResourceCache.load(184), ResourceCache.load(190));
        assertSame(ResourceCache.load(191), ResourceCache.load(189));
        assertNotNull(ResourceCache.load(189));
        // Entry 4 has no data and loads as null.
        assertNull(ResourceCache.load(4));
        byte[] sound = ResourceCache.load(200);
        assertNotNull(sound);
        // take hands back the cached array and removes it, so the next load of 200 gives null.
        assertSame(sound, ResourceCache.take(200));
        assertNull(ResourceCache.load(200));
    }

    @Test
    public void frameSizesAndOffsets() {
        // The second argument is the palette; 0 gives the sheet's own colours, as
        // alternatePalettesRecolourTheSheet shows.
        SpriteSheet hud = new SpriteSheet(ResourceCache.load(10), 0);
        assertEquals(4, hud.frameWidth(0));
        assertEquals(6, hud.frameHeight(0));
        assertEquals(7, hud.frameWidth(3));
        assertEquals(10, hud.frameHeight(3));
        assertEquals(10, hud.frameWidth(13));
        SpriteSheet actor = new SpriteSheet(ResourceCache.load(12), 0);
        // Actor frames carry an anchor offset, while the tile frame below has offset 0.
        assertEquals(10, actor.frameOffsetX(2));
        assertEquals(22, actor.frameOffsetY(2));
        SpriteSheet tiles = new SpriteSheet(ResourceCache.load(11), 0);
        assertEquals(24, tiles.frameWidth(3));
        assertEquals(24, tiles.frameHeight(3));
        assertEquals(0, tiles.frameOffsetX(3));
    }

    /**
     * Draws one frame at (20, 30) on a fresh white 40 x 40 sheet and returns its pixels row by
     * row, index y * 40 + x.
     */
    static int[] draw(byte[] sheet, int tile, int flags) {
        SpriteSheet s = new SpriteSheet(40, 40, true);
        s.clearWhite();
        s.drawFrame(new SpriteSheet(sheet, 0), 20, 30, tile, flags);
        int[] px = new int[1600];
        s.image.getRGB(px, 0, 40, 0, 0, 40, 40);
        return px;
    }

    static boolean inked(int[] px, int x, int y) {
        // Alpha is masked off, so only a non-white RGB counts as ink.
        return (px[y * 40 + x] & 0xFFFFFF) != 0xFFFFFF;
    }

    @Test
    public void drawFramePlacesTilesAndAnchors() {
        // mode 1, sheet 11: tile 1 is an outline 24 x 24, drawn with its corner at (20, 30)
        int[] px = draw(ResourceCache.load(11), 1, 0);
        // The tile's corner sits at (20, 30); at 24 wide it would reach x 43, so x 39 is only the
        // canvas edge. (32, 35) lies inside the outline and stays white.
        assertTrue(inked(px, 20, 30) && inked(px, 39, 30));
        assertFalse(inked(px, 19, 30) || inked(px, 32, 35));
        // mode 2, sheet 12: frame 2 is filled 20 x 24, anchor (10, 22) lands on (20, 30)
        px = draw(ResourceCache.load(12), 2, 0);
        // Anchor (10, 22) on (20, 30) puts the top-left at (10, 8); a 20 x 24 frame then ends at
        // (10 + 20 - 1, 8 + 24 - 1) = (29, 31).
        assertTrue(inked(px, 10, 8) && inked(px, 29, 31) && inked(px, 20, 20));
        // Each point lies one pixel outside an edge of that frame.
        assertFalse(inked(px, 9, 8) || inked(px, 30, 31) || inked(px, 10, 7) || inked(px, 10, 32));
        // mirrored: the anchor becomes w - ox - 1 = 9
        px = draw(ResourceCache.load(12), 2, 1);
        // The mirrored anchor 20 - 10 - 1 = 9 moves the left edge to 20 - 9 = 11 and the right
        // edge to 11 + 20 - 1 = 30.
        assertTrue(inked(px, 11, 8) && inked(px, 30, 31));
        assertFalse(inked(px, 10, 8) || inked(px, 31, 31));
        // sheet 18 (14 x 8) with frame 0's width stored as -1: the whole width, anchor (3, 3);
        // mirrored, the anchor becomes 14 - 3 - 1 = 10, so the frame spans x 10 to 23
        byte[] wide = ResourceCache.load(18).clone();
        // Frame 0's width is the byte 12 from the end of this sheet's data; the clone leaves the
        // cached array as it was.
        wide[wide.length - 12] = -1;
        px = draw(wide, 0, 1);
        // The mirrored anchor 10 on x 20 gives left edge 10 and right edge 10 + 14 - 1 = 23, and
        // anchor y 3 gives top 30 - 3 = 27.
        assertTrue(inked(px, 10, 27) && inked(px, 23, 30));
        assertFalse(inked(px, 9, 27) || inked(px, 24, 30));
    }

    static int colour(int palette) {
        // Builds sheet 22 from a copy with the given palette and reads the pixel at (1, 1) without
        // alpha.
        byte[] data = ResourceCache.load(22).clone();
        Image img = new SpriteSheet(data, palette).image;
        int[] px = new int[1];
        img.getRGB(px, 0, 1, 1, 1, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    @Test
    public void alternatePalettesRecolourTheSheet() {
        assertEquals(0xC0C0C0, colour(0));
        assertEquals(0xFFD700, colour(1));
        assertEquals(0xCD7F32, colour(2));
        assertEquals(0x80FF80, colour(3));
        // Palette 4 comes out the same as palette 0.
        assertEquals(0xC0C0C0, colour(4));
    }

    @Test
    public void byteStreamShortsStringsAndWrites() {
        ByteStream in = new ByteStream(new byte[] {0x34, 0x12, (byte) 0xFF, 0, 0, (byte) 0x80, (byte) 0xFE, (byte) 0xFF});
        // Shorts are little-endian and signed: 34 12 is 0x1234, FF 00 is 255, 00 80 is -32768 and
        // FE FF is -2.
        assertEquals(0x1234, in.readShort());
        assertEquals(255, in.readShort());
        assertEquals(-32768, in.readShort());
        assertEquals(-2, in.readShort());
        ByteStream str = new ByteStream(new byte[] {0, 3, 'a', 'b', 'c', 9});
        // The string length is read high byte first, unlike readShort: 0x0003 skips the three
        // letters, so null comes back and the next byte read is 9.
        assertNull(str.readString());
        assertEquals(9, str.readByte());
        str = new ByteStream(new byte[] {1, 2});
        // Length 0x0102 runs past the two-byte array without throwing, and position still advances
        // by 2 + 258.
        str.readString();
        assertEquals(0x0102 + 2, str.position);
        ByteStream out = new ByteStream();
        out.writeByte(7);
        out.writeShort(-2);
        out.writeBytes(new byte[] {5, 6});
        // writeShort is little-endian too, and buffer holds exactly the five bytes written.
        assertArrayEquals(new byte[] {7, (byte) 0xFE, (byte) 0xFF, 5, 6}, out.buffer);
    }

    @Test
    public void actorTypeTakesLongDefaultData() {
        // 16 zero bytes, a length byte at index 16, 200 data bytes from index 17, then one zero
        // byte; anims comes out empty.
        byte[] record = new byte[16 + 1 + 200 + 1];
        record[16] = (byte) 200; // the default data's length byte, above 127
        record[17] = 9;
        SpriteData type = new SpriteData(new ByteStream(record));
        // The length byte is -56 as a signed byte, so only an unsigned read gives 200.
        assertEquals(200, type.defaultData.length);
        assertEquals(9, type.defaultData[0]);
        assertEquals(0, type.anims.length);
    }
}
