import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Sound player.
 */
public final class SoundPlayer
        implements PlayerListener {

    // tracks
    /** Loaded sound players. */
    private Player[] tracks;
    /** Current track identifier. */
    private byte currentTrack;
    /** Sound property. True if sound is enabled. */
    public boolean enabled;

    /* ------------------------------------------------------------------ */
    /* Lifecycle                                                           */
    /* ------------------------------------------------------------------ */
    /**
     * Create a sound player instance.
     *
     * @param context shared game context
     */
    public SoundPlayer(GameContext context) {

        enabled = context.soundEnabled;

        tracks = new Player[5];

        tracks[0] = createPlayer("/kick.wav", false);
        tracks[1] = createPlayer("/whs1.wav", false);
        tracks[2] = createPlayer("/whs3.wav", false);
        tracks[3] = createPlayer("/goal.wav", false);
        tracks[4] = createPlayer("/thm.mid", true);

        currentTrack = -1;
    }

    /** Release the music player. */
    public final void releaseMusic() {
        if (tracks[4] != null) {
            tracks[4].close();
        }
        tracks[4] = null;
    }

    /**
     * Create a player instance; MIDI if the flag is set, WAV otherwise.
     */
    private Player createPlayer(String path, boolean repeat) {
        Player player;
        try {
            InputStream is = getClass().getResourceAsStream(path);
            player = Manager.createPlayer(is, repeat ? "audio/midi" : "audio/x-wav");
            player.realize();
            player.addPlayerListener(this);
        } catch (Exception e) {
            return null;
        }
        return player;
    }

    /* ------------------------------------------------------------------ */
    /* Playback                                                            */
    /* ------------------------------------------------------------------ */
    /** Play sound to the speakers. */
    public final void play(byte soundId) {
        if (!enabled) {
            return;
        }
        try {
            byte track = 0;
            // stop the previous sound
            if ((track = currentTrack) != soundId
                    && track != -1) {
                // if previous exists
                if (tracks[track] != null) {
                    tracks[track].deallocate();
                }
            }
            if (tracks[soundId] != null) {
                tracks[soundId].start();
                currentTrack = soundId;
            }
        } catch (Exception e) {
        }
    }

    /** Release a player once it reaches the end of its media. */
    public final void playerUpdate(Player player, String status, Object o) {
        if (status == PlayerListener.END_OF_MEDIA) {
            player.deallocate();
            currentTrack = -1;
        }
    }

    /** Stop the current sound unless it is the first track. */
    public final void stopSound() {
        byte track = 0;
        // stop the previous sound
        if ((track = currentTrack) != -1
                && track != 0) {
            try {
                if (tracks[track] != null) {
                    tracks[track].deallocate();
                }
            } catch (Exception e) {
            }
        }
        currentTrack = -1;
    }
}
