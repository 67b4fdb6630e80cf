import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's music: track id is the MIDI resource "/m" + id + ".mid". XMain decides
 * whether a track loops (XMain.isMusicLoop) and whether music is on (XMain.isMusicOn). A missing
 * resource or a device without audio is logged and leaves the game silent.
 */
public final class MusicPlayer {

    private static Player player;

    private MusicPlayer() {
    }

    /** Stops the current track and starts track id, looping if XMain.isMusicLoop. */
    public static synchronized void play(int id) {
        // The old track stops even when the new one will not play. This keeps at most one Player
        // open.
        stop();
        if (id < 0 || !XMain.isMusicOn) {
            return;
        }
        InputStream in = null;
        try {
            in = MusicPlayer.class.getResourceAsStream("/m" + id + ".mid");
            if (in == null) {
                XMain.addDebugInfo("no music " + id);
                return;
            }
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            // A loop count of -1 repeats the track until it is stopped; 1 plays it once.
            player.setLoopCount(XMain.isMusicLoop ? -1 : 1);
            player.start();
        } catch (Throwable t) {
            XMain.addDebugInfo("music " + id + ": " + t);
            // A player that was created but failed later is closed and cleared, so the next play
            // starts from nothing.
            stop();
        }
    }

    /** Stops and frees the current track, if any. */
    public static synchronized void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Throwable t) {
        }
        try {
            player.close();
        } catch (Throwable t) {
        }
        player = null;
    }
}
