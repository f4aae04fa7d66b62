/**
 * Manages a level exit gate object that blocks progress until conditions are met.
 */
public final class ExitMarker extends Actor
{
    public int exitIndex;
    private byte requiredLevel;

    /**
     * Creates a gate of the given type.
     */
    public ExitMarker(byte type)
    {
        super(type);
    }

    /**
     * Loads exit gate state and registers with the corresponding trigger tile.
     */
    public final void loadState(ByteStream ds) {
        super.loadState(ds);

        // Positions map to 32-pixel tiles. Each record in exitRecords is 12 bytes, matched on
        // its first two bytes as tile column and row.
        int tileX = posX / 32;
        int tileY = posY / 32;
        int records = GameWorld.exitRecords.length / 12;

        for (int i = 0, base = 0; i < records; i++, base += 12) {
            if (GameWorld.exitRecords[base] == tileX
                    && GameWorld.exitRecords[base + 1] == tileY) {
                exitIndex = i;
                // Byte 8 is the stat 6 level this gate needs in order to open, and byte 11 marks
                // the record as taken. Only the first match counts; with no match, exitIndex and
                // requiredLevel stay 0.
                requiredLevel = GameWorld.exitRecords[base + 8];
                GameWorld.exitRecords[base + 11] = 1;
                return;
            }
        }
    }

    /**
     * Updates the open/closed animation and makes this marker the player's
     * target while the player stands fully inside it.
     */
    protected final void tick() 
    {
        super.tick();

        boolean open = true;

        if (GameWorld.boss != null && (GameWorld.boss.flags & 6) == 0) {
            open = false;
        } else if (Player3.getStat(7) == 0) {
            open = false;
        } else if (Player3.getStat(6) < requiredLevel) {
            open = false;
        }

        setAnimation(open ? (byte) 1 : (byte) 0);

        // The target is set only while the player's box lies wholly inside this one, and it is
        // never cleared here.
        if (bounds[0] <= GameWorld.player.bounds[0]
                && (bounds[0] + bounds[3]) >= (GameWorld.player.bounds[0]
                        + GameWorld.player.bounds[3])
                && bounds[1] <= GameWorld.player.bounds[1]
                && (bounds[1] + bounds[4]) >= (GameWorld.player.bounds[1]
                        + GameWorld.player.bounds[4])) {
            GameWorld.player.pad = this;
        }
    }
}
