import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Resource cache.
 * Entries are either held in memory or read from resource files.
 */
public final class ResourceCache {
    public static byte[] cacheTypes;
    public static Object[] cacheObjects;

    /**
     * Load + release.
     * Loads resource, frees cache slot, returns the data.
     *
     * @param idx Resource index
     * @return Resource bytes
     */
    public static byte[] take(int idx) {
        // The entry is marked released, so a later load of the same index returns null.
        byte[] res = load(idx);
        release(idx);
        return res;
    }

    /**
     * Load resource.
     * Returns the cached byte[] (type 1), or reads it from resource file "f" + idx (type 3).
     *
     * @param idx Index of the resource.
     * @return Resource bytes
     */
    public static byte[] load(int idx) {
        // Requests for 190 are served from entry 184 and requests for 189 from 191, but release
        // still uses the index passed in.
        if (idx == 190) {
            idx = 184;
        }
        if (idx == 189) {
            idx = 191;
        }
        byte[] res = null;
        try {
            // Type 1 is held in memory and type 3 is read from a file. Any other type, such as 5
            // after release, yields null, as does any exception.
            switch (cacheTypes[idx]) {
                case 1:
                    res = (byte[]) cacheObjects[idx];
                    break;
                case 3:
                    // Direct stream read.
                    DataInputStream dis;
                    InputStream is = App.instance.getClass().getResourceAsStream("f" + idx);
                    // The file holds a big-endian short length, then that many bytes.
                    int size = (dis = new DataInputStream(is)).readShort();
                    res = readFully(dis, size);
                    dis.close();
                    break;
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Release resource cache.
     * If cache allocated at idx, release.
     *
     * @param idx Index of resource to release cache
     */
    public static void release(int idx) {
        // Does nothing until cacheObjects is allocated.
        if (cacheObjects != null) {
            cacheObjects[idx] = null;
            cacheTypes[idx] = 5;
        }
    }

    static void initTypes() {
        // Only zero entries change, so types set beforehand survive; cacheTypes needs at least 320
        // entries.
        for (int i = 0; i < 320; ++i) {
            if (cacheTypes[i] == 0) {
                // Unset entries default to reading from the resource file.
                cacheTypes[i] = 3;
            }
        }
    }

    // Reads up to size bytes, looping over partial reads.
    static byte[] readFully(DataInputStream dis, int size) throws IOException {
        byte[] buf = new byte[size];
        int off = 0;
        // Stops at end of stream, and any unread bytes stay zero.
        for (int cnt = 0; cnt != -1 && off < buf.length; off += cnt) {
            cnt = dis.read(buf, off, buf.length - off);
        }
        return buf;
    }
}
