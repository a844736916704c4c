/*
 * Runs the game's rules one call at a time against a level loaded once into the canvas's
 * GameWorld. loadLevel sets levelIndex to 0 and loads it before any test runs. All tests then
 * share and change that one world, so life, tiles and counters carry over between tests. Private
 * members are reached through Game.call and Phone.get. index, hit and collide turn a unit or a
 * point on the map into those private calls.
 */
package zalberen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Phone;

/** The rules the game's jobs rest on, on the game the phone runs, with a level loaded and held. */
public class RulesTest {
    static GameWorld game;

    @BeforeClass
    public static void loadLevel() throws Exception {
        Game.open();
        game = Game.canvas.game;
        GameWorld.levelIndex = 0;
        game.loadLevel();
    }

    /**
     * A unit's slot is its position in Game.creatures(), or -1 if it is absent.
     */
    static int index(TankData unit) throws Exception {
        return Arrays.asList(Game.creatures()).indexOf(unit);
    }

    static void hit(TankData unit, int damage) throws Exception {
        Game.call(game, "damageCreature", (byte) index(unit), damage, 0);
    }

    @Test
    public void damageDependsOnTheKindAndAKillCreditsTheShooter() throws Exception {
        TankData player = Game.player();
        TankData shot = Game.projectiles()[0];
        // Projectile slot 0, which hit passes as its last argument, is marked as fired by the
        // player, so kills below are credited to the player.
        shot.fireCooldown = (byte) Game.playerIndex();
        shot.kind = 0;
        TankData light = Game.find(0);
        TankData heavy = Game.find(1);
        TankData enemy = Game.find(3);
        for (TankData unit : new TankData[] {light, heavy, enemy, player}) {
            unit.life = 100;
            hit(unit, 30);
        }
        // The same 30 damage costs the unit from find(0) 10, the unit from find(1) 15, and the
        // enemy and the player the full 30.
        assertEquals(90, light.life);
        assertEquals(85, heavy.life);
        assertEquals(70, enemy.life);
        assertEquals(70, player.life);

        GameWorld.killCount = 0;
        GameWorld.score = 0;
        player.fireCooldown = 0;
        enemy.fireCooldown = 2;
        hit(enemy, 70);
        assertEquals(0, enemy.life);
        assertEquals(1, GameWorld.killCount);
        assertEquals(30, GameWorld.score);
        // Killing the enemy from 70 life raises killCount from 0 to 1, score from 0 to 30, and the
        // player's fireCooldown from 0 to 1.
        assertEquals(1, player.fireCooldown);

        light.kind = 1;
        hit(light, 300);
        assertEquals(0, light.life);
        assertEquals(3, GameWorld.killCount);
        // Once its kind is 1, the unit's destruction adds 2 to killCount (1 to 3), 50 to score (30
        // to 80) and 2 to the player's fireCooldown, and it sets the vehicle message title.
        assertEquals(80, GameWorld.score);
        assertEquals(3, player.fireCooldown);
        assertEquals("Vehicle destroyed!", Phone.get(game, "messageTitle"));
    }

    @Test
    public void aShotHurtsTheUnitItHitsOnce() throws Exception {
        TankData enemy = Game.find(3);
        enemy.life = 100;
        // A kind-12 projectile spawned on the enemy must hit it within one updateProjectiles pass,
        // taking 100 - 10 = 90. The projectile's life drops to 0, so it cannot hit again.
        int slot = (Integer) Game.call(game, "spawnProjectileAt", enemy.x, enemy.y, 0, (byte) 12, (byte) 1);
        Game.projectiles()[slot].damage = 10;
        game.updateProjectiles();
        assertEquals(90, enemy.life);
        assertEquals(0, Game.projectiles()[slot].life);
    }

    @Test
    public void theHealthPickupHealsOnceUpToTheCap() throws Exception {
        byte[][] tiles = Game.tiles();
        int x = 0;
        int y = 0;
        for (int i = 0; i < tiles.length; i++) {
            for (int j = 0; j < tiles[i].length; j++) {
                // tiles is indexed [column][row], and the scan keeps the last tile of value 104 it
                // finds.
                if (tiles[i][j] == 104) {
                    x = i;
                    y = j;
                }
            }
        }
        TankData player = Game.player();
        player.x = x * 16;
        player.y = y * 16;
        player.life = 100;
        game.updatePlayerInput();
        // Standing on the tile heals 100 to 120 and turns the tile into 1, so a second pass at 50
        // life finds nothing to take.
        assertEquals(120, player.life);
        assertEquals(1, tiles[x][y]);
        assertEquals("Healed 20 points.", Phone.get(game, "messageBody"));
        player.life = 50;
        game.updatePlayerInput();
        assertEquals(50, player.life);
    }

    static int collide(int x, int y, int shotKind, int allowDamage) throws Exception {
        ViewBounds box = new ViewBounds();
        box.width = 8;
        box.height = 8;
        box.x = x;
        box.y = y;
        Game.projectiles()[1].initialKind = (byte) shotKind;
        // The 8-by-8 box is tested as projectile slot 1, whose initialKind is set first. The
        // returned byte is the tile that stopped it, or 0.
        return (Byte) Game.call(game, "tileCollision", box, (byte) 1, allowDamage);
    }

    @Test
    public void tilesBlockAtTheMapEdgeAndShellsBreakBrownBlocks() throws Exception {
        // Off the left edge and on row 19 the result is 1, and open ground at the player's start
        // gives 0. The point (8, 100) lies in column 0, row 6 and gives 21, and the exit tile (29,
        // 9) gives 74.
        assertEquals(1, collide(-20, 100, 12, 0));
        assertEquals(1, collide(100, 19 * 16 + 4, 12, 0));
        assertEquals(0, collide(3 * 16 + 8, 9 * 16 + 8, 12, 0));
        assertEquals(21, collide(8, 100, 12, 0));
        assertEquals(74, collide(29 * 16 + 8, 9 * 16 + 8, 12, 0));

        // At (22, 5), tile 31 stays in place for a kind-12 shot with damage allowed and for a
        // kind-10 shot without it. A damaging kind-10 shot turns it into 5 in the map.
        assertEquals(31, collide(22 * 16 + 8, 5 * 16 + 8, 12, 1));
        assertEquals(31, collide(22 * 16 + 8, 5 * 16 + 8, 10, 0));
        assertEquals(5, collide(22 * 16 + 8, 5 * 16 + 8, 10, 1));
        assertEquals(5, Game.tiles()[22][5]);
        // At (15, 9) a damaging kind-10 probe reports 5, and an identical second probe reports 0,
        // so the first hit removed that tile.
        assertEquals(5, collide(15 * 16 + 8, 9 * 16 + 8, 10, 1));
        assertEquals(0, collide(15 * 16 + 8, 9 * 16 + 8, 10, 1));
    }

    @Test
    public void theBestScoreIsKeptAndAStoredZeroIsAlwaysReplaced() throws Exception {
        ScoreStore store = (ScoreStore) Phone.get(Game.canvas, "store");
        Object difficulty = Phone.get(GameCanvas.class, "difficulty");
        // Difficulty 3 has no record yet, so saving a score of 0 must still create one.
        Game.set(GameCanvas.class, "difficulty", 3);
        assertFalse(store.findProgress(3));
        GameWorld.score = 0;
        Game.call(Game.canvas, "saveBestScore");
        assertTrue(store.findProgress(3));
        for (int score : new int[] {500, 300, 700}) {
            GameWorld.score = score;
            Game.call(Game.canvas, "saveBestScore");
        }
        store.findProgress(3);
        // After 500, 300 and 700 the stored best is 700, so 300 never replaced 500.
        assertEquals(700, store.getScore());
        Game.set(GameCanvas.class, "difficulty", difficulty);
    }

    @Test
    public void theScoreStoreFindsAndUpdatesOneRecordPerKey() throws Exception {
        ScoreStore store = new ScoreStore();
        // This second ScoreStore starts with key 40 absent, and getScore then returns 0.
        assertTrue(store.open());
        assertFalse(store.findProgress(40));
        assertEquals(0, store.getScore());
        store.saveProgress(40);
        store.saveScore(7, 0);
        store.saveProgress(41);
        store.saveScore(9, 0);
        RecordStore records = (RecordStore) Phone.get(store, "store");
        int count = records.getNumRecords();
        store.findProgress(40);
        assertEquals(7, store.getScore());
        store.saveScore(8, 0);
        // Rewriting key 40 from 7 to 8 keeps the record count, so saveScore after findProgress
        // updates the found record instead of adding one, and key 41 still holds 9.
        assertEquals(count, records.getNumRecords());
        assertTrue(store.findProgress(40));
        assertEquals(8, store.getScore());
        store.findProgress(41);
        assertEquals(9, store.getScore());
    }

    @Test
    public void textLinesSkipEmptiesDecodeUtf8AndStopAtALongLine() throws Exception {
        String[] texts = Game.canvas.loadTexts("/lines.txt", 100);
        // With a limit of 100, four non-empty lines come back, two of them decoded from UTF-8 into
        // é and €, and slot 4 stays null. With a limit of 2, slot 2 is null.
        assertArrayEquals(new String[] {"one", "two", "thr\u00e9e", "\u20ac", null}, Arrays.copyOf(texts, 5));
        assertNull(Game.canvas.loadTexts("/lines.txt", 2)[2]);
    }

    @Test
    public void theSortedPakFeedsEveryImageInOrder() throws Exception {
        // The pak index holds 104 entries and loading has advanced through all 104, so each image
        // used its entry in order.
        assertEquals(104, (short) (Short) Phone.get(game, "pakCount"));
        assertEquals(104, (short) (Short) Phone.get(game, "pakIndex"));
        Image[] tiles = (Image[]) Phone.get(game, "tileImages");
        assertEquals(16, tiles[74].getWidth());
        Image[][] units = (Image[][]) Phone.get(game, "creatureImages");
        assertEquals(32, units[0][0].getWidth());
        assertEquals(12, units[3][8].getWidth());
        assertEquals(32, game.bubbleImage.getWidth());
    }

    @Test
    public void theNamedPakIsReadWhenThereIsNoSortedOne() throws Exception {
        // This child loader defines the zalberen classes afresh, so their statics start unset. It
        // also hides spakdata and serves named/pakdata for pakdata, leaving only the named pak.
        ClassLoader parent = GameWorld.class.getClassLoader();
        ClassLoader named = new ClassLoader(parent) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("zalberen.")) {
                    return super.loadClass(name, resolve);
                }
                Class<?> type = findLoadedClass(name);
                if (type == null) {
                    try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        type = defineClass(name, bytes, 0, bytes.length);
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                return type;
            }

            public URL getResource(String name) {
                return "spakdata".equals(name) ? null : super.getResource("pakdata".equals(name) ? "named/pakdata" : name);
            }
        };
        Class<?> type = named.loadClass("zalberen.GameWorld");
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        // allocateInstance builds a GameWorld without running its constructor, so only the two
        // loaders called next set its state.
        Object world = Class.forName("sun.misc.Unsafe").getMethod("allocateInstance", Class.class).invoke(unsafe.get(null), type);
        Game.call(world, "loadPakIndex");
        Game.call(world, "loadHudImages");
        // The named pak has 3 entries, and loadPakIndex plus loadHudImages consume all 3.
        assertEquals(3, (short) (Short) Phone.get(world, "pakCount"));
        assertEquals(32, ((Image) Phone.get(world, "bubbleImage")).getWidth());
        assertEquals(8, ((Image) Phone.get(world, "bubbleImage2")).getHeight());
        assertEquals(3, (short) (Short) Phone.get(world, "pakIndex"));
    }
}
