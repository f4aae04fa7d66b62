/**
 * Reads one sprite record: an id byte raised by 12 unless it is -1, a flags short, a frame count,
 * then the frame entries. Each entry is 1 byte, or 4 with flag bit 0, plus 6 with bit 2; for
 * example, flags 5 give 10 bytes.
 */
public final class SpriteData2 {
    int spriteId;
    short flags;
    byte frameCount;
    byte entrySize;
    byte[] frames;

    public SpriteData2(ByteStream ds) {
        this.spriteId = ds.readByte();
        if (this.spriteId != -1) {
            this.spriteId += 12;
        }
        this.flags = ds.readShort();
        this.frameCount = ds.readByte();
        this.entrySize = (byte) (((this.flags & 0x1) != 0 ? 4 : 1) + ((this.flags & 0x4) != 0 ? 6 : 0));
        ds.readBytes(this.frames = new byte[this.frameCount * this.entrySize]);
    }
}
