/*
 * Defines the reporter interface that callers use to record log events, and exposes one shared
 * instance built from the application context when the class loads. addLog wraps a single
 * parameter array in a one-element list and passes it to addMultLogs, which subclasses implement
 * together with dump and clear.
 */
package com.youdao.note.log;

import com.youdao.note.YNoteApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class LogReporter {
    /**
     * Built during class initialisation, so YNoteApplication.getInstance() must already return the
     * application before LogReporter is first used.
     */
    public static final LogReporter mActive = new YDocLogReporter(YNoteApplication.getInstance().getApplicationContext());

    public static LogReporter getInstance() {
        return mActive;
    }

    public abstract void clear();

    /**
     *
     * @return null, as there is no delegated thread.
     */
    static Thread getLogDelegatedThread() {
        return null;
    }

    static File getLogStorageDir() {
        String basePath = YNoteApplication.getInstance().getFilesDir().getAbsolutePath();
        File logDir = new File(basePath + File.separator + "LogReport");
        if (!logDir.exists()) {
            logDir.mkdir();
        }
        return logDir;
    }

    LogReporter() {
    }

    public abstract void dump();

    public void addLog(LogType type, String... params) {
        List<String[]> list = new ArrayList<String[]>(1);
        list.add(params);
        addMultLogs(type, list);
    }

    public abstract void addMultLogs(LogType type, List<String[]> list);

}
