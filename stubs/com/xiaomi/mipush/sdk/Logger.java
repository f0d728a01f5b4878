// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk), which no registry serves. No push service is reached.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {
    private static volatile LoggerInterface sLogger;

    public static void setLogger(Context context, LoggerInterface logger) {
        sLogger = logger;
    }

    /** This stand-in keeps no log file, so there is nothing to turn off. */
    public static void disablePushFileLog(Context context) {
    }

    static void log(String content) {
        LoggerInterface logger = sLogger;
        if (logger != null) {
            logger.log(content);
        }
    }
}
