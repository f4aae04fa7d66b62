import javax.microedition.rms.RecordStore;

/**
 * RecordStore save subsystem.
 */
public final class SaveStore {
    static RecordStore store;

    /** Read a save record. */
    public static byte[] readRecord(int idx) {
        byte[] data;
        // Any failure, including a missing record, yields an empty array, so callers never get
        // null.
        try {
            data = store.getRecord(idx);
        } catch (Exception e) {
            data = null;
        }
        return (data != null) ? data : new byte[0];
    }

    /** Write a save record. */
    public static void writeRecord(int idx, byte[] data) {
        // A null payload is stored as an empty record, and write failures are ignored.
        try {
            byte[] buf = (data != null) ? data : new byte[0];
            store.setRecord(idx, buf, 0, buf.length);
        } catch (Exception e) {
            // swallow
        }
    }

    /** Read the 27-byte header record (index 1). */
    public static byte[] readHeader() {
        byte[] hdr = readRecord(1);
        // 0x1B is 27 bytes; a record of any other length is replaced by a zeroed header.
        if (hdr.length != 0x1B) {
            hdr = new byte[0x1B];
        }
        return hdr;
    }

    /** Read a slot record (index 3 + slot) into a ByteStream. */
    public static ByteStream readSlot(int slotIdx) {
        // Slot 0 is record 3.
        return new ByteStream(readRecord(3 + slotIdx));
    }

    /** Wipe all slot records (indices 2-21). */
    public static void clearSlots() {
        // Covers records 2 through 21 inclusive; the header in record 1 is kept.
        for (int idx = 2; idx <= 21; ++idx) {
            writeRecord(idx, null);
        }
    }
}
