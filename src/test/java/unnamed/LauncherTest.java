/*
 * Starts the MIDlet on a 176 by 180 screen too short for the six-item menu and walks the selection
 * down to Exit at index 5. It checks that the list scrolled, that UP steps back to 4, and that
 * firing Exit ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2 and 4 on a phone whose screen is too short for the whole menu. */
public class LauncherTest {
    @Test
    public void theMenuScrollsToExitWhichEndsTheMidlet() throws Exception {
        // The resizable device is sized so that the menu rows cannot all fit.
        Phone.start("--resizableDevice", "176", "180");
        MenuCanvas menu = (MenuCanvas) Phone.current();
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof WRAPPER);
        assertTrue(Phone.texts(menu).containsAll(java.util.Arrays.asList("Unregistered", "Start")));
        while ((Integer) Phone.get(menu, "selectedIndex") < 5) {
            Phone.tap(Phone.DOWN);
        }
        // A negative offset shows the menu moved up to keep the last item in view.
        assertTrue((Integer) Phone.get(menu, "scrollOffset") < 0);
        Phone.tap(Phone.UP);
        assertEquals(4, Phone.get(menu, "selectedIndex"));
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        // Exit has ended once the running MIDlet is no longer the WRAPPER.
        Phone.await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof WRAPPER));
        assertFalse(Phone.current() instanceof MenuCanvas);
    }
}
