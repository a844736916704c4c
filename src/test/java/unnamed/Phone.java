/*
 * Boots unnamed.WRAPPER inside MicroEmulator's Headless host in the test JVM and drives it through
 * the display's key and command entry points. start returns once the launcher menu is current, tap
 * gives the event thread time to act, and await polls a condition for up to 20 seconds. get reads
 * private or static fields by reflection. texts paints a canvas on the event thread into a
 * Graphics that only records drawn strings.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs unnamed.WRAPPER in MicroEmulator's Headless host in this JVM and presses keys on the phone.
 */
public final class Phone {
    /**
     * Key codes passed to the display as they are; tests use them for the cursor, fire and the
     * left soft key.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;

    private Phone() {
    }

    /** Starts the MIDlet; extra arguments go before its class name, such as --propertiesjad. */
    public static void start(String... extra) throws Exception {
        // The system class loader keeps the MIDlet's classes the same ones the tests cast to and
        // whose static fields they read.
        List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory"));
        args.addAll(Arrays.asList(extra));
        // The MIDlet class name has to come after all options, so extra arguments are added before
        // it.
        args.add("unnamed.WRAPPER");
        Headless.main(args.toArray(new String[0]));
        // start returns only once the launcher menu is on screen, so callers can read it at once.
        await(() -> current() instanceof MenuCanvas);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        try {
            // Any RuntimeException counts as no screen, so conditions polled while the MIDlet is
            // stopped or restarting see null instead of failing.
            return display().getCurrent();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static void press(int key) {
        display().keyPressed(key);
    }

    public static void release(int key) {
        display().keyReleased(key);
    }

    /** Presses and releases a key, then lets the phone's event thread take it. */
    public static void tap(int key) throws InterruptedException {
        press(key);
        release(key);
        // The keys are only queued here; the pause lets the event thread handle them before the
        // test reads state.
        Thread.sleep(150);
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms and gives up after 20 seconds, naming the current screen in the
        // failure.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; screen: " + current());
            }
            Thread.sleep(50);
        }
    }

    /** Reads a field the game keeps to itself. */
    public static Object get(Object owner, String name) throws Exception {
        // A Class as owner reads a static field, with null as the instance; this works for a field
        // declared in that exact class only.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    /** The strings a canvas draws when it paints now, as a user reads them on the screen. */
    public static List<String> texts(Canvas canvas) throws Exception {
        List<String> texts = new ArrayList<String>();
        // Only drawString is recorded; the other drawing calls do nothing and the clip reads as
        // zero.
        Graphics screen = new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                texts.add(text);
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public int getClipX() {
                return 0;
            }

            public int getClipY() {
                return 0;
            }

            public int getClipWidth() {
                return 0;
            }

            public int getClipHeight() {
                return 0;
            }

            public void setColor(int rgb) {
            }

            public void setFont(Font font) {
            }
        };
        // getDeclaredMethod finds paint only when the canvas's own class declares it, not an
        // inherited one.
        Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        // Painted on the phone's event thread, so that none of its own paints runs at the same time.
        Exception[] failure = new Exception[1];
        CountDownLatch painted = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                paint.invoke(canvas, screen);
            } catch (Exception e) {
                failure[0] = e;
            }
            painted.countDown();
        });
        // Blocks until the event thread has run the paint, so the list is complete when it is
        // returned.
        painted.await();
        if (failure[0] != null) {
            throw failure[0];
        }
        return texts;
    }
}
