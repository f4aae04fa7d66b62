import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resource pack "p", the score tiers' sheet "f22" and the two class-path images
 * into the directory named by its argument. Everything here is placeholder content in its
 * plainest working form: flat-coloured sheets, tiny MIDI files, small worlds and the player's rule
 * tables, in the formats the game's readers expect (shorts little-endian, the pack's and the rule
 * tables' ints big-endian).
 * Run: java tools/PackGen.java target/classes
 */
public class PackGen {
    static final byte[][] RES = new byte[321][];
    static final int K = 32767;

    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        out.mkdirs();
        sheets();
        actors();
        worlds();
        sounds();
        dialogs();
        tables();
        // Sheet 22 has a file of its own, read afresh at each load (cache type 3): its palette
        // copy patches the bytes it is given, so the pack's shared cached bytes would keep a
        // previous row's palette.
        write(new File(out, "f22"), cat(new byte[] {(byte) (RES[22].length >> 8), (byte) RES[22].length}, RES[22]));
        RES[22] = null;
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(pack);
        d.writeInt(0);
        int offset = 0;
        for (int i = 0; i <= 320; i++) {
            d.writeInt(offset);
            if (i < 320 && RES[i] != null) {
                offset += RES[i].length;
            }
        }
        for (int i = 0; i < 320; i++) {
            if (RES[i] != null) {
                d.write(RES[i]);
            }
        }
        write(new File(out, "p"), pack.toByteArray());
        write(new File(out, "Logo2.png"), png(130, 50, new int[] {0xFFFFFF, 0x808080}, true, rect(130, 50, 2), false));
        write(new File(out, "title.png"), png(176, 40, new int[] {0, 0xD0A020}, true, rect(176, 40, 1), true));
    }

    static void write(File f, byte[] data) throws IOException {
        FileOutputStream o = new FileOutputStream(f);
        o.write(data);
        o.close();
    }

    // ---------------------------------------------------------------- images

    /** Pixels: 0 the background index, 1 the sheet colour. Styles: 1 filled, 2 outline, 3 cross. */
    static byte[][] rect(int w, int h, int style) {
        byte[][] px = new byte[h][w];
        draw(px, 0, 0, w, h, style);
        return px;
    }

    static void draw(byte[][] px, int x0, int y0, int w, int h, int style) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                boolean on = style == 1 || edge || style == 3 && (x * h / w == y || (w - 1 - x) * h / w == y)
                        || style == 4 && (x + y) % 6 == 0 || style == 5 && y % 4 == 0;
                px[y0 + y][x0 + x] = (byte) (on ? 1 : 0);
            }
        }
    }

    static byte[] chunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(data.length);
        byte[] t = type.getBytes("ISO-8859-1");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
        return b.toByteArray();
    }

    static byte[] palette(int[] colours) {
        byte[] p = new byte[colours.length * 3];
        for (int i = 0; i < colours.length; i++) {
            p[i * 3] = (byte) (colours[i] >> 16);
            p[i * 3 + 1] = (byte) (colours[i] >> 8);
            p[i * 3 + 2] = (byte) colours[i];
        }
        return p;
    }

    /** An 8-bit palette PNG; with clear set, index 0 is transparent. */
    static byte[] png(int w, int h, int[] colours, boolean opaque, byte[][] px, boolean clear) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[] {8, 3, 0, 0, 0});
        b.write(chunk("IHDR", ihdr.toByteArray()));
        b.write(chunk("PLTE", palette(colours)));
        if (clear) {
            b.write(chunk("tRNS", new byte[] {0}));
        }
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            System.arraycopy(px[y], 0, raw, y * (w + 1) + 1, w);
        }
        Deflater z = new Deflater();
        z.setInput(raw);
        z.finish();
        byte[] buf = new byte[raw.length + 64];
        int n = z.deflate(buf);
        byte[] idat = new byte[n];
        System.arraycopy(buf, 0, idat, 0, n);
        b.write(chunk("IDAT", idat));
        b.write(chunk("IEND", new byte[0]));
        return b.toByteArray();
    }

    /** Mode 0: one whole image. */
    static void whole(int id, int w, int h, int colour, int style) throws IOException {
        RES[id] = cat(png(w, h, new int[] {0, colour}, true, rect(w, h, style), true), new byte[] {0});
    }

    /** Mode 1: a row of equal tiles, each drawn in its style; then optional alternate palettes. */
    static void tiles(int id, int w, int h, int colour, int[] styles, int[] altColours, boolean clear)
            throws IOException {
        byte[][] px = new byte[h][w * styles.length];
        for (int i = 0; i < styles.length; i++) {
            if (styles[i] != 0) {
                draw(px, i * w, 0, w, h, styles[i]);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(png(w * styles.length, h, new int[] {0, colour}, true, px, clear));
        b.write(new byte[] {1, (byte) w, (byte) h});
        if (altColours != null) {
            b.write(altColours.length);
            for (int c : altColours) {
                byte[] plte = chunk("PLTE", palette(new int[] {0, c}));
                b.write(plte, 8, plte.length - 8);
            }
        }
        RES[id] = b.toByteArray();
    }

    /**
     * Mode 2: frames side by side, each {width, height, style, anchorX, anchorY}; an anchor of -1
     * stands for the frame's middle (x) or its foot (y).
     */
    static void frames(int id, int colour, int[][] f) throws IOException {
        int w = 0;
        int h = 0;
        for (int[] fr : f) {
            w += fr[0];
            h = Math.max(h, fr[1]);
        }
        byte[][] px = new byte[h][w];
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        table.write(2);
        table.write(f.length);
        table.write(0);
        int x = 0;
        for (int[] fr : f) {
            draw(px, x, 0, fr[0], fr[1], fr[2]);
            table.write(new byte[] {(byte) x, (byte) (x >> 8), 0, 0, (byte) fr[0], (byte) fr[1],
                    (byte) (fr[3] < 0 ? fr[0] / 2 : fr[3]), (byte) (fr[4] < 0 ? fr[1] - 2 : fr[4])});
            x += fr[0];
        }
        RES[id] = cat(png(w, h, new int[] {0, colour}, true, px, true), table.toByteArray());
    }

    static byte[] cat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static void sheets() throws IOException {
        whole(0, 176, 150, 0x203070, 1);   // title backdrop
        whole(5, 120, 24, 0xC08020, 2);    // score breakdown header
        whole(6, 120, 24, 0xC08020, 2);    // score table header
        whole(8, 128, 96, 0x406030, 1);    // home world backdrop
        // HUD: 0/1 caps, 2 unused, 3/4 empty and full segments, 5.. the bars' icons.
        int[][] hud = new int[14][];
        hud[0] = new int[] {4, 6, 1, 0, 0};
        hud[1] = new int[] {4, 6, 1, 0, 0};
        hud[2] = new int[] {4, 4, 1, 0, 0};
        hud[3] = new int[] {7, 10, 2, 0, 0};
        hud[4] = new int[] {7, 10, 1, 0, 0};
        for (int i = 5; i < 14; i++) {
            hud[i] = new int[] {10, 10, 1 + i % 3, 0, 0};
        }
        frames(10, 0xFFD040, hud);
        tiles(11, 24, 24, 0xE0C080, new int[] {1, 2, 3, 4}, null, true);   // dialog portraits
        whole(15, 12, 12, 0xFF60A0, 1);    // breakdown row 7
        // Actor sheets: anchors at the foot of each frame.
        frames(12, 0x30D030, new int[][] {{14, 24, 1, -1, -1}, {14, 22, 2, -1, -1}, {20, 24, 1, -1, -1},
                {16, 14, 1, -1, -1}, {14, 24, 3, -1, -1}, {24, 14, 2, -1, -1}, {14, 24, 4, -1, -1},
                {14, 24, 2, -1, -1}, {14, 24, 3, -1, -1}, {24, 8, 1, -1, -1}, {10, 30, 2, -1, -1}});
        frames(13, 0xF0E040, new int[][] {{20, 28, 1, -1, -1}, {20, 28, 2, -1, -1}, {20, 28, 3, -1, -1}});
        frames(14, 0xE03030, new int[][] {{16, 16, 1, -1, -1}, {16, 16, 2, -1, -1}, {18, 12, 3, -1, -1},
                {12, 12, 1, -1, -1}});
        frames(16, 0x40E0E0, new int[][] {{10, 10, 1, -1, -1}, {10, 10, 2, -1, -1}, {12, 12, 3, -1, -1},
                {8, 8, 1, -1, -1}});
        frames(17, 0xFFFFFF, new int[][] {{6, 6, 1, 3, 3}, {4, 4, 1, 2, 2}, {6, 6, 2, 3, 3}});
        frames(18, 0xFF8020, new int[][] {{6, 6, 1, 3, 3}, {8, 8, 2, 4, 4}});
        frames(19, 0xD040D0, new int[][] {{32, 40, 1, -1, -1}, {32, 40, 2, -1, -1}});
        frames(20, 0xA07040, new int[][] {{32, 36, 1, 16, 20}, {32, 16, 2, 16, 8}, {32, 16, 1, 16, 8}});
        frames(21, 0x9060F0, new int[][] {{16, 24, 1, -1, -1}, {16, 24, 2, -1, -1}});
        // Score tiers, with three alternate palettes.
        int[] tierStyles = new int[18];
        for (int i = 0; i < 18; i++) {
            tierStyles[i] = 1 + i % 4;
        }
        tiles(22, 16, 16, 0xC0C0C0, tierStyles, new int[] {0xFFD700, 0xCD7F32, 0x80FF80}, true);
        // Tiles: 0 floor, 1 wall, 2 ladder, 3 raised block, 4 hazard.
        int[] tileColours = {0x508040, 0x606080, 0x806040, 0x2080A0, 0x404040};
        for (int i = 0; i < 5; i++) {
            tiles(34 + i, 32, 32, tileColours[i], new int[] {2, 1, 3, 4, 5}, null, false);
        }
        tiles(47, 32, 32, 0xFFFFFF, new int[] {0, 2}, null, true);   // tile overlays: 0 none
    }

    // ---------------------------------------------------------------- actor types

    static ByteArrayOutputStream type;

    /**
     * flags, type id, palette, half width, half depth, box height, shadow, stamina, damage,
     * particles on a hit, blink time, push speed, push lift, group, amount.
     */
    static void type(int flags, int id, int halfW, int halfD, int height, int shadow, int stamina, int damage,
            int group, int amount, byte[] save) throws IOException {
        type = new ByteArrayOutputStream();
        short16(type, flags);
        type.write(new byte[] {(byte) id, 0, (byte) halfW, (byte) halfD, (byte) height, (byte) shadow,
                (byte) stamina, (byte) damage, 1, 12, 5, 6, (byte) group, (byte) amount});
        type.write(save == null ? 0 : save.length);
        if (save != null) {
            type.write(save, 0, save.length);
        }
    }

    static void short16(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >> 8);
    }

    /** Animations, each {sheet, flags, count, frame, boxX, boxY, boxZ, halfW, halfD, height}. */
    static void anims(int id, int[][] a) throws IOException {
        type.write(a.length);
        for (int[] an : a) {
            int sheet = an[0];
            int flags = an[1];
            int count = an[2];
            type.write(sheet < 0 ? -1 : sheet - 12);
            short16(type, flags);
            type.write(count);
            for (int f = 0; f < count; f++) {
                if ((flags & 1) != 0) {
                    type.write(new byte[] {(byte) an[3], (byte) an[3], (byte) an[3], (byte) (an[3] | 0x80)}, 0, 4);
                } else {
                    type.write(an[3]);
                }
                if ((flags & 4) != 0) {
                    type.write(new byte[] {(byte) an[4], (byte) an[5], (byte) an[6], (byte) an[7], (byte) an[8],
                            (byte) an[9]}, 0, 6);
                }
            }
        }
        RES[48 + id] = type.toByteArray();
    }

    static final int[] NONE = {-1, 0, 0};

    static void actors() throws IOException {
        // The player: 29 stats, 25 skills, 4 tick bytes.
        ByteArrayOutputStream save = new ByteArrayOutputStream();
        short[] stats = new short[29];
        stats[1] = 5;
        stats[2] = 5;
        stats[0] = (short) (5 << 8 | 5);
        stats[13] = 10;
        stats[19] = 1;
        stats[21] = 1;
        for (short s : stats) {
            short16(save, s);
        }
        for (int a = 0; a < 25; a++) {
            save.write(a == 10 ? 0 : 1);   // climbing is taught
        }
        save.write(new byte[4], 0, 4);
        type(0x2000, 0, 7, 7, 24, 5, 10, 1, 0, 0, save.toByteArray());
        int d = 0x1;
        anims(0, new int[][] {
            {12, d, 1, 0},                       // 0 idle
            {12, d, 1, 4},                       // 1 fall
            {12, d | 0x20 | 0x40, 4, 1},         // 2 walk
            NONE,
            {12, d | 0x4, 4, 2, 16, 0, 0, 8, 8, 24},   // 4 backpack attack: a box ahead
            {12, d | 0x8 | 0x20, 8, 3},          // 5 roll
            {12, d | 0x20 | 0x100, 1, 5},        // 6 glide
            {12, d, 3, 4},                       // 7 jump
            NONE,
            {12, d, 1, 7},                       // 9 talk
            {12, d | 0x100, 4, 6},               // 10 climb
            NONE,
            {12, d, 1, 8},                       // 12 egg mode
            {12, d | 0x20 | 0x40, 4, 8},         // 13 egg mode walk
            {12, d, 1, 8},                       // 14 egg mode fall
            {12, d, 3, 8},                       // 15 egg mode jump
            {12, d, 2, 8},                       // 16 egg choice
            {12, d, 1, 8},                       // 17 egg mode talk
            NONE, NONE,
            {12, d, 8, 9},                       // 20 hazard death
            {12, d, 6, 10},                      // 21 arrival
            NONE,
            {12, d, 4, 10},                      // 23 teleport start
            {12, d, 6, 10}});                    // 24 teleport
        // Patrol (5): walks its route, hops at the player.
        type(0x400, 5, 7, 7, 16, 4, 2, 1, 0, 0, null);
        anims(5, new int[][] {{14, d | 0x8, 4, 0}, {14, d | 0x8, 4, 1}, {14, d | 0x8, 6, 0}, {14, d | 0x8, 4, 1}});
        // Walker that shoots (10).
        type(0x200, 10, 7, 7, 16, 4, 2, 1, 0, 0, null);
        anims(10, new int[][] {{14, d | 0x8, 4, 1}, {14, d | 0x8, 8, 0}});
        // Pulse trap (11).
        type(0, 11, 8, 8, 12, 0, 1, 1, 0, 0, null);
        anims(11, new int[][] {{14, 0x8, 4, 2}, {14, 0x8 | 0x10, 4, 2}});
        // Rule-driven chaser (12): flies at the player.
        type(0, 12, 6, 6, 12, 4, 2, 1, 0, 0, null);
        anims(12, new int[][] {{14, 0x8, 2, 3}, {14, 0x8 | 0x100, 2, 3}, {14, 0x8 | 0x20, 2, 3}, {14, 0x8, 4, 3},
                {14, 0x8 | 0x100 | 0x20, 2, 3}, {14, 0x8, 2, 3}, {14, 0x8, 4, 3}});
        // The thief (17): a step of animation 1's length, eats dropped eggs.
        type(0, 17, 7, 7, 14, 4, 3, 1, 0, 0, null);
        anims(17, new int[][] {{14, d | 0x8, 6, 0}, {14, d | 0x8 | 0x20, 8, 1}, {14, d | 0x8, 6, 2}});
        // Trigger (18): warns, fires once at frame 20 and is gone.
        type(0, 18, 8, 8, 12, 0, 1, 1, 0, 0, null);
        anims(18, new int[][] {{14, 0, 1, 2}, {14, 0x200, 24, 1}});
        // Bosses (19, 21): a one-byte save, gone or not.
        for (int boss = 19; boss <= 21; boss += 2) {
            type(0x1000, boss, 12, 12, 36, 8, boss == 19 ? 4 : 6, 1, 0, 0, new byte[] {0});
            int[][] a = new int[13][];
            for (int i = 0; i < 13; i++) {
                a[i] = NONE;
            }
            a[0] = new int[] {19, 0x10, 4, 0};
            a[1] = new int[] {19, 0x8 | 0x20, 10, 1};
            a[12] = new int[] {19, 0x100 | 0x20, 20, 1};
            anims(boss, a);
        }
        // Collectibles (22-37): a saved byte, shown at first; types 24 start hidden.
        int[][] collect = {{22, 3, 1, 0}, {23, 6, 1, 2}, {24, 6, 1, 2}, {25, 1, 1, 1}, {26, 1, 3, 1}, {27, 1, 0, 1},
            {28, 1, 0, 1}, {29, 5, 1, 3}, {30, 13, 5, 3}, {31, 14, 5, 3}, {32, 15, 5, 3}, {33, 8, 1, 0}, {34, 9, 1, 0},
            {35, 10, 1, 0}, {36, 11, 1, 0}, {37, 12, 1, 0}};
        for (int[] c : collect) {
            type(0x20, c[0], 6, 6, 10, 3, 1, 0, c[1], c[2], new byte[] {(byte) (c[0] == 24 ? 0 : 2)});
            anims(c[0], new int[][] {{16, 0, 1, c[3]}});
        }
        // NPCs (38-41): solid, still, saved; they stay after their reward.
        for (int npc = 38; npc <= 41; npc++) {
            type(0x1 | 0x20 | 0x40 | 0x100, npc, 10, 8, 28, 6, 1, 0, npc == 41 ? 2 : 29, 1, new byte[] {2});
            anims(npc, new int[][] {{13, 0, 1, 0}, {13, 0, 4, 1}, {13, 0, 1, 2}, {13, 0, 4, 0}});
        }
        // Blocks only fire eggs break (44, 45): solid, saved.
        for (int block = 44; block <= 45; block++) {
            type(0x1 | 0x8 | 0x20 | 0x40, block, 16, 16, 40, 0, 1, 0, 29, 0, new byte[] {2});
            anims(block, new int[][] {{20, 0, 1, 0}});
        }
        // Teleport pad (46): 0 shut, 1 open.
        type(0x4 | 0x8 | 0x800, 46, 16, 16, 4, 0, 1, 0, 0, 0, null);
        anims(46, new int[][] {{20, 0, 1, 1}, {20, 0, 1, 2}});
        // Effects: puff (47), sparkle (48), particles (57), cutscene figures (58).
        type(0x4 | 0x80, 47, 4, 4, 4, 0, 1, 0, 0, 0, null);
        anims(47, new int[][] {{17, 0x200 | 0x100, 5, 0}});
        RES[48 + 47] = patchData(RES[48 + 47], new byte[] {0, 1, 2, 1, 0});
        type(0x4 | 0x80, 48, 4, 4, 4, 0, 1, 0, 0, 0, null);
        anims(48, new int[][] {{17, 0x200 | 0x100, 4, 1}});
        type(0x4 | 0x80, 57, 2, 2, 2, 0, 1, 0, 0, 0, null);
        anims(57, new int[][] {{17, 0x200 | 0x100, 3, 1}});
        type(0x4 | 0x80, 58, 8, 8, 24, 4, 1, 0, 0, 0, null);
        int[][] figures = new int[10][];
        for (int i = 0; i < 10; i++) {
            figures[i] = new int[] {21, 0x100, 4 + i % 3, i % 2};
        }
        anims(58, figures);
        // Thrown things: eggs 49-51 (the player's side), the walker's shot 52, the trap 53.
        int[] special = {0, 0x800, 0x400, 0};
        for (int m = 49; m <= 52; m++) {
            type((m < 52 ? 0x2000 : 0) | 0x80, m, 3, 3, 6, 2, 1, 1, 0, 0, null);
            anims(m, new int[][] {{18, 0x8 | 0x20 | 0x100 | 0x200 | special[m - 49], 12, 0}});
        }
        type(0, 53, 5, 5, 8, 3, 1, 1, 0, 0, null);
        anims(53, new int[][] {{18, 0x2 | 0x8 | 0x20, 2, 1}});
        // Eggs knocked out of the player (54-56).
        for (int p = 54; p <= 56; p++) {
            type(0x80, p, 4, 4, 6, 2, 1, 0, 0, 0, null);
            anims(p, new int[][] {{18, 0, 1, 0}});
        }
    }

    /** Replaces an animation's frame bytes (one animation, one byte a frame). */
    static byte[] patchData(byte[] data, byte[] frames) {
        byte[] c = data.clone();
        System.arraycopy(frames, 0, c, c.length - frames.length, frames.length);
        return c;
    }

    // ---------------------------------------------------------------- worlds

    /**
     * A world: rows of cells. '.' floor, '#' wall, 'H' ladder (3 levels), 'P' raised block (3
     * levels), '~' hazard. Exit records are 12 bytes, entry points 6 bytes.
     */
    static void world(int w, String[] map, int[][] exits, int[][] entries, byte[] spawns) throws IOException {
        int cols = map[0].length();
        int rows = map.length;
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.write(new byte[] {(byte) cols, (byte) rows, (byte) cols, (byte) rows, 0}, 0, 5);
        h.write(exits.length);
        for (int[] e : exits) {
            for (int v : e) {
                h.write(v);
            }
        }
        for (int[] e : entries) {
            for (int v : e) {
                h.write(v);
            }
        }
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                char c = map[y].charAt(x);
                int frame = ".#HP~".indexOf(c);
                t.write(frame);
                t.write(c == 'H' ? 1 : 0);
                t.write(c == '#' || c == 'P' ? y + 1 : 0);
                int kind = c == '#' ? 64 : c == 'H' ? 32 | 3 : c == '~' ? 96 | 31 : 0;
                int level = c == 'P' ? 3 : 0;
                m.write(kind);
                m.write(level >> 1 & 0xF);
                m.write((level >> 3 & 3) | (level & 0x1F) << 2 | (level & 1) << 7);
                m.write(level & 0x1F | (level & 7) << 5);
            }
        }
        RES[107 + 4 * w] = h.toByteArray();
        RES[108 + 4 * w] = t.toByteArray();
        RES[109 + 4 * w] = m.toByteArray();
        RES[110 + 4 * w] = spawns;
    }

    static ByteArrayOutputStream spawns;
    static int spawnCount;

    /** A spawn packet: type, tile position (the tile's centre) and level. */
    static void spawn(int type, int tx, int ty, int level, int... extra) throws IOException {
        spawns.write(type);
        short16(spawns, tx * 32 + 16);
        short16(spawns, ty * 32 + 16);
        short16(spawns, level * 40);
        for (int v : extra) {
            spawns.write(v);
        }
        spawnCount++;
    }

    /** A route actor's nodes: a count, then tile x, tile y and level for each. */
    static int[] route(int... nodes) {
        int[] r = new int[nodes.length + 1];
        r[0] = nodes.length / 3;
        System.arraycopy(nodes, 0, r, 1, nodes.length);
        return r;
    }

    static void begin() {
        spawns = new ByteArrayOutputStream();
        spawns.write(0);
        spawnCount = 0;
    }

    static byte[] end() {
        byte[] s = spawns.toByteArray();
        s[0] = (byte) spawnCount;
        return s;
    }

    /** An NPC's spawn bytes: the stat it wants, how much, the dialog when met and while not. */
    static int[] npc(int need, int amount, int met, int unmet) {
        return new int[] {need, amount & 0xFF, amount >> 8, met & 0xFF, met >> 8, unmet & 0xFF, unmet >> 8};
    }

    /** Three motion shorts. */
    static int[] motion(int x, int y, int z) {
        return new int[] {x & 0xFF, x >> 8 & 0xFF, y & 0xFF, y >> 8 & 0xFF, z & 0xFF, z >> 8 & 0xFF};
    }

    static int[] join(int[] a, int... b) {
        int[] c = new int[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** A floor of cols by rows cells inside a wall. */
    static char[][] grid(int cols, int rows) {
        char[][] m = new char[rows][cols];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                m[y][x] = x == 0 || y == 0 || x == cols - 1 || y == rows - 1 ? '#' : '.';
            }
        }
        return m;
    }

    static void fill(char[][] m, int x0, int y0, int x1, int y1, char c) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                m[y][x] = c;
            }
        }
    }

    static String[] rows(char[][] m) {
        String[] r = new String[m.length];
        for (int y = 0; y < m.length; y++) {
            r[y] = new String(m[y]);
        }
        return r;
    }

    /** The spawn index (1-based, as loadLevel numbers them) of the hidden jiggy in world 0. */
    static int hiddenJiggy;

    static void worlds() throws IOException {
        // The home world (18): the title's backdrop and the cutscenes.
        begin();
        world(18, rows(grid(8, 8)), new int[0][], new int[][] {{4, 5, 0, 0, 0, 0}}, end());
        // World 0: where the intro ends.
        begin();
        spawn(5, 21, 13, 0, route(24, 13, 0));
        spawn(10, 12, 1, 0, route(15, 1, 0));
        spawn(11, 5, 1, 0, route(2, 1, 0));
        spawn(12, 2, 3, 0, new int[] {0});
        spawn(17, 17, 9, 0);
        spawn(18, 26, 8, 0, new int[] {0});
        spawn(53, 26, 14, 0, join(motion(-7, 0, 0), 1));
        spawn(38, 6, 10, 0, npc(3, 5, 236, 235));
        spawn(39, 12, 9, 0, npc(29, 0, 215, 216));
        spawn(40, 22, 9, 0, npc(29, 0, 260, 261));
        spawn(41, 4, 6, 0, npc(5, 2, 229, 228));
        spawn(24, 13, 6, 0);
        hiddenJiggy = spawnCount;
        for (int x = 2; x <= 7; x++) {
            spawn(22, x, 13, 0);
        }
        spawn(23, 20, 8, 0);
        spawn(25, 10, 13, 0);
        spawn(26, 11, 13, 0);
        spawn(27, 18, 12, 0);
        spawn(28, 19, 12, 0);
        spawn(29, 2, 8, 0);
        spawn(29, 3, 8, 0);
        spawn(30, 15, 4, 0);
        spawn(31, 16, 4, 0);
        spawn(32, 17, 4, 0);
        spawn(33, 9, 3, 3);
        spawn(34, 24, 1, 0);
        spawn(35, 26, 1, 0);
        spawn(36, 26, 3, 0);
        spawn(37, 25, 4, 0);
        spawn(44, 23, 2, 0);
        spawn(45, 23, 3, 0);
        spawn(46, 24, 11, 0);
        char[][] m = grid(28, 16);
        fill(m, 21, 0, 22, 0, '.');
        fill(m, 0, 6, 0, 7, '.');
        fill(m, 8, 2, 11, 4, 'P');
        fill(m, 9, 5, 9, 5, 'H');
        fill(m, 13, 12, 15, 14, '~');
        fill(m, 23, 1, 23, 5, '#');
        fill(m, 23, 5, 27, 5, '#');
        fill(m, 23, 2, 23, 3, '.');
        world(0, rows(m),
            new int[][] {
                {21, 0, 1, 2, 0, 0, 1, 0, 1, 21, 1, 0},    // north: world 1, one jiggy
                {0, 6, 1, 0, 2, 0, 8, 0, 0, 1, 6, 0},      // west: the locked world 8
                {24, 11, 1, 1, 1, 0, 1, 1, 1, 0, 0, 0}},   // the pad: world 1
            new int[][] {{3, 12, 0, 0, 0, 0}, {3, 12, 0, 0, 0, 0}, {23, 12, 0, 0, 0, 3}, {2, 6, 0, 0, 0, 1}},
            end());
        // World 1: a boss; its ways out are pads, shut while it stands.
        begin();
        spawn(19, 6, 4, 0);
        spawn(46, 1, 10, 0);
        spawn(46, 10, 1, 0);
        int[] entry = {6, 10, 0, 0, 0, 0};
        world(1, rows(grid(12, 12)),
            new int[][] {
                {1, 10, 1, 1, 1, 0, 0, 2, 0, 0, 0, 0},     // pad: world 0
                {10, 1, 1, 1, 1, 0, 17, 0, 2, 0, 0, 0}},   // pad: world 17, two jiggies
            new int[][] {entry, {2, 9, 0, 0, 0, 0}, entry, entry, entry, entry, entry, entry, {3, 9, 0, 0, 0, 0}},
            end());
        // World 8: reached by a paid unlock alone.
        begin();
        char[][] room = grid(8, 8);
        fill(room, 3, 7, 4, 7, '.');
        world(8, rows(room),
            new int[][] {{3, 8, 1, 2, 0, 0, 0, 3, 0, 3, 6, 0}},
            new int[][] {{4, 5, 0, 0, 0, 0}}, end());
        // World 17: the last boss.
        begin();
        spawn(21, 4, 3, 0);
        spawn(46, 1, 8, 0);
        world(17, rows(grid(8, 10)),
            new int[][] {{1, 8, 1, 1, 1, 0, 1, 1, 0, 0, 0, 0}},
            new int[][] {{4, 8, 0, 0, 0, 0}}, end());
    }

    // ---------------------------------------------------------------- sound

    /** The plainest MIDI file: one track, the notes one after another. */
    static byte[] midi(int... notes) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(new byte[] {0, (byte) 0xC0, 0});
        for (int n : notes) {
            t.write(new byte[] {0, (byte) 0x90, (byte) n, 80, 96, (byte) 0x80, (byte) n, 0});
        }
        t.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(t.size());
        d.write(t.toByteArray());
        return b.toByteArray();
    }

    static void sounds() throws IOException {
        int[] music = {184, 185, 186, 187, 188, 191};
        for (int i = 0; i < music.length; i++) {
            RES[music[i]] = midi(60 + i, 64 + i, 67 + i, 72 + i);
        }
        for (int s = 193; s <= 200; s++) {
            RES[s] = midi(60 + (s - 193) * 3);
        }
    }

    // ---------------------------------------------------------------- dialogs

    /** How many lines each built-in row has, rows 203 to 307 (empty lines left out). */
    static final int[] ROWS = {5, 1, 1, 5, 2, 8, 1, 1, 1, 1, 1, 2, 1, 2, 1, 0, 1, 0, 1, 0, 1, 0, 1, 1, 3, 1, 1, 0,
        0, 0, 0, 1, 2, 4, 2, 1, 1, 1, 0, 1, 2, 2, 1, 1, 1, 1, 0, 1, 1, 1, 10, 1, 0, 3, 1, 0, 1, 2, 1, 0, 2, 0, 0, 1, 5,
        2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 2, 2, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1,
        1, 5, 1, 1};

    /** The row a script shares, as EntryScript maps it. */
    static int row(int id) {
        switch (id) {
            case 231: case 233: return 229;
            case 230: case 232: return 228;
            case 273: return 271;
            case 258: return 257;
            case 255: case 265: case 277: return 251;
            case 241: case 249: case 275: case 284: return 212;
            case 218: case 220: case 222: case 224: return 216;
            default: return id;
        }
    }

    static void dialogs() throws IOException {
        for (int id = 203; id <= 307; id++) {
            int action = 0;
            int argument = 0;
            if (id == 236) {          // climbing is taught
                action = 1;
                argument = 10;
            }
            if (id == 260) {          // teleport pads: stat 7
                action = 2;
                argument = 7;
            }
            if (id == 215) {          // the hidden jiggy is revealed
                action = 3;
                argument = hiddenJiggy;
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int lines = ROWS[row(id) - 203];
            b.write(lines);
            for (int i = 0; i < lines; i++) {
                boolean pan = id == 215 && i == 0;
                b.write(pan ? 3 : 1);
                // Portraits: the speaker's and the player's by turns; none in cutscenes.
                b.write(id >= 290 ? -1 : i % 2);
                b.write(new byte[2], 0, 2);
                if (pan) {
                    b.write(new byte[] {0, 12, 9, 13, 6}, 0, 5);
                }
            }
            b.write(action);
            short16(b, argument);
            RES[id] = b.toByteArray();
        }
    }

    // ---------------------------------------------------------------- tables

    static void tables() throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // 22 bars: row, alignment (4 = from the bottom), kind, icon frame.
        int[][] bars = {
            {0, 0, 0, 5},                                                // 0 health
            {0, 1, 2, 6}, {1, 1, 2, 7}, {2, 1, 2, 8},                    // 1-3 notes, jiggies, honeycombs
            {1, 0, 2, 9}, {2, 0, 2, 9}, {3, 0, 2, 9}, {4, 0, 2, 9}, {5, 0, 2, 9},   // 4-8 jinjos
            {0, 4, 2, 10}, {0, 6, 2, 11}, {0, 5, 2, 12},                 // 9-11 eggs
            {1, 2, 4, 6}, {1, 2, 4, 8}, {1, 2, 4, 7}, {1, 2, 4, 9}, {1, 2, 4, 13}, {1, 2, 4, 10}, {1, 2, 4, 11},
            {1, 2, 4, 12},                                               // 12-19 what an NPC wants
            {2, 2, 1, 5},                                                // 20 the health roll
            {0, 2, 2, 13}};                                              // 21 the boss
        for (int[] b : bars) {
            for (int v : b) {
                t.write(v);
            }
        }
        int[] barStats = {0, 3, 6, 5, 8, 9, 10, 11, 12, 13, 14, 15, 3, 5, 6, 8, 23, 13, 14, 15, 29, 29};
        for (int s : barStats) {
            t.write(s);
        }
        for (int i = 0; i < 3; i++) {
            t.write(new byte[] {99, 0, 99, 0}, 0, 4);   // no save position is moved
        }
        // Tile sheet and music per world (19 worlds), -1 for none.
        int[] sheet = new int[19];
        int[] music = new int[19];
        for (int i = 0; i < 19; i++) {
            sheet[i] = -1;
            music[i] = -1;
        }
        sheet[0] = 0;
        sheet[1] = 1;
        sheet[8] = 2;
        sheet[17] = 3;
        sheet[18] = 4;
        music[0] = 0;
        music[1] = 1;
        music[8] = 2;
        music[17] = 3;
        music[18] = 4;
        for (int s : sheet) {
            t.write(s);
        }
        for (int s : music) {
            t.write(s);
        }
        t.write(new byte[] {2, 6, 12, 20, 30, 45}, 0, 6);   // camera thresholds
        // The walk-in: ten ticks of arrival, then up.
        for (int i = 0; i < 23; i++) {
            t.write(i < 10 ? 0 : 1);
        }
        RES[308] = t.toByteArray();
        // 309: the sparkle's 14 copies over 4 steps, x and y bytes.
        byte[] sparkle = new byte[14 * 4 * 2];
        for (int i = 0; i < 14; i++) {
            for (int s = 0; s < 4; s++) {
                double a = i * Math.PI * 2 / 14;
                int r = 6 + s * 5;
                sparkle[((i << 2) + s) << 1] = (byte) Math.round(Math.cos(a) * r);
                sparkle[(((i << 2) + s) << 1) + 1] = (byte) Math.round(Math.sin(a) * r + 8);
            }
        }
        RES[309] = sparkle;
        // 310: the puff's 8 parts: x, y, then 5 frame bytes each (5 or more hides the part).
        byte[] puff = new byte[16 + 40];
        for (int i = 0; i < 8; i++) {
            puff[i << 1] = (byte) Math.round(Math.cos(i * Math.PI / 4) * 8);
            puff[(i << 1) + 1] = (byte) (Math.round(Math.sin(i * Math.PI / 4) * 6) - 8);
            for (int f = 0; f < 5; f++) {
                puff[16 + i * 5 + f] = (byte) (f < 4 ? f : 5);
            }
        }
        RES[310] = puff;
        // 312: 17 tier costs, then sprite (less 12), frame and palette for 18 tiers.
        ByteArrayOutputStream g = new ByteArrayOutputStream();
        for (int i = 1; i < 18; i++) {
            short16(g, i * 400);
        }
        for (int i = 0; i < 18; i++) {
            g.write(22 - 12);
        }
        for (int i = 0; i < 18; i++) {
            g.write(i);
        }
        for (int i = 0; i < 18; i++) {
            g.write(i % 4);
        }
        RES[312] = g.toByteArray();
        // 313: the breakdown's 10 rows: icon frame, stat, points each.
        int[][] rows = {{6, 3, 10}, {7, 6, 100}, {8, 5, 50}, {9, 8, 20}, {13, 23, 5}, {10, 13, 1}, {5, 2, 100},
            {0, 24, 0}, {5, 0, 0}, {11, 7, 50}};
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        for (int[] row : rows) {
            r.write(row[0]);
            r.write(row[1]);
            short16(r, row[2]);
        }
        RES[313] = r.toByteArray();
        rules();
    }

    /** The player's rules: from animation, trigger key, condition, to animation, speed, lift. */
    static void rules() throws IOException {
        int any = -70002;
        int[][] r = {
            {0, 0, 19, 20, 0, 0},       // hazard underfoot
            {0, 0, 2, 1, K, K},         // falls
            {0, 42, 9, 9, 0, 0},        // talk: wakes the NPC in front
            {0, 42, 18, 23, 0, 0},      // an open pad
            {0, 42, 5, 4, 0, K},        // backpack attack, standing still
            {0, 53, 3, 7, K, 12},       // jump
            {0, 1, 10, 10, 0, 0},       // onto a ladder
            {0, 48, 17, 12, 0, K},      // egg mode
            {0, any, 3, 2, 4, K},       // walk
            {2, 0, 19, 20, 0, 0},
            {2, 0, 2, 1, K, K},
            {2, 0, 15, 2, K, K},        // marks the walk as moving
            {2, 42, 16, 5, 8, K},       // roll
            {2, 53, 3, 7, K, 12},
            {2, 1, 10, 10, 0, 0},
            {2, any, 3, 2, 4, K},
            {2, 0, 0, 0, 0, K},         // stop
            {1, 53, 4, 6, 3, -2},       // glide
            {1, any, 2, 1, 3, K},
            {1, 0, 3, 0, 0, 0},         // land
            {7, 53, 4, 6, 3, -2},
            {7, any, 2, 1, 3, K},
            {7, 0, 1, 1, K, K},
            {6, 0, 3, 0, 0, 0},
            {6, any, 0, 6, 3, -2},
            {4, 0, 1, 0, 0, K},
            {5, 0, 6, 0, 0, K},         // the roll is stopped
            {5, 0, 1, 0, 0, K},
            {9, any, 3, 2, 4, K},
            {10, 1, 11, 10, 0, 4},      // climb up
            {10, 1, 13, 7, 3, 16},      // over the top
            {10, 6, 12, 10, 0, -4},     // climb down
            {10, 6, 14, 0, 0, 0},       // at the foot
            {10, 53, 0, 1, 0, K},       // let go
            {10, 0, 0, 10, 0, 0},
            {12, 0, 19, 20, 0, 0},
            {12, 48, 0, 0, 0, K},       // egg mode off
            {12, 0, 2, 14, K, K},
            {12, 42, 9, 17, 0, 0},
            {12, 49, 17, 16, 0, K},     // choose an egg
            {12, 55, 17, 16, 0, K},
            {12, 53, 3, 15, K, 12},
            {12, any, 3, 13, 3, K},
            {13, 0, 2, 14, K, K},
            {13, any, 3, 13, 3, K},
            {13, 0, 0, 12, 0, K},
            {14, 0, 3, 12, 0, 0},
            {15, 0, 1, 14, K, K},
            {16, 0, 1, 12, 0, K},
            {17, any, 3, 13, 3, K},
            {21, 0, 1, 0, 0, K},
            {23, 0, 1, 24, 0, K}};
        ByteArrayOutputStream from = new ByteArrayOutputStream();
        ByteArrayOutputStream trigger = new ByteArrayOutputStream();
        ByteArrayOutputStream cond = new ByteArrayOutputStream();
        ByteArrayOutputStream to = new ByteArrayOutputStream();
        ByteArrayOutputStream speed = new ByteArrayOutputStream();
        ByteArrayOutputStream lift = new ByteArrayOutputStream();
        for (int[] rule : r) {
            from.write(rule[0]);
            int32(trigger, rule[1]);
            cond.write(rule[2]);
            to.write(rule[3]);
            int32(speed, rule[4]);
            int32(lift, rule[5]);
        }
        RES[314] = from.toByteArray();
        RES[315] = to.toByteArray();
        RES[316] = trigger.toByteArray();
        RES[317] = cond.toByteArray();
        RES[318] = speed.toByteArray();
        RES[319] = lift.toByteArray();
    }

    static void int32(ByteArrayOutputStream b, int v) {
        b.write(v >> 24);
        b.write(v >> 16);
        b.write(v >> 8);
        b.write(v);
    }
}
