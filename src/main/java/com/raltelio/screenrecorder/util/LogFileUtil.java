/*
 * All state is static. Every method that touches the buffer or the socket is synchronized on the
 * class, so lines logged from any thread keep their order. appendLog stamps and buffers a line,
 * flushLogs copies the buffer into a new timestamped file, and hasLogFiles and clearAllLogs
 * inspect that same folder. logcatDir must be set before any of these file methods run.
 */
package com.raltelio.screenrecorder.util;

import android.os.Build;
import android.util.Log;

import com.raltelio.screenrecorder.service.JWebSocketClientService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the recent log lines in memory and writes them to a file in logcatDir on request; the
 * files there are what the log upload sends. While a realtime-log service is set, every line also
 * goes to its socket.
 */
public class LogFileUtil {
    private static final String TAG = "LogFileUtil";
    // Past this many characters the oldest half of the buffer is dropped.
    private static final int MAX_BUFFER = 512 * 1024;

    public static String logcatDir;
    // The device is told to put its log files here, so they are uploaded with the app's.
    public static String devLogDir;

    private static final StringBuilder buffer = new StringBuilder();
    /**
     * SimpleDateFormat is not thread-safe. Both formatters are used only inside the synchronized
     * methods.
     */
    private static final SimpleDateFormat lineTime = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    private static final SimpleDateFormat fileTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    private static JWebSocketClientService socketService;

    public static synchronized void setSocketService(JWebSocketClientService service) {
        socketService = service;
    }

    public static synchronized void appendLog(String msg) {
        String line = lineTime.format(new Date()) + " " + msg;
        buffer.append(line).append('\n');
        // Trimming keeps the newest half. At 524,289 characters it deletes the first 262,145,
        // leaving exactly 262,144, and the cut may fall in the middle of a line.
        if (buffer.length() > MAX_BUFFER) {
            buffer.delete(0, buffer.length() - MAX_BUFFER / 2);
        }
        if (socketService != null) {
            // This runs while the class lock is held, so a send that blocks also delays every
            // other thread that logs.
            socketService.sendText(line);
        }
    }

    /**
     * Writes the buffered lines to a new file headed by the channel and phone model. With keepLog
     * the lines stay buffered, otherwise the next file starts from here.
     */
    public static synchronized void flushLogs(boolean keepLog, String channel) {
        // An empty buffer writes no file, so flushing again right after a non-keeping flush
        // creates nothing.
        if (buffer.length() == 0) {
            return;
        }
        // The name carries the time only to the second, and FileWriter replaces an existing file
        // of the same name.
        File file = new File(logcatDir, "log-" + fileTime.format(new Date()) + ".txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("channel: " + channel + ", model: " + Build.MANUFACTURER + " " + Build.MODEL
                    + ", android: " + Build.VERSION.RELEASE + "\n");
            writer.write(buffer.toString());
        } catch (IOException e) {
            Log.e(TAG, "flushLogs failed: " + e.getMessage());
            // On a write failure the buffer is left intact even when keepLog is false, so those
            // lines are still there for the next flush.
            return;
        }
        if (!keepLog) {
            buffer.setLength(0);
        }
    }

    public static boolean hasLogFiles() {
        // listFiles returns null for a missing or unreadable folder, which counts here as having
        // no files.
        File[] files = new File(logcatDir).listFiles();
        return files != null && files.length > 0;
    }

    // Deletes every file in logcatDir; false if any of them stays.
    public static boolean clearAllLogs() {
        File[] files = new File(logcatDir).listFiles();
        if (files == null) {
            return false;
        }
        // The &= keeps the loop going after a failed delete, so every file is still tried.
        boolean deleted = true;
        for (File f : files) {
            deleted &= f.delete();
        }
        return deleted;
    }
}
