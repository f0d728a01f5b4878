/*
 * Wraps android.util.Log behind a switch and takes the tag from the given object: a Class gives
 * its simple name, and any other object gives the simple name of its class. Logging is on by
 * default, and setDebug turns it off. e with a throwable also passes the stack trace text to the
 * LogRecorder from setLogger, whether or not logging is on, so setLogger must be called before
 * that.
 */
package com.youdao.note.utils;

import android.util.Log;

import com.youdao.note.LogRecorder;

import java.io.PrintWriter;
import java.io.StringWriter;

public class L {
    private static boolean sDebug = true;
    private static LogRecorder sLogger;
    
    public static void setDebug(boolean sDebug) {
        L.sDebug = sDebug;
    }    
    
    public static void setLogger(LogRecorder logger) {
        L.sLogger = logger;
    }

    public static void w(Object o, String msg) {
        if (sDebug) {
            Log.w(getTagName(o), msg);
        }
    }

    public static void d(Object o, String msg) {
        if (sDebug) {
            Log.d(getTagName(o), msg);
        }
    }

    public static void i(Object o, String msg) {
        if (sDebug) {
            Log.i(getTagName(o), msg);
        }
    }

    public static void e(Object o, String msg, Throwable throwable) {
        if (throwable != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            // The stack trace is printed into a StringWriter so the recorder receives it as one
            // string.
            sLogger.setError(sw.toString());
        }
        if (sDebug) {
            Log.e(getTagName(o), msg, throwable);
        }
    }
    
    public static void e(Object o, Throwable throwable) {
        e(o, "", throwable);
    }

    /**
     * This form only writes to the platform log and records nothing in the LogRecorder.
     */
    public static void e(Object o, String msg) {
        if (sDebug) {
            Log.e(getTagName(o), msg);
        }
    }

    private static String getTagName(Object o) {
        if (o instanceof Class<?>) {
            return ((Class<?>) o).getSimpleName();
        }
        // Recurses once with the object's Class, which the first branch then handles.
        return getTagName(o.getClass());
    }
}
