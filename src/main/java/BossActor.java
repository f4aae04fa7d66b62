/**
 * A boss (types 19 to 21). It opens its intro dialog when the player comes near; the dialog's
 * end starts the fight (flag 0x2000000). It lunges at the player on its timer; at stamina 0 it
 * opens its defeat dialog instead of vanishing, and the dialog's end sends it rising away
 * (animation 12). Gone, it sets flags 6, which opens the exits and closes its bar; the last boss's
 * departure starts the ending.
 */
public final class BossActor extends Actor {
    public int timer;

    public BossActor(byte id) {
        super(id);
    }

    /** One byte: nonzero once it is gone. */
    public final void readExtra(ByteStream stream) {
        if (stream.readByte() != 0) {
            flags |= 6;
        }
    }

    public final void writeExtra(ByteStream stream) {
        stream.writeByte((flags & 6) == 6 ? 1 : 0);
    }

    protected final boolean isIdle() {
        if ((flags & 6) != 0) {
            return false;
        }
        Player3 player = GameWorld.player;
        if (animIndex == 12) {
            // Risen out of sight: gone.
            if (posZ > 400) {
                flags |= 6;
                setMotion(0, 0, 0);
                if (type.kind == 21) {
                    GameWorld.requestPhase((byte) 8);
                }
            }
            return false;
        }
        if ((flags & 0x2000000) == 0) {
            if (stamina != 0 && GameWorld.activeDialog == null && MathUtil.abs(posX - player.posX) < 96 && MathUtil.abs(posY - player.posY) < 96) {
                GameWorld.openDialog(290 + type.kind - 19, null);
            }
            return false;
        }
        ++timer;
        if (animIndex == 1 && isFinished()) {
            pendingAnim = 0;
            return true;
        }
        // Every 30 ticks it jumps at the player.
        if (animIndex == 0 && timer % 30 == 0) {
            computeDirection(player.posX, player.posY, 6, 12, false);
            pendingFacing = dirIndex;
            pendingU = dirX;
            pendingV = dirY;
            pendingW = dirSpeed;
            pendingAnim = 1;
            return true;
        }
        return false;
    }

    protected final void interact(Actor other, byte mode) {
        // It can be hurt only while it fights.
        if ((flags & 0x2000000) == 0) {
            return;
        }
        super.interact(other, mode);
        if ((flags & 0x80000000) != 0) {
            flags &= ~(0x80000000 | 0x2000000);
            GameWorld.openDialog(293 + type.kind - 19, null);
        }
    }
}
