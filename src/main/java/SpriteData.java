/**
 * 实体类型数据：从字节流读取标志、尺寸、偏移等属性以及部件列表。
 */
public final class SpriteData {

    /** 标志位 */
    public short flags;

    public byte width;
    public byte height;
    public byte originX;
    public byte originY;
    public byte hitX;
    public byte hitY;
    public byte hitWidth;
    public byte hitHeight;
    public byte offsetX;
    public byte offsetY;
    public byte delay;
    public byte loopCount;
    public byte group;
    public byte priority;
    /** 长度前缀的字节数据 */
    public byte[] pixelData;
    /** 部件列表 */
    public SpriteData2[] parts;

    public SpriteData(ByteStream s) {
        // Field order must match the stream exactly.
        flags = s.readShort();
        width = s.readByte();
        height = s.readByte();
        originX = s.readByte();
        originY = s.readByte();
        hitX = s.readByte();
        hitY = s.readByte();
        hitWidth = s.readByte();
        hitHeight = s.readByte();
        offsetX = s.readByte();
        offsetY = s.readByte();
        delay = s.readByte();
        loopCount = s.readByte();
        group = s.readByte();
        priority = s.readByte();
        // A length byte comes before the pixel data.
        s.readBytes(pixelData = new byte[s.readByte() & 255]);
        // 部件数组
        byte cnt = s.readByte();
        parts = new SpriteData2[cnt];
        for (int i = 0; i < cnt; i++)
            parts[i] = new SpriteData2(s);
    }
}
