/*
 * Unit-tests KeyInput outside the game loop: keys are queued as codes and snapshotKeys turns the
 * queue into pressed and held states. Each test starts from resetKeys, init and one snapshot, so
 * no key from an earlier test stays pressed.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class KeyInputTest {
    @Before
    public void reset() {
        KeyInput.resetKeys();
        KeyInput.init();
        KeyInput.snapshotKeys();
    }

    @Test
    public void digitsShareSlotsWithDirections() {
        KeyInput.queueKey(53);
        KeyInput.snapshotKeys();
        // One queued '5' (53) makes both 53 and 8 read as pressed while 5 does not, so those two
        // codes share a slot.
        assertTrue(KeyInput.isPressed(8) && KeyInput.isPressed(53));
        assertFalse(KeyInput.isPressed(5));
        KeyInput.setKeyState(1, true);
        assertTrue(KeyInput.isPressed(50));
        // Clearing slot 0 releases both 53 and 2.
        KeyInput.setKeyState(0, false);
        assertFalse(KeyInput.isPressed(53) || KeyInput.isPressed(2));
    }

    @Test
    public void queueIsFifoAcrossTheRingEnd() {
        // Each round empties the queue, and repeating the rounds moves the read and write
        // positions on around the ring.
        for (int round = 0; round < 3; round++) {
            for (int i = 0; i < 5; i++) KeyInput.queueKey(48 + i);
            for (int i = 0; i < 5; i++) assertEquals(48 + i, KeyInput.pollKey());
            assertEquals(0, KeyInput.pollKey());
        }
        KeyInput.queueKey(42);
        // init discards a key still waiting in the queue.
        KeyInput.init();
        assertEquals(0, KeyInput.pollKey());
    }

    @Test
    public void pressedLastsOneSnapshotHeldLastsUntilCleared() {
        KeyInput.queueKey(42);
        KeyInput.snapshotKeys();
        assertTrue(KeyInput.isPressed(42) && KeyInput.isHeld(42));
        // A second snapshot with nothing queued ends pressed, but held stays set until clearHeld.
        KeyInput.snapshotKeys();
        assertFalse(KeyInput.isPressed(42));
        assertTrue(KeyInput.isHeld(42));
        KeyInput.clearHeld(0, false);
        assertFalse(KeyInput.isHeld(42));
    }
}
