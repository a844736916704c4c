package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LauncherTest {
    @Test
    public void startShowsTheMenuAndExitEndsTheMidlet() throws Exception {
        Phone.start();
        assertTrue(Phone.current() instanceof MenuCanvas);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof WRAPPER);
        for (int i = 0; i < 5; i++) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.FIRE);
        Phone.await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof WRAPPER));
        assertFalse(Phone.current() instanceof MenuCanvas);
    }
}
