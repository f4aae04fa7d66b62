/**
 * A thrown thing (types 49 to 52: the player's eggs and the walker's shot): it flies with the
 * three motion shorts that follow its packet until it is spent, when it hits an actor or is
 * stopped.
 */
public class Mover extends Actor {
    public Mover(byte id) {
        super(id);
    }

    public void loadState(ByteStream stream) {
        super.loadState(stream);
        moveX = stream.readShort();
        moveY = stream.readShort();
        moveZ = stream.readShort();
    }

    /** Spent: a puff, and it is gone. */
    protected void resetState() {
        die();
    }

    /** Drops the motion it was thrown with. */
    protected final void clearTarget() {
        moveX = 0;
        moveY = 0;
        moveZ = 0;
    }

    protected void interact(Actor other, byte mode) {
        if ((flags & 0x80000000) == 0) {
            resetState();
        }
    }

    protected void moveAndCollide() {
        super.moveAndCollide();
        // Blocked on its way, or come to rest on the ground.
        if ((flags & 0x80000000) == 0 && ((flags & 0x10000) != 0 || moveX == 0 && moveY == 0)) {
            resetState();
        }
    }
}
