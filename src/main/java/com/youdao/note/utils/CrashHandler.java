/*
 * Installs itself as the process-wide uncaught exception handler and keeps the previous one. On a
 * crash it counts it, logs an action, writes the stack trace chain to the LogRecorder and waits
 * briefly for a background crash report. init must run first; onExceptionRestartHomeActivity arms
 * a delayed relaunch of MainActivity. setDBDowngradeCrash switches to a toast path that drops the
 * relaunch, and setCallBack lets the app take over when no relaunch is armed.
 */
package com.youdao.note.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.youdao.corp.R;
import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.MainActivity;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CrashHandler implements java.lang.Thread.UncaughtExceptionHandler {

    /**
     * The handler installed before init; crashes are passed on to it so the platform's normal
     * crash handling still runs.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private LogRecorder mLogRecorder = null;
    // 重启
    private PendingIntent mIntent = null;
    private CrashHandleCallBack mCallBack = null;

    /**
     * Set by setDBDowngradeCrash; the next crash then shows the cannot-downgrade toast and clears
     * mIntent.
     */
    private boolean mIsDBDowngradeCrash = false;

    public void setCallBack(CrashHandleCallBack callBack) {
        this.mCallBack = callBack;
    }

    public interface CrashHandleCallBack {
        void crashCallBack();
    }

    /**
     * mLogRecorder is set here and used without a check in uncaughtException, so init has to come
     * before any crash.
     */
    public void init(LogRecorder logRecorder) {
        mLogRecorder = logRecorder;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * crash后重启HomeActivity
     */
    public void onExceptionRestartHomeActivity() {
        Intent intent = new Intent(YNoteApplication.getInstance().getBaseContext(), MainActivity.class);
        // NEW_TASK lets the activity start from the application context; CLEAR_TASK makes the
        // relaunched MainActivity the only activity in its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
        // latest one fires.
        mIntent = PendingIntent.getActivity(
                YNoteApplication.getInstance().getBaseContext(), 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public void uncaughtException(Thread arg0, Throwable arg1) {
        // 记录crash到日志
        mLogRecorder.addCrashTimes();
        LogReporter.getInstance().addLog(LogType.ACTION, "Crash");
        if (mIsDBDowngradeCrash) {
            dbDownGradeToastExit();
            mIntent = null;
        }
        // 提交日志保存
        if (!handleException(arg1) && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(arg0, arg1);
        } else {
            // 用户自行处理，这里主要是重启主页面
            if (mIntent != null) {
                AlarmManager mgr = (AlarmManager) YNoteApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
                // The alarm fires 200 ms later, after this process has ended, and relaunches
                // MainActivity; RTC does not wake the device.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200L, mIntent);

                // 杀死该应用进程
                if (mDefaultHandler != null) {
                    mDefaultHandler.uncaughtException(arg0, arg1);
                }
                // Exit status 2 marks the relaunch path; the plain exit path below uses 1.
                System.exit(2);
            } else {
                if (mCallBack != null) {
                    mCallBack.crashCallBack();
                } else {
                    // 退出
                    android.os.Process.killProcess(android.os.Process.myPid());
                    if (mDefaultHandler != null) {
                        mDefaultHandler.uncaughtException(arg0, arg1);
                    }
                    System.exit(1);
                }
            }
        }
    }

    /**
     * Returns true for any non-null throwable, after logging it, saving its trace and giving the
     * report thread time to run.
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        } else {
            L.e(this, ex);
        }

        saveCrashInfo2File(ex);

        // 同步crash提交
        OpLogRecorder.crReportAvaiable = false;
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    mLogRecorder.crashReport(false);
                } catch (Exception e) {
                }
            }
        };
        t.start();
        // 提交crash最长等待时长
        int waitTime = 30;
        try {
            int flag = 0;
            while (flag <= waitTime) {
                if (OpLogRecorder.crReportAvaiable) {
                    break;
                }
                Thread.sleep(100L);
                ++flag;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return true;
    }

    /**
     * Prints the throwable and then each cause in turn, so nested causes appear as separate
     * traces, and passes the text, framed by newlines, to crashLogPrint.
     */
    private void saveCrashInfo2File(Throwable ex) {
        try {
            Writer info = new StringWriter();
            PrintWriter printWriter = new PrintWriter(info);
            ex.printStackTrace(printWriter);
            Throwable cause = ex.getCause();
            while (cause != null) {
                cause.printStackTrace(printWriter);
                cause = cause.getCause();
            }
            printWriter.close();
            String errorLogString = info.toString();
            mLogRecorder.crashLogPrint('\n' + errorLogString + "\n\n");
        } catch (Exception e) {
        }
    }

    public void setDBDowngradeCrash() {
        mIsDBDowngradeCrash = true;
    }

    /**
     * Showing a toast needs a Looper, so a new thread prepares one and loops; the crashing thread
     * sleeps 2 seconds so the toast can appear before the process ends.
     */
    public void dbDownGradeToastExit() {
        Thread t = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                UIUtilities.showToast(YNoteApplication.getInstance(), R.string.cant_downgrade, true);
                UIUtilities.showToast(YNoteApplication.getInstance(), R.string.cant_downgrade, true);
                UIUtilities.showToast(YNoteApplication.getInstance(), R.string.cant_downgrade, true);
                Looper.loop();
            }
        };
        t.start();
        try {
            Thread.sleep(2000);
        } catch (Exception e) {
        }
    }
}
