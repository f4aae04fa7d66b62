public final class Pickup extends Actor {
    private byte itemIndex;
    private byte itemCount;

    public Pickup(byte kind) {
        super(kind);
    }

    @Override
    public final void loadState(ByteStream stream) {
        // After the base state come three shorts of motion, then the item index and count. This
        // order must match the stream.
        super.loadState(stream);
        moveX = stream.readShort();
        moveY = stream.readShort();
        moveZ = stream.readShort();
        itemIndex = stream.readByte();
        itemCount = stream.readByte();
    }

    @Override
    protected final void interact(Actor other, byte event) {
        // Only a stationary pickup touched by the player is collected. It adds itemCount to that
        // stat and sets the top flag bit.
        if (event == 1 && other == GameWorld.player && moveX == 0 && moveY == 0 && moveZ == 0) {
            Player3.setStat(itemIndex, Player3.getStat(itemIndex) + itemCount);
            flags |= 0x80000000;
        }
    }
}
