/**
 * 实体类型数据：从字节流读取标志、尺寸、偏移等属性以及动画列表。
 */
public final class SpriteData {

    /** 标志位 */
    public short flags;

    public byte kind;
    public byte palette;
    public byte originX;
    public byte originY;
    public byte boxHeight;
    public byte shadowSize;
    public byte stamina;
    public byte damage;
    public byte hitParticles;
    public byte blinkTime;
    public byte pushSpeed;
    public byte pushLift;
    public byte group;
    public byte amount;
    /** 长度前缀的字节数据 */
    public byte[] defaultData;
    /** 动画列表 */
    public SpriteData2[] anims;

    /**
     * Fields are read in declaration order. The layout is a 2-byte flags value, fourteen single
     * bytes, a length-prefixed default-data block whose length is masked to 0..255, then a count
     * byte and that many SpriteData2 records.
     */
    public SpriteData(ByteStream s) {
        flags = s.readShort();
        kind = s.readByte();
        palette = s.readByte();
        originX = s.readByte();
        originY = s.readByte();
        boxHeight = s.readByte();
        shadowSize = s.readByte();
        stamina = s.readByte();
        damage = s.readByte();
        hitParticles = s.readByte();
        blinkTime = s.readByte();
        pushSpeed = s.readByte();
        pushLift = s.readByte();
        group = s.readByte();
        amount = s.readByte();
        // A length byte comes before the default save data.
        s.readBytes(defaultData = new byte[s.readByte() & 255]);
        // 动画数组
        byte cnt = s.readByte();
        // cnt is a signed byte, so a count byte above 127 is negative and the array allocation
        // throws.
        anims = new SpriteData2[cnt];
        for (int i = 0; i < cnt; i++)
            anims[i] = new SpriteData2(s);
    }
}
