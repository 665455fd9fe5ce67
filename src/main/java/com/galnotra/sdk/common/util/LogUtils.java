/*
 * Builds each log line from a timestamp, level and tag, prints it to logcat, and keeps it in two
 * bounded lists under one lock. The cache list holds the newest lines for getCacheList, and the
 * unwritten list holds the lines still to go to disk. writeCache drains unwritten into log_0, but
 * first shifts the files up one index when log_0 is already past the size limit, so the oldest
 * file is dropped. re and crash also hand a JSON row to LogManager. crash flushes on the calling
 * thread, so its line reaches the file before the call returns.
 */
package com.galnotra.sdk.common.util;

import android.app.Application;
import android.util.Log;

import com.galnotra.sdk.logger.ApplicationHolder;
import com.galnotra.sdk.logger.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The SDK's log: every line goes to logcat and to an in-memory cache of the newest lines, which
 * postWriteTask appends to the log files (log_0 newest, rotated up to log_3). re() and crash() also queue
 * the line in LogManager for upload.
 */
public class LogUtils {
    public static final SimpleDateFormat LOG_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * Bound for each list. Adding the 201st line drops the oldest, so lines not written before 200
     * newer ones arrive never reach the file.
     */
    private static final int MAX_CACHE_LINES = 200;
    /**
     * 256 KiB is 262144 bytes. Rotation is checked only before a write that finds log_0 already
     * larger, so a file can exceed this by one batch.
     */
    private static final long MAX_FILE_SIZE = 256 * 1024L;
    /**
     * Files log_0 to log_3 are kept. Rotation deletes log_3 and renames the others one index up.
     */
    private static final int LOG_FILE_COUNT = 4;
    /**
     * Both lists are guarded by locking cache. unwritten is cleared on each write, while cache
     * keeps its lines.
     */
    private static final List<String> cache = new ArrayList<>();
    private static final List<String> unwritten = new ArrayList<>();

    public static void d(String tag, String msg) {
        add(Log.DEBUG, "D", tag, msg, null);
    }

    public static void i(String tag, String msg) {
        add(Log.INFO, "I", tag, msg, null);
    }

    public static void w(String tag, String msg) {
        add(Log.WARN, "W", tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        add(Log.WARN, "W", tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        add(Log.ERROR, "E", tag, msg, null);
    }

    /** Logs an error and queues it for upload. */
    public static void re(String tag, String msg) {
        re(tag, msg, null);
    }

    /** Logs an error with a Throwable or extra data (e.g. a JSONObject) and queues it for upload. */
    public static void re(String tag, String msg, Object extra) {
        // A Throwable becomes the stack trace. Any other extra is appended through its toString,
        // so a JSONObject appears as its JSON text.
        Throwable tr = extra instanceof Throwable ? (Throwable) extra : null;
        if (extra != null && tr == null) {
            msg = msg + " " + extra;
        }
        String line = add(Log.ERROR, "E", tag, msg, tr);
        // The queued row holds the full formatted line, including the timestamp and any stack
        // trace, not just msg.
        LogManager.getInstance().insertLog(System.currentTimeMillis(), row("tag", tag, "msg", line));
    }

    /** Records an uncaught exception of a thread, writes the log files at once and queues it for upload. */
    public static void crash(long threadId, String threadName, Throwable ex) {
        String line = add(Log.ERROR, "E", "Crash", "thread " + threadId + " (" + threadName + ")", ex);
        LogManager.getInstance().insertCrash(System.currentTimeMillis(), row("thread", threadName, "crash", line));
        // Written synchronously rather than through postWriteTask, so the line is on disk before
        // this call returns.
        writeCache();
    }

    public static List<String> getCacheList() {
        synchronized (cache) {
            // A copy, so the caller can iterate over it while other threads keep logging.
            return new ArrayList<>(cache);
        }
    }

    /** Log file i (0 newest); under the app's files dir, or the temp dir without an Application. */
    public static File getLogFile(int i) {
        Application app = ApplicationHolder.getInstance().get();
        // With no Application held (before LogManager.onCreate or after onDestory), the files go
        // to the JVM temp directory, so reads and writes at those times use a different directory.
        File dir = new File(app != null ? app.getFilesDir() : new File(System.getProperty("java.io.tmpdir")), "lilith_sdk_log");
        return new File(dir, "log_" + i + ".txt");
    }

    /** Appends the cached lines not yet written to the log files, on a background thread. */
    public static void postWriteTask() {
        // Each call starts a new thread. Because writeCache is synchronized on the class,
        // concurrent writers run one after another and cannot interleave appends or rotate twice
        // at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeCache();
            }
        }, "LogUtils-write").start();
    }

    private static String add(int priority, String level, String tag, String msg, Throwable tr) {
        // The logcat output carries no timestamp. The timestamp is added only to the cached line.
        Log.println(priority, tag, tr == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(tr));
        String line = LOG_SDF.format(new Date()) + " " + level + "/" + tag + ": " + msg;
        if (tr != null) {
            StringWriter sw = new StringWriter();
            tr.printStackTrace(new PrintWriter(sw));
            // A stack trace makes one cached entry span several text lines, but the list still
            // counts it as one entry toward the 200 bound.
            line = line + "\n" + sw;
        }
        synchronized (cache) {
            cache.add(line);
            if (cache.size() > MAX_CACHE_LINES) {
                // Removing index 0 of an ArrayList shifts every element, so each add past the
                // bound costs a copy of about 200 references.
                cache.remove(0);
            }
            unwritten.add(line);
            if (unwritten.size() > MAX_CACHE_LINES) {
                unwritten.remove(0);
            }
        }
        return line;
    }

    /** The log table keeps each row's text as a JSON object. */
    private static String row(String k1, String v1, String k2, String v2) {
        try {
            // For example, row("tag", "Net", "msg", line) gives {"tag":"Net","msg":line}.
            return new JSONObject().put(k1, v1).put(k2, v2).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private static synchronized void writeCache() {
        List<String> lines;
        synchronized (cache) {
            // The copy is taken and the list cleared under the lock, so logging continues while
            // the file is written outside it. Lines added meanwhile wait for the next write.
            lines = new ArrayList<>(unwritten);
            unwritten.clear();
        }
        // Nothing is created or rotated when no lines are pending.
        if (lines.isEmpty()) {
            return;
        }
        File file = getLogFile(0);
        file.getParentFile().mkdirs();
        // File.length is 0 for a missing file, so the first write never rotates.
        if (file.length() > MAX_FILE_SIZE) {
            // Walks from the highest index down so each file is moved before its slot is reused.
            // With i=3, log_2 moves to log_3; with i=2, log_1 to log_2; with i=1, log_0 to log_1.
            // That leaves no log_0, and the FileWriter starts a fresh one.
            for (int i = LOG_FILE_COUNT - 1; i > 0; i--) {
                File older = getLogFile(i - 1);
                File target = getLogFile(i);
                target.delete();
                older.renameTo(target);
            }
        }
        FileWriter writer = null;
        try {
            // Append mode keeps the earlier lines of the current file.
            writer = new FileWriter(file, true);
            for (String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
        } catch (IOException e) {
            // A failed write is only reported to logcat. The drained lines are not requeued, so
            // they remain only in cache.
            Log.w("LogUtils", "log file write failed", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
