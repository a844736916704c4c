package zalberen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import unnamed.Phone;

/**
 * Drives the game on the phone: starts the MIDlet once per test class, picks Start in the
 * launcher and steps through its screens with keys.
 */
final class Game {
    /**
     * Static, so the MIDlet started by the first open serves every later test. A test that
     * restarts the game must set the new canvas here.
     */
    static GameCanvas canvas;

    private Game() {
    }

    /** The game at its main menu, ready for keys; the first call starts the MIDlet with args. */
    static GameCanvas open(String... args) throws Exception {
        if (canvas == null) {
            Phone.start(args);
            // FIRE on the launcher picks Start, the item selected at start.
            Phone.tap(Phone.FIRE);
            Phone.await(() -> ww_Main.gameCanvas != null);
            canvas = ww_Main.gameCanvas;
        }
        // Leaves whatever screen a test ended on until the main menu, screen 4, shows outside mode
        // 0.
        while (canvas.mode == 0 || canvas.screen != 4) {
            // Keys are only taken once the heading is within 5 pixels of mid-screen: on a
            // 176-pixel screen, scrollX above 83.
            Phone.await(() -> canvas.mode == 0 || canvas.scrollX > canvas.screenWidth / 2 - 5);
            if (canvas.mode == 0) {
                Phone.tap(Phone.SOFT_LEFT);
            } else if (canvas.screen == 1) {
                select(4, Phone.FIRE);
            } else if (canvas.screen != 4) {
                Phone.tap(Phone.FIRE);
            }
        }
        ready(4);
        return canvas;
    }

    /** Waits for the screen with its heading in place, when keys are taken. */
    static void ready(int screen) throws Exception {
        Phone.await(() -> canvas.mode != 0 && canvas.screen == screen && canvas.scrollX > canvas.screenWidth / 2 - 5);
    }

    /** Moves a menu's cursor to the entry with UP, then presses the key. */
    static void select(int entry, int key) throws Exception {
        // Only UP is pressed, which works because the menus wrap; MenuTest shows UP from entry 1
        // reaching 6.
        while ((Integer) Phone.get(canvas, "selection") != entry) {
            Phone.tap(Phone.UP);
        }
        Phone.tap(key);
    }

    /** From the main menu: New game, then the intro, into play of level levelIndex. */
    static void play(int levelIndex) throws Exception {
        open();
        select(1, Phone.FIRE);
        ready(5);
        // Set after screen 5 shows and before FIRE, so that play starts at this level.
        GameWorld.levelIndex = levelIndex;
        Phone.tap(Phone.FIRE);
        // Play is ready once mode is 0 and introDone is 1.
        Phone.await(() -> canvas.mode == 0 && (Integer) Phone.get(canvas, "introDone") == 1);
    }

    static TankData[] creatures() throws Exception {
        return (TankData[]) Phone.get(canvas.game, "creatures");
    }

    static TankData[] projectiles() throws Exception {
        return (TankData[]) Phone.get(canvas.game, "projectiles");
    }

    static int playerIndex() throws Exception {
        // playerIndex is a static byte on GameWorld.
        return (Byte) Phone.get(GameWorld.class, "playerIndex");
    }

    static TankData player() throws Exception {
        return creatures()[playerIndex()];
    }

    /** The first live unit of initialKind kind other than the player, or null. */
    static TankData find(int kind) throws Exception {
        for (TankData unit : creatures()) {
            // The player is left out even when its kind matches, and only units with life above 0
            // count.
            if (unit.life > 0 && unit.initialKind == kind && unit != player()) {
                return unit;
            }
        }
        return null;
    }

    static byte[][] tiles() throws Exception {
        return (byte[][]) Phone.get(canvas.game, "tiles");
    }

    /** Calls a method the game keeps to itself. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // Matches by name and argument count only. getDeclaredMethods has no fixed order, so two
        // such overloads are not told apart.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        // A Class owner sets a static field.
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner instanceof Class ? null : owner, value);
    }
}
