/*
 * Base for the app's intent services: it fetches the shared application objects once in the
 * constructor and offers debug-only logging helpers. Subclasses read the protected fields
 * directly, and Lw, Ld and Li print only when the debug flag is on, which setDebug allows only in
 * a debug package.
 */
package com.youdao.note.service;

import android.app.IntentService;

import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.log.LogReporter;
import com.youdao.note.task.TaskManager;
import com.youdao.note.utils.L;

public abstract class YNoteIntentService extends IntentService {

    //debug
    private boolean mDebug = false;

    protected YNoteApplication mYNote;
    protected DataSource mDataSource;
    protected TaskManager mTaskManager;
    protected LogRecorder mLogRecorder;
    protected LogReporter mLogReporter;

    /**
     * These lookups run during construction, so the application instance must already exist when
     * any subclass is instantiated.
     */
    public YNoteIntentService() {
        super("YNoteIntentService");
        mYNote = YNoteApplication.getInstance();
        mDataSource = mYNote.getDataSource();
        mLogRecorder = mYNote.getLogRecorder();
        mLogReporter = LogReporter.getInstance();
        mTaskManager = mYNote.getTaskManager();
        setDebug(mYNote.isDebugPackage());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A release package forces false whatever is passed.
     */
    protected void setDebug(boolean debug) {
        if(!mYNote.isDebugPackage())
            mDebug = false;
        else
            mDebug = debug;
    }

    protected boolean getDebug() {
        return mDebug;
    }

    /**
     * Arguments are appended with no separator, so Lw("id=", 5) logs id=5; nothing is built when
     * debugging is off.
     */
    protected void Lw(Object... args) {
        if(mDebug) {
            StringBuilder sb = new StringBuilder();
            for (Object obj : args) {
                sb.append(obj);
            }
            L.w(this, sb.toString());
        }
    }

    protected void Ld(Object... args) {
        if(mDebug) {
            StringBuilder sb = new StringBuilder();
            for (Object obj : args) {
                sb.append(obj);
            }
            L.d(this, sb.toString());
        }
    }

    protected void Li(Object... args) {
        if(mDebug) {
            StringBuilder sb = new StringBuilder();
            for (Object obj : args) {
                sb.append(obj);
            }
            L.i(this, sb.toString());
        }
    }
}
