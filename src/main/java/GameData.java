/**
 * 数据表：从存档头与资源 312 读取。
 */
public final class GameData {
    static boolean initialized;
    static int ticks;
    static int rowCount;
    static int tableSize;
    static int limit;
    static int[] costs;
    /** 资源值 + 12 */
    static int[] delays;
    static int[] hitPoints;
    static int[] ranges;
    /** 存档头中的 5 个值 */
    public static int[] startValues;
    static int startCount;
    static SpriteSheet[] sprites;
    static int[] frameIndices;
    static SpriteSheet currentSprite;

    public static void loadTables() {
        costs = new int[18];
        delays = new int[18];
        hitPoints = new int[18];
        ranges = new int[18];
        startValues = new int[5];
        startCount = 5;
        ByteStream s;
        (s = new ByteStream(SaveStore.readHeader())).position = 1; // skip
        for (int i = 0; i < 5; i++)
            startValues[i] = s.readShort();
        ByteStream q = new ByteStream(ResourceCache.take(312));
        // costs[0] is never read and stays 0. Resource 312 holds 17 shorts, then 18 bytes each for
        // delays, hitPoints and ranges, in that order.
        for (int i = 1; i < 18; i++)
            costs[i] = q.readShort();
        for (int i = 0; i < 18; i++)
            delays[i] = q.readByte() + 12;
        for (int i = 0; i < 18; i++)
            hitPoints[i] = q.readByte();
        for (int i = 0; i < 18; i++)
            ranges[i] = q.readByte();
    }

    /** Puts a finished game's total among the five best, best first, and saves the header. */
    public static int keepScore(int total) {
        int i = 5;
        for (; i > 0 && startValues[i - 1] < total; i--)
            if (i < 5)
                startValues[i] = startValues[i - 1];
        if (i < 5)
            startValues[i] = total;
        byte[] header = SaveStore.readHeader();
        ByteStream s = new ByteStream(header);
        s.position = 1;
        for (i = 0; i < 5; i++)
            s.writeShort(startValues[i]);
        SaveStore.writeRecord(1, header);
        return total;
    }
}
