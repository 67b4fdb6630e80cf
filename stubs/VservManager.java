import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the Vserv ad SDK (an outside library that is not part of this project). It shows
 * no ads. It only hands control on the way the game expects: showAtStart() starts the game and
 * showAtEnd() ends the MIDlet. The configuration keys (showAt, appId_start, appId_end,
 * viewMandatory_start, viewMandatory_end) are kept but not used.
 */
public class VservManager {
    private static boolean ended;

    private final MIDlet midlet;
    private final Hashtable config;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
        this.config = config;
    }

    /** Shows no ad and starts the game. */
    public void showAtStart() {
        ((GMIDlet) midlet).startMainApp();
    }

    /** Shows no ad and ends the MIDlet; a MIDlet already ended or being destroyed is left alone. */
    public void showAtEnd() {
        synchronized (VservManager.class) {
            if (ended || midlet == null) {
                return;
            }
            ended = true;
        }
        try {
            midlet.notifyDestroyed();
        } catch (Throwable t) {
        }
    }
}
