/*
 * Holds user-interface strings in static fields with English defaults. When the class loads, the
 * static initializer overwrites them in declaration order from a bundled resource of consecutive
 * DataInput UTF strings. Other classes read the fields directly, so the text they see is settled
 * once this class is initialised.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public class TextResources {
    public static String connectingText = "Connecting...";
    public static String sendingText = "Sending...";
    public static String responseText = "Response: ";
    public static String downloadingText = "Downloading";
    public static String redirectingText = "Redirecting";
    public static String clickText = "Click";
    public static String gotoGameText = "Goto Game";
    public static String exitText = "Exit";
    public static String continueText = "Continue";
    public static String loadingText = "Loading";
    public static String loadingGameText = "Loading Game";
    public static String errorText = "Error";
    public static String startText = "Start";
    public static String loginText = "Login";
    public static String communityText = "Community";
    public static String helpText = "Help";
    public static String infoText = "Info";
    public static String gameMenuTitle = "Game Menu";
    public static String exceptionMessage = "Application cannot start because an exception was thrown.  ";
    public static String syncingMessage = "Syncing with server.  Please wait.";
    public static String saveFailedMessage = "Failed to save login information.";
    public static String gotoGameMessage = "Please press Goto Game to continue.";
    public static String networkMessage = "Please allow network access.";

    static {
        DataInputStream dis;
        InputStream is = null;
        try {
            is = TextResources.class.getResourceAsStream("/hovr/hovr.dat");
            // Without the resource every field keeps its default.
            if (is != null) {
                dis = new DataInputStream(is);
                // Each readUTF consumes the next length-prefixed string, so the resource must list
                // entries in exactly this order; adding or reordering a field shifts every later
                // one.
                connectingText = dis.readUTF();
                sendingText = dis.readUTF();
                responseText = dis.readUTF();
                downloadingText = dis.readUTF();
                redirectingText = dis.readUTF();
                clickText = dis.readUTF();
                gotoGameText = dis.readUTF();
                exitText = dis.readUTF();
                continueText = dis.readUTF();
                loadingText = dis.readUTF();
                loadingGameText = dis.readUTF();
                errorText = dis.readUTF();
                startText = dis.readUTF();
                loginText = dis.readUTF();
                communityText = dis.readUTF();
                helpText = dis.readUTF();
                infoText = dis.readUTF();
                gameMenuTitle = dis.readUTF();
                exceptionMessage = dis.readUTF();
                syncingMessage = dis.readUTF();
                // The 21st entry is read and discarded, keeping the following three strings
                // aligned with their fields.
                dis.readUTF();
                saveFailedMessage = dis.readUTF();
                gotoGameMessage = dis.readUTF();
                networkMessage = dis.readUTF();
            }
        }
        catch (Exception e) {
            // A short resource ends here with an EOFException: fields already read keep the new
            // text and the rest keep their defaults.
            System.out.println(e);
        }
        finally {
            // Runs on every path, including when the resource was absent and is is null.
            AppLauncher.closeQuietly(is);
        }
    }
}
