/*
 * Starts the game once, then measures strings with SpriteSheet.font. wrapToWidth must break at
 * spaces, cut a word wider than the limit where it would overflow, and keep the empty line from a
 * blank newline. splitMessage must drop a last piece that no newline ends.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    static int w(String s) {
        return SpriteSheet.font.stringWidth(s);
    }

    @Test
    public void wrapBreaksAtSpacesCutsLongWordsKeepsNewlines() {
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, TextUtil.wrapToWidth("aaa bbb ccc", w("aaa bbb")));
        assertArrayEquals(new String[] {"abcd", "efgh", "ij"}, TextUtil.wrapToWidth("abcdefghij", w("abcd")));
        // A trailing newline adds no empty last line.
        assertArrayEquals(new String[] {"ab", "", "cd"}, TextUtil.wrapToWidth("ab\n\ncd\n", 1000));
    }

    @Test
    public void splitKeepsOnlyNewlineEndedPieces() {
        // Message 22 is restored in finally, so the shared game keeps its real text even if the
        // assertion fails.
        String old = Strings.messages[22];
        Strings.messages[22] = "ab\n\ncd\nef";
        try {
            assertArrayEquals(new String[] {"ab", "", "cd"}, TextUtil.splitMessage(22));
        } finally {
            Strings.messages[22] = old;
        }
    }
}
