public class Mobile extends Actor {
    public Mobile(byte kind) {
        super(kind);
    }

    @Override
    public void readExtra(ByteStream stream) {
        // The extension byte exists only when flag 0x20 is set, and its layout must match
        // writeExtra. Bit 0 mirrors flag 0x200000, and a clear bit 1 sets flags 6.
        if ((flags & 0x20) != 0) {
            byte ext = stream.readByte();
            if ((ext & 2) == 0) {
                flags |= 6;
            }
            if ((ext & 1) != 0) {
                flags |= 0x200000;
                if ((flags & 0x100) == 0 || type.kind == 42) {
                    flags |= 6;
                }
            }
        }
    }

    @Override
    public void writeExtra(ByteStream stream) {
        if ((flags & 0x20) != 0) {
            byte v = 0;
            // Bit 1 stays clear only when 0x100 is clear, flags 6 are both set and 0x200000 is
            // clear.
            if ((flags & 0x100) != 0 || (flags & 0x200006) != 6) {
                v = 2;
            }
            if ((flags & 0x200000) != 0) {
                v |= 1;
            }
            stream.writeByte(v);
        }
    }

    /**
     * Its effects run once, and flag 0x200000 marks them done.
     */
    public final void collect() {
        if ((flags & 0x200000) == 0) {
            flags |= 0x200000;
            if ((flags & 0x100) == 0 || type.kind == 42) {
                flags |= 6;
            }
            // Groups map to stats 25–28, and 29 means none. The first hit opens dialog 286 plus the
            // offset, so group 10 gives stat 27 and dialog 288.
            byte g = type.group;
            int stat = 29;
            if (g == 1) stat = 25;
            if (g == 5) stat = 26;
            if (g >= 8 && g <= 12) stat = 27;
            if (g >= 13 && g <= 15) stat = 28;
            if (stat < 29 && Player3.stats[stat] == 0) {
                Player3.stats[stat] = 1;
                GameWorld.openDialog(stat - 25 + 286, null);
            }
            // Kinds 27 and 28 start the health roll instead of adding type.amount to the group stat.
            if (type.kind == 27) {
                GameWorld.startHealthRoll((byte) 27);
            } else if (type.kind == 28) {
                GameWorld.startHealthRoll((byte) 28);
            } else {
                Player3.setStat(g, Player3.getStat(g) + type.amount);
            }
            if (type.kind >= 25 && type.kind <= 28) {
                GameWorld.playMusic(196);
            }
            if (type.kind == 29) {
                GameWorld.playMusic(195);
            }
            if (type.kind == 22) {
                GameWorld.playMusic(199);
            }
            if (type.kind >= 33 && type.kind <= 37) {
                GameWorld.playMusic(198);
            }
            if (type.kind >= 23 && type.kind <= 24) {
                GameWorld.playMusic(197);
            }
            if (type.kind >= 30 && type.kind <= 32) {
                GameWorld.playMusic(193);
            }
        }
    }

    @Override
    protected void interact(Actor other, byte event) {
        if (event == 1 && other == GameWorld.player) {
            collect();
        }
    }

    @Override
    protected void moveAndCollide() {
        super.moveAndCollide();
        if ((flags & 0x40) == 0) {
            // Bob up and down over a six-frame cycle
            int q = frameTime % 6;
            // The offsets +3, +3, 0, -3, -3, 0 sum to zero, so posZ returns to its start each
            // cycle. bounds[2] and headroomCache move with it.
            int dz = 0;
            if (q == 0 || q == 1) {
                dz = 3;
            }
            if (q == 3 || q == 4) {
                dz -= 3;
            }
            posZ += dz;
            bounds[2] += dz;
            headroomCache += dz;
        }
    }
}
