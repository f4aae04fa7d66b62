/**
 * Player character.
 */
public final class Player3
        extends Actor {
    /**
     * Exit pad the player is on. It is cleared in moveAndCollide unless animation 23 or 24 is
     * playing. Condition 18 reads its animation and animation 24 reads its exitIndex.
     */
    public ExitMarker pad;
    /**
     * Nearby dialog actor. It is cleared at the start of each moveAndCollide, and condition 9
     * needs it to be non-null.
     */
    public DialogActor npc;
    /**
     * Condition 9 needs this to be below 6 before it will start a dialog.
     */
    public int npcLevelGap;
    /**
     * Offset to the NPC on x. Condition 9 compares it against distY to test whether the NPC lies
     * within the facing cone.
     */
    public int distX;
    public int distY;
    public byte npcNeed;
    public short npcAmount;
    /**
     * Shared by every Player3 instance, with 29 entries. Index 1 is capped at index 2, and index 0
     * is rebuilt as stats[2] << 8 plus stats[1]. Indices 13 to 15 hold item counts, capped at 25,
     * and indices 19 to 21 enable those three slots.
     */
    public static short[] stats;
    /**
     * One byte per skill, 25 in all. Any nonzero byte counts as having the skill.
     */
    byte[] skills;
    /**
     * Incremented once per moveAndCollide and saved as a full 32-bit value.
     */
    public int tickCount;
    /**
     * 29 means no slot is chosen. Otherwise it is 13, 14 or 15, the stat index of the item to
     * throw.
     */
    public static byte selectedSlot;
    /**
     * Ticks left before another throw is allowed. A throw sets it to 3 and each tick lowers it, so
     * throws can happen at most every third tick.
     */
    private static byte cooldown;
    /**
     * Rule tables shared by all players and handed to each instance by the constructor. They must
     * be filled before any Player3 is built.
     */
    static int[] triggers;
    static byte[] conditions;
    public static byte[] anims;
    public static byte[] nextAnims;
    public static int[] speeds;
    public static int[] lifts;

    /** Reads a resource as an array of big-endian ints. */
    static int[] readInts(int idx) {
        // take also releases the cache slot, so the raw bytes are not kept.
        byte[] data = ResourceCache.take(idx);
        // Trailing bytes beyond a multiple of four are dropped. For example, 10 bytes give 2 ints.
        int[] result = new int[data.length >> 2];
        for (int i = 0, j = 0; i < result.length; ++i, j += 4) {
            // Bytes 00 00 01 02 give 258. The first byte is left unmasked because shifting it by
            // 24 discards its sign extension anyway.
            result[i] =
                    (data[j] << 24) +
                            ((data[j + 1] & 0xFF) << 16) +
                            ((data[j + 2] & 0xFF) << 8) +
                            (data[j + 3] & 0xFF);
        }
        return result;
    }

    /**
     * Points the actor's rule fields at the shared static tables instead of copying them. It also
     * clears the selected item slot.
     */
    public Player3(byte id) {
        super(id);
        this.ruleCount = triggers.length;
        this.ruleTriggers = triggers;
        this.ruleConditions = conditions;
        this.ruleAnims = anims;
        this.ruleNextAnims = nextAnims;
        this.ruleSpeeds = speeds;
        this.ruleLifts = lifts;
        selectedSlot = 29;
    }

    /**
     * Reads the facing byte after the superclass state, so the stream must have it in this
     * position.
     */
    public final void loadState(ByteStream src) {
        super.loadState(src);
        this.facing = src.readByte();
    }

    /**
     * Expects 29 shorts, then 25 bytes, then the tick count as a low short followed by a high
     * short. A new stats array replaces the shared one for every instance.
     */
    public final void readExtra(ByteStream src) {
        stats = new short[29];
        this.skills = new byte[25];
        for (int i = 0; i < 29; ++i) {
            stats[i] = src.readShort();
        }
        for (int i = 0; i < 25; ++i) {
            this.skills[i] = src.readByte();
        }
        // The low half is masked so its sign does not leak upward. For example, -1 then 0 gives
        // 65535.
        this.tickCount = (src.readShort() & 0xFFFF) + (src.readShort() << 16);
        if (stats[1] == 0) {
            // A saved health of 0 is restored to the cap in stats[2], and setStat also rebuilds
            // stats[0].
            setStat(1, stats[2]);
        }
    }

    /**
     * Writes the same order as readExtra.
     */
    public final void writeExtra(ByteStream dst) {
        for (int i = 0; i < 29; ++i) {
            dst.writeShort(stats[i]);
        }
        for (int i = 0; i < 25; ++i) {
            dst.writeByte(this.skills[i]);
        }
        int v = this.tickCount;
        // Tick count is stored little-endian.
        dst.ensureCapacity(dst.position + 4);
        dst.buffer[dst.position++] = (byte) v;
        dst.buffer[dst.position++] = (byte) (v >> 8);
        dst.buffer[dst.position++] = (byte) (v >> 16);
        dst.buffer[dst.position++] = (byte) (v >> 24);
    }

    protected final void interact(Actor other, byte mode) {
        if ((mode == 3 || mode == 2) && other != null) {
            // Mode 3 passes true to pushAway, and mode 2 passes false.
            pushAway(other.posX, other.posY, other.posZ, mode == 3);
            int dx = 0;
            int dy = 0;
            // Tries up to seven directions until one is clear: forward, then turned one way, then
            // the other. Pass 3 repeats the last direction. Passes 0 to 3 probe five steps ahead
            // and passes 4 to 6 probe one step.
            for (byte j = 0; j < 7; ++j) {
                if (j == 0 || j == 4 || j == 7) {
                    dx = this.moveX;
                    dy = this.moveY;
                }
                if (j == 1 || j == 5) {
                    dx = -this.moveY;
                    dy = this.moveX;
                }
                if (j == 2 || j == 6) {
                    dx = this.moveY;
                    dy = -this.moveX;
                }
                if (j == 7) {
                    break;
                }
                this.scratchBounds[0] = this.bounds[0];
                this.scratchBounds[1] = this.bounds[1];
                this.scratchBounds[2] = this.bounds[2];
                // For example, with moveX 2 and j 0, the probe is widened by 10. On pass 5, with
                // dx 0 and dy 2, the height grows by 2.
                this.scratchBounds[3] = this.bounds[3] + Math.abs(dx) * ((j < 4) ? 5 : 1);
                this.scratchBounds[4] = this.bounds[4] + Math.abs(dy) * ((j < 4) ? 5 : 1);
                this.scratchBounds[5] = this.bounds[5];
                // A negative step moves the probe's start back so that the box still covers the
                // path.
                if (dx < 0) {
                    this.scratchBounds[0] += dx * ((j < 4) ? 5 : 1);
                }
                if (dy < 0) {
                    this.scratchBounds[1] += dy * ((j < 4) ? 5 : 1);
                }
                // The probe is tested only when it lies inside the world, which is 32 units per
                // tile. Probes out of bounds move on to the next direction.
                if (this.scratchBounds[0] >= 0 && this.scratchBounds[1] >= 0 && this.scratchBounds[0] + this.scratchBounds[3] <= GameWorld.widthTiles << 5 && this.scratchBounds[1] + this.scratchBounds[4] <= GameWorld.heightTiles << 5) {
                    GameWorld.computeSurfaces(this.scratchBounds);
                    // A direction counts as clear when no surface in the probe rises above the
                    // player's base height. If no direction is clear, the last one tried is kept.
                    if (GameWorld.maxSurface <= this.scratchBounds[2]) {
                        break;
                    }
                }
            }
            this.moveX = dx;
            this.moveY = dy;
        }
        if (mode == 3) {
            // With no other actor the loss is 1. Health never goes below 0; for example, 2 health
            // against 3 damage leaves 0, which makes setStat raise pendingFlag 1.
            byte penalty = (other == null) ? 1 : other.type.damage;
            byte cur;
            byte next;
            if ((cur = (byte) stats[1]) < penalty) {
                next = 0;
            } else {
                next = (byte) (cur - penalty);
            }
            setStat(1, next);
            // A kind-17 hit drops items from the highest non-empty slot, checking 15 down to 13.
            // Only one slot is dropped, and mode 3 returns without calling the superclass.
            if (other != null && other.type.kind == 17) {
                for (byte slot = 15; slot >= 13; --slot) {
                    byte held;
                    if ((held = (byte) stats[slot]) != 0) {
                        // The packet type follows the slot, so slots 13, 14 and 15 spawn types 54,
                        // 55 and 56.
                        ByteStream ds = newPacket((byte) (54 + slot - 13), 0, 0, 0, false);
                        int tx = this.moveX;
                        int ty = this.moveY;
                        // Reverses one randomly chosen axis of the current motion, so the dropped
                        // items fly off to the side or backward.
                        if (MathUtil.nextRandom(2) == 0) {
                            tx = -tx;
                        } else {
                            ty = -ty;
                        }
                        ds.writeShort(tx);
                        ds.writeShort(ty);
                        ds.writeShort(8);
                        ds.writeByte(slot);
                        // At most 3 items drop. For example, holding 5 drops 3 and leaves 2.
                        ds.writeByte((held > 3) ? 3 : held);
                        // Rewinds the packet so that spawnEntity reads it from the start.
                        ds.position = 0;
                        GameWorld.spawnEntity(ds, null, null);
                        setStat(slot, stats[slot] - ((held > 3) ? 3 : held));
                        return;
                    }
                }
                return;
            }
        } else {
            super.interact(other, mode);
        }
    }

    public final boolean hasSkill(byte skill) {
        // The index must be within the 25 skill entries.
        if (this.skills[skill] != 0) {
            return true;
        }
        return false;
    }

    /**
     * Player-specific conditions are checked only when the superclass returns 0. Handled
     * conditions give 1 or 2.
     */
    protected final byte evalCondition(byte cond) {
        byte ret;
        if ((ret = super.evalCondition(cond)) == 0) {
            // The NPC must lie within 45 degrees of the facing direction: facing 0 is toward
            // negative y, 1 toward positive x, 2 toward positive y and 3 toward negative x.
            if (cond == 9 && this.npc != null && this.npcLevelGap < 6 && ((
                    this.facing == 0 && MathUtil.abs(this.distX) < -this.distY) ||
                    (this.facing == 1 && MathUtil.abs(this.distY) < this.distX) ||
                    (this.facing == 2 && MathUtil.abs(this.distX) < this.distY) ||
                    (this.facing == 3 && MathUtil.abs(this.distY) < -this.distX))) {
                // Freezes the player and starts the NPC's animation 1 if the NPC is still at
                // animation 0.
                freeze();
                final DialogActor en = this.npc;
                System.out.println("222222");
                if (en.animIndex == 0) {
                    en.setAnimation((byte) 1);
                }
                ret = 1;
            }
            // Returns 1 unless y lies on the 32-unit grid and the point probe finds a surface
            // whose value, with its low 5 bits cleared, is 32.
            if (cond == 10) {
                ret = 1;
                if (this.bounds[1] % 32 == 0) {
                    this.scratchBounds[0] = this.bounds[0];
                    this.scratchBounds[1] = this.bounds[1];
                    this.scratchBounds[2] = this.bounds[2];
                    this.scratchBounds[3] = 0;
                    this.scratchBounds[4] = 0;
                    this.scratchBounds[5] = 0;
                    GameWorld.computeSurfaces(this.scratchBounds);
                    // For example, a bestSurface of 37 masks to 32 and gives 2.
                    if ((GameWorld.bestSurface & 0xFFFFFFE0) == 32) {
                        ret = 2;
                    }
                }
            }
            if (cond == 11 || cond == 13) {
                this.scratchBounds[0] = this.posX;
                this.scratchBounds[1] = this.bounds[1];
                this.scratchBounds[2] = this.bounds[2];
                this.scratchBounds[3] = 0;
                this.scratchBounds[4] = 0;
                this.scratchBounds[5] = 0;
                GameWorld.computeSurfaces(this.scratchBounds);
                // The limit is minSurface plus 40 per unit in the low 5 bits of bestSurface. With
                // 100 and 2, the limit is 180; a top of 200 gives 1 for condition 11 and 2 for
                // condition 13.
                if ((((GameWorld.minSurface + (GameWorld.bestSurface & 0x1F) * 40 <= this.bounds[2] + this.bounds[5]) ? 1 : 0) ^ ((cond == 13) ? 1 : 0)) != 0x0) {
                    ret = 1;
                } else {
                    ret = 2;
                }
                // Only condition 11 steps the frame forward when the test gives 2.
                if (ret == 2 && cond == 11) {
                    advanceFrame((byte) 1);
                }
            }
            if (cond == 12 || cond == 14) {
                this.scratchBounds[0] = this.posX;
                this.scratchBounds[1] = this.bounds[1];
                this.scratchBounds[2] = this.bounds[2];
                this.scratchBounds[3] = 0;
                this.scratchBounds[4] = 0;
                this.scratchBounds[5] = 0;
                GameWorld.computeSurfaces(this.scratchBounds);
                // Compares the lowest surface at the player's x with the base height. Condition 14
                // inverts the result, and only condition 12 steps the frame back on 2.
                if ((((GameWorld.minSurface >= this.bounds[2]) ? 1 : 0) ^ ((cond == 14) ? 1 : 0)) != 0x0) {
                    ret = 1;
                } else {
                    ret = 2;
                }
                if (ret == 2 && cond == 12) {
                    advanceFrame((byte) (-1));
                }
            }
            // If no slot is chosen, picks the first enabled slot from 13 to 15 and returns 2. If
            // none is enabled, the result stays 0.
            if (cond == 17) {
                if (selectedSlot == 29) {
                    for (byte i = 13; i <= 15; ++i) {
                        if (stats[19 + i - 13] != 0) {
                            selectedSlot = i;
                            ret = 2;
                            break;
                        }
                    }
                } else {
                    ret = 2;
                }
            }
            if (cond == 18) {
                if (this.pad != null && this.pad.animIndex == 1) {
                    // When the pad shows animation 1, spawns entity type 48 and sets the freeze
                    // flag 0x80000.
                    GameWorld.spawnEntity(newPacket((byte) 48, 0, 0, 0, true), null, null);
                    this.flags |= 0x80000;
                    ret = 2;
                } else {
                    ret = 1;
                }
            }
            if (cond == 19) {
                // Returns 2 when surfaceFlag with its low 5 bits cleared equals 96 and
                // headroomCache is 0.
                ret = ((this.surfaceFlag & 0xFFFFFFE0) == 96 && this.headroomCache == 0) ? (byte) 2 : 1;
            }
            if (cond == 15) {
                // Marks flag 0x1000000 when there is horizontal motion. updateFlags clears that
                // flag outside animation 2, and condition 16 reads it.
                if (this.moveX != 0 || this.moveY != 0) {
                    this.flags |= 0x1000000;
                }
                ret = 1;
            }
            if (cond == 16) {
                ret = ((this.flags & 0x1000000) != 0x0 && this.moveZ == 0) ? (byte) 2 : 1;
            }
        }
        return ret;
    }

    protected final boolean isIdle() {
        final boolean res;
        // Plays music 200 only when a rule matched and the pending animation is 7.
        if ((res = matchRule()) && this.pendingAnim == 7) {
            GameWorld.playMusic(200);
        }
        return res;
    }

    protected final void updateFlags() {
        super.updateFlags();
        if (this.animIndex != 2) {
            // Clears 0x1000000, the moving mark set by condition 15.
            this.flags &= 0xFEFFFFFF;
        }
        // Flag 0x100000 stays set during animations 10, 20, 21 and 24 and is cleared otherwise.
        // Animation 10 also clears 0x40000.
        if (this.animIndex != 21 && this.animIndex != 24 && this.animIndex != 20) {
            if (this.animIndex == 10) {
                this.flags &= 0xFFFBFFFF;
                this.flags |= 0x100000;
            } else {
                this.flags &= 0xFFEFFFFF;
            }
        } else {
            this.flags |= 0x100000;
        }
    }

    protected final void moveAndCollide() {
        // Cleared each tick so that cond 9 and the pad check only see what this tick's
        // collision sets. The pad survives animations 23 and 24, which need it when they
        // finish.
        this.npc = null;
        if (this.animIndex != 23 && this.animIndex != 24) {
            this.pad = null;
        }
        super.moveAndCollide();
        // The cooldown drops before the throw check, so a value of 3 permits the next throw three
        // ticks later.
        if (cooldown != 0) {
            --cooldown;
        }
        if (this.animIndex >= 12 && this.animIndex <= 16) {
            // Key 42 during animations 12 to 16 uses one item from the selected slot. It then
            // spawns projectile type 49, 50 or 51 from the position computed by computeMotion.
            if (KeyInput.isPressed(42) && cooldown == 0 && stats[selectedSlot] != 0) {
                setStat(selectedSlot, stats[selectedSlot] - 1);
                computeMotion(12, 0, this.facing);
                ByteStream ds;
                (ds = newPacket((byte) (49 + selectedSlot - 13), this.prevU, this.prevV, 15, false)).writeShort(this.prevU);
                ds.writeShort(this.prevV);
                ds.writeShort(this.prevW);
                ds.position = 0;
                GameWorld.spawnEntity(ds, null, this);
                cooldown = 3;
            }
            // Keys 49 and 55 step the slot down or up, wrapping between 13 and 15 and skipping
            // slots whose enable stat, 19 to 21, is 0. For example, pressing 55 at 15 gives 16,
            // which wraps to 13.
            if (KeyInput.isPressed(49) || KeyInput.isPressed(55)) {
                do {
                    if (KeyInput.isPressed(49)) {
                        --selectedSlot;
                    }
                    if (KeyInput.isPressed(55)) {
                        ++selectedSlot;
                    }
                    if (selectedSlot < 13) {
                        selectedSlot = 15;
                    }
                    if (selectedSlot > 15) {
                        selectedSlot = 13;
                    }
                } while (stats[19 + selectedSlot - 13] == 0);
            }
        }
        // When animation 20 finishes, pendingFlag is set to 2 and the timer is expired.
        if (this.animIndex == 20 && isFinished()) {
            StateController.pendingFlag = 2;
            GameWorld.expireTimer();
        }
        // When animation 24 finishes on a pad, the exit is taken from that pad with offset 0 and
        // marked as arrival by pad.
        if (this.animIndex == 24 && isFinished() && this.pad != null) {
            GameWorld.exitIndex = this.pad.exitIndex;
            GameWorld.exitOffset = 0;
            GameWorld.arriveByPad = 1;
        }
        ++this.tickCount;
    }

    public final void bounceBack() {
        if (this.animIndex == 5) {
            // Only animation 5 pushes away, and it pushes from the point one motion step ahead.
            pushAway(this.posX + this.moveX, this.posY + this.moveY, this.posZ + this.moveZ, false);
        }
    }

    public final void freeze() {
        System.out.println("12414513");
        System.gc();
        // Paired with unfreeze: animations 12 to 17 map to 17 and back to 12, and others
        // map to 9 and back to 0. Flag 0x80000 marks the swap.
        setAnimation((byte) ((this.animIndex >= 12 && this.animIndex <= 17) ? 17 : 9));
        this.flags |= 0x80000;
    }

    public final void unfreeze() {
        setAnimation((byte) ((this.animIndex == 17) ? 12 : 0));
        this.flags &= 0xFFF7FFFF;
    }

    public static int getStat(int idx) {
        // Indices of 29 or more read as 0.
        if (idx < 29) {
            return stats[idx];
        }
        return 0;
    }

    /**
     * Clamps first: index 1 to stats[2], 13 to 15 to 25, index 3 to 500 and index 5 to 10. For
     * example, with stats[2] at 5, setting index 1 to 9 stores 5 and makes stats[0] equal 1285.
     */
    public static void setStat(int idx, int val) {
        if (idx < 29) {
            if (idx == 1 && val > stats[2]) {
                val = stats[2];
            }
            if (idx >= 13 && idx <= 15 && val > 25) {
                val = 25;
            }
            if (idx == 3 && val > 500) {
                val = 500;
            }
            if (idx == 5 && val > 10) {
                val = 10;
            }
            if (stats[idx] == val) {
                // An unchanged value shows the animators bound to this stat, skipping those of
                // type 4. Index 1 is looked up as 0.
                int idx2 = (idx == 1) ? 0 : idx;
                if (GameWorld.animators != null) {
                    for (int n = 0; n < GameWorld.animators.length; ++n) {
                        if (GameWorld.lookupTable[88 + n] == idx2 && GameWorld.lookupTable[(n << 2) + 2] != 4) {
                            GameWorld.animators[n].visible = true;
                        }
                    }
                }
            } else {
                stats[idx] = (short) val;
                stats[0] = stats[2];
                stats[0] <<= 8;
                stats[0] += stats[1];
            }
            // Runs on every call, so any update that leaves health at 0 sets pendingFlag 1 and
            // expires the timer.
            if (stats[1] == 0) {
                StateController.pendingFlag = 1;
                GameWorld.expireTimer();
            }
        }
    }

    public static void incStat(int idx) {
        // Goes through setStat's clamping, so a capped value stays put and triggers the
        // unchanged-value path.
        setStat(idx, stats[idx] + 1);
    }
}
