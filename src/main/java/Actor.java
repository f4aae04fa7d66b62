/*
 * Models one game actor: a 3D box in world units, its current animation frame, its motion and its
 * physics. Each game tick, advance() runs tick() to step the animation and timers and to apply
 * pending choices. It then records where the unobstructed move would land, and moveAndCollide()
 * moves the box against terrain and other actors before resolving contacts through interact(). The
 * static fields prevU/V/W, headroom, footroom, surfaceType and dirX/dirY/dirSpeed/dirIndex are
 * shared outputs of computeMotion, computeClearance and computeDirection. A caller must read them
 * right after the call, before another call overwrites them. render() draws a shadow and then the
 * current frame.
 */
import java.util.Enumeration;

public class Actor
{
    /**
     * Supplies stamina, flags, box sizes, animations, push and damage values, shared by all actors
     * of this kind.
     */
    public SpriteData type;
    public int        spawnIndex;
    public int        packetOffset;
    public int        extraOffset;
    public byte       prevFacing;
    public byte       stamina;
    public byte       facing;
    public int        flags;
    public int        originX;
    public int        originY;
    public int        originZ;
    public int        posX;
    public int        posY;
    public int        posZ;
    public int        moveX;
    public int        moveY;
    public int        moveZ;
    /**
     * Layout: [0..2] is the minimum corner x, y, z and [3..5] is the width, depth and height;
     * width and depth are twice the origin offsets, so posX/posY sit at the footprint's centre.
     */
    public int[]      bounds = new int[6];
    /**
     * Hit box of the current frame, in world units; sizes of zero mean no hit box, because
     * boxesIntersect rejects any box with a non-positive size.
     */
    private int[]     frameBounds = new int[6];
    /**
     * Filled by advance() as bounds plus the full motion before moving; updateFlags compares it
     * with where the box actually ended up.
     */
    public int[]      nextBounds = new int[6];
    public int        anchorX;
    public int        anchorY;
    public int        cellSize;
    public int        cellHeight;
    public int        frameTime;
    public byte       animIndex;
    public byte       animFrame;
    private byte      effectTimer;
    private byte      slowTimer;
    public byte       surfaceFlag;
    public int        headroomCache;
    /**
     * Parallel rule tables indexed 0..ruleCount-1 and scanned in order by matchRule; this class
     * only reads them.
     */
    protected int     ruleCount;
    protected int[]   ruleTriggers;
    protected byte[]  ruleConditions;
    protected byte[]  ruleAnims;
    protected byte[]  ruleNextAnims;
    protected int[]   ruleSpeeds;
    protected int[]   ruleLifts;
    protected static int  prevU;
    protected static int  prevV;
    protected static int  prevW;
    protected static int  headroom;
    protected static int  footroom;
    protected static byte surfaceType;
    private static int    stepX;
    private static int    stepY;
    private static int    stepZ;
    protected static int  dirX;
    protected static int  dirY;
    protected static int  dirSpeed;
    protected static byte dirIndex;
    /**
     * Filled with the current values by tick() and replaced by matchRule on a match; tick applies
     * them only when isIdle() returns true.
     */
    protected int       pendingU;
    protected int       pendingV;
    protected int       pendingW;
    protected byte      pendingFacing;
    protected byte      pendingAnim;

    public Actor(byte kind)
    {
        type = GameWorld.getActorType(kind);
        // -1 matches none of the facings 0..3 that the code uses.
        prevFacing = -1;
        stamina = type.stamina;
        // 0x800000 keeps tick() from advancing past frame 0 on the first tick; advance() clears it
        // at the end.
        flags = type.flags | 0x800000;
        bounds[3] = 2 * type.originX;
        bounds[4] = 2 * type.originY;
        bounds[5] = type.boxHeight;
    }
    
    public void loadState(ByteStream stream)
    {
        // Reads three shorts in x, y, z order into both the start point and the current position.
        posX = originX = stream.readShort();
        posY = originY = stream.readShort();
        posZ = originZ = stream.readShort();
        // setCameraTarget leaves the projected screen point in GameWorld.targetX/targetY; the
        // anchor snaps it down to a 32-pixel cell.
        GameWorld.setCameraTarget(posX, posY, posZ);
        cellSize = 32;
        // boxHeight is in z units, 40 to a level, and a level draws 32 pixels high: one
        // cell for the foot plus one per whole level. Example: boxHeight=50 gives 64.
        cellHeight = ((type.boxHeight / 40) + 1) << 5;
        anchorX = (GameWorld.targetX / 32) << 5;
        // Example: targetY 70 snaps to 64, plus 32 gives 96, minus cellHeight 64 gives an anchorY
        // of 32, so the cell's bottom edge sits on the foot cell.
        anchorY = ((GameWorld.targetY / 32) << 5) + 32 - cellHeight;
        // The order matters: frame bounds may copy bounds (anim flag 0x8), and clearance is
        // measured from bounds.
        updateBounds();
        updateFrameBounds();
        updateClearance();
    }

    public void readExtra(ByteStream stream)
    {
    }

    public void writeExtra(ByteStream stream)
    {
    }
    
    /**
     * Builds a 7-byte spawn record: one type byte, then x, y, z offset from this actor, each
     * truncated to a short; rewinding lets the receiver read it from the start.
     */
    public final ByteStream newPacket(byte packetType, int dx, int dy, int dz, boolean resetPos)
    {
        ByteStream stream;
        (stream = new ByteStream(7)).writeByte(packetType);
        stream.writeShort((short)(posX + dx));
        stream.writeShort((short)(posY + dy));
        stream.writeShort((short)(posZ + dz));
        if(resetPos) stream.position = 0;
        return stream;
    }
    
    /**
     * Each axis needs a strict overlap, so boxes that only touch do not count. Example: A at x 0
     * with width 10 and B at x 10 fail on 10 < 0 + 10.
     */
    private static boolean boxesIntersect(int[] boxA, int[] boxB)
    {
        if(boxA[0] < boxB[0] + boxB[3]
        && boxB[0] < boxA[0] + boxA[3]
        && boxA[1] < boxB[1] + boxB[4]
        && boxB[1] < boxA[1] + boxA[4]
        && boxA[2] < boxB[2] + boxB[5]
        && boxB[2] < boxA[2] + boxA[5]
        && boxA[3] > 0
        && boxA[4] > 0
        && boxA[5] > 0
        && boxB[3] > 0
        && boxB[4] > 0
        && boxB[5] > 0)
            return true;
        else
            return false;
    }

    /**
     * An animation index past the table yields 0, so every animation flag reads as off.
     */
    protected final short getAnimFlags()
    {
        short result = 0;
        if(animIndex < type.anims.length)
            result = type.anims[animIndex].flags;
        return result;
    }

    public void setPosition(int px, int py, int pz)
    {
        posX = px;
        posY = py;
        posZ = pz;
        updateBounds();
        updateFrameBounds();
        updateClearance();
    }

    /**
     * 127 means "keep the current facing". The frame box is rebuilt only when it depends on the
     * animation (flags 0x4 or 0x8), since per-facing boxes rotate.
     */
    public final void setFacing(byte facing)
    {
        if(facing != 127)
        {
            this.facing = facing;
            if((getAnimFlags() & (0x4 | 0x8)) != 0)
                updateFrameBounds();
        }
    }
    
    /**
     * When flag 0x400000 is set, 0x10000 is clear and there is no vertical motion, horizontal
     * speed eases one unit per call toward the target: moveX 0 aiming at 3 takes three calls.
     * Otherwise the motion is taken at once.
     */
    public final void setMotion(int mx, int my, int mz)
    {
        if((flags & (0x400000 | 0x10000)) == 0x400000 && mz == 0)
        {
            int dx = mx - moveX;
            int dy = my - moveY;
            if(dx < 0) moveX--;
            if(dx > 0) moveX++;
            if(dy < 0) moveY--;
            if(dy > 0) moveY++;
        }
        else
        {
            moveX = mx;
            moveY = my;
        }
        moveZ = mz;
    }

    public final void resetMotion(int x, int y)
    {
        // Speed 0 with direction 127 zeroes horizontal motion while y becomes the vertical speed;
        // passing 32767 as y keeps moveZ.
        computeMotion(0, y, (byte)127);
        setMotion(prevU, prevV, prevW);
    }

    /**
     * Writes its result to prevU/V/W. 32767 for speed or zSpeed keeps the current component, and
     * direction 127 uses the current facing. Facings map 0 to -y, 1 to +x, 2 to +y and 3 to -x:
     * speed 5 with direction 3 gives prevU -5, prevV 0.
     */
    protected final void computeMotion(int speed, int zSpeed, byte dir)
    {
        prevU = moveX;
        prevV = moveY;
        prevW = moveZ;
        if(speed != 32767)
        {
            prevV = prevU = 0;
            if(dir == 127) dir = facing;
            if(dir == 0) prevV = -speed;
            if(dir == 1) prevU = speed;
            if(dir == 2) prevV = speed;
            if(dir == 3) prevU = -speed;
        }
        if(zSpeed != 32767) prevW = zSpeed;
    }
    
    /**
     * The box mode is read before and after the switch. The frame box is rebuilt when its source
     * changes, or when the new animation uses per-frame boxes, whose frame 0 box differs from the
     * old one.
     */
    public void setAnimation(byte animId)
    {
        if(animIndex !=  animId)
        {
            short maskA = (short)(getAnimFlags() & (0x4 | 0x8));
            animIndex = animId;
            animFrame = 0;
            frameTime = 0;
            flags |= 0x800000;
            short maskB = (short)(getAnimFlags() & (0x4 | 0x8));
            if(maskA != maskB || maskB == 0x4) updateFrameBounds();
        }
    }

    /**
     * Looping animations (flag 0x2) never finish. Others finish once frameTime reaches frameCount
     * ticks, and an out-of-range index counts as finished.
     */
    public final boolean isFinished()
    {
        if(animIndex < type.anims.length && ((getAnimFlags() & 0x2) != 0 || frameTime < type.anims[animIndex].frameCount))
            return false;
        else
            return true;
    }

    public boolean hasSkill(byte ignored)
    {
        return true;
    }

    /**
     * Maps the four direction trigger codes to facings; any other code gives 127, meaning no
     * direction.
     */
    private static byte directionToIndex(int dir)
    {
        if(dir == 1) return 0x0;
        if(dir == 5) return 0x1;
        if(dir == 6) return 0x2;
        if(dir == 2) return 0x3;
        return 0x7F;
    }

    /**
     * The first spawn is always made at the actor's position. With a 1-in-4 chance, and only while
     * flag 0x40000 is clear, the same buffer is reused by overwriting its type byte.
     */
    public final void puffAndDrop()
    {
        ByteStream stream;
        GameWorld.spawnEntity(stream = newPacket((byte)47, 0, 0, 0, true), null, null);
        if((flags & 0x40000) == 0 && MathUtil.nextRandom(4) == 0)
        {
            // 59 means nothing to spawn; flag 0x400 overrides 0x200 and picks 25 or 26 from the
            // roll's low bit.
            byte action = 59;
            int roll = MathUtil.nextRandom(8);
            if((flags & 0x200) != 0) action = 25;
            if((flags & 0x400) != 0) action = (byte)(25 + (roll & 1));
            if(action != 59)
            {
                // With stat 25 non-zero, rolls 6 and 7 turn the result into 27 or 28, whichever
                // flag chose it.
                if(Player3.getStat(25) != 0)
                {
                    if(roll == 6) action = 27;
                    if(roll == 7) action = 28;
                }
                stream.buffer[0] = action;
                stream.position = 0;
                GameWorld.spawnEntity(stream, null, null).flags |= 0x80;
            }
        }
    }

    /**
     * Stacks the spawns upward starting at the box height, 10 units apart, each rising at 2: with
     * count 3 and height 30 they sit at z offsets 30, 40, 50.
     */
    public final void spawnParticles(int count)
    {
        int z = bounds[5];
        for(int k = 0; k < count; k++)
        {
            GameWorld.spawnEntity(newPacket((byte)57, 0, 0, z, true), null, null).moveZ = 2;
            z += 10;
        }
    }

    public final void die()
    {
        puffAndDrop();
        flags |= 0x80000000;
    }

    /**
     * Only the minimum corner moves; the sizes stay as the constructor set them.
     */
    private void updateBounds()
    {
        bounds[0] = posX - type.originX;
        bounds[1] = posY - type.originY;
        bounds[2] = posZ;
    }

    /**
     * Each animation frame spans entrySize values: first 1 or 4 sprite bytes (4 when the frames
     * are per-facing, flag 0x1), then six box values. Those are a centre offset x, y, z and the
     * half-width, half-depth and height.
     */
    private void updateFrameBounds()
    {
        if((getAnimFlags() & 0x8) != 0)
            System.arraycopy(bounds, 0, frameBounds, 0, 6);
        else
        {
            frameBounds[5] = frameBounds[4] = frameBounds[3] = 0;
            if((getAnimFlags() & 0x4) != 0)
            {
                int base = (type.anims[animIndex].entrySize * animFrame) + ((getAnimFlags() & 0x1) != 0 ? 4 : 1);
                for(int k = 0; k < 6; k++)
                    frameBounds[k] = type.anims[animIndex].frames[k + base];
                // Stored half sizes become full sizes.
                frameBounds[3] <<= 1;
                frameBounds[4] <<= 1;
                if(frameBounds[3] > 0 && frameBounds[4] > 0 && frameBounds[5] > 0 && (getAnimFlags() & 0x1) != 0)
                {
                    // The data is laid out for facing 1. Facing 3 mirrors it, and facings 2 and 0
                    // turn it a quarter turn and swap width with depth. Example: offset (6,0) with
                    // facing 2 becomes (0,6).
                    if(facing == 3)
                    {
                        frameBounds[0] = -frameBounds[0];
                        frameBounds[1] = -frameBounds[1];
                    }
                    if(facing == 2)
                    {
                        int tmp = frameBounds[0];
                        frameBounds[0] = -frameBounds[1];
                        frameBounds[1] = tmp;
                        int tmpSize = frameBounds[3];
                        frameBounds[3] = frameBounds[4];
                        frameBounds[4] = tmpSize;
                    }
                    if(facing == 0)
                    {
                        int tmp = frameBounds[0];
                        frameBounds[0] = frameBounds[1];
                        frameBounds[1] = -tmp;
                        int tmpSize = frameBounds[3];
                        frameBounds[3] = frameBounds[4];
                        frameBounds[4] = tmpSize;
                    }
                    // Turns the centre offset into a world minimum corner: with sizes 4 by 4 at
                    // offset (0,6), the corner is (posX-2, posY+4).
                    frameBounds[0] += posX - (frameBounds[3] / 2);
                    frameBounds[1] += posY - (frameBounds[4] / 2);
                    frameBounds[2] += posZ;
                }
            }
        }
    }

    /**
     * Stores clearance for the actor's own box, for updateFlags and render to use later.
     */
    private void updateClearance()
    {
        computeClearance(bounds);
        headroomCache = headroom;
        surfaceFlag = surfaceType;
    }

    /**
     * headroom is the gap from the box bottom down to the highest surface under it, and negative
     * means the box is sunk into terrain. footroom measures the same gap to the lowest surface.
     */
    protected final void computeClearance(int[] box)
    {
        GameWorld.computeSurfaces(box);
        int minSurface = GameWorld.minSurface;
        int maxSurface = GameWorld.maxSurface;
        headroom = box[2] - maxSurface;
        footroom = box[2] - minSurface;
        surfaceType = GameWorld.bestSurface;
        // Actors with flag 0x80000000 or 0x4 check terrain only.
        if((flags & (0x80000000 | 0x4)) != 0) return;
        for(Enumeration enumeration = GameWorld.entities.elements(); enumeration.hasMoreElements();)
        {
            Actor other;
            // Only other actors with flag 0x1 set and neither 0x80000000 nor 0x4 count. Kind 51
            // ignores kinds 44 and 45. The other actor must overlap in x and y and have its bottom
            // below this box's top, and the gap above its top then replaces headroom if smaller.
            if((other = (Actor)enumeration.nextElement()) != this
            && (other.flags & (0x80000000 | 0x4 | 0x1)) == 0x1
            && (other.type.kind != 44 && other.type.kind != 45 || type.kind != 51)
            && box[0] < other.bounds[0] + other.bounds[3]
            && box[0] + box[3] > other.bounds[0]
            && box[1] < other.bounds[1] + other.bounds[4]
            && box[1] + box[4] > other.bounds[1]
            && box[2] + box[5] > other.bounds[2]
            && headroom > box[2] - other.bounds[2] - other.bounds[5])
                headroom = box[2] - other.bounds[2] - other.bounds[5];
        }
    }
    
    /**
     * Builds the vector from (dx,dy) to this actor, so it points away from that point. A zero
     * vector is replaced by a random non-zero step. The result goes to the dir* statics.
     */
    protected final void computeDirection(int dx, int dy, int speed, int speedValue, boolean towards)
    {
        dirX = posX - dx;
        dirY = posY - dy;
        while(dirX == 0 && dirY == 0)
        {
            dirX = MathUtil.nextRandom(3) - 1;
            dirY = MathUtil.nextRandom(3) - 1;
        }
        // Picks the facing that looks back at the point: an actor lying toward +x of it gets index
        // 3 (-x).
        dirIndex = dirX > dirY ? dirX > -dirY ? (byte)3 : (byte)2 : dirX > -dirY ? (byte)0 : (byte)1;
        int absX = Math.abs(dirX);
        int absY = Math.abs(dirY);
        int maxAbs = Math.max(absX, absY);
        // Moving toward the point (towards false) when it is closer than speed keeps the raw
        // offset, so after negation the actor lands on the point instead of overshooting.
        if(!towards && maxAbs < speed)
            maxAbs = 0;
        if(maxAbs > 0)
        {
            // Scales so the larger component equals speed: dirX 6, dirY -2, speed 3 gives 3 and
            // -1.
            dirX = absX * speed / maxAbs * (dirX < 0 ? -1 : 1);
            dirY = absY * speed / maxAbs * (dirY < 0 ? -1 : 1);
        }
        dirSpeed = speedValue;
        if(!towards)
        {
            dirX = -dirX;
            dirY = -dirY;
        }
    }

    /**
     * Knocks the actor away from (dx,dy) at the type's push speed and lift, facing back toward
     * that point, unless flag 0x8 blocks movement.
     */
    protected final void pushAway(int dx, int dy, int speed, boolean applyEffect)
    {
        if((flags & 0x8) == 0)
        {
            computeDirection(dx, dy, type.pushSpeed, type.pushLift, true);
            setFacing(dirIndex);
            setMotion(dirX, dirY, dirSpeed);
            spawnParticles(type.hitParticles);
        }
        // While effectTimer runs, flag 0x80000 downgrades this actor's contacts to mode 1 and
        // render blinks it.
        if(applyEffect && type.blinkTime != 0)
        {
            effectTimer = type.blinkTime;
            flags |= 0x80000;
        }
    }

    /**
     * mode 1 is a plain touch (nothing happens here), 2 is a push from a pushing body, and 3 is a
     * hit by the other's frame box.
     */
    protected void interact(Actor other, byte mode)
    {
        if(mode == 2)
            pushAway(other.posX, other.posY, other.posZ, false);
        if(mode == 3 && stamina != 0)
        {
            // A hit with no source actor costs 1 stamina.
            byte damage = other == null ? 1 : other.type.damage;
            if(other != null)
            {
                // A 0x400 attack on a 0x1000 actor costs all remaining stamina. A 0x800 attack
                // slows an actor lacking 0x1000 for 20 ticks, and deals nothing to one that has
                // it.
                if((other.getAnimFlags() & 0x400) != 0 && (flags & 0x1000) != 0)
                    damage = stamina;
                if((other.getAnimFlags() & 0x800) != 0 && (flags & 0x1000) == 0)
                    slowTimer = 20;
                if((other.getAnimFlags() & 0x800) != 0 && (flags & 0x1000) != 0)
                    damage = 0;
            }
            if(damage != 0)
            {
                // Clamps at zero so byte stamina cannot wrap below zero.
                if(stamina < damage)
                    stamina = 0;
                else
                    stamina -= damage;
                if(stamina != 0)
                {
                    spawnParticles(damage);
                    if(other != null)
                        pushAway(other.posX, other.posY, other.posZ, true);
                    if(other == GameWorld.player)
                        GameWorld.player.bounceBack();
                }
                else
                {
                    // Same as die(), and also bumps stat 23.
                    puffAndDrop();
                    flags |= 0x80000000;
                    Player3.incStat(23);
                }
            }
        }
    }

    /**
     * Returns 2 for true and 1 for false; unknown codes return 0, which matchRule treats like
     * false.
     */
    protected byte evalCondition(byte cond)
    {
        int result = 0;
        if(cond == 0)
            result = 2;
        if(cond == 1)
            result = isFinished() ? 2 : 1;
        if(cond == 2)
            result = (flags & 0x40000) != 0 ? 2 : 1;
        if(cond == 3)
            result = (flags & 0x40000) == 0 ? 2 : 1;
        if(cond == 4)
            result = moveZ < 0 ? 2 : 1;
        if(cond == 5)
            result = (flags & 0x40000) == 0 && moveX == 0 && moveY == 0 && moveZ == 0 ? 2 : 1;
        if(cond == 6)
            result = (flags & 0x10000) != 0 ? 2 : 1;
        return (byte)result;
    }

    /**
     * Later checks win, so holding two directions gives the last one tested (3 beats 0).
     */
    protected final boolean matchRule()
    {
        int button = 127;
        if(KeyInput.isHeld(1) || KeyInput.isPressed(50)) button = 0;
        if(KeyInput.isHeld(5) || KeyInput.isPressed(54)) button = 1;
        if(KeyInput.isHeld(6) || KeyInput.isPressed(56)) button = 2;
        if(KeyInput.isHeld(2) || KeyInput.isPressed(52)) button = 3;
        // Rules apply only to the current animation. Trigger 0 always matches, and -70002 matches
        // any direction button. Other codes match a key press, or a held direction that maps to
        // the same facing.
        for(int ri = 0; ri < ruleCount; ri++) if(ruleAnims[ri] == animIndex && (ruleTriggers[ri] == 0 || ruleTriggers[ri] == -70002 && button != 127 || ruleTriggers[ri] != -70002 && KeyInput.isPressed(ruleTriggers[ri]) || button != 127 && directionToIndex(ruleTriggers[ri]) == button))
        {
            // For a non-direction trigger this is 127, so computeMotion falls back to the current
            // facing and setFacing leaves it alone.
            byte kind = directionToIndex(ruleTriggers[ri]);
            if(ruleTriggers[ri] == -70002) kind = (byte)button;
            // A rule that fails its skill or condition can still turn the actor (anim flag 0x40),
            // then the scan moves on to the next rule.
            if(!hasSkill(ruleNextAnims[ri]) || evalCondition(ruleConditions[ri]) != 2)
            {
                if((getAnimFlags() & 0x40) != 0) setFacing(kind);
                continue;
            }
            // The first rule that passes fills every pending value from its tables and ends the
            // scan.
            pendingFacing = kind;
            computeMotion(ruleSpeeds[ri], ruleLifts[ri], kind);
            pendingU = prevU;
            pendingV = prevV;
            pendingW = prevW;
            pendingAnim = ruleNextAnims[ri];
            return true;
        }
        
        return false;
    }

    protected boolean isIdle()
    {
        return false;
    }

    /**
     * Steps are reduced modulo frameCount; looping animations wrap, others clamp at the ends.
     * Example with 4 frames: frame 3 plus 2 gives 1 when looping and 3 otherwise, and frame 1
     * minus 3 gives 2 when looping.
     */
    protected final void advanceFrame(byte steps)
    {
        byte count;
        if((count = type.anims[animIndex].frameCount) != 0)
        {
            byte delta;
            if(steps > 0)
                delta = (byte)(steps % count);
            else
                delta = (byte)-(-steps % count);
            if(delta > 0)
            {
                animFrame += delta;
                if(animFrame >= count)
                    if((getAnimFlags() & 0x2) != 0)
                        animFrame -= count;
                    else
                        animFrame = (byte)(count - 1);
            }
            if(delta < 0)
                if(animFrame < -delta)
                    if((getAnimFlags() & 0x2) != 0)
                        animFrame = (byte)(animFrame + count + delta);
                    else
                        animFrame = 0;
                else
                    animFrame += delta;
            // Per-frame hit boxes change with the frame, so they are rebuilt.
            if((getAnimFlags() & 0x4) != 0)
                updateFrameBounds();
        }
    }

    protected void tick()
    {
        // Skipped on the first tick of a new animation, so frame 0 shows for a full tick.
        if((flags & 0x800000) == 0)
        {
            frameTime++;
            // Flag 0x80 freezes frames; while slowed, frames advance only on odd slowTimer values,
            // at half rate.
            if((getAnimFlags() & 0x80) == 0)
                if(slowTimer == 0 || (slowTimer & 1) != 0)
                    advanceFrame((byte)1);
            // Flag 0x200 animations flag the actor with 0x80000000 once they finish.
            if((getAnimFlags() & 0x200) != 0 && isFinished())
                flags |= 0x80000000;
        }
        if(effectTimer != 0 && --effectTimer == 0)
            flags &= ~0x80000;
        // Defaults let an isIdle override change only some of the pending values.
        pendingFacing = facing;
        pendingAnim = animIndex;
        pendingU = moveX;
        pendingV = moveY;
        pendingW = moveZ;
        if(isIdle())
        {
            setFacing(pendingFacing);
            setMotion(pendingU, pendingV, pendingW);
            setAnimation(pendingAnim);
        } else
        if((flags & 0x440000) == 0x400000 && (getAnimFlags() & 0x20) == 0 && moveZ <= 0)
            setMotion(0, 0, 0);
    }

    /**
     * 0x40000 marks the actor as above the ground. 0x10000 and 0x20000 mark a horizontal or
     * vertical end point that differs from the predicted nextBounds. That happens when a move is
     * clamped, blocked, or halved by slowTimer.
     */
    protected void updateFlags()
    {
        if(headroomCache > 0)
            flags |= 0x40000;
        else
            flags &= ~0x40000;
        if(nextBounds[0] != bounds[0] || nextBounds[1] != bounds[1])
            flags |= 0x10000;
        else
            flags &= ~0x10000;
        if(nextBounds[2] != bounds[2])
            flags |= 0x20000;
        else
            flags &= ~0x20000;
    }

    protected void moveAndCollide()
    {
        if((flags & 0x8) == 0)
        {
            int mx = moveX;
            int my = moveY;
            int mz = moveZ;
            if(slowTimer != 0)
            {
                // Halving truncates toward zero, so a slowed speed of 1 becomes 0.
                mx /= 2;
                my /= 2;
                mz /= 2;
            }

            // Clamps the move so the box stays at x, y, z of 0 or more and within the world's
            // width and height in 32-unit tiles; z has no upper limit.
            if(mx < -bounds[0]) mx = -bounds[0];
            if(my < -bounds[1]) my = -bounds[1];
            if(mz < -bounds[2]) mz = -bounds[2];

            if(mx > (GameWorld.widthTiles << 5) - bounds[0] - bounds[3]) mx = (GameWorld.widthTiles << 5) - bounds[0] - bounds[3];
            if(my > (GameWorld.heightTiles << 5) - bounds[1] - bounds[4]) my = (GameWorld.heightTiles << 5) - bounds[1] - bounds[4];
            collide:
            if(mx != 0 || my != 0 || mz != 0)
            {
                // Swept box covering both the start and the end of the move, so a thin wall in
                // between is not skipped.
                scratchBounds[0] = bounds[0] + ((mx < 0) ? mx : 0);
                scratchBounds[1] = bounds[1] + ((my < 0) ? my : 0);
                scratchBounds[2] = bounds[2] + ((mz < 0) ? mz : 0);
                scratchBounds[3] = bounds[3] + Math.abs(mx);
                scratchBounds[4] = bounds[4] + Math.abs(my);
                scratchBounds[5] = bounds[5] + Math.abs(mz);
                computeClearance(scratchBounds);
                if(headroom < 0)
                {
                    // Blocked: advance one unit step at a time, skipping the full move afterwards
                    for(int cur = 0; ; cur++)
                    {
                        int zMove = mz;
                        int yMove = my;
                        int xMove = mx;
                        int found = 0;
                        int absXm = Math.abs(xMove);
                        int absYm = Math.abs(yMove);
                        int absZm = Math.abs(zMove);
                        int maxM  = Math.max(Math.max(absXm, absYm), absZm);
                        if(cur < maxM)
                        {
                            // Splits the move into maxM steps, each step being the difference of
                            // ceil(abs*k/maxM) between neighbouring k. For a move of 2 over 5
                            // steps this gives 1, 0, 1, 0, 0.
                            stepX = ((absXm * (cur + 1) + (maxM - 1)) / maxM - (absXm * cur + (maxM - 1)) / maxM) * (xMove < 0 ? -1 : 1);
                            stepY = ((absYm * (cur + 1) + (maxM - 1)) / maxM - (absYm * cur + (maxM - 1)) / maxM) * (yMove < 0 ? -1 : 1);
                            stepZ = ((absZm * (cur + 1) + (maxM - 1)) / maxM - (absZm * cur + (maxM - 1)) / maxM) * (zMove < 0 ? -1 : 1);
                            found = 1;
                        }
                        if(found == 0) break collide;
                        // The first try uses the full step; if it is blocked, it is undone and
                        // retried with only the vertical part, so the actor can still rise or fall
                        // against a wall.
                        for(byte b1 = 0; b1 < 2; b1++)
                        {
                            bounds[0] += stepX;
                            bounds[1] += stepY;
                            bounds[2] += stepZ;
                            computeClearance(bounds);
                            if(headroom >= 0)
                            {
                                frameBounds[0] += stepX;
                                frameBounds[1] += stepY;
                                frameBounds[2] += stepZ;
                                posX += stepX;
                                posY += stepY;
                                posZ += stepZ;
                                surfaceFlag = surfaceType;
                                headroomCache = headroom;
                                break;
                            }
                            bounds[0] -= stepX;
                            bounds[1] -= stepY;
                            bounds[2] -= stepZ;
                            stepY = stepX = 0;
                        }
                    }
                }
                // Reached only when the swept box was clear.
                bounds[0] += mx;
                bounds[1] += my;
                bounds[2] += mz;
                frameBounds[0] += mx;
                frameBounds[1] += my;
                frameBounds[2] += mz;
                posX += mx;
                posY += my;
                posZ += mz;
                updateClearance();
            }
            updateFlags();
            if(slowTimer == 0 || (slowTimer & 1) != 0)
            {
                // Gravity: 4 units per tick while airborne unless the animation has 0x100; slowed
                // actors skip this on even slowTimer values.
                if((flags & 0x40000) != 0 && (getAnimFlags() & 0x100) == 0) moveZ -= 4;
                // Grounded actors lacking 0x400000 stop at once unless the animation keeps motion.
                if((flags & 0x440000) == 0 && (getAnimFlags() & 0x20) == 0) setMotion(0, 0, 0);
            }
        }
        Actor self = this;
        // Actors flagged 0x80000000 or 0x4 neither start contacts nor take part in them. Only
        // actors whose 0x2000 bits differ affect each other.
        if((flags & (0x80000000 | 0x4)) == 0)
            for(Enumeration enumeration = GameWorld.entities.elements(); enumeration.hasMoreElements();)
            {
                Actor other = (Actor)enumeration.nextElement();
                if(self == other || (other.flags & (0x80000000 | 0x4)) != 0 || (self.flags & 0x2000) == (other.flags & 0x2000))
                    continue;
                int mode = 0;
                int modeOther = 0;
                // A frame hit box over the other's body gives this actor a touch and the other a
                // hit. Otherwise overlapping bodies give a push from a pushing animation (0x10),
                // or else a touch.
                if(boxesIntersect(self.frameBounds, other.bounds))
                {
                    mode = 1;
                    modeOther = 3;
                } else
                if(boxesIntersect(self.bounds, other.bounds))
                {
                    mode = (other.getAnimFlags() & 0x10) != 0 ? 2 : 1;
                    modeOther = (self.getAnimFlags() & 0x10) != 0 ? 2 : 1;
                }
                if(mode != 0)
                {
                    if((self.flags & 0x80000) != 0)
                        mode = 1;
                    self.interact(other, (byte)mode);
                }
                if(modeOther != 0)
                {
                    if((other.flags & 0x80000) != 0)
                        modeOther = 1;
                    other.interact(self, (byte)modeOther);
                }
            }
        // Counts down once per movement pass, ending the slow after as many passes as the value.
        if(slowTimer != 0) slowTimer--;
    }

    public final void advance()
    {
        // tick runs first, so any motion it sets is included in the prediction; 0x800000 is
        // cleared last so the next tick advances frames.
        tick();
        nextBounds[0] = bounds[0] + moveX;
        nextBounds[1] = bounds[1] + moveY;
        nextBounds[2] = bounds[2] + moveZ;
        nextBounds[3] = bounds[3];
        nextBounds[4] = bounds[4];
        nextBounds[5] = bounds[5];
        moveAndCollide();
        flags &= ~0x800000;
    }
    
    public void render(SpriteSheet sheet)
    {
        if(type.shadowSize != 0 && (flags & 0x100000) == 0)
        {
            // If the actor is sunk into terrain, the shadow falls at its height within the current
            // 40-unit level; otherwise it falls at the cached gap above the surface.
            int shadowZ = headroomCache < 0 ? posZ - posZ / 40 * 40 : headroomCache;
            int shadowHeight = posZ - shadowZ;
            GameWorld.setCameraTarget(posX, posY, shadowHeight);
            GameWorld.targetX -= GameWorld.viewX;
            GameWorld.targetY -= GameWorld.viewY;
            int shadowSize;
            // The shadow shrinks by 3 for every 40 units of height. Example: shadowSize 8 at height 40
            // gives 5. Zero draws nothing.
            if((shadowSize = type.shadowSize < (shadowZ * 3) / 40 ? 0 : type.shadowSize - (shadowZ * 3) / 40) != 0)
            {
                sheet.graphics.setColor(0x404040);
                int err = 0;
                int spanX = GameWorld.targetX;
                int spanY = GameWorld.targetY - shadowSize;
                int spanW = 1;
                // Draws a filled round shape of radius shadowSize as nested rectangles. It starts
                // as a 1-wide column 2*size+1 tall, and the error term trades height for width two
                // pixels at a time until the height runs out.
                int spanH = (shadowSize << 1) + 1;
                while(spanH > 0)
                {
                    sheet.graphics.fillRect(spanX, spanY, spanW, spanH);
                    if(spanH > spanW)
                    {
                        err += spanW;
                        spanW += 2;
                        spanX--;
                        if((err << 1) >= spanH)
                        {
                            err -= spanH;
                            spanH -= 2;
                            spanY++;
                        }
                    } else
                    {
                        spanH -= 2;
                        spanY++;
                        err -= spanH;
                        if((err << 1) <= spanW)
                        {
                            err += spanW;
                            spanW += 2;
                            spanX--;
                        }
                    }
                }

            }
        }
        SpriteData2 part;
        // Odd effectTimer values skip drawing, so a blinking actor shows on alternate ticks.
        if(animIndex < type.anims.length && (part = type.anims[animIndex]).frameCount != 0 && (effectTimer & 1) == 0)
        {
            GameWorld.setCameraTarget(posX, posY, posZ);
            GameWorld.targetX -= GameWorld.viewX;
            GameWorld.targetY -= GameWorld.viewY;
            // Per-facing animations pick the entry at index facing mod 4, others always entry 0.
            // The low 7 bits select the sprite, and the top bit makes the call pass 2 instead of 0
            // as drawFrame's last argument.
            byte frame = part.frames[(animFrame * part.entrySize) + (facing % ((getAnimFlags() & 0x1) != 0 ? 4 : 1))];
            sheet.drawFrame(SpriteCache.getSprite(part.spriteId, type.palette), GameWorld.targetX, GameWorld.targetY, frame & 0x7f, (frame & 0x80) != 0 ? 2 : 0);
        }
    }
    /**
     * Shared scratch box for the swept test in moveAndCollide, overwritten on every call.
     */
    public static int[] scratchBounds = new int[6];
}
