/*
 * Runs a three-animation cycle from isIdle. When animation 0 ends, it picks a random facing and
 * speed for animation 1. It retries until the whole step stays within the 128-pixel box around the
 * origin and passes both computeClearance checks. When animation 1 ends, the actor stops and marks
 * the first overlapping actor of kind 54 to 56, then switches to animation 2, which goes back to 0
 * once it finishes.
 */
import java.util.Enumeration;

/**
 * An actor that moves in random directions within 64 pixels of its origin
 * and flags overlapping actors of types 54 to 56.
 */
public final class ChaserEnemy extends Actor
{
    private byte stepFrames;

    /**
     * Creates an actor of the given type.
     * 
     * @param defType   Actor type
     */
    public ChaserEnemy(byte defType)
    {
        super(defType);
    }

    /**
     * Loads state and takes the step length from animation entry 1.
     * 
     * @param ds        ByteStream containing the actor data
     */
    public final void loadState(ByteStream ds)
    {
        super.loadState(ds);
        // A step lasts as many frames as animation 1, so its displacement is the per-frame motion
        // times this count.
        stepFrames = type.anims[1].frameCount;
    }

    /** {@inheritDoc} */
    protected final boolean isIdle()
    {
        boolean r = false;

        if (animIndex == 0 && isFinished())
        {
            pendingAnim = 1;
            while (!r)
            {
                pendingFacing = (byte) (MathUtil.nextRandom(4));
                // nextRandom(-2) yields 0 or 1 because Java's remainder keeps the sign of the
                // non-negative dividend, so the speed is 3 or 4.
                computeMotion(MathUtil.nextRandom(-2) + 3, 0, pendingFacing);
                pendingU = prevU;
                pendingV = prevV;
                pendingW = prevW;

                // The step must end within 64 pixels of the origin on each axis.
                if ((posX + (pendingU * stepFrames) >= originX - 64)
                        && (posX + (pendingU * stepFrames) < originX + 64)
                        && (posY + (pendingV * stepFrames) >= originY - 64)
                        && (posY + (pendingV * stepFrames) < originY + 64)) {
                    scratchBounds[0] = bounds[0] + (pendingU * stepFrames);
                    scratchBounds[1] = bounds[1] + (pendingV * stepFrames);
                    scratchBounds[2] = bounds[2];
                    scratchBounds[3] = bounds[3];
                    scratchBounds[4] = bounds[4];
                    scratchBounds[5] = bounds[5];

                    computeClearance(scratchBounds);

                    // Surface types 0x60 to 0x7f reject this direction outright.
                    if ((surfaceType & ~0x1f) != 0x60) {
                        // Stretches the box over the whole path. With pendingU 3 and 8 frames, the
                        // box first moved 24 right, then gains 24 width and moves 24 back, so it
                        // spans start to end.
                        scratchBounds[3] += (Math.abs(pendingU) * stepFrames);
                        scratchBounds[4] += (Math.abs(pendingV) * stepFrames);

                        if (pendingU > 0) {
                            scratchBounds[0] -= pendingU * stepFrames;
                        }

                        if (pendingV > 0) {
                            scratchBounds[1] -= pendingV * stepFrames;
                        }

                        computeClearance(scratchBounds);

                        // The candidate is accepted only when both clearances come back zero.
                        if (headroom == 0 && footroom == 0) {
                            r = true;
                        }
                    }
                }
            }
        }

        if (animIndex == 1 && isFinished())
        {
            pendingAnim = 0;
            pendingU = 0;
            pendingV = 0;
            pendingW = 0;
            Actor entity;
            Enumeration en = GameWorld.entities.elements();

            while (en.hasMoreElements()) {
                // The edge comparisons are strict, so boxes that only touch do not count.
                if (!(((entity = (Actor) en.nextElement()).type.kind >= 54)
                        && (entity.type.kind <= 56)
                        && (entity.bounds[0] < bounds[0] + bounds[3])
                        && (entity.bounds[1] < bounds[1] + bounds[4])
                        && (bounds[0] < entity.bounds[0] + entity.bounds[3])
                        && (bounds[1] < entity.bounds[1] + entity.bounds[4])))
                    continue;
                pendingAnim = 2;
                // Only the first overlapping actor gets the top flag bit.
                entity.flags |= 0x80000000;
                break;
            }

            r = true;
        }

        if (animIndex == 2 && isFinished())
        {
            pendingAnim = 0;
            r = true;
        }

        return r;
    }
}
