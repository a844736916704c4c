/*
 * Drives the game's menus with keys on one shared phone started by Game.open. Covers Exit back to
 * the launcher and the splash, credits and menu path, main menu wrapping, Continue, Help, high
 * scores, options and music. The tests write progress and scores straight into the canvas's
 * ScoreStore first and check what the screens show. Options tests toggle the same items again
 * before leaving, so static sound settings stay as later tests expect.
 */
package zalberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;

import unnamed.MenuCanvas;
import unnamed.Phone;

/** Jobs 10, 11, 18-21, 24 and 25: the game's menus from the phone's keys. */
public class MenuTest {
    @Test
    public void exitReturnsToTheLauncherAndStartShowsSplashCreditsAndMenu() throws Exception {
        GameCanvas old = Game.open();
        // Entry 6 is Exit, which leaves the game for the launcher menu.
        Game.select(6, Phone.FIRE);
        Phone.await(() -> Phone.current() instanceof MenuCanvas);
        Phone.tap(Phone.FIRE);
        // Start makes a new GameCanvas, so the wait requires one other than the old canvas.
        Phone.await(() -> Phone.current() == ww_Main.gameCanvas && ww_Main.gameCanvas != old);
        // Game helpers read Game.canvas, so it must point at the new canvas before ready is
        // called.
        Game.canvas = ww_Main.gameCanvas;
        GameCanvas.introTicks = 0;
        // Screen 15 is the splash shown first after Start; 12 is the credits and 4 the main menu.
        assertEquals(15, Game.canvas.screen);
        Phone.await(() -> Game.canvas.scrollX > Game.canvas.screenWidth / 2 - 5);
        assertTrue(Phone.texts(Game.canvas).contains("www.game-studio.example"));
        Phone.tap(Phone.FIRE);
        Game.ready(12);
        assertTrue(Phone.texts(Game.canvas).contains("Credits"));
        Phone.tap(Phone.FIRE);
        Game.ready(4);
        // The main menu comes back with its cursor on the first entry.
        assertEquals(1, Phone.get(Game.canvas, "selection"));
    }

    @Test
    public void mainMenuWrapsOverSixEntries() throws Exception {
        Game.open();
        // select stops on entry 1 and then presses UP, which wraps to the last entry, 6; DOWN from
        // 6 wraps back to 1.
        Game.select(1, Phone.UP);
        assertEquals(6, Phone.get(Game.canvas, "selection"));
        Phone.tap(Phone.DOWN);
        assertEquals(1, Phone.get(Game.canvas, "selection"));
        List<String> texts = Phone.texts(Game.canvas);
        // The Continue label is drawn two strings after New game, showing unlockedLevel plus one
        // as its level.
        assertEquals(texts.indexOf("New game") + 2, texts.indexOf("Continue level " + (GameWorld.unlockedLevel + 1)));
        assertTrue(texts.containsAll(java.util.Arrays.asList("Help", "High scores", "Options", "Exit")));
    }

    @Test
    public void continueStartsFromTheSavedLevel() throws Exception {
        Game.open();
        ScoreStore store = (ScoreStore) Phone.get(Game.canvas, "store");
        // Slot 8 is given the value 2 here; with unlockedLevel 2, Continue opens level index 2.
        store.saveProgress(8);
        store.saveScore(2, 0);
        GameWorld.unlockedLevel = 2;
        Game.select(2, Phone.FIRE);
        Game.ready(5);
        assertTrue(Phone.texts(Game.canvas).contains("Walls of brick block"));
        Phone.tap(Phone.FIRE);
        Phone.await(() -> Game.canvas.mode == 0);
        assertEquals(2, GameWorld.levelIndex);
        // Tiles are 16 pixels, so the player starts at tile column 3, row 8 of that level.
        assertEquals(3 * 16, Game.player().x);
        assertEquals(8 * 16, Game.player().y);
    }

    @Test
    public void helpShowsTheKeys() throws Exception {
        Game.open();
        Game.select(3, Phone.FIRE);
        Game.ready(8);
        List<String> texts = Phone.texts(Game.canvas);
        assertTrue(texts.contains("Board/leave vehicle"));
        assertTrue(texts.contains("Take over a friend"));
        Phone.tap(Phone.FIRE);
        Game.ready(4);
    }

    @Test
    public void highScoresShowTheBestOfEachDifficulty() throws Exception {
        Game.open();
        ScoreStore store = (ScoreStore) Phone.get(Game.canvas, "store");
        // One best score per difficulty slot, 1000 times its number, shown as Normal, Hard and
        // Very hard.
        for (int difficulty = 1; difficulty <= 3; difficulty++) {
            store.findProgress(difficulty);
            store.saveScore(1000 * difficulty, 0);
        }
        Game.select(4, Phone.FIRE);
        Game.ready(9);
        List<String> texts = Phone.texts(Game.canvas);
        assertTrue(texts.contains("Normal: 1000"));
        assertTrue(texts.contains("Hard: 2000"));
        assertTrue(texts.contains("Very hard: 3000"));
        Phone.tap(Phone.FIRE);
        Game.ready(4);
    }

    @Test
    public void optionsCycleDifficultyToggleSoundAndSave() throws Exception {
        Game.open();
        ScoreStore store = (ScoreStore) Phone.get(Game.canvas, "store");
        store.saveProgress(8);
        store.saveScore(3, 0);
        Game.select(5, Phone.FIRE);
        Game.ready(16);
        int difficulty = (Integer) Phone.get(GameCanvas.class, "difficulty");
        for (int i = 1; i <= 3; i++) {
            Game.select(1, Phone.FIRE);
            // Each press steps the difficulty 1, 2, 3 and back to 1; from 3, 3 % 3 + 1 gives 1.
            assertEquals(difficulty % 3 + 1, Phone.get(GameCanvas.class, "difficulty"));
            difficulty = difficulty % 3 + 1;
        }
        // Slot 8 was given 3 above, yet the unlocked level reads 0 after the difficulty changed.
        assertEquals(0, GameWorld.unlockedLevel);
        Game.select(2, Phone.FIRE);
        Game.select(3, Phone.FIRE);
        assertTrue(Phone.texts(Game.canvas).contains("Music off"));
        Game.select(4, Phone.FIRE);
        Game.ready(4);
        int[] saved = new int[4];
        // Leaving options writes slots 5 to 8: slot 5 holds the difficulty and the others read 0
        // here.
        for (int slot = 5; slot <= 8; slot++) {
            store.findProgress(slot);
            saved[slot - 5] = store.getScore();
        }
        assertEquals(difficulty, saved[0]);
        assertEquals(0, saved[1]);
        assertEquals(0, saved[2]);
        assertEquals(0, saved[3]);
        Game.select(5, Phone.FIRE);
        Game.ready(16);
        // Toggles entries 2 and 3 back, so music and the other setting are as they were for later
        // tests.
        Game.select(2, Phone.FIRE);
        Game.select(3, Phone.FIRE);
        Game.select(4, Phone.FIRE);
    }

    @Test
    public void theTitlePlaysTheSongAndNothingPlaysWhileMusicIsOff() throws Exception {
        Game.open();
        SoundPlayer sound = Game.canvas.sound;
        Game.select(5, Phone.FIRE);
        Game.ready(16);
        Game.select(2, Phone.FIRE);
        // Entry 2 switched music off; the player stays prefetched and is not started.
        assertEquals(0, GameCanvas.musicEnabled);
        Player off = (Player) Phone.get(sound, "player");
        assertEquals(Player.PREFETCHED, off.getState());
        Phone.tap(Phone.DOWN);
        // Moving the cursor while music is off keeps the same player, so nothing new starts
        // playing.
        assertSame(off, Phone.get(sound, "player"));
        Game.select(2, Phone.FIRE);
        Player song = (Player) Phone.get(sound, "player");
        // Turning music back on makes a new player and starts it on the title screen.
        assertNotSame(off, song);
        assertEquals(Player.STARTED, song.getState());
        Game.select(4, Phone.FIRE);
        Game.ready(4);
    }
}
