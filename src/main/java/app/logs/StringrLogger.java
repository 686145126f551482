/*
 * Static logging facade backed by one private instance. Each entry gets a level prefix and is
 * passed to the optional LogListener. After enable has found or created a log file under the app's
 * external files directory, the entry also goes to Logcat and is appended to the file with a
 * timestamp. The listener hears entries even while file logging is off. enable trims the file to
 * its last 500 lines before switching logging on, and reads return the file's lines or an error
 * placeholder. All state lives in the INSTANCE fields with no synchronization.
 */
package app.logs;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.util.ExceptionFormatter;

public final class StringrLogger {

    /**
     * The hh field is a 12-hour clock with no AM/PM marker, so morning and evening entries show
     * the same hour.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss dd-MM", Locale.getDefault());
    static final StringrLogger INSTANCE = new StringrLogger();
    private File logFile;
    private LogListener listener;
    /**
     * Stays false until enable succeeds; while false, entries reach only the listener.
     */
    private boolean enabled = false;

    private StringrLogger() {
    }


    public static void info(String logString) {
        StringrLogger.logWithPrefix(logString, "\u25fe\ufe0f");
    }

    public static void error(String logString) {
        StringrLogger.logWithPrefix(logString, "\u274c");
    }

    /**
     * The message is logged even when cause is null. Otherwise the listener gets onError first,
     * and then the stack trace is logged as a second error entry.
     */
    public static void errorWithCause(String logString, Throwable cause) {
        StringrLogger.error(logString);
        if (cause == null) {
            return;
        }
        StringrLogger.notifyError(cause);
        StringrLogger.error(ExceptionFormatter.stackTraceToString(cause));
    }

    public static void debug(String logString) {
        StringrLogger.logWithPrefix(logString, "\ud83d\udd37");
    }

    public static void warn(String logString) {
        StringrLogger.logWithPrefix(logString, "\ud83d\udd36");
    }

    private static void logWithPrefix(final String logString, final String logLevel) {
        // A null string is dropped before anything else, so the listener is not notified either.
        if (logString == null) {
            return;
        }
        String message = logLevel + " " + logString;
        StringrLogger.notifyListener(message);
        if (!INSTANCE.enabled) {
            return;
        }
        Log.d("Stringr", message);
        // The timestamp prefix starts with a newline, so each entry begins a new line and the file
        // never ends with a newline after its last entry.
        INSTANCE.appendToFile(timestampPrefix() + message);
    }

    private void clearLog() {
        try {
            if (this.logFile == null) {
                Log.e("Stringr", "The file logger is not enabled.");
                return;
            }

            // Delete, create and header write run in order, and each failure logs to Logcat and
            // stops. If delete succeeds but create fails, the file is left missing until the next
            // write recreates it.
            if (!logFile.delete()) {
                Log.e("Stringr", "Error. Cannot delete the log file.");
                return;
            }
            if (!logFile.createNewFile()) {
                Log.e("Stringr", "Error. Cannot create a new log file.");
                return;
            }
            String logString = "CREATION OF LOG : " + new Date();
            BufferedWriter bufWriter = new BufferedWriter(new FileWriter(this.logFile, false));
            bufWriter.append(logString);
            bufWriter.close();
        } catch (Exception e) {
            Log.e("Stringr", "Exception in StringrLogger.clearLog: " + e.getMessage());
        }
    }


    /**
     * If enable never set a file, the returned text is the single "not enabled" line, preceded by
     * a newline from joinLines.
     */
    public static String resetAndReadLog() {
        INSTANCE.clearLog();
        return INSTANCE.readLogText();
    }

    private static String timestamp() {
        return dateFormat.format(new Date());
    }

    public static void enable(Context context) {
        try {
            File folder = context.getExternalFilesDir(null);
            // getExternalFilesDir returns null when external storage is unavailable; logging then
            // stays off without any message.
            if (folder == null) {
                return;
            }
            boolean success = true;
            if (!folder.exists()) {
                success = folder.mkdir();
            }
            if (!success) {
                Log.e("Stringr", "Error. Cannot create a log dir.");
                return;
            }
            File file = new File(folder, "StringrLog.txt");
            // An existing file is reused, so entries from earlier runs are kept and only cut down
            // by trimLog.
            boolean fileReady = file.exists() || file.createNewFile();
            if (!fileReady) {
                Log.e("Stringr", "Error. Cannot create a log file.");
                return;
            }
            // logFile must be set before trimLog, which reads and rewrites through it. enabled is
            // set last, so entries are written only once the file is ready and trimmed.
            INSTANCE.logFile = file;
            INSTANCE.trimLog();
            INSTANCE.enabled = true;
        } catch (IOException ioe) {
            String msg = ioe.getMessage();
            if (msg == null) {
                msg = "XX Exception in StringrLogger.enable . Stacktrace is :" + ExceptionFormatter.stackTraceToString(ioe);
            }
            Log.e("Stringr", msg);
        }
    }

    private String joinLines(List<String> list) {
        StringBuilder sb = new StringBuilder();
        // Every line is preceded by "\n", so ["a","b"] becomes "\na\nb" and an empty list becomes
        // "".
        for (String str : list) {
            sb.append("\n");
            sb.append(str);
        }
        return sb.toString();
    }

    private static void notifyListener(String message) {
        LogListener listener = INSTANCE.listener;
        if (listener != null) {
            listener.onMessage(message);
        }
    }

    private static void notifyError(Throwable error) {
        LogListener listener = INSTANCE.listener;
        if (listener != null) {
            listener.onError(error);
        }
    }

    private void appendToFile(String message) {
        writeToFile(message, true);
    }

    private void writeToFile(String message, boolean append) {
        try {
            if (logFile == null) {
                Log.e("Stringr", "Error. Logger is enabled, but the logFile is null.");
                return;
            }
            // try-with-resources closes and flushes the writer on each call. With append false,
            // FileWriter truncates the file before writing.
            try (BufferedWriter bufWriter = new BufferedWriter(new FileWriter(logFile, append))) {
                bufWriter.append(message);
            }
        } catch (IOException e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = "StringrLogger.logToFile . Exception is :" + ExceptionFormatter.stackTraceToString(e);
            }
            Log.e("Stringr", msg);
        }
    }

    private String readLogText() {
        List<String> logLines = readLogLines();
        return joinLines(logLines);
    }

    private ArrayList<String> readLogLines() {
        ArrayList<String> list = new ArrayList<>();
        if (this.logFile == null) {
            Log.e("Stringr", "Error. StringrLogger.readLogList. Logger is enabled, but the logFile is null.");
            list.add("The file logger is not enabled.");
            return list;
        }
        try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
            String line;
            // readLine strips line terminators, and joinLines restores them as leading newlines.
            while ((line = br.readLine()) != null) {
                list.add(line);
            }
        } catch (Exception e) {
            String exMessage = e.getMessage();
            if (exMessage == null) {
                exMessage = "No Message";
            }
            Log.e("Stringr", exMessage);
            // On a read failure the lines read so far are kept, followed by a timestamp line, a
            // fixed marker and the exception message, which may be null.
            list.add(timestampPrefix());
            list.add("ERROR Logger.readLog");
            list.add(e.getMessage());
        }
        return list;
    }

    public static String getLogText() {
        return INSTANCE.readLogText();
    }

    public static List<String> getLogLines() {
        return INSTANCE.readLogLines();
    }

    public static void setListener(LogListener listener) {
        INSTANCE.listener = listener;
    }

    private static String timestampPrefix() {
        return "\n" + timestamp() + " ";
    }

    void trimLog() {
        final int LINE_LIMIT = 500;
        ArrayList<String> list = readLogLines();
        int size = list.size();
        if (size <= LINE_LIMIT) {
            return;
        }
        // The note is added after size is taken, so it becomes the last of the 500 kept lines. For
        // 620 lines it reads "Clear 120 number of lines." and follows the final 499 original
        // lines.
        list.add("Clear " + (size - LINE_LIMIT) + " number of lines.");
        List<String> subList = list.subList(list.size() - LINE_LIMIT, list.size());
        writeToFile(joinLines(subList), false);
    }
}
