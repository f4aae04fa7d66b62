import java.util.Random;

public final class MathUtil
{
    static long lastFrameTime;
	
    /**
     * Shared random number generator.
     */
    static Random random;
    
    /**
     * Returns absolute value.
     */
    public static int abs(int m) {
        // Integer.MIN_VALUE stays negative.
        return m >= 0 ? m : -m;
    }

    /**
     * Returns a random number in [0..|n|).
     */
    public static int nextRandom(int n) {
        // Masking the sign bit keeps the remainder nonnegative, so any nonzero n gives [0, |n|).
        // An n of 0 throws ArithmeticException.
        return (random.nextInt() & 0x7fffffff) % n;
    }

    /**
     * Reads a 32-bit big-endian integer from a byte array.
     */
    public static int readInt(byte[] data, int i) {
        return (data[i] & 0xff) << 24 | (data[i + 1] & 0xff) << 16 | (data[i + 2] & 0xff) << 8 | data[i + 3] & 0xff;
    }
}
