/**
 * Manages a trap object that moves along a
 * predetermined route with periodic activity cycles.
 */
public final class PulseTrap extends WaypointRoute
{
    /**
     * Creates a trap of the given type.
     *
     * @param defType   Actor type
     */    
    public PulseTrap(byte defType)
    {
        super(defType);
    }

    /**
     * Follows the route, or switches to animation 1 at random while
     * condition 7 equals 2.
     *
     * @return  Always true
     */
    protected final boolean isIdle() {
        // The trap only switches animation while condition 7 equals 2.
        boolean state = evalCondition((byte) 7) == 2;

        if (animIndex == 1 && !state) {
            pendingAnim = 0;
        }

        // While the condition holds, each idle call has a one-in-four chance of switching to
        // animation 1 with facing 4.
        if (animIndex == 0 && state && MathUtil.nextRandom(4) == 0) {
            pendingAnim = 1;
            pendingFacing = 4;
        }

        if (pendingAnim == 1) {
            setFacing(pendingFacing, 3);
        } else {
            // Flag 0x10000 advances to the next node without reaching the current one. After the
            // last node, the route starts over at 0.
            if ((flags & 0x10000) != 0
                    || posX == nodeX[currentIndex] && posY == nodeY[currentIndex]
                    && posZ == nodeLevel[currentIndex]) {
                previousIndex = currentIndex;
                if (++currentIndex == nodeCount) {
                    currentIndex = 0;
                }
            }

            computeDirection(nodeX[currentIndex], nodeY[currentIndex], 3, 0, false);
            pendingFacing = dirIndex;
            pendingU = dirX;
            pendingV = dirY;
            pendingW = dirSpeed;
        }

        return true;
    }

    /**
     * Handles trap contact; the trap is removed when the player touches it in direction 1.
     *
     * @param target    The actor being checked for collision
     * @param direction Contact direction
     */
    protected final void interact(Actor target, byte direction) {
        if (target == GameWorld.player && direction == 1) {
            die();
        } else {
            super.interact(target, direction);
        }
    }
}
