/*
 * Game MIDlet that sends its first start through an AppLauncher before the game itself runs. The
 * static checkDone flag is true while that launcher flow is in charge. startApp forwards to the
 * game's startApp only after this instance has started and while the flag is clear. restart
 * arranges that by clearing the flag, recreating the game and calling startApp again.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

import zalberen.ww_Main;

public class WRAPPER
extends ww_Main {
    private static boolean checkDone = false;
    private boolean started = false;

    public static void checkAndStart(MIDlet midlet) {
        if (midlet instanceof WRAPPER) {
            checkDone = true;
            AppLauncher signer = new AppLauncher(midlet);
            signer.setAppId("APP_ID_PLACEHOLDER");
            signer.attach((WRAPPER)midlet);
            signer.launch();
        } else {
            // Any other MIDlet is simply ended.
            midlet.notifyDestroyed();
        }
    }

    public final void quit() {
        checkDone = false;
        this.notifyDestroyed();
    }

    public void startApp() {
        if (this.started) {
            if (!checkDone) {
                try {
                    super.startApp();
                }
                catch (Exception e) {
                    return;
                }
            }
        } else {
            checkDone = true;
            this.started = true;
            AppLauncher signer = new AppLauncher(this);
            signer.setAppId("APP_ID_PLACEHOLDER");
            signer.attach(this);
            signer.launchDirect();
        }
    }

    public final void restart() {
        checkDone = false;
        try {
            this.createGame();
        }
        catch (Exception e) {
            throw new Error(e.toString());
        }
        try {
            this.startApp();
        }
        catch (Exception e) {
            throw new Error(e.getMessage());
        }
    }
}
