import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet {

    /**
     * Starts the game: from VservManager.showAtStart on the first start, directly on later ones.
     */
    protected void startMainApp() {
        XMain.addDebugInfo("startApp");
        XMain.getInstance().start(this);
    }

    protected void pauseApp() {
        XMain.addDebugInfo("pauseApp");
        XMain.getInstance().pause();
    }

    protected void destroyApp(boolean unconditional) {
        XMain.addDebugInfo("destroyApp");
        XMain.getInstance().destroy();
    }

    public void constructorMainApp() {
    }

    static Hashtable configHashTable;
    static boolean startedBefore = false;

    // The first start shows the Vserv ad; later starts launch the app itself.
    protected void startApp() {

        // The static flag outlives this call, so every startApp after the first, including a
        // resume after pauseApp, skips the ad and goes straight to the app.
        if (startedBefore) {
            startMainApp();
        } else {
            startedBefore = true;
            // The table is kept in a static field, so it stays reachable after the manager is
            // built.
            configHashTable = new Hashtable();
            configHashTable.put("showAt", "both");
            configHashTable.put("appId_start", "3303");
            configHashTable.put("viewMandatory_start", "true");
            new VservManager(this, configHashTable).showAtStart();
        }
    }
}
