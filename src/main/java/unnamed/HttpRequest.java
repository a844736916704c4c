/*
 * Runs one HTTP request on a worker thread while the calling thread blocks until it finishes.
 * getResponseCode starts a thread on run, which sets the method and headers, writes postBody when
 * present, reads the status code and stores any exception in error. The caller then returns that
 * code or rethrows the stored exception unchecked. Callers must set connection, owner, method and
 * url beforehand.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

final class HttpRequest
implements Runnable {
    AppLauncher owner;
    OutputStream outputStream = null;
    private int responseCode;
    HttpConnection connection = null;
    int mode;
    String method;
    private boolean done = false;
    private Exception error;
    String url;
    String postBody;

    HttpRequest() {
    }

    public final int getResponseCode() {
        try {
            synchronized (this) {
                try {
                    // The new thread's run needs this object's lock to set done and notify, and
                    // the lock stays held until wait releases it, so the notification cannot
                    // arrive before the caller is waiting.
                    new Thread(this).start();
                    // A zero timeout waits without limit; TIMEOUT is only reached if the wait ends
                    // while done is still false.
                    this.wait(0L);
                }
                catch (Exception ie) {
                    // empty catch block
                }
            }
            if (this.done) {
                if (this.error != null) {
                    throw this.error;
                }
                return this.responseCode;
            }
            throw new IOException("TIMEOUT");
        }
        catch (Throwable t) {
            throw HttpRequest.rethrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Type erasure removes the cast at run time, and at the call site T is inferred as
        // RuntimeException, so the original checked exception propagates without a throws clause.
        throw (T) thrown;
    }

    @Override
    public final void run() {
        try {
            this.owner.setTitle(TextResources.sendingText);
            this.connection.setRequestMethod(this.method);
            StringBuffer buf = new StringBuffer();
            AppLauncher.appendUrl(this.url, buf);
            this.connection.setRequestProperty("Url", buf.toString());
            this.connection.setRequestProperty("X-Hovr-User-Agent", "HovrBrowserV3.3");
            String device = this.owner.getMidlet().getAppProperty("Device");
            if (device != null) {
                // setRequestProperty on an existing key replaces its value, so a Device property
                // overrides the fixed agent header set just above.
                this.connection.setRequestProperty("X-Hovr-User-Agent", device);
            }
            if (AppLauncher.contentTypeHack(this.owner) != null) {
                this.connection.setRequestProperty("Content-Type-Hack", AppLauncher.contentTypeHack(this.owner));
            }
            if (this.postBody != null) {
                this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                this.outputStream = this.connection.openOutputStream();
                this.outputStream.write(this.postBody.getBytes());
            }
            this.responseCode = this.connection.getResponseCode();
        }
        catch (Exception e) {
            this.error = e;
        }
        synchronized (this) {
            try {
                this.done = true;
                this.notifyAll();
            }
            catch (Exception e) {
                // empty catch block
            }
        }
    }
}
