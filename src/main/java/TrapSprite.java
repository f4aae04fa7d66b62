/**
 * 机关精灵：mode 非 0 时朝玩家方向计算移动，距离足够近时采用该移动。
 */
public final class TrapSprite extends Mover {

    /**
     * Read after the base state in loadState; 0 turns player tracking off.
     */
    private byte mode;   // 0=不检测, 其他=检测

    public TrapSprite(byte id) {
        super(id);
    }

    // 读取数据：基类数据后追加 mode 字节
    public final void loadState(ByteStream s) {
        super.loadState(s);
        mode = s.readByte();
    }

    // 重置
    protected final void resetState() {
        super.resetState();
        clearTarget();
    }

    // 靠近玩家时设置待执行的方向与移动量并返回 true
    protected final boolean isIdle() {
        boolean result = false;
        if (mode != 0) {
            Player3 p = GameWorld.player;
            // The result is adopted only when it is close to the current motion: the x and y
            // differences together must be under 3. E.g. dir (2,1) against move (1,0) sums to 2
            // and is accepted.
            computeDirection(p.posX, p.posY, 7, 0, false);
            if (Math.abs(dirX - moveX) + Math.abs(dirY - moveY) < 3) {
                pendingFacing = dirIndex;
                pendingU = dirX;
                pendingV = dirY;
                pendingW = dirSpeed;
                result = true;
            }
        }
        return result;
    }
}
