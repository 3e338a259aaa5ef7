/*
 * Sends every log line to Android logcat under one tag and also appends it, prefixed with that
 * tag, to a log file through LogFileUtil. The sink is chosen once in the static initializer, so
 * every method works as soon as the class loads.
 */
package com.raltelio.screenrecorder.ctrl;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class Logger {
    private static String logTag = "SGMirr";
    private static LogSink sink;

    static {
        System.out.println("this is not window.");
        sink = new LogcatSink();
    }

    private interface LogSink {

        void info(String s);

        void error(String s);
    }

    private static class LogcatSink implements LogSink {

        @Override
        public void info(String s) {
            Log.i(logTag, s);
        }

        @Override
        public void error(String s) {
            Log.e(logTag, s);
        }
    }

    public static void hexDump(String msg, byte[] buffer, int offset, int len) {
        // A non-empty message gets ": " before the bytes.
        if (!msg.equals("")) {
            msg = msg + ": ";
        }
        try {
            // Each byte becomes two lowercase hex digits and a space, so 0x0A and -1 give "0a ff
            // "; an out-of-range index is logged, and the bytes collected so far are still
            // printed.
            for (int i = 0; i < len; ++i) {
                msg += String.format("%02x ", buffer[offset + i]);
            }
        } catch (Exception x) {
            logException(x);
        }
        logInfo(msg);
    }


    public static void logError(String s) {
        sink.error(s);
        com.raltelio.screenrecorder.util.LogFileUtil.appendLog(logTag + ": " + s);
    }

    public static void logException(Exception x) {
        StringWriter sw = new StringWriter();
        x.printStackTrace(new PrintWriter(sw));
        // Sends the full stack trace through logError, so it reaches the log file as well as
        // logcat.
        logError(sw.toString() + "\n");
    }

    public static void logInfo(String s) {
        sink.info(s);
       com.raltelio.screenrecorder.util.LogFileUtil.appendLog(logTag + ": " + s);
    }

    public static void dumpBytes(byte[] buffer, int offset, int len){
        hexDump("", buffer, offset, len);
    }
}
