/**
 * An NPC (types 38 to 42). While the player is in reach it offers itself to the player's talk
 * rule and shows what it wants on the requirement bars; woken (animation 1), it opens its dialog,
 * rewards once when the requirement is met, and talks (animation 2).
 */
public final class DialogActor extends Mobile {
    /** The stat it wants, or 29 for none. */
    private byte need;
    /** How much of it. */
    private short amount;
    /** The dialog when the requirement is met. */
    private short metDialog;
    /** The dialog while it is not. */
    private short unmetDialog;

    public DialogActor(byte kind) {
        super(kind);
    }

    public final void loadState(ByteStream stream) {
        super.loadState(stream);
        need = stream.readByte();
        amount = stream.readShort();
        metDialog = stream.readShort();
        unmetDialog = stream.readShort();
    }

    /**
     * Met when the wanted stat reaches the amount and the reward is not given yet. With reward
     * set, a met requirement gives it.
     */
    public final boolean checkCondition(boolean reward) {
        if ((flags & 0x200000) != 0 || Player3.getStat(need) < amount) {
            return false;
        }
        if (reward) {
            collect();
        }
        return true;
    }

    protected final boolean isIdle() {
        Player3 player = GameWorld.player;
        int dx = posX - player.posX;
        int dy = posY - player.posY;
        // Within reach: a tile and a half on each axis, and shown.
        if ((flags & 6) == 0 && MathUtil.abs(dx) < 48 && MathUtil.abs(dy) < 48) {
            player.npc = this;
            player.distX = dx;
            player.distY = dy;
            player.npcNeed = need;
            player.npcAmount = amount;
            // Heights a level or more apart keep the talk from starting.
            player.npcLevelGap = MathUtil.abs(posZ - player.posZ) / 8;
        }
        if (animIndex == 1 && isFinished()) {
            GameWorld.openDialog(checkCondition(true) ? metDialog : unmetDialog, this);
            pendingAnim = 2;
            return true;
        }
        if (animIndex == 3 && isFinished()) {
            pendingAnim = 0;
            return true;
        }
        return false;
    }

    protected final void interact(Actor other, byte event) {
    }
}
