/**
 * The purchase screens: the shop's highlighted entry and the purchase that state 19 shows.
 */
public final class ScreenState {
    /** The shop's highlighted entry, 0 to 5. */
    public static int cursor;
    /** The purchase state 19 is about: 0-5 the shop's, 6 a locked world, 7 the score upload, 8 the revive. */
    public static int variant;
}
