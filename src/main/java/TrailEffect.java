/**
 * Draws the current animation frame 14 times at GameWorld's target for posX, posY and posZ less
 * its view offset, each copy shifted back by the offsets pair at index 4i + frameTime.
 */
public final class TrailEffect extends Actor
{
    public static byte[] offsets;

    public TrailEffect(byte type)
    {
        super(type);
    }

    public final void render(SpriteSheet drawImg)
    {
        GameWorld.setCameraTarget(posX, posY, posZ);
        GameWorld.targetX -= GameWorld.viewX;
        GameWorld.targetY -= GameWorld.viewY;

        for (int i = 0; i < 14; i++)
        {
            int j = ((i << 2) + frameTime) << 1;
            drawImg.drawFrame(SpriteCache.getSprite(type.anims[animIndex].spriteId, 0), GameWorld.targetX - offsets[j], GameWorld.targetY
                    - offsets[j + 1], type.anims[animIndex].frames[animFrame], 0);
        }
    }
}
