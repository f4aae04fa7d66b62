public final class SpriteData2 {
    int offset;
    short flags;
    byte count;
    byte entrySize;
    byte[] data;

    public SpriteData2(ByteStream ds) {
        this.offset = ds.readByte();
        // -1 is kept as-is; other values are shifted by 12.
        if (this.offset != -1) {
            this.offset += 12;
        }
        this.flags = ds.readShort();
        this.count = ds.readByte();
        // Bit 0 gives 4 bytes instead of 1 and bit 2 adds 6, so with both set each entry is 10
        // bytes.
        this.entrySize = (byte) (((this.flags & 0x1) != 0 ? 4 : 1) + ((this.flags & 0x4) != 0 ? 6 : 0));
        ds.readBytes(this.data = new byte[this.count * this.entrySize]);
    }
}
