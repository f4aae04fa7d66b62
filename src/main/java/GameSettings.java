public final class GameSettings
{
    /**
     * The pause menu's highlighted entry.
     */
    public static int pauseCursor;
}
