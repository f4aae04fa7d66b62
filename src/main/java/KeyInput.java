/**
 * Keeps static key state. queueKey puts each key code into an 8-slot ring that pollKey drains, and
 * marks a slot in newlyPressed and pendingKeys. snapshotKeys copies those two arrays into
 * pressedKeys and releasedKeys, which isPressed and isHeld read. Several codes share one slot, so
 * either key of a pair reads as the same key. All methods except resetKeys and init are
 * synchronized.
 */
public final class KeyInput {
   /**
    * Within this class, only init writes head, setting it to 0.
    */
   public static int head;
   /**
    * queueHead is the read index and queueTail the write index, both wrapped with & 7. Equal
    * indices mean the queue is empty, so at most seven codes can wait; an eighth makes tail equal
    * head and the queue reads as empty.
    */
   private static int[] keyQueue;
   private static int queueHead;
   private static int queueTail;
   /**
    * pressedKeys and releasedKeys are replaced with fresh arrays on every snapshotKeys, so a write
    * into them lasts only until the next snapshot.
    */
   private static boolean[] pressedKeys;
   private static boolean[] releasedKeys;
   /**
    * newlyPressed is set by queueKey and replaced with an empty array on each snapshot, so a press
    * shows in pressedKeys for exactly one snapshot.
    */
   private static boolean[] newlyPressed;
   /**
    * pendingKeys is set by queueKey and is never cleared in this class except by resetKeys.
    */
   static boolean[] pendingKeys;

   public static void resetKeys() {
      // pressedKeys and releasedKeys are not allocated here. They exist only after snapshotKeys,
      // which must run before setKeyState, clearHeld, isPressed or isHeld.
      keyQueue = new int[8];
      newlyPressed = new boolean[14];
      pendingKeys = new boolean[14];
   }

   public static void init() {
      try {
         resetKeys();
         head = 0;
         queueHead = queueTail;
      } catch (Exception e) {
         ;
      }

   }

   public static synchronized void snapshotKeys() {
      // newlyPressed is cleared on each snapshot, but pendingKeys is only copied. Its flags
      // therefore reappear in releasedKeys at every snapshot until the key's release clears them
      // (MainGameCanvas.keyReleased) or resetKeys runs, so isHeld tells a key still held.
      System.arraycopy(newlyPressed, 0, pressedKeys = new boolean[14], 0, 14);
      System.arraycopy(pendingKeys, 0, releasedKeys = new boolean[14], 0, 14);
      newlyPressed = new boolean[14];
   }

   public static synchronized void setKeyState(int keyCode, boolean state) {
      // Slots are mapped as follows: codes 2 and 52 go to slot 0, 1 and 50 to 1, 5 and 54 to 2, 6
      // and 56 to 3, 48 to 4, 49 to 5, 51 to 6, 55 to 7, 57 to 8, 35 to 9, 42 to 10, 8 and 53 to
      // 11, -70000 to 12, and -70003 to 13.
      switch (keyCode) {
      case -70003:
         pressedKeys[13] = state;
         return;
      case -70002:
      // These listed codes do nothing, the same as any other unmapped code.
      case -70001:
      case 3:
      case 4:
      case 7:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      default:
         return;
      case -70000:
         pressedKeys[12] = state;
         return;
      case 0:
         // Code 0 sets or clears all 14 slots at once, and only setKeyState handles it.
         for(int i = 0; i < pressedKeys.length; ++i) {
            pressedKeys[i] = state;
         }

         return;
      case 1:
         pressedKeys[1] = state;
         return;
      case 2:
         pressedKeys[0] = state;
         return;
      case 5:
         pressedKeys[2] = state;
         return;
      case 6:
         pressedKeys[3] = state;
         return;
      case 8:
         pressedKeys[11] = state;
         return;
      case 35:
         pressedKeys[9] = state;
         return;
      case 42:
         pressedKeys[10] = state;
         return;
      case 48:
         pressedKeys[4] = state;
         return;
      case 49:
         pressedKeys[5] = state;
         return;
      case 50:
         pressedKeys[1] = state;
         return;
      case 51:
         pressedKeys[6] = state;
         return;
      case 52:
         pressedKeys[0] = state;
         return;
      case 53:
         pressedKeys[11] = state;
         return;
      case 54:
         pressedKeys[2] = state;
         return;
      case 55:
         pressedKeys[7] = state;
         return;
      case 56:
         pressedKeys[3] = state;
         return;
      case 57:
         pressedKeys[8] = state;
      }
   }

   /**
    * Both arguments are ignored. Every held flag is cleared.
    */
   public static synchronized void clearHeld(int keyCode, boolean state) {
      // Only the current releasedKeys copy is cleared; pendingKeys is untouched, so the next
      // snapshotKeys brings the held flags back.
      for(int i = 0; i < releasedKeys.length; ++i) {
         releasedKeys[i] = false;
      }

   }

   public static synchronized void queueKey(int keyCode) {
      // Before resetKeys has run, keyQueue is null. The exception is then swallowed and the press
      // is lost.
      try {
         keyQueue[queueTail++] = keyCode;
         queueTail &= 7;
         switch (keyCode) {
         case -70003:
            // Each press marks the same slot twice: newlyPressed feeds the next pressedKeys, and
            // pendingKeys feeds releasedKeys. Unmapped codes are still queued for pollKey.
            pendingKeys[13] = newlyPressed[13] = true;
            return;
         case -70002:
         case -70001:
         case 3:
         case 4:
         case 7:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
         case 36:
         case 37:
         case 38:
         case 39:
         case 40:
         case 41:
         default:
            return;
         case -70000:
            pendingKeys[12] = newlyPressed[12] = true;
            return;
         case 1:
            pendingKeys[1] = newlyPressed[1] = true;
            return;
         case 2:
            pendingKeys[0] = newlyPressed[0] = true;
            return;
         case 5:
            pendingKeys[2] = newlyPressed[2] = true;
            return;
         case 6:
            pendingKeys[3] = newlyPressed[3] = true;
            return;
         case 8:
            pendingKeys[11] = newlyPressed[11] = true;
            return;
         case 35:
            pendingKeys[9] = newlyPressed[9] = true;
            return;
         case 42:
            pendingKeys[10] = newlyPressed[10] = true;
            return;
         case 48:
            pendingKeys[4] = newlyPressed[4] = true;
            return;
         case 49:
            pendingKeys[5] = newlyPressed[5] = true;
            return;
         case 50:
            pendingKeys[1] = newlyPressed[1] = true;
            return;
         case 51:
            pendingKeys[6] = newlyPressed[6] = true;
            return;
         case 52:
            pendingKeys[0] = newlyPressed[0] = true;
            return;
         case 53:
            pendingKeys[11] = newlyPressed[11] = true;
            return;
         case 54:
            pendingKeys[2] = newlyPressed[2] = true;
            return;
         case 55:
            pendingKeys[7] = newlyPressed[7] = true;
            return;
         case 56:
            pendingKeys[3] = newlyPressed[3] = true;
            return;
         case 57:
            pendingKeys[8] = newlyPressed[8] = true;
            return;
         }
      } catch (Exception e) {
         ;
      }

   }

   public static synchronized int pollKey() {
      // An empty queue returns 0, so a queued code 0 cannot be told apart from no key.
      if(queueHead == queueTail) {
         return 0;
      } else {
         int keyCode;
         keyCode = keyQueue[queueHead++];
         queueHead &= 7;
         return keyCode;
      }
   }

   public static synchronized boolean isPressed(int keyCode) {
      // The mapping matches queueKey. The result is true only for a key queued before the latest
      // snapshot and after the one before it, or for one set through setKeyState since the latest
      // snapshot.
      switch (keyCode) {
      case 1:
         return pressedKeys[1];
      case 2:
         return pressedKeys[0];
      case 5:
         return pressedKeys[2];
      case 6:
         return pressedKeys[3];
      case 8:
         return pressedKeys[11];
      case 35:
         return pressedKeys[9];
      case 42:
         return pressedKeys[10];
      case 48:
         return pressedKeys[4];
      case 49:
         return pressedKeys[5];
      case 50:
         return pressedKeys[1];
      case 51:
         return pressedKeys[6];
      case 52:
         return pressedKeys[0];
      case 53:
         return pressedKeys[11];
      case 54:
         return pressedKeys[2];
      case 55:
         return pressedKeys[7];
      case 56:
         return pressedKeys[3];
      case 57:
         return pressedKeys[8];
      case -70003:
         return pressedKeys[13];
      case -70000:
         return pressedKeys[12];
      default:
         return false;
      }
   }

   public static synchronized boolean isHeld(int keyCode) {
      // The mapping matches queueKey, but the method reads releasedKeys, which is copied from
      // pendingKeys and so keeps a flag across snapshots.
      switch (keyCode) {
      case 1:
         return releasedKeys[1];
      case 2:
         return releasedKeys[0];
      case 5:
         return releasedKeys[2];
      case 6:
         return releasedKeys[3];
      case 8:
         return releasedKeys[11];
      case 35:
         return releasedKeys[9];
      case 42:
         return releasedKeys[10];
      case 48:
         return releasedKeys[4];
      case 49:
         return releasedKeys[5];
      case 50:
         return releasedKeys[1];
      case 51:
         return releasedKeys[6];
      case 52:
         return releasedKeys[0];
      case 53:
         return releasedKeys[11];
      case 54:
         return releasedKeys[2];
      case 55:
         return releasedKeys[7];
      case 56:
         return releasedKeys[3];
      case 57:
         return releasedKeys[8];
      case -70003:
         return releasedKeys[13];
      case -70000:
         return releasedKeys[12];
      default:
         return false;
      }
   }
}
