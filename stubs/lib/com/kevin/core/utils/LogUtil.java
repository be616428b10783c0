/* Stand-in for the maker's in-house library com.kevin.core (not served): LogUtil writes the app's
 * log lines to android.util.Log and, while enabled, appends them to a history file under the
 * app's files dir (kl_log/log.txt, restarted past 2 MB) that getLogZipFile packs for upload.
 * Short names d/e/i follow android.util.Log. */
package com.kevin.core.utils;

import android.content.Context;
import android.util.Log;

import com.kevin.core.app.KlCore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LogUtil {

    private static final String DEFAULT_TAG = "KlLog";
    private static final long MAX_FILE_BYTES = 2L * 1024 * 1024;

    private static volatile boolean enabled = true;
    private static volatile long userId;
    private static final Object FILE_LOCK = new Object();

    private LogUtil() {
    }

    // ---- plain lines ----

    public static void d(String msg) {
        write(Log.DEBUG, DEFAULT_TAG, msg, null);
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        write(Log.ERROR, tag, msg, tr);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void debug(String msg) {
        write(Log.DEBUG, DEFAULT_TAG, msg, null);
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void log(String msg) {
        write(Log.DEBUG, DEFAULT_TAG, msg, null);
    }

    public static void log(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void verbose(String tag, String msg) {
        write(Log.VERBOSE, tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void print(String msg) {
        write(Log.INFO, DEFAULT_TAG, msg, null);
    }

    public static void print(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void printTag(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void logTag(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void logWithTag(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void logInfo(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void logDebug(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    /** A development trace line. */
    public static void trace(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    /** Logs a labelled value, e.g. debugValue("filePath==", path). */
    public static void debugValue(String label, Object value) {
        write(Log.DEBUG, DEFAULT_TAG, label + value, null);
    }

    /** A line meant for the history file (written to it while logging is enabled). */
    public static void record(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    /** Logs the line for the engine's tag and hands it back to the engine. */
    public static void dispatch(IMonitorEngin engine, LogStatus status, String tag, String msg) {
        int level = status == LogStatus.FAILED ? Log.WARN : Log.INFO;
        write(level, tag, "[" + status + "] " + msg, null);
        if (engine != null) {
            engine.onLog(status, msg);
        }
    }

    // ---- state ----

    /** The logged-in user id, written at the start of each history line (0 = none). */
    public static void setUserId(long uid) {
        userId = uid;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enable() {
        enabled = true;
    }

    /** Stops logging to the history file and deletes it; enable() turns logging on again. */
    public static void reset() {
        enabled = false;
        synchronized (FILE_LOCK) {
            File dir = logDir();
            if (dir != null) {
                deleteTree(dir);
            }
        }
    }

    public static boolean isDebug() {
        return BuildTypeUtil.isDebug();
    }

    /** Packs the history log directory into a zip beside it and returns that zip. */
    public static File getLogZipFile() {
        synchronized (FILE_LOCK) {
            File dir = logDir();
            if (dir == null) {
                throw new IllegalStateException("KlCore is not initialised");
            }
            dir.mkdirs();
            File zip = new File(dir.getParentFile(), "kl_log.zip");
            try {
                ZipUtil.zip(dir, zip, null);
            } catch (IOException e) {
                Log.e(DEFAULT_TAG, "cannot zip log dir", e);
            }
            return zip;
        }
    }

    // ---- internals ----

    private static void write(int level, String tag, String msg, Throwable tr) {
        String t = tag == null ? DEFAULT_TAG : tag;
        String m = msg == null ? "null" : msg;
        if (tr != null) {
            Log.println(level, t, m + '\n' + Log.getStackTraceString(tr));
        } else {
            Log.println(level, t, m);
        }
        if (enabled) {
            appendToFile(t, m, tr);
        }
    }

    private static File logDir() {
        Context c = KlCore.getContext();
        return c == null ? null : new File(c.getFilesDir(), "kl_log");
    }

    private static void appendToFile(String tag, String msg, Throwable tr) {
        synchronized (FILE_LOCK) {
            File dir = logDir();
            if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
                return;
            }
            File file = new File(dir, "log.txt");
            if (file.length() > MAX_FILE_BYTES) {
                file.delete();
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            try (Writer w = new FileWriter(file, true)) {
                w.write(time + " " + userId + " " + tag + ": " + msg + "\n");
                if (tr != null) {
                    w.write(Log.getStackTraceString(tr) + "\n");
                }
            } catch (IOException ignored) {
                // logging must never break the caller
            }
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
