/**
 * 触发器 AI 行为。
 * 玩家满足条件时进入动作 1，在帧 20 时发射；被玩家以动作 1 触发时立即发射。
 */
public final class TriggerBehavior extends WaypointRoute {

    public TriggerBehavior(byte id) {
        super(id);
    }

    // 空闲且玩家满足条件 7 时进入动作 1 并朝向 4；动作 1 期间停止移动。
    protected final boolean isIdle() {
        boolean g = false;
        boolean near = (evalCondition((byte) 7) == 2);
        // From animation 0, with condition 7 giving 2, it queues animation 1 facing 4. An earlier
        // pendingAnim of 1 also keeps the branch below active.
        if (animIndex == 0 && near) { // idle + 玩家在条件范围内
            pendingAnim = 1; // 警告
            pendingFacing = 4; // 固定朝向 4
        }
        // While animation 1 is queued, frame 0 stops motion and frame 1 resets motion along
        // pendingFacing with 5. The method returns true only in this case.
        if (pendingAnim == 1) {
            if (animFrame == 0) {
                pendingU = 0;
                pendingV = 0;
                pendingW = 0;
            }
            if (animFrame == 1)
                resetMotion(pendingFacing, 5);
            g = true;
        }
        return g;
    }

    // 动画 1 的第 20 帧时发射
    protected final void moveAndCollide() {
        super.moveAndCollide();
        // Fires after the base movement, only in animation 1 when frameTime is exactly 20.
        if (animIndex == 1 && frameTime == 20)
            fire();
    }

    protected final void interact(Actor o, byte e) {
        // Player action 1 fires at once and does not reach the base handler.
        if (o == GameWorld.player && e == 1) {
            // 玩家触发时立即发射
            fire();
            return;
        }
        super.interact(o, e);
    }
}
