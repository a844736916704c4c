/*
 * Starts the PageService HTTP server and the phone once per class, with a temporary JAD that
 * points ServerUrl at it. Tests pick menu entries with keys and fire the launcher's private
 * commands through the display. login, choose and command share the launcher field that menu()
 * refreshes, and the static args let a test restart the MIDlet with the same JAD and record store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/** Jobs 5-9: the launcher against the service stand-in, with the JAD properties a test sets. */
public class ServiceTest {
    static HttpServer server;
    static String[] args;
    static AppLauncher launcher;

    @BeforeClass
    public static void startServiceAndPhone() throws Exception {
        // The service is reached by reflection; port 0 leaves the choice to the system and the
        // real port is read back from getAddress.
        server = (HttpServer) Class.forName("PageService").getMethod("start", int.class).invoke(null, 0);
        File jad = File.createTempFile("service", ".jad");
        jad.deleteOnExit();
        // ServerUrl ends with a slash so the launcher can append the action; Device,
        // Content-Type-Hack and MenuFontColor are checked by the echo and colour tests.
        Files.write(jad.toPath(), ("ServerUrl: http://127.0.0.1:" + server.getAddress().getPort() + "/\n"
                + "Device: TestPhone\nContent-Type-Hack: text/x-test\nMenuFontColor: 0x00FF00\n").getBytes());
        // File-backed record stores under an id unique to this run, so a restart within the run
        // finds the saved user.
        args = new String[] {"--propertiesjad", jad.getPath(), "--rms", "file", "--id", "service-" + System.nanoTime()};
        Phone.start(args);
    }

    static MenuCanvas menu() throws Exception {
        Phone.await(() -> Phone.current() instanceof MenuCanvas);
        MenuCanvas menu = (MenuCanvas) Phone.current();
        // Refreshed on every call, so command() works on the launcher of the MIDlet running now,
        // also after a restart.
        launcher = (AppLauncher) Phone.get(menu, "owner");
        return menu;
    }

    static void choose(int index) throws Exception {
        MenuCanvas menu = menu();
        // Moves one row at a time toward the index, down when below it and up when above.
        while ((Integer) Phone.get(menu, "selectedIndex") != index) {
            Phone.tap((Integer) Phone.get(menu, "selectedIndex") < index ? Phone.DOWN : Phone.UP);
        }
        Phone.tap(Phone.FIRE);
    }

    static void command(String name) throws Exception {
        // Delivers the launcher's own Command instance by field name, matching the identity check
        // in commandAction.
        Phone.display().commandAction((Command) Phone.get(launcher, name), Phone.current());
    }

    static void login(String user, String password) throws Exception {
        // Index 1 is Login, which shows the user and password form.
        choose(1);
        Phone.await(() -> Phone.current() instanceof Form);
        Form form = (Form) Phone.current();
        assertEquals(TextResources.loginText, form.getTitle());
        ((TextField) form.get(0)).setString(user);
        ((TextField) form.get(1)).setString(password);
        command("sendCommand");
    }

    @Test
    public void loginWelcomesTheUserAlsoAfterARestart() throws Exception {
        login("alice", "secret");
        // The welcome appears once the reply has been saved and the menu is back.
        Phone.await(() -> Phone.current() instanceof MenuCanvas && Phone.texts(menu()).contains("Welcome alice"));
        // Index 5 is Exit; the restart below reuses args, so the welcome there can only come from
        // the stored record.
        choose(5);
        Phone.await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof WRAPPER));
        Phone.start(args);
        assertTrue(Phone.texts(menu()).contains("Welcome alice"));
    }

    @Test
    public void anEmptyPasswordShowsTheRefusalWithItsCode() throws Exception {
        // An empty password gets a 401, which the launcher shows as responseText followed by the
        // code.
        login("bob", "");
        Phone.await(() -> Phone.current() instanceof Alert);
        Alert alert = (Alert) Phone.current();
        assertEquals(TextResources.errorText, alert.getTitle());
        assertEquals(TextResources.responseText + 401, alert.getString());
        // Dismissing goes back to the login form, the screen the Alert was shown over, and back
        // then leads to the menu.
        Phone.display().commandAction(Alert.DISMISS_COMMAND, alert);
        Phone.await(() -> Phone.current() instanceof Form);
        command("backCommand");
        menu();
    }

    @Test
    public void helpShowsTheServicePageAndGoesBack() throws Exception {
        // Index 3 is Help, fetched by GET and shown as a form titled with the item's label.
        choose(3);
        Phone.await(() -> Phone.current() instanceof Form);
        Form page = (Form) Phone.current();
        assertEquals(TextResources.helpText, page.getTitle());
        assertTrue(((StringItem) page.get(0)).getText().contains("Pick Start to play."));
        command("backCommand");
        menu();
    }

    @Test
    public void theRequestSendsItsHeadersAndFormBody() throws Exception {
        Map<String, String> landed = new HashMap<>();
        // Records what arrived and replies 204 with no body, since -1 means no response body.
        server.createContext("/echo", exchange -> {
            for (String name : new String[] {"Url", "X-Hovr-User-Agent", "Content-Type-Hack", "Content-Type"}) {
                landed.put(name, exchange.getRequestHeaders().getFirst(name));
            }
            landed.put("method", exchange.getRequestMethod());
            landed.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        HttpRequest request = new HttpRequest();
        // The request needs a launcher to read the JAD values it sends as headers.
        request.owner = (AppLauncher) Phone.get(menu(), "owner");
        request.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
        request.method = HttpConnection.POST;
        request.postBody = "user=a%20b&password=c";
        request.connection = (HttpConnection) Connector.open(request.url);
        assertEquals(204, request.getResponseCode());
        request.connection.close();
        // The Url header holds the address escaped as appendUrl does: ':' becomes %3A and '/'
        // becomes %2F, while digits and dots stay.
        assertEquals("http%3A%2F%2F127.0.0.1%3A" + server.getAddress().getPort() + "%2Fecho", landed.get("Url"));
        assertEquals("TestPhone", landed.get("X-Hovr-User-Agent"));
        assertEquals("text/x-test", landed.get("Content-Type-Hack"));
        assertEquals("application/x-www-form-urlencoded", landed.get("Content-Type"));
        assertEquals("POST", landed.get("method"));
        assertEquals("user=a%20b&password=c", landed.get("body"));
    }

    @Test
    public void jadValuesFallBackToTheDefaultWhenAbsentOrBad() throws Exception {
        // null fails inside parseInt and blue is no number, so both fall back to 7.
        assertEquals(7, AppLauncher.parseInt(null, 7));
        assertEquals(7, AppLauncher.parseInt("blue", 7));
        assertEquals(0xFF9A05, AppLauncher.parseInt("0xFF9A05", 7));
        assertEquals(255, AppLauncher.parseInt("255", 7));
        assertTrue(AppLauncher.parseBool(null, true));
        // yes is neither true nor false, so the default wins.
        assertTrue(AppLauncher.parseBool("yes", true));
        assertEquals(false, AppLauncher.parseBool("false", true));
        // MenuFontColor from the JAD, 0x00FF00, read as hexadecimal.
        assertEquals(0x00FF00, Phone.get(menu(), "menuFontColor"));
        // The JAD sets no select colour, so this is the value the menu arrives at without one.
        assertEquals(4824021, Phone.get(menu(), "menuSelectFontColor"));
    }

    @Test
    public void theStringsResourceReplacesTheDefaultsInOrder() throws Exception {
        // These values must already be loaded from the strings resource, and the menu labels must
        // use them.
        assertEquals("Anmelden", TextResources.loginText);
        assertEquals("Spielmen\u00fc", TextResources.gameMenuTitle);
        assertEquals("Speichern fehlgeschlagen.", TextResources.saveFailedMessage);
        assertEquals("Bitte Netz erlauben.", TextResources.networkMessage);
        assertEquals("Anmelden", ((MenuItem[]) Phone.get(menu(), "items"))[1].getLabel());
    }

    @Test
    public void aNamedChoiceGivesTheHiddenValueOfItsSelection() throws Exception {
        // With no entries the value is empty; a plain append makes the label the value, while
        // appendWithValue stores a hidden one.
        NamedChoiceGroup choice = new NamedChoiceGroup("colour");
        assertEquals("", choice.getValue());
        choice.append("Red", null);
        choice.appendWithValue("Blue", null, "0000FF");
        assertEquals("Red", choice.getValue());
        choice.setSelectedIndex(1, true);
        assertEquals("0000FF", choice.getValue());
    }
}
