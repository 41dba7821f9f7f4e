package unnamed;

import android.util.Log;

/**
 * Logging facade over android.util.Log, silenced while {@link #enabled} is false. Calls without a
 * tag use "TalkBox". start, record and event go to the file log of FileLogger instead.
 */
public final class Logger {
    /**
     * Tag for the calls that take no tag. The two-argument overloads use the caller's tag.
     */
    private static final String TAG = "TalkBox";

    /**
     * Set by TalkBoxApplication.setForeground: on in the foreground, off in the background.
     */
    public static boolean enabled = true;

    private Logger() {
    }

    /**
     * Starts a new file log session (FileLogger keeps the previous one as TBLog_Old.txt).
     */
    public static void start() {
        // start, record and event do not check enabled, so the file log keeps writing in the
        // background.
        FileLogger.startLogging();
    }

    public static void record(String msg) {
        FileLogger.log(msg);
    }

    public static void event(String msg) {
        FileLogger.log(msg);
    }

    public static void verbose(String msg) {
        write(Log.VERBOSE, TAG, msg);
    }

    /**
     * trace and verbose are the same call at VERBOSE.
     */
    public static void trace(String msg) {
        write(Log.VERBOSE, TAG, msg);
    }

    /**
     * d, print, debug(msg) and log(msg) are all the same call at DEBUG.
     */
    public static void d(String msg) {
        write(Log.DEBUG, TAG, msg);
    }

    public static void print(String msg) {
        write(Log.DEBUG, TAG, msg);
    }

    public static void debug(String msg) {
        write(Log.DEBUG, TAG, msg);
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void log(String msg) {
        write(Log.DEBUG, TAG, msg);
    }

    public static void log(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    /**
     * Same as log(tag, msg) and debug(tag, msg).
     */
    public static void logTagged(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void info(String msg) {
        write(Log.INFO, TAG, msg);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    public static void warn(String msg) {
        write(Log.WARN, TAG, msg);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, tag, msg);
    }

    public static void error(String msg) {
        write(Log.ERROR, TAG, msg);
    }

    private static void write(int priority, String tag, String msg) {
        if (enabled) {
            // Callers pass e.getMessage(), which may be null; Log.println rejects a null message.
            Log.println(priority, tag, String.valueOf(msg));
        }
    }
}
