/**
 * 多部位精灵：通过 frameOffsets 定位 8 个部位的相对偏移并逐个绘制。
 */
public final class PartSprite extends Actor {

    /** 部位帧偏移/序号映射表 */
    public static byte[] frameOffsets;

    public PartSprite(byte id) {
        super(id);
    }

    public final void render(SpriteSheet s) {
        // 多部位渲染：遍历 8 个部位，帧序号 < 5 的部位才绘制
        GameWorld.setCameraTarget(posX, posY, posZ);
        // Subtracting the view origin turns the projected world position into the screen point
        // that all eight part offsets are added to.
        GameWorld.targetX -= GameWorld.viewX;
        GameWorld.targetY -= GameWorld.viewY;
        for (int i = 0; i < 8; i++) {
            byte fi;
            // Indices 0..15 of frameOffsets hold x/y pairs for the 8 parts, and from 16 each part
            // has a row of 5 frame numbers. E.g. part 2 at frameTime 3 reads 16+10+3=29; a value
            // of 5 or more hides that part.
            if ((fi = frameOffsets[16 + i * 5 + frameTime]) < 5) {
                int si = type.anims[animIndex].spriteId;
                SpriteSheet spr = SpriteCache.getSprite(si, 0);
                s.drawFrame(spr, GameWorld.targetX + frameOffsets[i << 1], GameWorld.targetY + frameOffsets[(i << 1) + 1], type.anims[animIndex].frames[fi], 0);
            }
        }
    }
}
