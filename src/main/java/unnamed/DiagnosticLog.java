package unnamed;

import android.content.Intent;
import android.util.Log;

import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The app's diagnostic log. Every entry goes to logcat and to a log file in the app's storage,
 * which the user can mail from the web client ("diagnostics:log:email"). Levels are the
 * android.util.Log priorities (2 verbose ... 7 assert); the code names the place that logged.
 */
public final class DiagnosticLog {
    private static final String FILE_NAME = "diagnostic.log";
    // Past this size the file is cut back to its newer half, so it stays small enough to send as
    // the text of a mail intent.
    private static final int MAX_SIZE = 128 * 1024;
    private static final String LEVELS = "VDIWEA";

    private DiagnosticLog() {
    }

    public static void log(int level, int code, String tag, String msg) {
        String text = code + " " + msg;
        Log.println(level, tag, text);
        write(level, tag, text);
    }

    public static void logError(int code, Throwable error) {
        log(Log.ERROR, code, "ERROR", stackTrace(error));
    }

    public static void logException(String msg, Throwable error) {
        String text = stackTrace(error);
        log(Log.ERROR, 0, "EXCEPTION", msg == null || msg.isEmpty() ? text : msg + "\n" + text);
    }

    public static void logSslError(String url, String errorType, String issuedTo, String issuedBy, String validFrom,
            String validUntil) {
        log(Log.WARN, 0, "SSL", "url: " + url + " | error: " + errorType + " | issued to: " + issuedTo + " | issued by: "
                + issuedBy + " | valid: " + validFrom + " - " + validUntil);
    }

    public static long getLogSize() {
        File file = logFile();
        return file != null ? file.length() : 0L;
    }

    /**
     * Opens the user's mail app (through the chooser) with the log after the given body.
     */
    public static void emailLog(String toAddress, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{toAddress});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body + "\n\n" + readLog());
        Intent chooser = Intent.createChooser(intent, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NautilusApp.instance.startActivity(chooser);
    }

    private static String stackTrace(Throwable error) {
        StringWriter writer = new StringWriter();
        error.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private static File logFile() {
        NautilusApp app = NautilusApp.instance;
        // Before the app is created there is no storage to write to; logcat still has the entry.
        return app != null ? new File(app.getFilesDir(), FILE_NAME) : null;
    }

    private static synchronized void write(int level, String tag, String text) {
        File file = logFile();
        if (file == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        char letter = level >= 2 && level <= 7 ? LEVELS.charAt(level - 2) : '?';
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
            try {
                writer.write(time + " " + letter + "/" + tag + ": " + text + "\n");
            } finally {
                writer.close();
            }
            if (file.length() > MAX_SIZE) {
                byte[] bytes = readBytes(file);
                int start = bytes.length - MAX_SIZE / 2;
                // Cut at a line start.
                while (start < bytes.length && bytes[start - 1] != '\n') {
                    start++;
                }
                FileOutputStream out = new FileOutputStream(file, false);
                try {
                    out.write(Arrays.copyOfRange(bytes, start, bytes.length));
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            Log.w("DiagnosticLog", "log file not written", e);
        }
    }

    private static synchronized String readLog() {
        File file = logFile();
        try {
            return file != null && file.exists() ? new String(readBytes(file), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            Log.w("DiagnosticLog", "log file not read", e);
            return "";
        }
    }

    private static byte[] readBytes(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return read == bytes.length ? bytes : Arrays.copyOf(bytes, read);
        } finally {
            in.close();
        }
    }
}
