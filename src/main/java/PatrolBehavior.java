/**
 * 巡逻 AI 行为。
 * 沿预设路径点巡逻，发现玩家后进入警戒状态。
 */
public final class PatrolBehavior extends WaypointRoute {

    public PatrolBehavior(byte id) {
        super(id);
    }

    /**
     * Action 1 from the player only resets the animation to 0 and does not reach the base route
     * handling. All other events go to WaypointRoute.
     */
    protected final void interact(Actor other, byte action) {
        // 玩家触发动作 1 时切回动画 0
        if (action == 1 && other == GameWorld.player) {
            setAnimation((byte) 0);
            return;
        }
        super.interact(other, action);
    }

    // 巡逻/警戒行为
    protected final boolean isIdle() {
        boolean ret = false;
        // Decisions are taken only outside animation 3, or once it has finished. Otherwise the
        // method returns false and leaves the pending values as they were.
        if (animIndex != 3 || isFinished()) {
            boolean nearPlayer;
            nearPlayer = (evalCondition((byte) 7) == 2);
            // Condition 7 giving 2 means the player qualifies. From animation 0, the alert starts
            // only when nextRandom(8) returns 0, so idle actors react after a random delay.
            if (nearPlayer && (animIndex != 0 || MathUtil.nextRandom(8) == 0)) {
                // 进入警戒：播放 alarm 动画
                if (animIndex == 0 || animIndex == 3)
                    pendingAnim = 1;
                // Outside animation 2 the actor turns toward the player and stands still. In
                // animation 2 it resets motion along its facing with 5 for kind 5, otherwise 6.
                if (animIndex != 2) {
                    computeDirection(GameWorld.player.posX, GameWorld.player.posY, 0, 0, false);
                    pendingFacing = dirIndex;
                    pendingU = 0;
                    pendingV = 0;
                    pendingW = 0;
                } else {
                    resetMotion(facing, (type.kind == 5 ? 5 : 6));
                }
                if (animIndex == 1 && isFinished())
                    pendingAnim = 2;
                ret = true;
            } else {
                // 巡逻：走向路径点
                pendingAnim = 0;
                // Moves to the next waypoint when flag 0x10000 is set or the actor stands exactly
                // on the node's x, y and level. It wraps to node 0 after the last node.
                if ((flags & 0x10000) != 0 || posX == nodeX[currentIndex] && posY == nodeY[currentIndex] && posZ == nodeLevel[currentIndex]) {
                    previousIndex = currentIndex;
                    currentIndex++;
                    if (currentIndex == nodeCount) {
                        currentIndex = 0;
                    }
                }
                int nx = nodeX[currentIndex], ny = nodeY[currentIndex];
                // Steering uses only the node's x and y; the level matters only for the arrival
                // test above.
                computeDirection(nx, ny, 2, 0, false);
                pendingFacing = dirIndex;
                pendingU = dirX;
                pendingV = dirY;
                pendingW = dirSpeed;
                ret = true;
            }
        }
        return ret;
    }
}
