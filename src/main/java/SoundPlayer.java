/*
 * Holds the sound state in static fields. soundOff is a 0/1 flag that blocks playSound and is
 * saved as byte 0 of record 1 in SaveStore. player is the current media Player, which stopPlayer
 * stops, closes and sets to null.
 */
import javax.microedition.media.Player;

public final class SoundPlayer {
   public static byte soundOff;
   public static int pauseTimer;
   public static Player player;

   public static synchronized void stopPlayer() {
      try {
         if(player == null) {
            return;
         }

         // stop and close are tried separately, so a failing stop still lets close run and player
         // still be cleared.
         try {
            player.stop();
         } catch (Throwable e) {
            ;
         }

         try {
            player.close();
         } catch (Throwable e) {
            ;
         }

         player = null;
      } catch (Throwable e) {
         ;
      }

   }

   public static synchronized void playSound(int sound) {
      try {
         if(soundOff != 0) {
            return;
         }

         // The previous player is released before a MidiPlayer is created for the new sound.
         stopPlayer();
         new MidiPlayer(sound);
      } catch (Exception e) {
         System.out.println("fail load sound");
         return;
      }

   }

   public static synchronized void toggleSound() {
      // XOR with 1 flips the flag between 0 and 1. The header is then saved, and turning sound off
      // stops the current player.
      soundOff = (byte)(soundOff ^ 1);
      byte[] header;
      (header = SaveStore.readHeader())[0] = soundOff;
      SaveStore.writeRecord(1, header);
      pauseTimer = 10;
      if(soundOff != 0) {
         stopPlayer();
      }

   }
}
