/*
 * Base game MIDlet that creates one static GameCanvas and shows it. createGame must run before
 * startApp, since it sets the Display that startApp uses. destroyApp clears the screen, stops the
 * canvas timer and hands this MIDlet to WRAPPER.checkAndStart.
 */
package zalberen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.WRAPPER;

public class ww_Main
extends MIDlet
implements CommandListener {
    private Display display;
    public static GameCanvas gameCanvas;
    public static int homeScreen = 0;
    public static int startScreen = 1;
    /**
     * GameTickTask ends the intro only when the canvas screen equals this value.
     */
    public static int finalScreen = 99;

    public ww_Main() {
    }

    public final void createGame() {
        this.display = Display.getDisplay(this);
        gameCanvas = new GameCanvas(this);
        // Starts the intro at screen 15 with mode nonzero, so GameTickTask runs the splash sequence.
        ww_Main.gameCanvas.screen = 15;
        gameCanvas.mode = startScreen;
    }

    public void startApp() {
        this.display.setCurrent(gameCanvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        this.display.setCurrent(null);
        gameCanvas.stopTimer();
        WRAPPER.checkAndStart(this);
    }

    public void commandAction(Command command, Displayable displayable) {
    }
}
