public final class GameSettings
{
    /**
     * The level number, held in one static field for the whole program.
     */
    public static int currentLevel;
}
