/**
 * Reads the exit records of a world header.
 */
public final class ExitRecords {
    /**
     * A count byte, then that many 12-byte exit records. The stream is left on the entry points
     * that follow them.
     */
    public static byte[] read(ByteStream stream) {
        byte[] records = new byte[stream.readByte() * 12];
        stream.readBytes(records);
        return records;
    }
}
