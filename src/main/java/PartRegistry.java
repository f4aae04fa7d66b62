/*
 * Collects distinct sprite IDs in one shared Vector. collectPartIds passes each animation's
 * spriteId to addId. addId boxes the ID so indexOf matches by value, and skips IDs already
 * present. registeredIds must exist before the first call.
 */
import java.util.Vector;

/**
 * 精灵 ID 注册表（去重）。
 */
public final class PartRegistry {

    /** 已注册的精灵 ID 列表 */
    public static Vector registeredIds;

    public static void addId(int id) {
        Integer key = new Integer(id);
        if (registeredIds.indexOf(key) < 0)
            registeredIds.addElement(key);
    }

    /** 登记精灵所有部件的 ID */
    public static void collectPartIds(SpriteData spr) {
        for (int i = 0; i < spr.anims.length; i++)
            addId(spr.anims[i].spriteId);
    }
}
