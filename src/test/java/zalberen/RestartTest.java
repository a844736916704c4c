/*
 * Checks that settings, progress and a best score written in one run are read back when the game
 * opens again on the same file-backed record store. After quitting through the launcher menu, the
 * test overwrites the static fields and the canvas references. Each assertion can then pass only
 * on values loaded from storage.
 */
package zalberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.MenuCanvas;
import unnamed.Phone;
import unnamed.WRAPPER;

/** Job 22: settings, progress and scores kept in a file-backed record store. */
public class RestartTest {
    @Test
    public void settingsProgressAndScoresSurviveARestart() throws Exception {
        // The nanoTime suffix gives each run its own store id, so no earlier run's records are
        // found.
        String[] args = {"--rms", "file", "--id", "restart-" + System.nanoTime()};
        Game.open(args);
        Game.set(GameCanvas.class, "difficulty", 1);
        Game.select(5, Phone.FIRE);
        Game.ready(16);
        Game.select(1, Phone.FIRE);
        Game.select(2, Phone.FIRE);
        Game.select(3, Phone.FIRE);
        Game.select(4, Phone.FIRE);
        Game.ready(4);
        ScoreStore store = (ScoreStore) Phone.get(Game.canvas, "store");
        store.saveProgress(8);
        // Key 8 is given 3 and key 2 is given 4321. After the restart these appear as
        // unlockedLevel 3 and as "Hard: 4321".
        store.saveScore(3, 0);
        store.findProgress(2);
        store.saveScore(4321, 0);

        Game.select(6, Phone.FIRE);
        Phone.await(() -> Phone.current() instanceof MenuCanvas);
        for (int i = 0; i < 5; i++) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.FIRE);
        Phone.await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof WRAPPER));

        // Each field gets a value unlike the stored one, and both canvas references are cleared,
        // so the second open must build a new canvas.
        GameCanvas.musicEnabled = 1;
        Game.set(GameCanvas.class, "difficulty", 1);
        Game.set(GameCanvas.class, "sfxEnabled", 1);
        GameWorld.unlockedLevel = 0;
        Game.canvas = null;
        ww_Main.gameCanvas = null;
        Game.open(args);
        assertEquals(2, Phone.get(GameCanvas.class, "difficulty"));
        assertEquals(0, GameCanvas.musicEnabled);
        assertEquals(0, Phone.get(GameCanvas.class, "sfxEnabled"));
        assertEquals(3, GameWorld.unlockedLevel);
        Game.select(4, Phone.FIRE);
        Game.ready(9);
        assertTrue(Phone.texts(Game.canvas).contains("Hard: 4321"));
    }
}
