/*
 * Runs the launcher menu and its six items. Start and Exit call straight into the WRAPPER, and
 * Login first shows a user and password form. The other items, and a login once it is sent, hand
 * the chosen item to a new thread that runs run(). That thread builds the address from the
 * ServerUrl property, the action after its cmd: prefix and the app id. It sends a GET, or a form
 * POST for a login, then shows the page, saves the reply through UserInfo or puts an Alert over
 * the current screen. The fields pendingItem and postBody carry the request from the UI thread to
 * that worker.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The launcher in front of the game: shows the menu and runs its items. Start and Exit go to
 * WRAPPER; Login and the pages go to the service at the JAD property ServerUrl through HttpRequest,
 * on a thread of their own since the request blocks.
 */
public final class AppLauncher
implements CommandListener, Runnable {
    /**
     * Maps a nibble 0-15 to its upper-case hex digit for the %XX escapes in appendUrl.
     */
    private static final String HEX = "0123456789ABCDEF";
    private final MIDlet midlet;
    private final Display display;
    private final MenuCanvas menu;
    /**
     * commandAction tells the two commands apart by identity, so the forms must add these same
     * instances rather than new ones with the same labels.
     */
    private final Command sendCommand = new Command(TextResources.loginText, Command.OK, 1);
    private final Command backCommand = new Command(TextResources.continueText, Command.BACK, 1);
    private String appId;
    private WRAPPER wrapper;
    private TextField userField;
    private TextField passwordField;
    /**
     * The item whose request the worker thread runs, and the form body it posts (null for a GET).
     */
    private MenuItem pendingItem;
    /**
     * Also tells run() whether the reply is a login to save (non-null) or a page to show (null).
     */
    private String postBody;

    public AppLauncher(MIDlet midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        this.menu = new MenuCanvas(this, new MenuItem[] {
            new MenuItem(TextResources.startText, "cmd:start"),
            new MenuItem(TextResources.loginText, "cmd:login"),
            new MenuItem(TextResources.communityText, "cmd:community"),
            new MenuItem(TextResources.helpText, "cmd:help"),
            new MenuItem(TextResources.infoText, "cmd:info"),
            new MenuItem(TextResources.exitText, "cmd:exit")});
    }

    /**
     * Sent url-encoded as the app parameter of every request run() makes.
     */
    public final void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * handleItem dereferences this for Start and Exit, so it has to be attached before the menu is
     * used.
     */
    public final void attach(WRAPPER wrapper) {
        this.wrapper = wrapper;
    }

    public final void launchDirect() {
        this.display.setCurrent(this.menu);
    }

    public final void launch() {
        this.launchDirect();
    }

    public final MIDlet getMidlet() {
        return this.midlet;
    }

    /**
     * Each branch picks its action by the item's action string, so an action matching none of the
     * four named ones goes to the server like Community, Help and Info.
     */
    public final void handleItem(MenuItem item) {
        String action = item.getAction();
        if ("cmd:start".equals(action)) {
            this.wrapper.restart();
        } else if ("cmd:exit".equals(action)) {
            this.wrapper.quit();
        } else if ("cmd:login".equals(action)) {
            Form form = new Form(item.getLabel());
            this.userField = new TextField("User", "", 32, TextField.ANY);
            this.passwordField = new TextField("Password", "", 32, TextField.PASSWORD);
            form.append(this.userField);
            form.append(this.passwordField);
            form.addCommand(this.sendCommand);
            form.addCommand(this.backCommand);
            form.setCommandListener(this);
            // Only recorded here; the request starts once the send command arrives, and that
            // command reuses this item.
            this.pendingItem = item;
            this.display.setCurrent(form);
        } else {
            this.pendingItem = item;
            // Cleared so that a GET after an earlier login does not post the old body or save the
            // page as the user record.
            this.postBody = null;
            // The request blocks, so it runs off the UI thread; the worker then switches the
            // screen itself.
            new Thread(this).start();
        }
    }

    /**
     * Every command other than send, the back command on the login form or on a page, returns to
     * the menu.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == this.sendCommand) {
            // Builds the form body from both fields; for user a b and password c it is
            // user=a%20b&password=c.
            StringBuffer body = new StringBuffer("user=");
            AppLauncher.appendUrl(this.userField.getString(), body);
            body.append("&password=");
            AppLauncher.appendUrl(this.passwordField.getString(), body);
            this.postBody = body.toString();
            // pendingItem still holds the login item set in handleItem, so the worker asks for the
            // login address.
            new Thread(this).start();
        } else {
            this.display.setCurrent(this.menu);
        }
    }

    /**
     * Sends the pending request: a reply of 200 is stored as the user record after a login and
     * shown as a page otherwise; any other code or failure is shown in an Alert.
     */
    public final void run() {
        // Copied first, so the item stays fixed even if the UI thread sets a new pending item
        // during the request.
        MenuItem item = this.pendingItem;
        HttpRequest request = new HttpRequest();
        InputStream in = null;
        try {
            // cmd:login asks for ServerUrl + "login", and so on.
            StringBuffer url = new StringBuffer(String.valueOf(this.midlet.getAppProperty("ServerUrl")));
            url.append(item.getAction().substring(4)).append("?app=");
            AppLauncher.appendUrl(this.appId, url);
            request.owner = this;
            request.url = url.toString();
            request.postBody = this.postBody;
            request.method = this.postBody == null ? HttpConnection.GET : HttpConnection.POST;
            request.connection = (HttpConnection)Connector.open(request.url);
            int code = request.getResponseCode();
            // A refused login, such as a 401, ends here with the code in the Alert and saves
            // nothing.
            if (code != HttpConnection.HTTP_OK) {
                this.showError(TextResources.responseText + code);
                return;
            }
            in = request.connection.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // Reads the whole reply byte by byte until end of stream before it is decoded or
            // saved.
            for (int b = in.read(); b != -1; b = in.read()) {
                reply.write(b);
            }
            if (this.postBody != null) {
                try {
                    UserInfo.save(reply.toByteArray());
                    // After a saved login the menu comes back, where the stored record can be
                    // read.
                    this.display.setCurrent(this.menu);
                }
                catch (Exception e) {
                    this.showError(TextResources.saveFailedMessage);
                }
            } else {
                Form page = new Form(item.getLabel());
                // The page body is decoded as UTF-8 and shown as a single text item under the
                // item's label.
                page.append(new String(reply.toByteArray(), "UTF-8"));
                page.addCommand(this.backCommand);
                page.setCommandListener(this);
                this.display.setCurrent(page);
            }
        }
        catch (SecurityException e) {
            this.showError(TextResources.networkMessage);
        }
        catch (Exception e) {
            this.showError(e.toString());
        }
        finally {
            // Runs after a return or an exception too, closing the stream and then the connection;
            // either may still be null.
            AppLauncher.closeQuietly(in);
            try {
                if (request.connection != null) {
                    request.connection.close();
                }
            }
            catch (IOException e) {
                // empty catch block
            }
        }
    }

    private void showError(String message) {
        // The Alert returns to the screen that was current, so after a failed login the user is
        // back on the filled form.
        this.display.setCurrent(new Alert(TextResources.errorText, message, null, AlertType.ERROR), this.display.getCurrent());
    }

    public final void setTitle(String title) {
        Displayable current = this.display.getCurrent();
        if (current != null) {
            current.setTitle(title);
        }
    }

    /**
     * Appends s url-encoded: letters, digits and -_.* as they are, every other UTF-8 byte as %XX.
     */
    public static void appendUrl(String s, StringBuffer buf) {
        byte[] bytes;
        try {
            // UTF-8 first, so a character such as é becomes the two bytes C3 A9, escaped as
            // %C3%A9.
            bytes = s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        for (int i = 0; i < bytes.length; ++i) {
            // Masks the signed byte to 0-255; without it 0xC3 would be -61 and b >> 4 a negative
            // index into HEX.
            int b = bytes[i] & 255;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.*".indexOf(b) != -1) {
                buf.append((char)b);
            } else {
                // For a space, 32 gives HEX[2] and HEX[0], so %20; for '/', 47 gives %2F.
                buf.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
            }
        }
    }

    public static String contentTypeHack(AppLauncher launcher) {
        return launcher.midlet.getAppProperty("Content-Type-Hack");
    }

    /**
     * The value as a decimal int, or hexadecimal after "0x", such as 0xFF9A05; def when absent or
     * not a number.
     */
    public static int parseInt(String value, int def) {
        // A null value throws here, and it is caught below like any bad number, so null also
        // returns def.
        try {
            if (value.startsWith("0x")) {
                // Only a lower-case 0x prefix is taken; 0xFF9A05 parses FF9A05 in base 16.
                return Integer.parseInt(value.substring(2), 16);
            }
            return Integer.parseInt(value);
        }
        catch (Exception e) {
            return def;
        }
    }

    /**
     * Only the exact lower-case words count; yes, TRUE or null all return def.
     */
    public static boolean parseBool(String value, boolean def) {
        if ("true".equals(value)) {
            return true;
        }
        if ("false".equals(value)) {
            return false;
        }
        return def;
    }

    /**
     * Lets the finally block in run() close a stream that was never opened or fails to close
     * without raising.
     */
    public static void closeQuietly(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        }
        catch (IOException e) {
            // empty catch block
        }
    }
}
