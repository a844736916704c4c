/*
 * Plays level 0 (and once level 5) on the emulated phone through simulated key presses, and checks
 * the game's state after each step. Each test starts from Game.play or Game.open. It then mixes
 * Phone.press, release and tap with Phone.await, which waits until its condition holds, and with
 * Game.ready, so assertions run only after the game has handled the keys. Tests read units, static
 * counters such as GameWorld.score and private fields through Phone.get. Several tests set that
 * state directly to skip slow play, and toExit does this to put the player near an exit.
 */
package zalberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.Phone;

/** Jobs 12-17 and 23: a level played from the phone's keys. */
public class PlayTest {
    /**
     * These raw key codes for #, 0, 3 and 5 are the MIDP Canvas values KEY_POUND, KEY_NUM0,
     * KEY_NUM3 and KEY_NUM5.
     */
    private static final int POUND = 35;
    private static final int NUM0 = 48;
    private static final int NUM3 = 51;
    private static final int NUM5 = 53;

    @Test
    public void newGameShowsTheBriefingThenPlays() throws Exception {
        Game.open();
        Game.select(1, Phone.FIRE);
        Game.ready(5);
        assertTrue(Phone.texts(Game.canvas).contains("Enemy soldiers hold"));
        Phone.tap(Phone.FIRE);
        Phone.await(() -> Game.canvas.mode == 0);
        // FIRE on the briefing starts the level with the player at tile (3, 9), which is 3 * 16 =
        // 48 and 9 * 16 = 144 pixels.
        assertEquals(3 * 16, Game.player().x);
        assertEquals(9 * 16, Game.player().y);
    }

    @Test
    public void keysMoveTheSoldierAndShoot() throws Exception {
        Game.play(0);
        TankData player = Game.player();
        int x = player.x;
        int y = player.y;
        Phone.press(Phone.RIGHT);
        // Holding RIGHT must carry the player more than one 16-pixel tile. After the release the
        // test waits for velocityX to reach 0, so the next move starts from rest.
        Phone.await(() -> player.x > x + 16);
        Phone.release(Phone.RIGHT);
        Phone.await(() -> player.velocityX == 0);
        int right = player.x;
        Phone.press(NUM3);
        // NUM3 moves diagonally, more than 8 pixels right and more than 8 pixels up (y falls), and
        // leaves facing at 2.
        Phone.await(() -> player.x > right + 8 && player.y < y - 8);
        Phone.release(NUM3);
        assertEquals(2, player.facing);

        // The music is stopped first and the sound's private player is kept, so the test can see
        // that firing swaps in a new, started Player.
        Game.canvas.sound.stop();
        Object song = Phone.get(Game.canvas.sound, "player");
        Phone.tap(NUM5);
        Phone.await(() -> GameWorld.hitCount == 1);
        Player effect = (Player) Phone.get(Game.canvas.sound, "player");
        assertNotEquals(song, effect);
        assertEquals(Player.STARTED, effect.getState());
        boolean shot = false;
        for (TankData projectile : Game.projectiles()) {
            // A projectile counts as the player's shot only if it is live, has initialKind 12, and
            // its fireCooldown holds the player's unit index, the field RulesTest also sets to a
            // shot's owner.
            shot |= projectile.life > 0 && projectile.initialKind == 12 && projectile.fireCooldown == Game.playerIndex();
        }
        assertTrue(shot);
        // Moving the player to x = 300 must pull the private cameraX past 150 on a later frame.
        player.x = 300;
        Phone.await(() -> (Integer) Phone.get(Game.canvas.game, "cameraX") > 150);
    }

    @Test
    public void poundBoardsAVehicleThatTurnsDrivesAndIsLeft() throws Exception {
        Game.play(0);
        TankData vehicle = Game.find(0);
        // Twenty pixels right of the vehicle on the same row is close enough for POUND to board
        // it.
        Game.player().x = vehicle.x + 20;
        Game.player().y = vehicle.y;
        Phone.tap(POUND);
        Phone.await(() -> Game.player() == vehicle);
        assertEquals(1, vehicle.occupied);
        int facing = vehicle.facing;
        Phone.tap(Phone.RIGHT);
        Phone.await(() -> vehicle.facing != facing);

        Phone.tap(POUND);
        Phone.await(() -> Game.player() != vehicle);
        // Leaving the vehicle hands control back to a unit of initialKind 2 and clears occupied.
        assertEquals(2, Game.player().initialKind);
        assertEquals(0, vehicle.occupied);
    }

    @Test
    public void zeroTakesOverAFriendNearby() throws Exception {
        Game.play(0);
        TankData player = Game.player();
        TankData friend = Game.find(2);
        Phone.tap(NUM0);
        Phone.await(() -> Game.player() == friend);
        assertNotEquals(player, Game.player());
    }

    @Test
    public void enemiesMoveAndShoot() throws Exception {
        Game.play(0);
        TankData enemy = Game.find(3);
        // The enemy starts 48 pixels right of the player with rank 80. The wait ends once the
        // enemy has moved and a live projectile of initialKind 23 exists.
        enemy.x = Game.player().x + 48;
        enemy.y = Game.player().y;
        enemy.rank = 80;
        int x = enemy.x;
        Phone.await(() -> {
            for (TankData projectile : Game.projectiles()) {
                if (projectile.life > 0 && projectile.initialKind == 23 && enemy.x != x) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void theExitShowsTheResultsThenTheNextLevel() throws Exception {
        Game.play(0);
        // The player lands at (432, 152), and the counters are then set so that the result score
        // is known in advance.
        toExit(29, 9);
        GameWorld.killCount = 6;
        GameWorld.hitCount = 8;
        GameWorld.score = 0;
        Phone.press(Phone.RIGHT);
        Game.ready(11);
        Phone.release(Phone.RIGHT);
        // From 6 kills, 8 hits and a score of 0, the results give 2000.
        assertEquals(2000, GameWorld.score);
        assertTrue(Phone.texts(Game.canvas).contains("Score: 2000"));
        Phone.tap(Phone.FIRE);
        Game.ready(5);
        assertEquals(1, GameWorld.levelIndex);
        ScoreStore store = (ScoreStore) Phone.get(Game.canvas, "store");
        // After level 0 the record under key 8 holds 1, the same value levelIndex now has.
        store.findProgress(8);
        assertEquals(1, store.getScore());
        assertTrue(Phone.texts(Game.canvas).contains("A bunker guards the"));
    }

    @Test
    public void theLastLevelFinishesTheGameAndKeepsTheBestScore() throws Exception {
        Game.play(5);
        toExit(29, 7);
        GameWorld.score = 90000;
        Phone.press(Phone.RIGHT);
        Game.ready(11);
        Phone.release(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        Game.ready(2);
        // On level index 5, FIRE on the results leads to "Congratulations!" rather than a next
        // briefing.
        assertTrue(Phone.texts(Game.canvas).contains("Congratulations!"));
        Phone.tap(Phone.FIRE);
        Game.ready(4);
        ScoreStore store = (ScoreStore) Phone.get(Game.canvas, "store");
        store.findProgress(1);
        // The record under key 1 keeps the 90000 set before the exit.
        assertEquals(90000, store.getScore());
    }

    @Test
    public void dyingWithNoFriendNearIsGameOver() throws Exception {
        Game.play(0);
        for (TankData unit : Game.creatures()) {
            // This kills each other unit with kind 0 and initialKind 2 or more, so no friend
            // remains to take over. An enemy with damage 200 beside the player then ends the game.
            if (unit != Game.player() && unit.kind == 0 && unit.initialKind >= 2) {
                unit.life = 0;
            }
        }
        TankData enemy = Game.find(3);
        enemy.x = Game.player().x + 40;
        enemy.y = Game.player().y;
        enemy.rank = 80;
        enemy.damage = 200;
        Game.ready(2);
        assertTrue(Phone.texts(Game.canvas).contains("Game over"));
        Phone.tap(Phone.FIRE);
        Game.ready(4);
    }

    @Test
    public void softKeyMenuResumesTogglesAndLeaves() throws Exception {
        Game.play(0);
        Phone.tap(Phone.SOFT_LEFT);
        Game.ready(1);
        int x = Game.player().x;
        Game.select(2, Phone.FIRE);
        // Menu item 2 sets musicEnabled to 0 and item 3 sets the private sfxEnabled to 0. Item 1
        // then resumes without moving the player, and the record under key 6 holds 0.
        assertEquals(0, GameCanvas.musicEnabled);
        Game.select(3, Phone.FIRE);
        assertEquals(0, Phone.get(GameCanvas.class, "sfxEnabled"));
        Game.select(1, Phone.FIRE);
        Phone.await(() -> Game.canvas.mode == 0);
        assertEquals(x, Game.player().x);
        ScoreStore store = (ScoreStore) Phone.get(Game.canvas, "store");
        store.findProgress(6);
        assertEquals(0, store.getScore());

        Phone.tap(Phone.SOFT_LEFT);
        Game.ready(1);
        Game.select(2, Phone.FIRE);
        Game.select(3, Phone.FIRE);
        // Picking items 2 and 3 again sets both flags back to 1. Item 4 then leaves to screen 4,
        // and the record under key 7 holds 1.
        assertEquals(1, GameCanvas.musicEnabled);
        Game.select(4, Phone.FIRE);
        Game.ready(4);
        store.findProgress(7);
        assertEquals(1, store.getScore());
    }

    @Test
    public void hidingTheCanvasPausesIntoTheGameMenu() throws Exception {
        Game.play(0);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing another Form hides the canvas, which must leave mode 0 for screen 1. When the
        // canvas is shown again it stays in that menu until item 1 resumes play.
        display.setCurrent(new Form("Call"));
        Phone.await(() -> Game.canvas.mode != 0 && Game.canvas.screen == 1);
        display.setCurrent(Game.canvas);
        Game.ready(1);
        Game.select(1, Phone.FIRE);
        Phone.await(() -> Game.canvas.mode == 0);
    }

    /** Puts the player on foot two tiles left of the exit tile at column x, row y. */
    private static void toExit(int x, int y) throws Exception {
        // Each unit of kind 1 gets life 0 before the player is moved.
        for (TankData unit : Game.creatures()) {
            if (unit.kind == 1) {
                unit.life = 0;
            }
        }
        // Rows and columns are 16 pixels, and the extra 8 on y sets the player half a tile into
        // row y. For example, toExit(29, 9) gives (432, 152).
        Game.player().x = (x - 2) * 16;
        Game.player().y = y * 16 + 8;
    }
}
