/*
 * Filters and writes logcat messages using a bit-mask level. Error, warn, info and debug each own
 * one bit, and a call is written only if that bit is set in logLevel, while verbose has no check.
 * Most paths go through printLog. It replaces an empty or whitespace-only tag with the default and
 * can prefix the tag with the calling class, method and line.
 */
package com.gardario.android.foxshow.util;

import android.text.TextUtils;
import android.util.Log;

public class Logger {

    public static final String TAG = "k";

    private static final int LOG_LEVEL_ERROR = 0x0002;
    private static final int LOG_LEVEL_WARN = 0x0004;
    private static final int LOG_LEVEL_INFO = 0x0008;
    private static final int LOG_LEVEL_DEBUG = 0x0010;
    /**
     * The default 1 sets none of the four bits, so until setLogLevel is called only verbose
     * messages appear. For example, 0x2 | 0x4 = 6 enables error and warn only.
     */
    private static int logLevel = 1;

    private static String validTag(String tag) {
        // TextUtils.isEmpty covers null and ""; isBlank also catches tags made only of spaces or
        // tabs.
        if(TextUtils.isEmpty(tag) || isBlank(tag)) return TAG;
        return tag;
    }

    public static void setLogLevel(int level) {
        Logger.logLevel = level;
    }

    public static void debug(String TAG, String message) {
        debugInternal(TAG, message, false);
    }

    /**
     * Calls Log.d directly, so an empty tag is not replaced and no trace prefix is added; the same
     * holds for the throwable overload of error.
     */
    public static void debug(String TAG, String message, Throwable throwable) {
        if ((logLevel & LOG_LEVEL_DEBUG) == LOG_LEVEL_DEBUG) Log.d(TAG, message, throwable);
    }

    public static void errorWithTrace(String TAG, String message, boolean showTrace) {
        errorInternal(TAG, message, showTrace);
    }

    public static void error(String TAG, String message) {
        errorInternal(TAG, message, false);
    }

    public static void error(String TAG, String message, Throwable throwable) {
        if ((logLevel & LOG_LEVEL_ERROR) == LOG_LEVEL_ERROR) Log.e(TAG, message, throwable);
    }

    private static void printLog(int level, String tag, String message, boolean showTrace) {
        tag = validTag(tag);
        if (showTrace) {
            // Index 4 is a fixed depth counted from printLog's own frame, so adding or removing a
            // wrapper layer between the public method and here changes which frame gets reported.
            final StackTraceElement stackTraceElement = new Throwable().getStackTrace()[4];
            String className = stackTraceElement.getClassName();
            String methodName = stackTraceElement.getMethodName();
            final int lineNumber = stackTraceElement.getLineNumber();

            tag = "[" + className + ":" + "(" + methodName + ":" + lineNumber + ")" + "]" + "---" + tag;
        }
        // Priority 7 (Log.ASSERT) is routed to Log.wtf; every other priority goes straight to
        // Log.println.
        if (level == 7) {
            Log.wtf(tag, message);
        } else {
            Log.println(level, tag, message);
        }
    }

    private static void debugInternal(String TAG, String message, boolean showTrace) {
        if ((logLevel & LOG_LEVEL_DEBUG) == LOG_LEVEL_DEBUG) printLog(Log.DEBUG, TAG, message, showTrace);
    }

    /**
     * Null, "" and strings made only of whitespace all count as blank.
     */
    private static boolean isBlank(String str) {
        if (str == null) return true;
        int strLen = str.length();
        for (int i = 0; i < strLen; i++)
            if(!Character.isWhitespace(str.charAt(i))) return false;
        return true;
    }

    private static void errorInternal(String TAG, String message, boolean showTrace) {
        if ((logLevel & LOG_LEVEL_ERROR) == LOG_LEVEL_ERROR) printLog(Log.ERROR, TAG, message, showTrace);
    }

    public static void info(String TAG, String message) {
        infoInternal(TAG, message, false);
    }

    private static void infoInternal(String TAG, String message, boolean showTrace) {
        if ((logLevel & LOG_LEVEL_INFO) == LOG_LEVEL_INFO) printLog(Log.INFO, TAG, message, showTrace);
    }

    public static void verbose(String TAG, String message) {
        verboseInternal(TAG, message, false);
    }

    private static void verboseInternal(String TAG, String message, boolean showTrace) {
        // No level check here: verbose lines are written whatever logLevel holds.
        printLog(Log.VERBOSE, TAG, message, showTrace);
    }

    public static void warn(String TAG, String message) {
        warnInternal(TAG, message, false);
    }

    private static void warnInternal(String TAG, String message, boolean showTrace) {
        if ((logLevel & LOG_LEVEL_WARN) == LOG_LEVEL_WARN) printLog(Log.WARN, TAG, message, showTrace);
    }
}
