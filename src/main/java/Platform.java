/**
 * Hands the device's shared resources back before the platform takes over (for example before
 * MIDlet.platformRequest opens a browser).
 */
public final class Platform {

    private Platform() {
    }

    /** Stops and frees the music player, then asks for a garbage collection. */
    public static void release() {
        // Closing the player first lets the collection that follows reclaim its memory.
        MusicPlayer.stop();
        System.gc();
    }
}
