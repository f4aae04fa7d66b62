/**
 * 数据表：从存档头与资源 312 读取。
 */
public final class GameData {
    static boolean scrollable;
    static int headerHeight;
    static int viewHeight;
    static int scrollOffset;
    static int rowsHeight;
    static int[] tierScores;
    /** 资源值 + 12 */
    static int[] tierSheets;
    static int[] tierFrames;
    static int[] tierPalettes;
    /** 存档头中的 5 个值 */
    public static int[] bestScores;
    static int startCount;
    static SpriteSheet[] rowIcons;
    static int[] rowFrames;
    static SpriteSheet rowBuffer;

    public static void loadTables() {
        tierScores = new int[18];
        tierSheets = new int[18];
        tierFrames = new int[18];
        tierPalettes = new int[18];
        bestScores = new int[5];
        startCount = 5;
        ByteStream s;
        (s = new ByteStream(SaveStore.readHeader())).position = 1; // skip
        for (int i = 0; i < 5; i++)
            bestScores[i] = s.readShort();
        ByteStream q = new ByteStream(ResourceCache.take(312));
        // tierScores[0] is never read and stays 0. Resource 312 holds 17 shorts, then 18 bytes
        // each for tierSheets, tierFrames and tierPalettes, in that order.
        for (int i = 1; i < 18; i++)
            tierScores[i] = q.readShort();
        for (int i = 0; i < 18; i++)
            tierSheets[i] = q.readByte() + 12;
        for (int i = 0; i < 18; i++)
            tierFrames[i] = q.readByte();
        for (int i = 0; i < 18; i++)
            tierPalettes[i] = q.readByte();
    }

    /** Puts a finished game's total among the five best, best first, and saves the header. */
    public static int keepScore(int total) {
        int i = 5;
        for (; i > 0 && bestScores[i - 1] < total; i--)
            if (i < 5)
                bestScores[i] = bestScores[i - 1];
        if (i < 5)
            bestScores[i] = total;
        byte[] header = SaveStore.readHeader();
        ByteStream s = new ByteStream(header);
        s.position = 1;
        for (i = 0; i < 5; i++)
            s.writeShort(bestScores[i]);
        SaveStore.writeRecord(1, header);
        return total;
    }
}
