/*
 * Static logger that sends each message to an app-private text file, to logcat, or both, depending
 * on the flags given to init. Every level method (v, d, i, w, e, println) funnels into
 * printlnInternal, which writes one tab-separated line (timestamp, priority letter, tag, message)
 * to a shared append-mode writer and then optionally forwards the raw message to android.util.Log.
 * Before init runs, both flags are false, so logging calls write nothing and return 0. The file,
 * the writer and the flags are static state shared by all callers; file writes are serialized on
 * Log.class.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A simple wrapper class around android.util.Log that adds a call to write to file after every log operation.
 */
public final class Log {

    private static final String LOG_TIME_STAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * Indexed directly by the priority value; slots 0 and 1 are empty because the level constants
     * start at 2, so VERBOSE (2) maps to "V" and ASSERT (7) to "A".
     */
    private static final String[] PRIORITY_DISPLAY_STRINGS = {"", "", "V", "D", "I", "W", "E", "A"};
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;
    public static final String kExtension = ".txt";
    private static final String TAG = "ccbw.Log";
    private static boolean sLogToFile;
    private static boolean sLogToLogcat;
    private static Context sContext;
    private static File sLogFile;

    /**
     * Opened once by init in append mode and reused by every write; it stays null when file
     * logging is off, which makes printlnInternal skip the file step.
     */
    private static BufferedWriter sBufferedFileWriter;


    private Log() {
    }

    /**
     * Make the log file available for retrieval, etc.
     * @return the filename
     */
    public static String getLogFilename() {

        String filename = null;
        if (sLogFile != null)
            filename = sLogFile.getName();

        android.util.Log.d(TAG, "getLogFilename(), filename: "+filename);

        return filename;
    }

    /**
     * Initialize logging to file and/or logcat.
     */
    public static void init(Context context, boolean logToFile, boolean logToLogcat) {
        sContext = context;
        sLogToFile = logToFile;
        sLogToLogcat = logToLogcat;

        try {
            // The path is the package name plus ".txt" inside getFilesDir(), and it is set even
            // when file logging is off so that getLogFilename can still report it.
            sLogFile = new File(sContext.getFilesDir(),
                    sContext.getPackageName() + Log.kExtension);

            if (sLogToFile) {
                // Opening with append=true keeps earlier runs' lines, so the file grows across
                // sessions until init is called with logToFile=false.
                sBufferedFileWriter = new BufferedWriter(new FileWriter(sLogFile, true));

                // These header lines go through d(), so they land in the file and, if enabled, in
                // logcat, marking the start of each session.
                d(TAG, "init() - " + sContext.getPackageName() + " - " +
                        Preferences.getInstance().getAppName());
                d(TAG, "hostname: " + Preferences.getInstance().getHostname() +
                        ", username: " + Preferences.getInstance().getUsername());
                d(TAG, "model: " + Build.MODEL + ", version: " +
                        Build.VERSION.RELEASE);

                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null ) {
                    d(TAG, "NetworkCountryIso: " + tm.getNetworkCountryIso()
                            + ", getSimOperator:" + tm.getSimOperator().trim()
                            + ", getSimOperatorName: " + tm.getSimOperatorName()
                            + ", isNetworkRoaming:"  + tm.isNetworkRoaming());
                }

            } else {
                    // With file logging off, any file left by an earlier session is removed.
                    sLogFile.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A helper method to enforce initialization with Log.init() before using the methods of this
     * class. It only verifies that the log file path was set.
     */
    private static void ensurePathInitialized() {
        if (sLogFile == null) {
            throw new IllegalStateException("File path not initialized. " +
                    "Have you called Log.init() method?");
        }
    }


    public static int v(String tag, String msg) {
        return printlnInternal(VERBOSE, tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return printlnInternal(VERBOSE, tag, msg + "\n" + getStackTraceString(tr));
    }

    public static int d(String tag, String msg) {
        return printlnInternal(DEBUG, tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return printlnInternal(DEBUG, tag, msg + "\n" + getStackTraceString(tr));
    }

    public static int i(String tag, String msg) {
        return printlnInternal(INFO, tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return printlnInternal(INFO, tag, msg + "\n" + getStackTraceString(tr));
    }

    public static int w(String tag, String msg) {
        return printlnInternal(WARN, tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return printlnInternal(WARN, tag, msg + "\n" + getStackTraceString(tr));
    }

    /**
     * Only delegates to the platform check; printlnInternal never consults it, so the file and
     * logcat paths here write at every level.
     */
    public static boolean isLoggable(String tag, int level) {
        return android.util.Log.isLoggable(tag, level);
    }

    public static int w(String tag, Throwable tr) {
        return printlnInternal(WARN, tag, getStackTraceString(tr));
    }

    public static int e(String tag, String msg) {
        return printlnInternal(ERROR, tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return printlnInternal(ERROR, tag, msg + "\n" + getStackTraceString(tr));
    }

    /**
     * Walks the whole cause chain, so an UnknownHostException nested at any depth suppresses the
     * trace; v(tag, msg, tr) then logs msg followed by just "\n".
     */
    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        } else {
            // Don't print the stack trace for an unknown host error.
            for (Throwable t = tr; t != null; t = t.getCause()) {
                if (t instanceof UnknownHostException) {
                    return "";
                }
            }
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public static int println(int priority, String tag, String msg) {
        return printlnInternal(priority, tag, msg);
    }

    /**
     * Returns logcat's result when logcat output is on; otherwise it returns the character count
     * of the formatted file line, excluding the newline, or 0 when nothing was written.
     */
    private static int printlnInternal(int priority, String tag, String msg) {
        int bytesWritten = 0;

        if (sLogToFile) {
            ensurePathInitialized();
            // A new formatter per call keeps concurrent callers from sharing a SimpleDateFormat,
            // which is not thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat(LOG_TIME_STAMP_FORMAT);
            StringBuilder stringBuilder = new StringBuilder(sdf.format(new Date()));
            stringBuilder.append("\t").append(getDisplayForPriority(priority))
                    .append("\t").append(tag)
                    .append("\t").append(msg);

            try {
                // Holding the class lock across write, newLine and flush keeps lines from
                // different threads from interleaving, and the flush per line keeps the file
                // current if the process dies.
                synchronized (Log.class) {
                if (sBufferedFileWriter != null) {
                    sBufferedFileWriter.write(stringBuilder.toString(), 0,
                            stringBuilder.length());
                    sBufferedFileWriter.newLine();
                    sBufferedFileWriter.flush();
                    bytesWritten = stringBuilder.length();
                }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (sLogToLogcat) {
            return android.util.Log.println(priority, tag, msg);
        } else {
            return  bytesWritten;
        }
    }

    /**
     * The priority must be 0 to 7, or the array lookup throws ArrayIndexOutOfBoundsException;
     * println passes caller values straight through to this lookup.
     */
    private static String getDisplayForPriority(int priority) {
        return PRIORITY_DISPLAY_STRINGS[priority];
    }
}
