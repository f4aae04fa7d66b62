import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;

public final class MidiPlayer implements Runnable {
    private int soundId;

    /**
     * Each sound gets its own thread, so loading and starting playback does not block the caller.
     */
    public MidiPlayer(int soundId) {
        this.soundId = soundId;
        new Thread(this).start();
    }

    /**
     * Failures are swallowed. The player is stored in SoundPlayer.player before start is called.
     */
    public final void run() {
        try {
            (SoundPlayer.player = Manager.createPlayer(new ByteArrayInputStream(ResourceCache.load(soundId)), "audio/midi")).start();
        } catch (Throwable th) {
            // Playback failures are ignored
        }
    }
}
