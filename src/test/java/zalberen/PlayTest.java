package zalberen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.MenuCanvas;
import unnamed.Phone;
import unnamed.WRAPPER;

public class PlayTest {
    @Test
    public void startPlaysALevelAndExitReturnsToTheLauncher() throws Exception {
        Phone.start();
        Phone.tap(Phone.FIRE);
        Phone.await(() -> ww_Main.gameCanvas != null);
        GameCanvas canvas = ww_Main.gameCanvas;
        Phone.await(() -> canvas.screen == 4 && canvas.scrollX > canvas.screenWidth / 2 - 5);

        Phone.tap(Phone.FIRE);
        Phone.await(() -> canvas.screen == 5 && canvas.scrollX > canvas.screenWidth / 2 - 5);
        Phone.tap(Phone.FIRE);
        Phone.await(() -> canvas.mode == 0);
        Object player = player(canvas);
        int x = (Integer) Phone.get(player, "x");
        Phone.press(Phone.RIGHT);
        Phone.await(() -> (Integer) Phone.get(player, "x") > x + 16);
        Phone.release(Phone.RIGHT);

        Phone.tap(Phone.SOFT_LEFT);
        Phone.await(() -> canvas.screen == 1 && canvas.scrollX > canvas.screenWidth / 2 - 5);
        for (int i = 0; i < 3; i++) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.FIRE);
        Phone.await(() -> canvas.screen == 4 && canvas.scrollX > canvas.screenWidth / 2 - 5);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        Phone.await(() -> Phone.current() instanceof MenuCanvas);
        assertSame(WRAPPER.class, MIDletBridge.getCurrentMIDlet().getClass());
    }

    static Object player(GameCanvas canvas) throws Exception {
        Object[] creatures = (Object[]) Phone.get(canvas.game, "creatures");
        return creatures[(Byte) Phone.get(GameWorld.class, "playerIndex")];
    }
}
