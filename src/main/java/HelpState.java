/**
 * The main menu's highlighted entry, whether a saved game exists, and the help screen's page.
 */
public final class HelpState {
    public static int cursor;
    public static boolean hasSavedGame;
    public static int page;
}
