/*
 * Every public method ends in write with a fixed priority: the d, debug and log forms use DEBUG, i
 * and info use INFO, w and warn use WARN, and e and error use ERROR. write drops a line below the
 * static level, adds the stack trace of a given throwable and prints to Logcat. When file logging
 * is on and a path is set, it also appends the line with a timestamp to that file. Level, path and
 * the file switch are static and shared by all callers.
 */
package com.selmero.log;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * The SDK's log: writes through {@link Log} at or above the set level and, when enabled,
 * appends each line to the log file.
 */
public final class Logger {
    /**
     * VERBOSE is the lowest Log priority, so nothing is dropped until setLevel raises it. After
     * setLevel(Log.WARN), DEBUG and INFO lines are dropped.
     */
    private static int level = Log.VERBOSE;
    private static String logFilePath;
    private static boolean fileLogEnabled;

    private Logger() {
    }

    public static void setLevel(int level) {
        Logger.level = level;
    }

    public static void setLogFilePath(String path) {
        logFilePath = path;
    }

    public static void setFileLogEnabled(boolean enabled) {
        fileLogEnabled = enabled;
    }

    public static void d(String tag, String msg, Object... args) {
        write(Log.DEBUG, tag, format(msg, args), null);
    }

    public static void debug(String tag, String msg, Object... args) {
        write(Log.DEBUG, tag, format(msg, args), null);
    }

    public static void log(String tag, String msg, Object... args) {
        write(Log.DEBUG, tag, format(msg, args), null);
    }

    /**
     * Overloads that take a throwable use msg as it is, never as a format.
     */
    public static void log(String tag, String msg, Throwable tr) {
        write(Log.DEBUG, tag, msg, tr);
    }

    public static void log(String tag, Throwable tr) {
        write(Log.DEBUG, tag, "", tr);
    }

    public static void i(String tag, String msg, Object... args) {
        write(Log.INFO, tag, format(msg, args), null);
    }

    public static void info(String tag, String msg, Object... args) {
        write(Log.INFO, tag, format(msg, args), null);
    }

    public static void w(String tag, String msg, Object... args) {
        write(Log.WARN, tag, format(msg, args), null);
    }

    public static void warn(String tag, String msg, Object... args) {
        write(Log.WARN, tag, format(msg, args), null);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        write(Log.WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg, Object... args) {
        write(Log.ERROR, tag, format(msg, args), null);
    }

    public static void e(String tag, Throwable tr) {
        write(Log.ERROR, tag, "", tr);
    }

    public static void error(String tag, String msg, Object... args) {
        write(Log.ERROR, tag, format(msg, args), null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        write(Log.ERROR, tag, msg, tr);
    }

    public static void error(String tag, Throwable tr) {
        write(Log.ERROR, tag, "", tr);
    }

    private static String format(String msg, Object... args) {
        // Without arguments msg is not treated as a format, so "100%" logs unchanged and a null
        // msg logs as "null".
        if (args == null || args.length == 0) {
            return String.valueOf(msg);
        }
        try {
            // Locale.US keeps formatted numbers the same whatever the device locale.
            return String.format(Locale.US, msg, args);
        } catch (IllegalFormatException e) {
            // a message that is no valid format is logged as it is, with its arguments
            return msg + " " + Arrays.toString(args);
        }
    }

    private static void write(int priority, String tag, String msg, Throwable tr) {
        if (priority < level) {
            return;
        }
        if (tr != null) {
            StringWriter sw = new StringWriter();
            tr.printStackTrace(new PrintWriter(sw));
            msg = msg + '\n' + sw;
        }
        Log.println(priority, tag, msg);
        if (fileLogEnabled && logFilePath != null) {
            // The time is taken before the lock, so lines from concurrent threads can reach the
            // file slightly out of time order.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            // The class lock keeps concurrent lines from interleaving, and each line reopens the
            // file in append mode.
            synchronized (Logger.class) {
                try (FileWriter writer = new FileWriter(logFilePath, true)) {
                    writer.write(time + " " + tag + ": " + msg + "\n");
                } catch (IOException ignored) {
                    // the file log is best effort; Logcat has the line
                }
            }
        }
    }
}
