import java.util.Vector;

/**
 * 精灵保留表：记录需要保留的精灵 ID，释放其余精灵缓存。
 */
public final class UnlockTracker {

    /** 需保留的精灵 ID 列表 */
    public static Vector keptSheets;

    /** 记录 ID（去重）。 */
    static void keepSheet(int sheetId) {
        // Boxing to Integer lets indexOf match by equals. keptSheets must already be created, and
        // entries are never removed.
        Integer key = new Integer(sheetId);
        if (keptSheets.indexOf(key) < 0)
            keptSheets.addElement(key);
    }

    // 前两次调用返回 0；之后在有待切换时释放未记录的精灵缓存
    public static int releaseSheets() {
        // TextUtil.scrollY serves as the call counter. Post-increment returns 0 while it was 0 or
        // 1, so it must start at 0.
        if (TextUtil.scrollY++ <= 1)
            return 0;
        if (GameWorld.hasPendingTransition) {
            byte world = GameWorld.pendingEventA;
            byte sheetId;
            // A value of -1 means the event adds no ID. Other values are offset by 34.
            if ((sheetId = GameWorld.lookupTable[122 + world]) != -1)
                keepSheet(sheetId + 34);
            // 固定保留的 ID
            keepSheet(47);
            keepSheet(12);
            keepSheet(24);
            keepSheet(7);
            keepSheet(4);
            keepSheet(10);
            keepSheet(11);
            // 释放未记录的精灵
            for (int i = 0; i < 48; i++) {
                Integer key = new Integer(i);
                if (keptSheets.indexOf(key) < 0)
                    SpriteCache.spriteCache[i] = null;
            }
            // Returns 6 whether or not anything was released.
            return 6;
        }
        return 6;
    }
}
