public final class Player2 extends WaypointRoute {
    /**
     * These are parallel rule tables with one entry per rule, and all must keep 13 entries.
     * triggers is static, so every instance shares the same trigger array.
     */
    private static final int[] triggers = new int[13];
    private static final byte[] conditions = {7, 7, 8, 21, 1, 3, 22, 23, 8, 20, 7, 3, 1};
    private static final byte[] anims = {0, 1, 1, 2, 3, 4, 4, 4, 4, 4, 4, 5, 6};
    private static final byte[] nextAnims = {3, 3, 2, 0, 4, 1, 4, 5, 4, 4, 4, 6, 2};
    private static final int[] speeds = new int[13];
    private static final int[] lifts = {8, 8, 0, 0, 8, 0, 0, -10, -8, 0, 8, 0, 0};
    private byte attackTimer;

    public Player2(byte kind) {
        super(kind);
        ruleCount = triggers.length;
        ruleTriggers = triggers;
        ruleConditions = conditions;
        ruleAnims = anims;
        ruleNextAnims = nextAnims;
        ruleSpeeds = speeds;
        ruleLifts = lifts;
    }

    @Override
    protected final byte evalCondition(byte kind) {
        // Kinds 20–23 are checked only when the base class yields 0, and each returns 1 or 2.
        byte result = super.evalCondition(kind);
        if (result == 0) {
            if (kind == 20) {
                result = (byte) (headroomCache < 40 ? 1 : 2);
            }
            if (kind == 21) {
                result = (byte) (posX == originX && posY == originY && posZ == originZ ? 2 : 1);
            }
            if (kind == 22) {
                // This tests the x/y boxes (position plus size in bounds[3] and bounds[4]) for
                // overlap with the player, only while attackTimer is 0. A hit arms a three-step
                // cooldown.
                int hit = attackTimer == 0
                        && bounds[0] < GameWorld.player.bounds[0] + GameWorld.player.bounds[3]
                        && bounds[1] < GameWorld.player.bounds[1] + GameWorld.player.bounds[4]
                        && GameWorld.player.bounds[0] < bounds[0] + bounds[3]
                        && GameWorld.player.bounds[1] < bounds[1] + bounds[4] ? 2 : 1;
                result = (byte) hit;
                if (hit == 2) attackTimer = 3;
            }
            if (kind == 23) {
                int pending = 1;
                // Counts the cooldown down and yields 2 only on the step it reaches zero.
                if (attackTimer != 0 && --attackTimer == 0) {
                    pending = 2;
                }
                result = (byte) pending;
            }
        }
        return result;
    }

    @Override
    protected final boolean isIdle() {
        // Anim 2 heads back to the origin at speed 2. Anim 4 chases the player at speed 5 only
        // when no cooldown or movement is pending. Always reports idle.
        matchRule();
        if (pendingAnim == 2) {
            computeDirection(originX, originY, 2, 0, false);
            pendingU = dirX;
            pendingV = dirY;
            pendingW = dirSpeed;
        }
        if (pendingAnim == 4 && attackTimer == 0 && pendingU == 0 && pendingV == 0 && pendingW == 0) {
            computeDirection(GameWorld.player.posX, GameWorld.player.posY, 5, 0, false);
            pendingU = dirX;
            pendingV = dirY;
            pendingW = dirSpeed;
        }
        return true;
    }
}
