/*
 * Null-tolerant helpers for closing streams and ending HTTP connections.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/** Quiet, null-safe closing of streams and connections. */
public final class IoUtils {
    public static void closeInput(InputStream input) {
        // Any Throwable from close is swallowed, so the helper can sit in a finally block without
        // hiding an earlier exception.
        try {
            if (input != null) {
                input.close();
            }
        } catch (Throwable ignored) {
        }
    }

    public static void closeOutput(OutputStream output) {
        try {
            if (output != null) {
                output.close();
            }
        } catch (Throwable ignored) {
        }
    }

    public static void disconnect(HttpURLConnection connection) {
        // Unlike the close helpers, nothing thrown here is caught.
        if (connection != null) {
            connection.disconnect();
        }
    }
}
