/*
 * Counts how the app is used and uploads these counts, with device and account status, to the
 * server. Counters live in SharedPreferences files: a main statistics file updated by the many
 * add* methods, a note-type map, a persisted-parameter file, a per-app SDK counter file and a
 * third-party source counter file. report(), checkFirstLaunchReport() and firstStartReport() start
 * form-post tasks whose getExtraParams gathers status, device and counter values. A successful
 * regular report resets the main file through initPreference and stamps the report time, which
 * reportIfNecessary later compares with a 24-hour interval. Static flags held under static locks
 * allow only one task of each report kind at a time, and note and notebook events are also
 * forwarded to a lazily created OpLogRecorder.
 */
package com.youdao.note;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;
import com.youdao.note.config.PreferenceKeys;
import com.youdao.note.data.EmptyInstance;
import com.youdao.note.data.LoginResult;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.fragment.SettingEntryFragment;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.config.YDocGlobalListConfig;
import com.youdao.note.utils.AccountUtils;
import com.youdao.note.utils.DeviceInfoUtils;
import com.youdao.note.utils.EncryptUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.OpLogRecorder;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Must be built with the application object, because the constructor casts the given Context to
 * YNoteApplication and keeps it for system services, login state and settings. One instance holds
 * open handles to all five preference files.
 */
public class LogRecorder implements PreferenceKeys.STAT, EmptyInstance{
    
    /**
     * Codes sent as the LoginStatus parameter: report() picks 0 or 1 from the login state,
     * FirstLauchReportTask sends 2 and FirstStartReportTask sends 4.
     */
    public static int LOGIN_STATUS_UNLOGIN = 0;
    public static int LOGIN_STATUS_LOGIN = 1;
    public static int LOGIN_STATUS_FIRSTLAUNCH = 2;
    public static int LOGIN_STATUS_FISTLOGIN = 3;
    public static int LOGIN_STATUS_FIRST_START = 4;
    /**
     * Names of the SharedPreferences files opened in the constructor, all in private mode. Each
     * file has its own lifetime: the main statistics file is wiped after every successful regular
     * report, while the persist file is never cleared here.
     */
    private static final String STAT_NAME = "YNote-stat";
    private static final String STAT_SDK_NAME = "ynote-sdk-stat";
    private static final String PARAM_PERSIST = "YNote-persist";
    private static final String NOTE_TYPE = "Note-type";
    private static final String THRID_PARTY_NAME = "third_party";
    private static final String LAST_APP_CRASH_FLAG = "lastAppCrashFlag";
    /**
     * Joins the app name and the action name in SDK counter keys, for example "AppA||create_note".
     * extractSdkStat splits each key at the last occurrence of this separator, so an app name may
     * itself contain it.
     */
    public static final String SDK_STAT_SEPARATOR = "||"; 

    /**
     * Static, so it is shared by every instance; it lets only one SDK report thread run at a time.
     * sendSdkReport clears it under sdkLock, and doSendSdkReport sets it back in its finally block
     * whether or not the upload worked.
     */
    private static boolean sSdkReportAvailable = true;
    
    /**
     * One handle per preference file. The third-party file is cleared after a successful regular
     * report; the note-type file is changed only by the note-type methods; the persist file keeps
     * values across reports.
     */
    private SharedPreferences mThirdPartyPreferences = null;
    private SharedPreferences mPreference = null;
    private SharedPreferences mSdkPreferences = null;
    private SharedPreferences mNoteTypePreferences = null;
    private SharedPreferences mParamPersisPreferences = null;
    
    private YNoteApplication mYNote = null;
    /**
     * The most recently started report task. report(int), checkFirstLaunchReport and
     * firstStartReport all overwrite it, so stop() reaches only the last task started.
     */
    private ReportTask reporter = null;
    /**
     * Guards the batched counter updates in incKeys, the dump of the main file in ReportTask and
     * the report-time checks. sdkLock separately guards the SDK counter increments and the SDK
     * report flag, so the two kinds of stats do not block each other.
     */
    private Object lock = new Object();
    private Object sdkLock = new Object();
    /**
     * Channel string sent as "vendor". The constructor may lengthen it with manufacturer and
     * model, and that lengthened form is what every report and dump carries.
     */
    private String vendor = null;
    /**
     * Sent as "first_vendor"; falls back to vendor when the application has none stored.
     */
    private String firstInstallVendor = null;
    /**
     * Screen metrics read once by initScreenParameters in the constructor; they feed the dpi,
     * resolution and size parameters of every report.
     */
    private int mDensityDpi;
    private int mWidth;
    private int mHeight;
    /**
     * Construction time in milliseconds. It is separate from the persisted "StartTime" key, which
     * setStartTime writes and the first-launch and first-start tasks send.
     */
    private long startTime;

    /**
     * Built on first use by getOpLogger; every operation and crash forwarder below goes through
     * that getter, never through this field directly.
     */
    private OpLogRecorder oplogger = null;

    /**
     * Same value that getNoteType returns for a note with no stored type.
     */
    public final int UNCHANGED_NOTE_TYPE = -1;

    /**
     * Replaced wholesale by setScreenTouch; nothing in this class parses or checks the string.
     */
    private String mScreenTouch = "00000000";

    /**
     * True only when the native library loaded. The native methods at the end of the class throw
     * UnsatisfiedLinkError if the library is absent, so the vCode parameter is added only when
     * this flag is set.
     */
    private static boolean loadLibSuccess = false; 
    static {
        try {
            System.loadLibrary("ynote_lib");
            loadLibSuccess = true;
        } catch (UnsatisfiedLinkError e) {
            loadLibSuccess = false;
        }
    }
    
    /**
     * Creates the OpLogRecorder on first call, passing this recorder to it, and reuses it
     * afterwards.
     */
    public OpLogRecorder getOpLogger(){
        if(oplogger==null){
            oplogger = new OpLogRecorder(this);
        }
        return oplogger;
    }
    
    public void opLogPrint(String op){
        getOpLogger().logPrint(op);
    }
    
    public void crashLogPrint(String ex){
        getOpLogger().crashLogPrint(ex);
    }
    
    /**
     * Drops the note's stored type before forwarding the deletion, so a later getNoteType for this
     * id returns -1.
     */
    public void deleteNote(NoteMeta note){
        rmNoteType(note.getNoteId());
        getOpLogger().userDelNote(note);
    }
    
    /**
     * Stores the note's type, then bumps entryPosition, addType, AddNoteTimes and AddFileTimes in
     * one batched edit; incKeys skips null or empty names, so a null entryPosition only skips that
     * key. For addType "SendNoteToAddTimes" it then also bumps SendToAddTimes; for any other
     * addType, null included, it bumps AppAddTimes.
     */
    public void addNote(NoteMeta note, int noteType, String entryPosition, String addType){
        setNoteType(note.getNoteId(), noteType);
        incKeys(new String[]{entryPosition, addType, "AddNoteTimes", "AddFileTimes"});
        if (addType != null && addType.equals("SendNoteToAddTimes")) {
            if (addType.equals("SendNoteToAddTimes")){
                incKey("SendToAddTimes");
            }
        } else {
            incKey("AppAddTimes");
        }
        getOpLogger().userAddNote(note);
    }
    
    /**
     * Adds the given count, not 1, to AddCameraTimes; for example camera 3 on a stored 5 gives 8.
     * The photo and scan counters below work the same way.
     */
    public void addCameraTimes(int camera){
        incKeys(camera, new String[]{"AddCameraTimes"});
    }
    
    public void addPhotoTimes(int photo){
        incKeys(photo, new String[]{"AddPhotoTimes"});
    }
    
    public void addScanTimes(int ScanTimes){
        incKeys(ScanTimes, new String[]{"AddScanTimes"});
    }
    
    public void updateNote(NoteMeta note){
        getOpLogger().userUpdateNote(note);
    }
    
    /**
     * Forwards the new notebook to the operation log and bumps AddNotebookTimes; renaming below
     * follows the same pattern.
     */
    public void addNoteBook(NoteBook noteBook){
        getOpLogger().userAddNoteBook(noteBook);
        addNotebookTimes();
    }
    
    public void reNameNoteBook(NoteBook noteBook){
        getOpLogger().userReNameNoteBook(noteBook);
        addRenameNotebookTimes();
    }
    
    /**
     * Sync-side events are only forwarded to the operation log and change no counter here.
     */
    public void syncDelNote(NoteMeta note){
        getOpLogger().syncDelNote(note);
    }
    
    public void syncUpdateNote(NoteMeta note){
        getOpLogger().syncUpdateNote(note);
    }
    
    public void syncDelNoteBook(NoteBook notebook){
        getOpLogger().syncDelNoteBook(notebook);
    }
    
    public void syncUpdateNoteBook(NoteBook notebook){
        getOpLogger().syncUpdateNoteBook(notebook);
    }
    
    /**
     * Storage-layer note and notebook changes are likewise only forwarded to the operation log.
     */
    public void dataDeleteNote(NoteMeta note){
        getOpLogger().dataDelNote(note);
    }
    
    public void dataInsertOrUpdateNote(NoteMeta note){
        getOpLogger().dataInsertOrUpdateNote(note);
    }
    
    public void dataMoveNote(NoteMeta note){
        getOpLogger().dataMoveNote(note);
    }
    
    public void dataDeleteNoteBook(NoteBook notebook){
        getOpLogger().dataDelNoteBook(notebook);
    }
    
    public void dataInsertOrUpdateNoteBook(NoteBook notebook){
        getOpLogger().dataInsertOrUpdateNoteBook(notebook);
    }
    
    /**
     * Opens the five preference files, then resolves the vendor strings, then reads screen
     * metrics. The cast requires the application context; any other Context type throws
     * ClassCastException here.
     */
    public LogRecorder(Context context){
        startTime = System.currentTimeMillis();
        mYNote = (YNoteApplication) context;
        mPreference = context.getSharedPreferences(STAT_NAME, Context.MODE_PRIVATE);
        mSdkPreferences = context.getSharedPreferences(STAT_SDK_NAME, Context.MODE_PRIVATE);
        mNoteTypePreferences = context.getSharedPreferences(NOTE_TYPE, Context.MODE_PRIVATE);
        mParamPersisPreferences = context.getSharedPreferences(PARAM_PERSIST, Context.MODE_PRIVATE);
        mThirdPartyPreferences = context.getSharedPreferences(THRID_PARTY_NAME, Context.MODE_PRIVATE);
        vendor = mYNote.getVendor();
        firstInstallVendor = mYNote.getFirstInstallVendor();
        // firstInstallVendor is settled before vendor is rewritten below, so its fallback holds
        // the plain channel value, not the lengthened one.
        firstInstallVendor = TextUtils.isEmpty(firstInstallVendor) ? vendor : firstInstallVendor;
        // For this one vendor value the string is extended with device data: manufacturer M and
        // model X give "yz_M_X".
        if("yz".equals(vendor)) {
            vendor = "yz_" + Build.MANUFACTURER + "_" + getModel();
            L.i(this, "Update vendor to " + vendor);
        }
        initScreenParameters();
    }
    
    /**
     * Keyed by note id; a stored type stays until rmNoteType or clearNoteType removes it, and the
     * main report never reads this file.
     */
    public void setNoteType(String noteId, int noteType){
        mNoteTypePreferences.edit().putInt(noteId, noteType).apply();
    }

    public void clearNoteType() {
        mNoteTypePreferences.edit().clear().apply();
    }
    public int getNoteType(String noteId){
        return mNoteTypePreferences.getInt(noteId, -1);
    }
    
    public void rmNoteType(String noteId){
        // Removes only when the stored type is 0 or more; an entry holding a negative value is
        // left in place.
        if (getNoteType(noteId) > -1) {
            mNoteTypePreferences.edit().remove(noteId).apply();
        }
    }
    
    /**
     * Reads the default display's DisplayMetrics once. Later rotation or display changes are not
     * picked up unless this is called again.
     */
    public void initScreenParameters(){
        WindowManager wm = (WindowManager) mYNote.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        mWidth = metrics.widthPixels;
        mHeight = metrics.heightPixels;
        mDensityDpi = metrics.densityDpi;
    }
    
    /**
     * Kept in the main statistics file, so it travels with the next regular report and
     * initPreference wipes it. getError returns "no" when nothing is stored.
     */
    public void setError(String errorInfo){
        mPreference.edit().putString("error", errorInfo).apply();
    }
    
    public String getError(){
        return mPreference.getString("error", "no");
    }
    
    /**
     * Sends only after some report has already stamped last_report_time and more than
     * REPORT_INTERVAL has passed. Example: last stamp at T and a call at T plus 25 hours triggers
     * report(); a call at T plus 23 hours does nothing. Before any stamp exists this never
     * reports.
     */
    public void reportIfNecessary(){
        if (isEverReport() && System.currentTimeMillis() - getLastReportTime() > REPORT_INTERVAL){
            report();
        }
    }
    
    /**
     * Runs only with a full license; any exception from the upload is caught and printed, so
     * callers never see it.
     */
    public void operationReport(){
        if(mYNote.isFullLicense()){
            try {
                getOpLogger().opReport();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Uploads only when addCrashTimes has counted crashes not yet reported and the license is
     * full; async is passed straight to the operation log.
     */
    public void crashReport(boolean async){
        if(getNotReportCrashTimes()>0 && mYNote.isFullLicense()){
            getOpLogger().crashReport(async);
        }
    }
    
    /**
     * Static lock and flag shared by all instances. The flag is cleared when a task starts and set
     * again only in ReportTask.onSucceed or onFailed.
     */
    private static Object reportLock = new Object();
    private static boolean reportAvaiable = true;
    
    /**
     * Writes LoginStatus into the main file first, so the task's dump of that file carries it. A
     * call made while a report is in flight is dropped, not queued.
     */
    public void report(int loginStatus){
        synchronized (reportLock) {
            if (reportAvaiable){
                reportAvaiable = false;
                mPreference.edit().putInt("LoginStatus", loginStatus).apply();
                reporter = new ReportTask();
                reporter.execute();
            }
        }
    }
    
    /**
     * Once a first-launch task starts, the flag is set back only on failure, so after a success no
     * second first-launch report runs in this process.
     */
    private static Object firstLaunchReportLock = new Object();
    private static boolean firstLauchReportAvaiable = true;
    
    /**
     * Runs only while no report time has ever been stored, that is before any first-launch or
     * regular report has succeeded.
     */
    public void checkFirstLaunchReport(){
        synchronized (firstLaunchReportLock) {
            if (!isEverReport() && firstLauchReportAvaiable){
                firstLauchReportAvaiable = false;
                reporter = new FirstLauchReportTask();
                reporter.execute();
            }
        }
    }
    
    private static Object firstStartReportLock = new Object();
    private static boolean firstStartReportAvaiable = true;
    
    /**
     * If a report time already exists, the application is only marked as first-start reported and
     * nothing is sent. Otherwise a single first-start task is started; its flag reopens only on
     * failure.
     */
    public void firstStartReport() {
        synchronized (firstStartReportLock) {
            if (!isEverReport()) {
                if (firstStartReportAvaiable) {
                    firstStartReportAvaiable = false;
                    reporter = new FirstStartReportTask();
                    reporter.execute();
                }
            } else {
                mYNote.setFirstStartReported();
            }
        }
    }
    
    /**
     * Reads the application through getInstance rather than the field. When logged in it sends
     * status 1 and sets PressLoginOnFirstPageTimes to -1 before sending; otherwise it sends status
     * 0.
     */
    public void report(){
        YNoteApplication mYNote = YNoteApplication.getInstance();
        int loginStatus = LOGIN_STATUS_UNLOGIN;
        if(mYNote.isLogin()) {
            loginStatus = LOGIN_STATUS_LOGIN;
            setPressLoginOnFirstPageTimes(-1);
        }
        report(loginStatus);
    }
    
    /**
     * Passes true to the last task stored in reporter; a task replaced earlier is not reached.
     */
    public void stop(){
        if (reporter != null){
            reporter.stop(true);
        }
    }
    
    public String getKeyFrom(){
        return mYNote.getKeyFrom();
    }
    
    /**
     * True once any stamp exists. initPreference clears this key too, but ReportTask.onSucceed
     * writes it again right after, so a successful regular report keeps it true.
     */
    public boolean isEverReport(){
        synchronized( lock){
            return mPreference.getLong("last_report_time", 0) > 0;
        }
    }

    
    public void addGetAttachTimes(){
        incKey("GetAttachTimes");
    }
    
    public void addNotebookTimes(){
        incKey("AddNotebookTimes");
    }
    
    public void addRenameNotebookTimes(){
        incKey("RenameNotebookTimes");
    }
    
    public void addDeleteNotebookTimes(){
        incKey("DeleteNotebookTimes");
    }
    
    /**
     * Returns "1" when unset. addStatusParameter overwrites this key with "-1" each time it runs.
     */
    public String getDefaultAlbumStatus(){
        return mPreference.getString("DefaultAlbumStatus", "1");
    }
    
    public void setDefaultAlbumStatus(boolean isOpen) {
        if (isOpen){
            mPreference.edit().putString("DefaultAlbumStatus", "1").apply();
        } else {
            mPreference.edit().putString("DefaultAlbumStatus", "0").apply();
        }
    }
    
    public void addSyncTimes(){
        incKey("NoteSycTimes");
    }
    
    public int getSyncTimes(){
        return mPreference.getInt("NoteSycTimes", 0);
    }
    
    public void addSycSucTimes(){
        incKey("NoteSycSucTimes");
    }
    
    public void addPullDownSyncTimes(){
        incKey("PullDownSyncTimes");
    }
    
    public void addStopSyncTimes(){
        incKey("StopSyncTimes");
    }
    
    /**
     * Whole percentage of successful syncs, rounded down; -1 when no sync has been counted.
     * Example: 7 successes over 9 syncs gives 100.0 * 7 / 9 = 77.7, cast to 77.
     */
    public int getSycSucPer(){
        int t = mPreference.getInt("NoteSycTimes", 0);
        int ret = -1;
        if (t > 0){
            ret = (int)(100.0 * mPreference.getInt("NoteSycSucTimes", 0) / t);
        }
        return ret;
    }
    
    public void addNpsSubmitTimes(){
        incKey("NpsSubmitTimes");
    }
    
    public void addCheckUpdateTimes(){
        incKey("CheckUpdateTimes");
    }
    
    public void addAppListTimes(){
        incKey("AppListTimes");
    }
    
    public void addAppClickTimes(){
        incKey("AppClickTimes");
    }
    
    /**
     * Mode 1 stores "FineNWrite" under "machine"; every other mode stores "BadNWrite".
     */
    public void setHandWriteMode(int mode){
        if (mode == 1){
            mPreference.edit().putString("machine", "FineNWrite").apply();
        } else {
            mPreference.edit().putString("machine", "BadNWrite").apply();
        }
    }
    
    /**
     * Maps the application's login mode to the LoginResult name constant; any mode not listed,
     * including logged out, gives "none".
     */
    public String getLoginMode(){
        String ret = null;
        switch (mYNote.getLoginMode()) {
        case LoginResult.MODE_URS:
            ret = LoginResult.NETEASE;
            break;
        case LoginResult.MODE_SINA:
            ret = LoginResult.SINA;
            break;
        case LoginResult.MODE_QQ_CQQ:
            ret = LoginResult.QQ;
            break;
        case LoginResult.MODE_QQ_WEIBO:
            ret = LoginResult.QQ_WEIBO;
            break;
        case LoginResult.MODE_HUAWEI:
            ret = LoginResult.HUAWEI;
            break;
        case LoginResult.MODE_WX:
            ret = LoginResult.WX;
            break;
        case LoginResult.MODE_ENTERPRISE_EMAIL:
            ret = LoginResult.ENTERPRISE_EMIAL;
            break;
        default:
            ret = "none";
        }
       
        return ret;
    }
    
    /**
     * "wifi" when Wi-Fi is available; otherwise the active network's subtype name, or "unknown"
     * when there is no active network or no subtype.
     */
    public String getNetCondition(){
        String ret = "";
        if (mYNote.isWifiAvailable()){
            ret = "wifi";
        } else {
            NetworkInfo ni = mYNote.getActiveNetworkInfo();
            if (ni == null ||  ni.getSubtypeName() == null) {
                ret = "unknown";
            } else {
                ret = ni.getSubtypeName();
            }
        }
        return ret;
    }
    
    /**
     * Same cases as getNetCondition but reports the network's extra info, which is typically the
     * APN name on mobile.
     */
    public String getAPNName(){
        String ret = "";
        if (mYNote.isWifiAvailable()){
            ret = "wifi";
        } else {
            NetworkInfo ni = mYNote.getActiveNetworkInfo();
            if (ni == null || ni.getExtraInfo() == null) {
                ret = "unknown";
            } else {
                ret = ni.getExtraInfo();
            }
        }
        return ret;
    }
    
    public void addIconSyncTimes(){
        incKey("IconSyncTimes");
    }

    /**
     * Both crash counters rise together in one batched edit. resetNotReportCrashTimes zeroes only
     * the second, so CrashTimes keeps counting until initPreference resets it.
     */
    public void addCrashTimes(){
        incKeys("CrashTimes", "NotReportCrashTimes");
    }
    
    public int getCrashTimes(){
        return mPreference.getInt("CrashTimes", 0);
    }
    
    public int getNotReportCrashTimes(){
        return mPreference.getInt("NotReportCrashTimes", 0);
    }
    
    public void resetNotReportCrashTimes(){
        mPreference.edit().putInt("NotReportCrashTimes", 0).apply();
    }
    
    public void addUpdateReminderAtLaunch(){
        incKey("UpdateReminderAtLaunch");
    }
    
    public void addPressUpdateAtLaunch(){
        incKey("PressUpdateAtLaunch");
    }
    
    public void addNeverRemindAtLaunch(){
        incKey("NeverRemindAtLaunch");
    }
    
    public void addUpdateReminderAtQuit(){
        incKey("UpdateReminderAtQuit");
    }
    
    public void addPressUpdateAtQuit(){
        incKey("PressUpdateAtQuit");
    }
    
    public void addNeverRemindAtQuit(){
        incKey("NeverRemindAtQuit");
    }
    
    /**
     * The offline counts live in the persist file, which initPreference does not clear, so they
     * are sent unchanged in every report until set again.
     */
    public void setOfflineNoteBookNum(int num){
        mParamPersisPreferences.edit().putInt("OfflineNum", num).apply();
    }
    
    public int getOfflineNoteBookNum(){
        return mParamPersisPreferences.getInt("OfflineNum", 0);
    }
    
    public void setOfflineNoteBookSuccessNum(int num){
        mParamPersisPreferences.edit().putInt("OfflineSuccessNum", num).apply();
    }
    
    /**
     * Returns -1 when never set, which getOfflineNoteBookSuccessPer treats as no data.
     */
    public int getOfflineNoteBookSuccessNum(){
        return mParamPersisPreferences.getInt("OfflineSuccessNum", -1);
    }
    
    /**
     * Integer percentage rounded down. Example: 8 notebooks with 6 successes gives 6 * 100 / 8 =
     * 75. Gives -1 when the total is 0 or the success count was never set.
     */
    public int getOfflineNoteBookSuccessPer(){
        int t = getOfflineNoteBookNum();
        int ret = -1;
        if(t>0){
            int n = getOfflineNoteBookSuccessNum();
            if(n>=0){
                ret = n * 100 / t;
            }
        }
        return ret;
    }
    
    public void addStartfromWeChatTimes(){
        incKey("StartfromWeChatTimes");
    }
    
    /**
     * Adds i rather than 1; the multi-photo counter below works the same way.
     */
    public void addSinglePhotoTimes(int i){
        incKey("SinglePhotoTimes", i);
    }
    
    public void addMultiPhotoTimes(int i){
        incKey("MultiPhotoTimes", i);
    }
    
    /**
     * Persist-file value: report() and a logged-in successful report set it to -1, a logged-out
     * successful report sets it to 0.
     */
    public int getPressLoginOnFirstPageTimes(){
        return mParamPersisPreferences.getInt("PressLoginOnFirstPageTimes", 0);
    }
    
    public void setPressLoginOnFirstPageTimes(int i){
        mParamPersisPreferences.edit().putInt("PressLoginOnFirstPageTimes", i).apply();
    }
    
    public void addRecordTimes(){
        incKey("RecordTimes");
    }
    
    public int getRecordTimes(){
        return mPreference.getInt("RecordTimes", 0);
    }
    
    /**
     * Adds seconds to a long total with a plain read and write, outside lock.
     */
    public void addTotalRecordTime(long secs){
        mPreference.edit().putLong("TotalRecordTime", mPreference.getLong("TotalRecordTime", 0) + secs).apply();
    }
    
    public long getTotalRecordTime(){
        return mPreference.getLong("TotalRecordTime", 0);
    }
    
    /**
     * Average seconds per recording using integer division; 0 when none were recorded. Example:
     * 125 seconds over 4 recordings gives 31.
     */
    public long getAvgRecordTime(){
        long ret = 0;
        int t = getRecordTimes();
        if(t>0){
            ret = getTotalRecordTime() / t;
        }
        return ret;
    }
    
    public void addStartUpTimes(){
        incKey("StartUpTimes");
    }
    
    public void addActivityTime(long secs){
        mPreference.edit().putLong("ActivityTime", mPreference.getLong("ActivityTime", 0) + secs).apply();
    }
    
    public int getUseNewEditorTimes(){
        return mPreference.getInt("UseNewEditorTimes", 0);
    }
    
    public int getUseOldEditorTimes(){
        return mPreference.getInt("UseOldEditorTimes", 0);
    }
    
    /**
     * Percentage of editor uses that went to the new editor, rounded down; -1 when both counts are
     * 0. Example: 3 old and 1 new gives 1 * 100 / 4 = 25.
     */
    public int getUseNewEditorPer(){
        int ret = -1;
        int t1 = getUseOldEditorTimes();
        int t2 = getUseNewEditorTimes();
        int t = t1+t2;
        if(t!=0){
            ret = t2 * 100 / t;
        }
        return ret;
    }
    
    public void addTodoListTimes(){
        incKey("AddTodoListTimes");
    }
    
    public void addTodoAtListTimes(int todoNum){
        incKeys(todoNum, new String[]{"AddTodoAtListTimes"});
    }
    
    public void addTodoTimes(){
        incKey("AddTodoTimes");
    }
    
    public void addEnterTodoListAtEditorTimes(){
        incKey("EnterTodoListAtEditorTimes");
    }
    
    public void addEditTodoListTimes(){
        incKey("EditTodoListTimes");
    }
    
    public void addDeleteTodoTimes(){
        addEditTodoListTimes();
        incKey("DeleteTodoTimes");
    }
    
    public void addEditTodoTimes(){
        addEditTodoListTimes();
        incKey("EditTodoTimes");
    }
    
    public void addWebClipNoteTimes(){
        incKey("WebClipNoteTimes");
    }

    public void addDeletePhotoTimes(){
        incKey("DeletePhotoTimes");
    }
    
    public void addSendToHomepageTimes(){
        incKey("SendToHomepageTimes");
    }

    public void addShareClearTimes(){
        incKey("ShareClearTimes");
    }
    
    public void addViewWeiboPicTimes(){
        incKey("ViewWeiboPicTimes");
    }
    
    public void addWeiboShareSuccessTimes(){
        incKey("WeiboShareSuccessTimes");
    }
    
    public void addEditTodoFromViewTimes(){
        incKey("EditTodoFromViewTimes");
    }
    
    public void addPressFollowWeiboTimes(){
        incKey("PressFollowWeiboTimes");
    }
    
    public void addViewNoteFromHomepageTimes(){
        incKey("ViewNoteFromHomepageTimes");
    }
    
    public void addLoginGuideTimes(){
        incKey("LoginGuideTimes");
    }
    
    public void addPressLoginFromGuideTimes(){
        incKey("PressLoginFromGuideTimes");
    }

    public void addAddTagThroughNoteTimes(){
        incKey("AddTagThroughNoteTimes");
    }
    
    public void addAddTagThroughListTimes(){
        incKey("AddTagThroughListTimes");
    }

    public void addStatusBarAddNoteTimes(){
        incKey("StatusBarAddNoteTimes");
    }

    public void addStatusBarLaunchNoteTimes(){
        incKey("StatusBarLaunchNoteTimes");
    }

    public void addStatusBarSettingTimes(){
        incKey("StatusBarSettingTimes");
    }
    
    public void addReceiveNoteMessageTimes() {
        incKey("ReceiveNoteMessageTimes");
    }
    
    public void addEnterNoteMessageTimes() {
        incKey("EnterNoteMessageTimes");
    }
    
    public void addReceivePushTimes() {
        incKey("ReceivePushTimes");
    }
    
    public void addViewPushTimes() {
        incKey("ViewPushTimes");
    }
    
    public void addRemoteLogoutTimes() {
        incKey("RemoteLogoutTimes");
    }
    
    public void addRemoteDeleteTimes() {
        incKey("RemoteDeleteTimes");
    }
    
    public void addSwitchAccountTimes() {
        incKey("SwitchAccountTimes");
    }
    
    public void addExpansionPageTimes() {
        incKey("ExpansionPageTimes");
    }
    
    public void addExpansionPayTimes() {
        incKey("ExpansionPayTimes");
    }
    
    public void addMonthPackTimes() {
        incKey("MonthPackTimes");
    }
    
    public void addYearPackTimes() {
        incKey("YearPackTimes");
    }

    /**
     * Keeps a semicolon-separated list of notebook ids and adds an id only if it is not already
     * there. Example: stored "a;b" plus "c" gives "a;b;c"; adding "b" again changes nothing. The
     * first id is stored through String.valueOf, so a null id is stored as "null".
     */
    public void addNotificationCenterOpen(String noteBookId) {
        String oldValue = mPreference.getString("NotificationCenterOpen", "");
        if (!TextUtils.isEmpty(oldValue)) {
            String[] noteBookIds = oldValue.split(";");
            for (int i = 0; i < noteBookIds.length; i++) {
                if(noteBookIds[i].equals(noteBookId)) return;
            }
            mPreference.edit().putString("NotificationCenterOpen", oldValue += ";" + noteBookId).apply();
        } else {
            mPreference.edit().putString("NotificationCenterOpen", String.valueOf(noteBookId)).apply();
        }
    }

    /**
     * Bumps any key named by the caller; a null name is ignored.
     */
    public void addTime(String typeTime) {
        if (typeTime != null) {
            mPreference.edit().putInt(typeTime, mPreference.getInt(typeTime, 0) + 1).apply();
        }
    }

    public void addViewAccountTimes() {
        L.d(this, "update view account times");
        incKey("ViewAccountTimes");
    }

    public void addChangeHeadPicTimes() {
        L.d(this, "update change head picture times");
        incKey("ChangeHeadPicTimes");
    }

    public void addChangeNickNameTimes() {
        L.d(this, "update change nick name times");
        incKey("ChangeNickNameTimes");
    }

    public void addChangeGenderTimes() {
        L.d(this, "update change gender times");
        incKey("ChangeGenderTimes");
    }

    public void addChangeDistrictTimes() {
        L.d(this, "update change district times");
        incKey("ChangeDistrictTimes");
    }

    public void addChangeIntroductionTimes() {
        L.d(this, "update change introduction times");
        incKey("ChangeIntroductionTimes");
    }

    public void addLogoutTimes() {
        L.d(this, "update logout times");
        incKey("LogoutTimes");
    }

    public void addClickPrivacyOptionsTimes() {
        L.d(this, "update click privacy options times");
        incKey("ClickPrivacyOptionsTimes");
    }

    public void addClickNoteOptionsTimes() {
        L.d(this, "update click note option times");
        incKey("ClickNoteOptionsTimes");
    }

    public void addClickAboutYNoteTimes() {
        L.d(this, "update click about ynote times");
        incKey("ClickAboutYNoteTimes");
    }

    /**
     * Boolean switches are stored as int 1 or 0 so they go out as numbers with the report;
     * initPreference resets them to 0.
     */
    public void setTagStatus(boolean status) {
        L.d(this, "update tag status");
        mPreference.edit().putInt("TagStatus", (status ? 1 : 0)).apply();
    }

    public void setAttachCenterStatus(boolean status) {
        L.d(this, "update attach center status");
        mPreference.edit().putInt("AttachCenterStatus", (status ? 1 : 0)).apply();
    }

    public void setTodoListStatus(boolean status) {
        L.d(this, "update todo list status");
        mPreference.edit().putInt("TodoListStatus", (status ? 1 : 0)).apply();
    }

    public void addNosUploadTimes() {
        L.d(this, "addNosUploadTimes");
        incKey("uploadtimes_nos");
    }
    
    public void addNosUploadSuccTimes() {
        L.d(this, "addNosUploadSuccTimes");
        incKey("successtimes_nos");
    }

    public void addBannerAdCloseTimes() {
        incKey("banner_ad_close_times");
    }

    public void addScanEditTimes() {
        L.d(this, "addScanEditTimes");
        incKey("ScanEditTimes");
    }
    
    public void addScanRotateTimes() {
        L.d(this, "addScanRotateTimes");
        incKey("ScanRotateTimes");
    }
    
    public void addScanCorrectTimes() {
        L.d(this, "addScanCorrectTimes");
        incKey("ScanCorrectTimes");
    }

    public void addViewLatestTimes() {
        incKey("ViewLatestTimes");
    }
    
    public void addViewTotalTimes() {
        incKey("ViewTotalTimes");
    }
    
    public void addViewAllFileTimes() {
        incKey("ViewAllFileTimes");
    }
    
    /**
     * Each view of a note also counts toward ViewAllFileTimes.
     */
    public void addViewNoteTimes() {
        incKey("ViewNoteTimes");
        addViewAllFileTimes();
    }
    
    public void addLatestViewNoteTimes() {
        incKey("LatestViewNoteTimes");
    }
    
    public void addTotalViewNoteTimes() {
        incKey("TotalViewNoteTimes");
    }
    
    /**
     * A file view raises ViewFileTimes and ViewFileAndPicTimes in one batch and then
     * ViewAllFileTimes in a separate edit; picture views below do the same with ViewPicTimes.
     */
    public void addViewFileTimes() {
        incKeys(new String[] {"ViewFileTimes", "ViewFileAndPicTimes"});
        addViewAllFileTimes();
    }

    public void addViewPicTimes() {
        incKeys(new String[]{"ViewPicTimes", "ViewFileAndPicTimes"});
        addViewAllFileTimes();
    }
    
    public void addViewNotePicTimes() {
        incKey("ViewNotePicTimes");
    }
    
    public void addLatestTextNoteTimes() {
        incKey("LatestTextNoteTimes");
    }
    
    public void addTotalTextNoteTimes() {
        incKey("TotalTextNoteTimes");
    }

   public void addUndoTimes() {
        incKey("UndoTimes");
    }

   public void addRedoTimes() {
        incKey("RedoTimes");
    }

   public void addDisOrderListTimes() {
        incKey("DisOrderListTimes");
    }

   public void addOrderListTimes() {
        incKey("OrderListTimes");
    }

   public void addLeftIndentTimes() {
        incKey("LeftIndentTimes");
    }

   public void addRightIndentTimes() {
        incKey("RightIndentTimes");
    }

   public void addBoldTimes() {
        incKey("BoldTimes");
    }

   public void addItalicsTimes() {
        incKey("ItalicsTimes");
    }

   public void addUnderlineTimes() {
        incKey("UnderlineTimes");
    }

   public void addStrikeoutTimes() {
        incKey("StrikeoutTimes");
    }

   public void addHightLightTimes() {
        incKey("HightLightTimes");
    }

   public void addLeftAlignedTimes() {
        incKey("LeftAlignedTimes");
    }

   public void addRightAlignedTimes() {
        incKey("RightAlignedTimes");
    }

   public void addCenterAlignedTimes() {
        incKey("CenterAlignedTimes");
    }

   public void addChangeSizeTimes() {
        incKey("ChangeSizeTimes");
    }

   public void addChangeColorTimes() {
        incKey("ChangeColorTimes");
    }
    
    /**
     * Counts one note created through the SDK by the named app, kept in the SDK file rather than
     * the main one.
     */
    public void sdkSaveCreateNoteTime(String appName) {
        sdkInc(appName, "create_note");
    }
    
    /**
     * Builds the key as app name, separator and action, for example "AppA||create_note", and adds
     * 1 under sdkLock so two threads cannot both read the same old count.
     */
    private void sdkInc(String appName, String methodName) {
        synchronized (sdkLock) {
            final String key = appName + SDK_STAT_SEPARATOR + methodName;
            int times = mSdkPreferences.getInt(key, 0);
            mSdkPreferences.edit().putInt(key, ++times).apply();
        }
    }
    
    /**
     * Groups the SDK counters by app for upload. Keys without the separator, or with it at
     * position 0, are skipped, which keeps the "last_report_time" entry of this file out of the
     * result. Counts of 0 or less are dropped. Example: "A||create_note"=3 and "A||share"=1 give
     * one entry for "A" with both actions.
     */
    private ArrayList<SdkStatData> extractSdkStat() {
        HashMap<String, SdkStatData> statMap = new HashMap<String, SdkStatData>();
        if (mSdkPreferences != null) {
            Map<String, ?> map = mSdkPreferences.getAll();
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                String key = entry.getKey();
                if (key != null) {
                    int index = key.lastIndexOf(SDK_STAT_SEPARATOR);
                    // lastIndexOf puts everything before the final separator into the app name, so
                    // "X||Y||create_note" gives app "X||Y" and action "create_note".
                    if (index > 0) {
                        String appName = key.substring(0, index);
                        String methodName = key.substring(appName.length() + SDK_STAT_SEPARATOR.length());
                        Object value = entry.getValue();
                        // Only sdkInc writes separator keys, always as ints, so the cast holds for
                        // every key that reaches here.
                        int methodTime = value == null ? 0 : (Integer) value;
                        if (methodTime > 0) {
                            SdkStatData data;
                            if (statMap.containsKey(appName)) {
                                data = statMap.get(appName);
                            } else {
                                data = new SdkStatData(appName);
                                statMap.put(appName, data);
                            }
                            data.addAction(methodName, methodTime);
                        }
                    }
                }
            }
        }
        ArrayList<SdkStatData> list = new ArrayList<SdkStatData>();
        for (SdkStatData data : statMap.values()) {
            list.add(data);
        }
        return list;
    }

    /**
     * Stores the value only when it is later than the stored one. Example: stored 1000 and a call
     * with 900 leaves 1000.
     */
    public void setStartTime(long startTime){
        if(startTime > getStartTime()){
            mPreference.edit().putLong("StartTime", startTime).apply();
        }
    }
    
    private long getStartTime(){
        return  mPreference.getLong("StartTime", 0);
    }
    
    private int getShowNeteasenewsBundleTimes() {
        return mPreference.getInt("ShowNeteasenewsBundleTimes", 0);
    }
    
    private int getNeteasenewsBundleTimes() {
        return mPreference.getInt("NeteasenewsBundleTimes", 0);
    }
    
    /**
     * Regular report posted as a form to the "ilogrpt"/"put" API. The first-launch and first-start
     * tasks subclass it and reuse this constructor, so they post to the same address.
     */
    private class ReportTask extends FormPostHttpRequest<Boolean> implements Consts.APIS{

        public ReportTask() {
            super(NetworkUtils.getYNoteMAPI("ilogrpt", "put", null));
        }
        
        /**
         * Order of parameters: status values, general device values, then every entry of the main
         * and third-party files read under lock, then StatDuration. addStatusParameter writes
         * DefaultAlbumStatus "-1" before the dump, and apply updates memory at once, so the dump
         * sends "-1". Keys with null values are sent as "0".
         */
        @Override
        protected List<NameValuePair> getExtraParams() {
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            addStatusParameter(list);
            addGeneralParameter(list);
            synchronized (lock) {
                Map<String, ?> map = mPreference.getAll();
                L.d(LogRecorder.this, "Total parameter size is " + map.size());
                for (Map.Entry<String, ?> entry : map.entrySet()) {
                    if (entry.getKey() != null)
                        if (entry.getValue() != null) {
                            list.add(new BasicNameValuePair(entry.getKey(), entry.getValue().toString()));
                        } else {
                            list.add(new BasicNameValuePair(entry.getKey(), "0"));
                        }
                }

                Map<String, ?> thirdPartyMap = mThirdPartyPreferences.getAll();
                L.d(LogRecorder.this, "Total parameter size is " + thirdPartyMap.size());
                for (Map.Entry<String, ?> entry: thirdPartyMap.entrySet()) {
                    if (entry.getKey() != null)
                                if (entry.getValue() != null) {
                                    list.add(new BasicNameValuePair(entry.getKey(), entry.getValue().toString()));
                                } else {
                                    list.add(new BasicNameValuePair(entry.getKey(), "0"));
                                }
                }
            }
            // Whole hours since the last stamp, or 0 when none exists. Example: 30.5 hours gives
            // 109,800,000 / 3,600,000 = 30.
            if (getLastReportTime()==0){
                list.add(new BasicNameValuePair("StatDuration", "0"));
            } else {
                list.add(new BasicNameValuePair("StatDuration", Long.toString((System.currentTimeMillis() - getLastReportTime()) / (60*60* 1000))));
            }
            return list;
        }
        
        @Override
        protected Boolean handleResponse(String response) throws Exception {
            L.d(LogRecorder.this, "Got reponse for log report." + response);
            return true;
        }
        
        @Override
        protected void onSucceed(Boolean result) {
        	initPreference();
            clearThirdPartyPreferences();
            L.d(LogRecorder.this, "Succeed");
            updateReportTime();
            if(mYNote.isLogin()) {
                setPressLoginOnFirstPageTimes(-1);
            } else {
                setPressLoginOnFirstPageTimes(0);
            }
            reportAvaiable = true;
        }
        @Override
        protected void onFailed(Exception exception) {
            reportAvaiable = true;
            L.e(this, "Exception ReportTask.onFailed", exception);
        }
    }
    
    /**
     * Sends start time, login code 2, two bundle counters and the general device values, but no
     * status values and no dump of the main file.
     */
    private class FirstLauchReportTask extends ReportTask{
        @Override
        protected List<NameValuePair> getExtraParams() {
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair("StartTime", "" + getStartTime()));
            list.add(new BasicNameValuePair("LoginStatus", "" + LOGIN_STATUS_FIRSTLAUNCH));
            list.add(new BasicNameValuePair("ShowNeteasenewsBundleTimes", "" + getShowNeteasenewsBundleTimes()));
            list.add(new BasicNameValuePair("NeteasenewsBundleTimes", "" + getNeteasenewsBundleTimes()));
            addGeneralParameter(list);
            if (loadLibSuccess) {
                list.add(new BasicNameValuePair("vCode", getVerifcationCode()));
            }
            return list;
        }
        
        @Override
        protected void onSucceed(Boolean result) {
        	initPreference();
            L.d(this, "Succeed");
            updateReportTime();
        }
        
        @Override
        protected void onFailed(Exception exception) {
            firstLauchReportAvaiable = true;
        }
    }

    /**
     * Same parameters as the first-launch task but with login code 4.
     */
    private class FirstStartReportTask extends ReportTask{
        @Override
        protected List<NameValuePair> getExtraParams() {
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair("StartTime", "" + getStartTime()));
            list.add(new BasicNameValuePair("LoginStatus", "" + LOGIN_STATUS_FIRST_START));
            list.add(new BasicNameValuePair("ShowNeteasenewsBundleTimes", "" + getShowNeteasenewsBundleTimes()));
            list.add(new BasicNameValuePair("NeteasenewsBundleTimes", "" + getNeteasenewsBundleTimes()));
            addGeneralParameter(list);
            if (loadLibSuccess) {
                list.add(new BasicNameValuePair("vCode", getVerifcationCode()));
            }
            return list;
        }

        @Override
        protected void onSucceed(Boolean result) {
            mYNote.setFirstStartReported();
        }

        @Override
        protected void onFailed(Exception exception) {
            firstStartReportAvaiable = true;
        }
    }

    /**
     * Parallel lists of action names and counts for one app; index i in one list matches index i
     * in the other, so addAction must append to both.
     */
    private class SdkStatData{
        public String appName;
        public ArrayList<String> methodNames = new ArrayList<String>();
        public ArrayList<Integer> methodTimes = new ArrayList<Integer>();
        
        public SdkStatData(String appName) {
            this.appName = appName;
        }
    
        public void addAction(String methodName, int methodTime) {
            methodNames.add(methodName);
            methodTimes.add(methodTime);
        }
        
        /**
         * Joins pairs as name:count separated by ";". Example: actions [create_note, share] with
         * counts [3, 1] give "create_note:3;share:1". With no actions the result is the empty
         * string.
         */
        public String toActionString() {
            String actionString = null;
            if (methodNames != null && methodTimes != null) {
                StringBuilder sb = new StringBuilder();
                final String SEPARATOR_1 = ":";
                final String SEPARATOR_2 = ";";
                for (int i = 0; i < methodNames.size() - 1; i++) {
                    sb.append(methodNames.get(i));
                    sb.append(SEPARATOR_1);
                    sb.append(methodTimes.get(i));
                    sb.append(SEPARATOR_2);
                }
                final int lastItemIndex = methodNames.size() - 1;
                if (lastItemIndex >= 0) {
                    sb.append(methodNames.get(lastItemIndex));
                    sb.append(SEPARATOR_1);
                    sb.append(methodTimes.get(lastItemIndex));
                }
                actionString = sb.toString();
            }
            return actionString;
        }
    }
    
    /**
     * Posts the given key-value array to the "ilogrpt"/"third-party" API; it keeps the base
     * class's response handling.
     */
    private class SdkReportTask extends FormPostHttpRequest<Boolean> implements Consts.APIS {
        public SdkReportTask(Object[] params) {
            super(NetworkUtils.getYNoteMAPI("ilogrpt", "third-party", null), params);
        }
    }
    
    /**
     * "sdcard" when the package is flagged as installed on external storage, otherwise "memory"; a
     * lookup failure is printed and also reported as "memory".
     */
    public String getInstallLocation() {
        String ret = "";
        PackageManager manager = mYNote.getPackageManager();
        try {
            ApplicationInfo info = manager.getApplicationInfo(mYNote.getPackageName(), 0);
            if ((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                ret = "sdcard";
            } else {
                ret = "memory";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            ret = "memory";
        }
        return ret;
    }
    
    /**
     * Adds 1. These single-key helpers read and write without lock, unlike incKeys.
     */
    private void incKey(String key){
        incKey(key, 1);
    }

    /**
     * An empty or null key is ignored; otherwise the int stored under key rises by value, starting
     * from 0.
     */
    private void incKey(String key, int value) {
        if (!TextUtils.isEmpty(key)) {
            mPreference.edit().putInt(key, mPreference.getInt(key, 0) + value).apply();
        }
    }

    /**
     * Long variant for counters kept as longs; it must not be used on a key stored as an int,
     * since getLong would then fail on the stored type.
     */
    private void incKey(String key, long value) {
        if (!TextUtils.isEmpty(key)) {
            mPreference.edit().putLong(key, mPreference.getLong(key, 0) + value).apply();
        }
    }

    /**
     * Builds a readable dump joined with "<br/>": status values first, then device values, then
     * every main-file entry. Building the status values also writes DefaultAlbumStatus "-1" and
     * getIMEI caches its id, so calling this changes the main file.
     */
    public String dumpStatistics() {
        StringBuilder sb = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        addStatusParameter(params);
        for (NameValuePair param : params) {
            dumpKeyValue(sb, param.getName(), param.getValue());
        }
        dumpKeyValue(sb, "imei", getIMEI());
        dumpKeyValue(sb, "mid", getMid());
        dumpKeyValue(sb, "net", getNetCondition());
        dumpKeyValue(sb, "apn", getAPNName());
        dumpKeyValue(sb, "login", getLoginMode());
        dumpKeyValue(sb, "level", DeviceInfoUtils.getDeviceLevel());
        dumpKeyValue(sb, "location", getInstallLocation());
        dumpKeyValue(sb, "phoneVersion", "android");
        dumpKeyValue(sb, "model", getModel());
        dumpKeyValue(sb, "vendor", vendor);
        dumpKeyValue(sb, "first_vendor", firstInstallVendor);
        dumpKeyValue(sb, "keyfrom", mYNote.getKeyFrom());
        dumpKeyValue(sb, "dpi", Integer.toString(mDensityDpi));
        dumpKeyValue(sb, "resolution", mWidth + "*" + mHeight);
        // Screen size in inches as pixels divided by dpi. Example: 1080 by 1920 pixels at 480 dpi
        // gives "2.25*4.0".
        dumpKeyValue(sb, "size", mWidth*1.0/mDensityDpi + "*" + mHeight*1.0/mDensityDpi);
        // add statistics data
        Map<String, ?> map = mPreference.getAll();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            dumpKeyValue(sb, entry.getKey(), entry.getValue().toString());
        }
        return sb.toString();
    }
    
    /**
     * Device values only, one key=value per line; it reads no counters and writes only the cached
     * id through getIMEI.
     */
    public String dumpDeviceCondition() {
        StringBuilder sb = new StringBuilder();
        dumpKeyValueLn(sb, "imei", getIMEI());
        dumpKeyValueLn(sb, "mid", getMid());
        dumpKeyValueLn(sb, "phoneVersion", "android");
        dumpKeyValueLn(sb, "model", getModel());
        dumpKeyValueLn(sb, "vendor", vendor);
        dumpKeyValueLn(sb, "first_vendor", firstInstallVendor);
        dumpKeyValueLn(sb, "keyfrom", mYNote.getKeyFrom());
        dumpKeyValueLn(sb, "dpi", Integer.toString(mDensityDpi));
        dumpKeyValueLn(sb, "resolution", mWidth + "*" + mHeight);
        dumpKeyValueLn(sb, "PassCodeStatus", mYNote.isPinlockEnable() ? "1" : "0");
        dumpKeyValueLn(sb, "AutoSyncStatus", mYNote.getAutoSyncPeriod() > 0 ? "1" : "0");
        dumpKeyValueLn(sb, "size", mWidth*1.0/mDensityDpi + "*" + mHeight*1.0/mDensityDpi);
        return sb.toString();
    }
    
    private void dumpKeyValueLn(StringBuilder sb, String key, String value) {
        sb.append(key + "=" + value + "\n");
    }
    
    private void dumpKeyValue(StringBuilder sb, String key, String value) {
        sb.append(key + "=" + value + "<br/>");
    }
    
    /**
     * Count of tags from the data source, or 0 when the application has no data source yet.
     */
    private int getTagNum() {
        DataSource dataSource = mYNote.getDataSource();
        return dataSource != null ? dataSource.getTagAccessor().getTags().size() : 0;
    }
    
    /**
     * True when any action listed in the settings screen has its "<action>quickshortcut" flag set
     * in the default preferences.
     */
    private boolean checkHomeShortCutStatus() {
        boolean ret = false;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mYNote);
        for (int i = 0; i < SettingEntryFragment.actions.length; i++) {
            if (preferences.getBoolean(SettingEntryFragment.actions[i] + "quickshortcut", false)) {
                ret = true;
                break;
            }
        }
        return ret;
    }
    
    /**
     * Maps a few known font parameter names to short codes; any other name gives "norm". The used
     * font name must not be null.
     */
    private String getFontStatus() {
        String ret = "norm";
        String usedFontName = mYNote.getUsedFontParam();
        if (usedFontName.equals("HYZhuanShuF")) {
            ret = "zhuanti";
        } else if (usedFontName.equals("HYShouJinShuJ")) {
            ret = "shoujin";
        } else if (usedFontName.equals("HYNanGongJ")) {
            ret = "nangong";
        } else if (usedFontName.equals("LTHYSZK")) {
            ret = "lanting";
        }
        return ret;
    }
    
    /**
     * False when no user meta is loaded; otherwise true when the stored password is non-empty. The
     * two notify checks below read their flags the same way.
     */
    private boolean getReadingPasswordStatus() {
        boolean isSet = false;
        if (mYNote.getDataSource().getUserMeta() != null) {
            isSet = !TextUtils.isEmpty(mYNote.getDataSource().getUserMeta().getPassword());
        } 
        return isSet;
    }
    
    private boolean getWebNotifyStatus() {
        boolean isSet = false;
        if (mYNote.getDataSource().getUserMeta() != null) {
            isSet = mYNote.getDataSource().getUserMeta().isWebNotify();
        } 
        return isSet;
    }
    
    private boolean getDeviceNotifyStatus() {
        boolean isSet = false;
        if (mYNote.getDataSource().getUserMeta() != null) {
            isSet = mYNote.getDataSource().getUserMeta().isDeviceNotify();
        } 
        return isSet;
    }
    
    /**
     * Appends settings and status values, mostly as "1" or "0", with "-1" where a value does not
     * apply. Both branches at the end also write DefaultAlbumStatus "-1", so the value set by
     * setDefaultAlbumStatus is replaced each time this runs.
     */
    private void addStatusParameter(List<NameValuePair> parameters) {
        parameters.add(new BasicNameValuePair("SyncSuccessPer", getSycSucPer() + ""));

        parameters.add(new BasicNameValuePair("FavoriteFileNum", mYNote.getFavoriteNotesNum() + ""));
 
        parameters.add(new BasicNameValuePair("OfflineWiFiStatus", mYNote.isDownNoteBookOnlyUnderWifi() ? "1" : "0"));
        parameters.add(new BasicNameValuePair("OfflineNum", getOfflineNoteBookNum() + ""));
        parameters.add(new BasicNameValuePair("OfflineSuccessNum", getOfflineNoteBookSuccessNum() + ""));
        parameters.add(new BasicNameValuePair("OfflineSuccessPer", getOfflineNoteBookSuccessPer() + ""));
        parameters.add(new BasicNameValuePair("PressLoginOnFirstPageTimes", getPressLoginOnFirstPageTimes() + ""));
        parameters.add(new BasicNameValuePair("UseNewEditorPer", getUseNewEditorPer() + ""));
        parameters.add(new BasicNameValuePair("StatusBarStatus", mYNote.getNotificationShortCutChecked() ? "1" : "0"));
        parameters.add(new BasicNameValuePair("TagNum", getTagNum() + ""));
        parameters.add(new BasicNameValuePair("HomeShortcutStatus", checkHomeShortCutStatus() ? "1" : "0"));
        parameters.add(new BasicNameValuePair("FontStatus", getFontStatus()));
        parameters.add(new BasicNameValuePair("PassWordStatus", getReadingPasswordStatus() ? "1" : "0"));
        parameters.add(new BasicNameValuePair("MultiAccountStatus", AccountUtils.isCurrentAccountBinded() ? "1" : "0"));
        parameters.add(new BasicNameValuePair("WebRemindStatus", getWebNotifyStatus() ? "1" : "0"));
        parameters.add(new BasicNameValuePair("NewMachineRemindStatus", getDeviceNotifyStatus() ? "1" : "0"));
        parameters.add(new BasicNameValuePair("ExpansionPayStatus", mYNote.isSeniorAccount() ? "1" : "0"));
        parameters.add(new BasicNameValuePair("DeviceType", mYNote.isDevicePad() ? "1" : "0"));
        parameters.add(new BasicNameValuePair("MsgReveiveStatus", mYNote.getNotificationCenterArea() ? "1" : "0"));
        parameters.add(new BasicNameValuePair("ViewSummaryStatus", YDocGlobalListConfig.getInstance().getBrowserListMode().getCode()));
        parameters.add(new BasicNameValuePair("OrderType", YDocGlobalListConfig.getInstance().getBrowserSortMode().getCode()));

        // SingleBoxStatus is the inverse of double handwriting: "0" when the device uses two
        // boxes, "1" otherwise, with pads and phones read from separate settings.
        if (mYNote.isDevicePad()) {
            parameters.add(new BasicNameValuePair("SingleBoxStatus", mYNote.padUseDoubleHandwrite() ? "0" : "1"));
        } else {
            parameters.add(new BasicNameValuePair("SingleBoxStatus", mYNote.phoneDoubleHandwrite() ? "0" : "1"));
        }

        if (mYNote.isLogin()) {
            parameters.add(new BasicNameValuePair("PassCodeStatus", mYNote.isPinlockEnable() ? "1" : "0"));
            parameters.add(new BasicNameValuePair("AutoSyncStatus", mYNote.getAutoSyncPeriod() > 0 ? "1" : "0"));
            parameters.add(new BasicNameValuePair("GroupMsgSettingsStatus", mYNote.getGroupCorpNotification() ? "1" : "0"));

            // Wi-Fi-only sync matters only when auto sync is on; with auto sync off it is sent as
            // "-1".
            if (mYNote.getAutoSyncPeriod() > 0){
                parameters.add(new BasicNameValuePair("WifiSyncStatus", mYNote.syncOnlyUnderWifi() ? "1" : "0"));
            } else {
                parameters.add(new BasicNameValuePair("WifiSyncStatus", "-1"));
            }
            parameters.add(new BasicNameValuePair("HubStatus", "0"));
            parameters.add(new BasicNameValuePair("HubWifiStatus", "-1"));
            mPreference.edit().putString("DefaultAlbumStatus", "-1").apply();
        } else {
            parameters.add(new BasicNameValuePair("PassCodeStatus", "-1")); 
            parameters.add(new BasicNameValuePair("AutoSyncStatus", "-1"));
            parameters.add(new BasicNameValuePair("WifiSyncStatus", "-1"));
            parameters.add(new BasicNameValuePair("HubStatus", "-1"));
            parameters.add(new BasicNameValuePair("HubWifiStatus", "-1"));
            mPreference.edit().putString("DefaultAlbumStatus", "-1").apply();
        }
    }

    /**
     * Query-string form of the general values joined with "&"; the values are not URL-encoded and
     * the last pair has no trailing "&". It has no level, username or background entries, which
     * addGeneralParameter does include.
     */
    public String getGeneralParameter() {
        String p1 = "imei="+getIMEI()+"&";
        String p2 = "mid="+getMid()+"&";
        String p3 = "net="+getNetCondition()+"&";
        String p4 = "apn="+getAPNName()+"&";
        String p5 = "login="+getLoginMode()+"&";
        String p9 = "location=" + getInstallLocation() + "&";
        String p10 = "phoneVersion=android&";
        String p11 = "model="+getModel()+"&";
        String p12 = "vendor="+vendor+"&";
        String p13 = "first_vendor="+firstInstallVendor+"&";
        String p14 = "keyfrom="+ mYNote.getKeyFrom()+"&";
        String p15 = "dpi="+Integer.toString(mDensityDpi)+"&";
        String p16 = "resolution="+mWidth + "*" + mHeight+"&";
        String p17 = "size="+mWidth*1.0/mDensityDpi + "*" + mHeight*1.0/mDensityDpi+"&";
        String p18 = "os_arch=" + System.getProperty("os.arch") + "&";
        String p19 = "cpu_abi=" + Build.CPU_ABI;
        return p1+p2+p3+p4+p5+p9+p10+p11+p12 + p13 + p14 + p15 + p16 + p17 + p18 + p19;
    }

    /**
     * Adds vCode only when the native library loaded, since getVerifcationCode is native.
     */
    public void addVerificationCodeParam(List<NameValuePair> list){
        if (loadLibSuccess) {
            list.add(new BasicNameValuePair("vCode", getVerifcationCode()));
        }
    }
    
    /**
     * List form of the general values; it also sends whether the app is in the background and the
     * user name.
     */
    public void addGeneralParameter(List<NameValuePair> list){
        list.add(new BasicNameValuePair("imei", getIMEI()));
        list.add(new BasicNameValuePair("mid", getMid()));
        list.add(new BasicNameValuePair("level", DeviceInfoUtils.getDeviceLevel()));
        list.add(new BasicNameValuePair("location", getInstallLocation()));
        list.add(new BasicNameValuePair("net", getNetCondition()));
        list.add(new BasicNameValuePair("apn", getAPNName()));
        list.add(new BasicNameValuePair("username", mYNote.getUserName()));
        list.add(new BasicNameValuePair("login", getLoginMode()));
        list.add(new BasicNameValuePair("phoneVersion", "android"));
        list.add(new BasicNameValuePair("model", getModel()));
        list.add(new BasicNameValuePair("vendor", vendor));
        list.add(new BasicNameValuePair("first_vendor", firstInstallVendor));
        list.add(new BasicNameValuePair("keyfrom", mYNote.getKeyFrom()));
        list.add(new BasicNameValuePair("dpi", Integer.toString(mDensityDpi)));
        list.add(new BasicNameValuePair("resolution", mWidth + "*" + mHeight));
        list.add(new BasicNameValuePair("bg", String.valueOf(mYNote.inBackground())));
        list.add(new BasicNameValuePair("size",mWidth*1.0/mDensityDpi+"*"+mHeight*1.0/mDensityDpi));
        list.add(new BasicNameValuePair("os_arch", System.getProperty("os.arch")));
        list.add(new BasicNameValuePair("cpu_abi", Build.CPU_ABI));
    }

    /**
     * Keys and values are parallel arrays read by the same index, so both must keep the same
     * length and order.
     */
    public void addLoginDeviceParameter(List<NameValuePair> list){
        String[] Keys = {"os", "os_ver", "device_name", "device_model", "device_id", "client_ver", "device_type"};
        String[] Values = {"android", "" + Build.VERSION.SDK_INT, Build.DEVICE, Build.MODEL, mYNote.getDeviceId_2(), mYNote.getPackageVersionName(), "android"};
        for (int i = 0; i < Keys.length; i++) {
            list.add(new BasicNameValuePair(Keys[i], Values[i]));
        }
    }

    /**
     * Each pair is preceded by "&", so the result starts with "&" and can be appended to an
     * existing query. The "mac" entry carries the value of getIMEI, and resolution is given height
     * first.
     */
    public String getLoginUrsParameter(){
        String[] Keys = {"systemName", "systemVersion", "resolution", "pdtVersion", "mac", "deviceType"};
        Object[] Values = {"android", Build.VERSION.SDK_INT, getScreenResolution(), mYNote.getPackageVersionName(), getIMEI(), "android"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Keys.length; i++) {
            sb.append("&");
            NetworkUtils.appendParams(sb, Keys[i], Values[i]);
        }
        return sb.toString();
    }

    /**
     * String counterpart of addLoginDeviceParameter, except that device_name here is Build.MODEL
     * rather than Build.DEVICE.
     */
    public String getLoginDeviceParameter(){
        String[] Keys = {"os", "os_ver", "device_name", "device_model", "device_id", "client_ver", "device_type"};
        Object[] Values = {"android", Build.VERSION.SDK_INT, Build.MODEL, Build.MODEL, mYNote.getDeviceId_2(), mYNote.getPackageVersionName(), "android"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Keys.length; i++) {
            sb.append("&");
            NetworkUtils.appendParams(sb, Keys[i], Values[i]);
        }
        return sb.toString();
    }
    
    /**
     * Tries in turn the cached value, the telephony device id, the SIM serial, an MD5 of the Wi-Fi
     * MAC plus a fixed suffix, the Android ID and finally "no imei". The result is written back
     * each call; since initPreference clears the main file, the chain runs again after every
     * successful regular report.
     */
    public String getIMEI(){
        String imei = mPreference.getString("imei", "");
        if(TextUtils.isEmpty(imei)){
            TelephonyManager telephonyManager=(TelephonyManager)mYNote.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        }
        if(TextUtils.isEmpty(imei)){
            TelephonyManager telephonyManager=(TelephonyManager)mYNote.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getSimSerialNumber();
        }
        if(TextUtils.isEmpty(imei)){
            // getWiFiAddress turns a null MAC into a single space, which is not empty, so the hash
            // step still runs in that case.
            String wifimac = getWiFiAddress();
            if(!TextUtils.isEmpty(wifimac)){
                imei = getMD5Str(wifimac + "com.youdao.note.android");
            }
        }
        if (TextUtils.isEmpty(imei)){
            imei = getAndroidId();
        }
        if(TextUtils.isEmpty(imei)){
            imei = "no imei";
        }
        mPreference.edit().putString("imei", imei).apply();
        return imei;
    }
    
    /**
     * Lowercase hex MD5 of the UTF-8 bytes, two digits per byte with a leading zero where needed;
     * byte 0x0a becomes "0a", giving 32 characters in all. If the digest cannot be built, it
     * returns the empty string.
     */
    private String getMD5Str(String str) {
        MessageDigest messageDigest = null;  
        byte[] byteArray = null;
        try {           
           messageDigest = MessageDigest.getInstance("MD5");
           messageDigest.reset();
           messageDigest.update(str.getBytes("UTF-8")); 
           byteArray = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
           e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
           e.printStackTrace();
        }
        StringBuffer md5StrBuff = new StringBuffer();
        if (byteArray != null){
            for (int i = 0; i < byteArray.length; i++) {              
                if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
                    md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
                } else {
                    md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
                }
            }
        }
        return md5StrBuff.toString();
    }
    
    /** 
     * wifi的mac地址 
     * @return 
     */  
    private String getWiFiAddress(){  
        // Returns the MAC reported by the current Wi-Fi connection, or a single space when none is
        // reported.
        WifiManager wf=(WifiManager)mYNote.getSystemService(Context.WIFI_SERVICE);  
        String address="";  
        address = wf.getConnectionInfo().getMacAddress();  
        if(address==null){
            address = " ";
        }
        return address;  
    }
    
    /**
     * Returns the secure Android ID, or "" when the setting is absent.
     */
    private String getAndroidId() {
        String address = Settings.Secure.getString(mYNote.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (address == null){
            address = "";
        }
        return address;
    }
    
    /**
     * Reads the "ro.serialno" system property through reflection on the hidden SystemProperties
     * class; any failure leaves "".
     */
    private String getSerial() {
        String serial = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", new Class[] {String.class});
            serial = (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
        }
        return serial;
    }
    
    /**
     * Height first, for example "1920*1080", the reverse of the "resolution" parameter in the
     * reports.
     */
    public String getScreenResolution(){
        return mHeight+"*"+mWidth; 
    }
    
    public int getScreenWidth(){
        return mWidth;
    }
    
    public void setScreenTouch(String touchString){
        mScreenTouch = touchString;
    }
    
    /**
     * Codename and release joined by a space, for example "REL 9" on a release build.
     */
    public String getMid(){
        return Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE;
    }
    
    public String getModel(){
        return Build.MODEL;
    }
    
    /**
     * Overwrites rather than adds, under the same lock as incKeys.
     */
    private void setKeys(String key, int value){
        synchronized (lock) {
            mPreference.edit().putInt(key, value).apply();
        }
    }
    
    private void incKeys(String... keys){
        incKeys(1, keys);
    }
    
    /**
     * All keys go through one editor and one apply under lock. Each new value is read from the
     * stored preferences, which the editor does not change before apply, so a name listed twice
     * rises only once: incKeys("A", "A") with A at 2 leaves 3. Null arrays and empty names are
     * skipped.
     */
    private void incKeys(int value, String... keys) {
        if (null != keys && keys.length > 0) {
            synchronized (lock) {
                SharedPreferences.Editor editor = mPreference.edit();
                int len = keys.length;
                for (int i = 0; i < len; i++) {
                    if (!TextUtils.isEmpty(keys[i])) {
                        editor.putInt(keys[i], mPreference.getInt(keys[i], 0) + value);
                    }
                }
                editor.apply();
            }
        }
    }

    /**
     * Called only after initPreference in the success handlers, so the fresh stamp survives the
     * wipe.
     */
    private void updateReportTime(){
        mPreference.edit().putLong("last_report_time", System.currentTimeMillis()).apply();
    }
    
    private long getLastReportTime(){
        return mPreference.getLong("last_report_time", 0);
    }
    
    /**
     * 24 hours in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long  REPORT_INTERVAL = 24 * 60 * 60* 1000;

    /**
     * Uses the same key name inside the SDK file; extractSdkStat skips it because it has no
     * separator.
     */
    private void updateSdkReportTime() {
        mSdkPreferences.edit().putLong("last_report_time", System.currentTimeMillis()).apply();
    }
    
    private long getLastSdkReportTime() {
        return mSdkPreferences.getLong("last_report_time", 0);
    }
    
    /**
     * Checks the SDK file's stamp but holds lock, not sdkLock.
     */
    private boolean isSdkEverReport() {
        synchronized (lock) {
            return mSdkPreferences.getLong("last_report_time", 0) > 0;
        }
    }
    
    /**
     * Sends when no SDK report has ever been stamped, or when the last stamp is more than 24 hours
     * old.
     */
    public void sdkReportIfNecessory() {
        if (!isSdkEverReport()) {
            sendSdkReport();
        } else if (System.currentTimeMillis() - getLastSdkReportTime() > REPORT_INTERVAL) {
            sendSdkReport();
        }
    }
    
    /**
     * Starts one background thread per upload; a call made while a thread is still running is
     * dropped.
     */
    public void sendSdkReport() {
        synchronized (sdkLock) {
            if (sSdkReportAvailable) {
                sSdkReportAvailable = false;
                    Thread t = new Thread(new Runnable(){
                    @Override
                    public void run() {
                            doSendSdkReport();
                    }});
                t.start();
            }
        }
    }

    /**
     * Uploads each app's actions one request at a time on the calling thread. After a successful
     * request it removes exactly that app's keys, so failed apps keep their counts for the next
     * run. The stamp is updated after the loop even if some requests failed; an exception skips
     * the stamp, and the finally block always reopens the flag.
     */
    private void doSendSdkReport() {
        try {
            L.d(this, "doSendSdkReport");
            ArrayList<SdkStatData> list = extractSdkStat();
            L.d(this, "doSendSdkReport, list.size = " + list.size());
            for (int i = 0; i < list.size(); i++) {
                SdkStatData data = list.get(i);
                Object[] extraArgs = new Object[] { "AppName", data.appName,
                        "Operation", data.toActionString() };
                L.d(
                        this,
                        "doSendSdkReport extraArgs, AppName = " + data.appName
                                + ", Operation = " + data.toActionString());
                SdkReportTask task = new SdkReportTask(extraArgs);
                task.syncExecute();
                if (task.isSucceed()) {
                    final SharedPreferences.Editor editor = mSdkPreferences
                            .edit();
                        for (int j = 0; j < data.methodNames.size(); j++) {
                            final String key = data.appName + SDK_STAT_SEPARATOR + data.methodNames.get(j);
                            editor.remove(key);
                        }
                    editor.apply();
                }
            }
            updateSdkReportTime();
        } catch (Exception ex) {
            ex.printStackTrace();
            L.d(ex, "do send sdk report fail exception catched");
        } finally {
            sSdkReportAvailable = true;
        }
    }

    /**
     * Wipes the whole main file, including the cached id, error, LoginStatus and report time, then
     * writes a zero for each known counter so the next report carries every key even if unused.
     * Both edits use apply, which updates memory in call order, so the zeros land after the clear.
     */
    public void initPreference(){
    	
        mPreference.edit().clear().apply();
        mPreference.edit()
        .putLong("StartTime", 0)
        .putLong("TotalRecordTime", 0)
        .putLong("ActivityTime", 0)
        
        .putInt("CrashTimes", 0)
        .putInt("ViewNoteTimes", 0)
        .putInt("ViewListTimes", 0)
        .putInt("AddNotebookTimes", 0)
        .putInt("RenameNotebookTimes", 0)
        .putInt("DeleteNotebookTimes", 0)
        .putInt("GetAttachTimes", 0)
        .putInt("EditNoteTimes", 0)
        .putInt("SearchNoteTimes", 0)
        .putInt("SearchHistoryTimes", 0)
        .putInt("HistoryReeditTimes", 0)
        
        .putInt("AddNoteTimes", 0)
        .putInt("WidgetAddTimes", 0)
        .putInt("IconNewTimes", 0)
        .putInt("IconSyncTimes", 0)
        .putInt("IconNotebookTimes", 0)
        .putInt("AddCameraTimes", 0)
        .putInt("AddPhotoTimes", 0)
        
        .putInt("NpsSubmitTimes", 0)
        .putInt("CheckUpdateTimes", 0)
        .putInt("AppListTimes", 0)
        .putInt("AppClickTimes", 0)
        
        .putInt("HubMoreInfoTimes", 0)
        .putInt("HubHelpTimes", 0)
        .putInt("HubDeleteTimes", 0)
        .putInt("HubUploadTimes", 0)
        .putInt("NoteSycTimes", 0)
        .putInt("NoteSycSucTimes", 0)
        .putInt("HubCameraTimes", 0)
        .putInt("PullDownSyncTimes", 0)
        .putInt("StopSyncTimes", 0)
        
        .putInt("UpdateReminderAtLaunch", 0)
        .putInt("PressUpdateAtLaunch", 0)
        .putInt("NeverRemindAtLaunch", 0)
        .putInt("UpdateReminderAtQuit", 0)
        .putInt("PressUpdateAtQuit", 0)
        .putInt("NeverRemindAtQuit", 0)
        
        .putInt("WeChatShareTimes", 0)
        .putInt("StartfromWeChatTimes", 0)
        .putInt("WeChatShareSuccessTimes", 0)
        
        .putInt("SinglePhotoTimes", 0)
        .putInt("MultiPhotoTimes", 0)
        
        .putInt("RecordTimes", 0)
        
        .putInt("UseNewEditorTimes", 0)
        .putInt("UseOldEditorTimes", 0)
        .putInt("StartUpTimes", 0)
        
        .putInt("AddTodoListTimes", 0)
        .putInt("AddTodoAtListTimes", 0)
        .putInt("AddTodoTimes", 0)
        .putInt("EnterTodoListAtEditorTimes", 0)
        .putInt("EditTodoListTimes", 0)
        .putInt("DeleteTodoTimes", 0)
        .putInt("EditTodoTimes", 0)
        
        .putInt("EnterAttachCenterTimes", 0)
        .putInt("ViewPhotoPageTimes", 0)
        .putInt("ViewMediaPageTimes", 0)
        .putInt("ViewOtherAttachPageTimes", 0)
        .putInt("ViewNoteFromPhotoPageTimes", 0)
        .putInt("ViewNoteFromMediaPageTimes", 0)
        .putInt("ViewNoteFromOtherAttachPageTimes", 0)
        .putInt("OpenMediaTimes", 0)
        .putInt("OpenOtherAttachTimes", 0)
        .putInt("WebClipNoteTimes", 0)
        .putInt("DeletePhotoTimes", 0)
        .putInt("SavePhotoTimes", 0) 
        .putInt("SendToHomepageTimes", 0)
        .putInt("SavePhotoAtHubTimes", 0)

        .putInt("WeiboShareTimes", 0)
        .putInt("ShareClearTimes", 0)
        .putInt("ViewWeiboPicTimes", 0)
        .putInt("WeiboShareSuccessTimes",0)
        .putInt("EditTodoFromViewTimes", 0)
        .putInt("PressFollowWeiboTimes", 0)

        .putInt("ViewNoteFromHomepageTimes",0)
        .putInt("HomepageAddNoteTimes",0)
        .putInt("LoginGuideTimes", 0)
        .putInt("PressLoginFromGuideTimes", 0)

        .putInt("EnterMoreAtAddTodoTimes", 0)
        .putInt("AddTagThroughNoteTimes", 0)
        .putInt("EnterTagPageTimes", 0)
        .putInt("AddTagThroughListTimes", 0)

        .putInt("StatusBarAddNoteTimes", 0)
        .putInt("StatusBarLaunchNoteTimes", 0)
        .putInt("StatusBarSettingTimes", 0)
        .putInt("ReceiveNoteMessageTimes", 0)
        .putInt("EnterNoteMessageTimes", 0)
        .putInt("ReceivePushTimes", 0)
        .putInt("ViewPushTimes", 0)
        
        .putLong("HubUploadData", 0)
        .putLong("HubDownloadData", 0)
        
        .putInt("EnterFavoriteNoteTimes", 0)

        .putInt("HomeTextNoteTimes", 0)
        .putInt("HomePhotoNoteTimes", 0)
        .putInt("HomeCameraNoteTimes", 0)

        .putInt("SdkNoteTimes", 0)
        .putInt("SignTimes", 0)
        .putInt("DownloadSdkAppNum", 0)

        .putInt("WeChatMomentsShareTimes", 0)
        .putInt("RemoteLogoutTimes", 0)
        .putInt("RemoteDeleteTimes", 0)
        .putInt("SwitchAccountTimes", 0)

        .putInt("ExpansionPageTimes", 0)
        .putInt("ExpansionPayTimes", 0)
        .putInt("NotelifeTimes", 0)
        .putInt("ClearCacheTimes", 0)

        .putInt("ExpansionFromVIP", 0)
        .putInt("ExpansionFromRenew", 0)
        .putInt("ExpansionFromAttach", 0)
        .putInt("ExpansionFromSwithch", 0)
        .putInt("ExpansionFromSpace", 0)
        .putInt("ExpansionFromTransit", 0)
        .putInt("MonthPackTimes", 0)
        .putInt("YearPackTimes", 0)

        .putInt("SwitchToNotebookTimes", 0)
        .putInt("ViewSidebarTimes", 0)
        .putInt("ViewHubTimes", 0)
        .putInt("ViewSettingsTimes", 0)
        .putInt("ViewAccountTimes", 0)
        .putInt("ChangeHeadPicTimes", 0)
        .putInt("ChangeNickNameTimes", 0)
        .putInt("ChangeGenderTimes", 0)
        .putInt("ChangeDistrictTimes", 0)
        .putInt("ChangeIntroductionTimes", 0)
        .putInt("ClickSwitchAccountTimes", 0)
        .putInt("ClickPrivacyOptionsTimes",0)
        .putInt("ClickNoteOptionsTimes",0)
        .putInt("ClickAboutYNoteTimes",0)
        .putInt("TagStatus",0)
        .putInt("AttachCenterStatus",0)
        .putInt("TodoListStatus",0)
        .putInt("LogoutTimes",0)
        
        .putInt("HyPushBindTimes",0)
        .putInt("HyPushBindFailedTimes",0)

        .putInt("banner_ad_click_times", 0)
        .putInt("banner_ad_close_times", 0)
        .putInt("ScanEditTimes", 0)
        .putInt("ScanRotateTimes", 0)
        .putInt("ScanCorrectTimes", 0)
        .putInt("ViewNoteTabTimes", 0)
        .putInt("ViewGroupTimes", 0)
        .putInt("ViewLatestTimes", 0)
        .putInt("ViewTotalTimes", 0)
        .putInt("ViewAllFileTimes", 0)
        .putInt("LatestViewNoteTimes", 0)
        .putInt("TotalViewNoteTimes", 0)
        .putInt("ViewFileTimes", 0)
        .putInt("ViewFileAndPicTimes", 0)
        .putInt("LatestViewFileAndPicTimes", 0)
        .putInt("TotalViewFileAndPicTimes", 0)
        .putInt("ViewPicTimes", 0)
        .putInt("ViewNotePicTimes", 0)
        .putInt("AddFileTimes", 0)
        .putInt("AddNoteTimes", 0)
        .putInt("AppAddTimes", 0)
        .putInt("SendNoteToAddTimes", 0)
        .putInt("SendFileToAddTimes", 0)
        .putInt("TextNoteTimes", 0)
        .putInt("LatestTextNoteTimes", 0)
        .putInt("TotalTextNoteTimes", 0)
        .putInt("BannerShareTimes", 0)
        .putInt("SettingsViewAccountTimes", 0)
        .putInt("FavFileTimes", 0)
        .putInt("MoveFileTimes", 0)
        .putInt("DeleteFileTimes", 0)
        .putInt("NoteDetailTimes", 0)
        .putInt("RefreshFileFile", 0)
        .putInt("ShareFileTimes", 0)
        .putInt("RenameFileFile", 0)
        .putInt("OpenFilePasswordTimes", 0)
        .putInt("OpenOnThirdTimes", 0)
        .putInt("ViewOriPicTimes", 0)
        .putInt("ChangeFolderTimes", 0)
        .putInt("OpenOfflineTimes", 0)
        .putInt("OpenFolderPasswordTimes", 0)
        .putInt("ShareFolderTimes", 0)
        .putInt("RenameFolderTimes", 0)
        .putInt("MoveFolderTimes", 0)
        .putInt("DeleteFolderTimes", 0)
        .putInt("AddFolderTimes", 0)
        .putInt("SearchTimes", 0)
        .putInt("ClearSearchHistoryTimes", 0)
        .putInt("ScanPicTimes", 0)
        .putInt("ViewFileFromTagTimes", 0)
        .putInt("HomeScanTimes", 0)
        .putInt("SendToAddTimes", 0)
        .putInt("ViewAttachTimes", 0)
        .putInt("QQShareTimes", 0)
        .putInt("QzoneShareTimes", 0)
        .putInt("MoreShareTimes", 0)
        .putInt("AddUploadFileTimes", 0)
        .putInt("AddScanTimes", 0)
        .putInt("ClickGroupTimes", 0)
        .putInt("ClickGroupNotificationTimes", 0)
        .putInt("ClickNewGroupTimes", 0)
        .putInt("ClickGroupFileTimes", 0)
        .putInt("ClickCreateTimes", 0)
        .putInt("ReadModeTimes", 0)
        .putInt("ClickGroupHelpTimes", 0)
        .putInt("ScreenAdTimes", 0)
        .putInt("ScreenAdClickTimes", 0)
        .putInt("ScreenAdCloseTimes", 0)
        .putInt("ScreenAdShareTimes", 0)
        .putInt("UndoTimes", 0)
        .putInt("RedoTimes", 0)
        .putInt("DisOrderListTimes", 0)
        .putInt("OrderListTimes", 0)
        .putInt("LeftIndentTimes", 0)
        .putInt("RightIndentTimes", 0)
        .putInt("BoldTimes", 0)
        .putInt("ItalicsTimes", 0)
        .putInt("UnderlineTimes", 0)
        .putInt("StrikeoutTimes", 0)
        .putInt("HightLightTimes", 0)
        .putInt("LeftAlignedTimes", 0)
        .putInt("RightAlignedTimes", 0)
        .putInt("CenterAlignedTimes", 0)
        .putInt("ChangeSizeTimes", 0)
        .putInt("ChangeColorTimes", 0)
        .putInt("UploadPhotoTimes", 0)
        .putInt("HandWriteTimes", 0)
        .putInt("AudioNoteTimes", 0)
        .putInt("co_banner_ad_close_times", 0)
        .putInt("co_banner_ad_click_times", 0)
        .putInt("co_banner_ShareTimes", 0)
        .putInt("TwoDimensionCodeShareTimes", 0)
        .putInt("CooperateShareTimes", 0)
        .putInt("PrivateChatShareTimes", 0)
        .putInt("CopyURLTimes", 0)
        .putInt("ViewMeTimes", 0)
        .putInt("VipTimes", 0)
        .putInt("ViewPDFTimes", 0)
        .putInt("EnterMessageCenterTimes", 0)
        .putInt("ReceiveMessageCenterPushTimes", 0)
        .putInt("ViewMessageCenterPushTimes", 0)
        .putInt("ViewJSTimes", 0)
        .putInt("WechatPayTimes", 0)
        .putInt("AliPayTimes", 0)
        .putInt("ScreenVIPTimes", 0)
        .putInt("DeleteMyShareTimes", 0)
        .putInt("ShareMyShareTimes", 0)
        .putInt("SaveMyShareTimes", 0)
        .putInt("FavMyShareTimes", 0)
        .putInt("ViewMarkdownTimes", 0)
        .putInt("MarkdownTimes", 0)
        .putInt("EditMarkdownTimes", 0)
        .putInt("MdHeaderTimes", 0)
        .putInt("MdBoldTimes", 0)
        .putInt("MdHorizontalRuleTimes", 0)
        .putInt("MdQuoteTimes", 0)
        .putInt("MdLinkTimes", 0)
        .putInt("MdDisorderedListTimes", 0)
        .putInt("ViewMyShareTimes", 0)
        .putInt("AccessWithHttpTimes", 0)
        .putInt("BackgroundTimes", 0)
        .putInt("VIPBackgroundTimes", 0)
        .putInt("MyFileHistoryTimes", 0)
        .putInt("HistoryVIPTimes", 0)
        .putInt("PicShareTimes", 0)
        .putInt("PicShareToWeChatTimes", 0)
        .putInt("PicShareToWeChatMomentsTimes", 0)
        .putInt("PicShareToWeiboTimes", 0)
        .putInt("CopyURLAddNoteTimes", 0)
        .putInt("ASROpenNoteTimes", 0)
        .putInt("ASRExportTimes", 0)
        .putInt("ASRAppendRecordTimes", 0)
        .putInt("ASREditContentTimes", 0)
        .putInt("ASRDetachRecordTimes", 0)
        .putInt("ASRPauseRecordTimes", 0)
        .putInt("ASRRecordTimes", 0)
        .putInt("ASRStopRecordTimes", 0)
        .putInt("ASRStartPlayTimes", 0)
        .putInt("ASRStopPlayTimes", 0)
        .putInt("ASRLeftControlTimes", 0)
        .putInt("ASRCreateNoteTimes", 0)
        .putInt("ShowNeteasenewsBundleTimes", 0)
        .putInt("NeteasenewsBundleTimes", 0)
        .putInt("HomePageASRCreateNoteTimes", 0)
        .putInt("PlusASRCreateNoteTimes", 0)
        .putInt("SharelinksAddMyShareTimes", 0)
        .putInt("EditMyShareTimes", 0)
        .putInt("ShowUpdateTimes", 0)
        .putInt("ClickUpdateTimes", 0)
        .putInt("OpenCommentsTimes", 0)
        .putInt("AddCommentsTimes", 0)
        .putInt("MyShareFileHistoryTimes", 0)
        .putInt("MyShareShowUpdateTimes", 0)
        .putInt("MyShareClickUpdateTimes", 0)
        .putInt("MyShareOpenCommentsTimes", 0)
        .putInt("SavebarlinkTimes", 0)
        .putInt("SavetablelinkTimes", 0)
        .putInt("ViewmycollectTimes", 0)
        .putInt("ViewwechatsetTimes", 0)
        .putInt("SharenotemailmasterTimes", 0)
        .putInt("ShareinvitemailmasterTimes", 0)
        .putInt("ASRSwitchLanguageTimes", 0)
        .putInt("KeyWordsClickTimes",0)
        .putInt("TagClickTimes",0)
        .putInt("ClickCurrentFolderTimes",0)
        .putInt("ClickAllFoldersTimes",0)
        .putInt("ClickStarredTimes",0)
        .putInt("ClickFilterTimes",0)
        .putInt("ClickAllFilesTimes",0)
        .putInt("ClickNotesTimes",0)
        .putInt("ClickOfficeTimes",0)
        .putInt("ClickPDFTimes",0)
        .putInt("ClickFoldersTimes",0)
        .putInt("ClickAudioTimes",0)
        .putInt("ClickScanTimes",0)
        .putInt("ClickMDTimes",0)
        .putInt("ClickPicTimes",0)
        .putInt("ClickOthersTimes",0)
        .putInt("InstantSearchClickTimes",0)
        .putInt("OCRMutiImageTimes",0)
        .putInt("OCRSingleImageTimes",0)
        .putInt("ClickfanyiTimes",0)
        .putInt("ViewweibosetTimes",0)
        .putInt("AcceptnoticeTimes",0)
        .putInt("RejectnoticeTimes",0)
        .putInt("WeiboaccountsetTimes",0)
        .putInt("WeibocollectsetTimes",0)
        .putInt("ViewnewTimes",0)
        .putInt("ViewfileTimes",0)
        .putInt("ViewnoticeTimes",0)
        .putInt("ViewmeTimes",0)
        .putInt("CreatgroupnewtabTimes",0)
        .putInt("JiongroupnewtabTimes",0)
        .putInt("ViewchatTimes",0)
        .putInt("SearchTimes",0)
        .putInt("SearchdiscussTimes",0)
        .putInt("SearchcommentTimes",0)
        .putInt("ViewallfileTimes",0)
        .putInt("CreatnoteTimes",0)
        .putInt("CreatfolderTimes",0)
        .putInt("uploadfileTimes",0)
        .putInt("AddcommentTimes",0)
        .putInt("ModifynoteTimes",0)
        .putInt("SharenoteTimes",0)
        .putInt("SharefileTimes",0)
        .putInt("DownloadfileTimes",0)
        .putInt("ViewhistoryTimes",0)
        .putInt("SavetonoteTimes",0)
        .putInt("SendtochatTimes",0)
        .putInt("ViewmyinfoTimes",0)
        .putInt("ViewmytaskTimes",0)
        .putInt("ViewmygroupTimes",0)
        .putInt("CreatgroupmetabTimes",0)
        .putInt("JiongroupmetabTimes",0)
        .putInt("ViewnoticecenterTimes",0)
        .putInt("ViewcorpTimes",0)
        .putInt("ViewsatisfysurveyTimes",0)
        .putInt("ViewusersurveyTimes",0)
        .putInt("ViewsetTimes",0)
        .putInt("ViewpushTimes",0)
        .putInt("TencentWeiboLoginTimes",0)
        .apply();
        
        // These two counters are reset to zero only when the application reports the feature as
        // enabled.
        if(mYNote.isNOSEnabled()){
            mPreference.edit()
            .putInt("uploadtimes_nos", 0)
            .putInt("successtimes_nos", 0)
            .apply();
        }

        // Runs after the zeros are written, so on old platforms its -1 values take the place of 0.
        checkNotificationShortCut();
    }
    
    /**
     * Below Honeycomb the two status-bar counters are set to -1 instead of 0.
     */
    private void checkNotificationShortCut(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            mPreference.edit()
            .putInt("StatusBarLaunchNoteTimes", -1)
            .putInt("StatusBarSettingTimes", -1)
            .apply();
    }
    
    /**
     * Native methods from the library loaded in the static block; calling any of them when
     * loadLibSuccess is false throws UnsatisfiedLinkError.
     */
    public native String digest(String s);
    
    public native String getKey(int keyIndex);
    
    public native String getVerifcationCode();
    
    /**
     * Delegates to EncryptUtils and keeps no state here.
     */
    public String aesDecryptInfo(String s) {
        return EncryptUtils.aesDecryptInfo(s);
    }

    public void addBindHyPushTimes() {
        incKey("HyPushBindTimes");
    }

    /**
     * Counts the failure in the main file and passes the reason to the operation log.
     */
    public void addBindHyPushFailedTimes(String reason) {
        incKey("HyPushBindFailedTimes");
        getOpLogger().bindHyPushServerFailed(reason);
    }

    /**
     * Sends the event to MobclickAgent only when the application enables it; the overload below
     * also passes a sum.
     */
    public void umengEventLog(Context context, String eventId) {
        if (mYNote.uMengLogEnabled()) {
            MobclickAgent.onEvent(context, eventId);
        }
    }
    
    public void umengEventLog(Context context, String eventId, int sum) {
        if (mYNote.uMengLogEnabled()) {
            MobclickAgent.onEvent(context, eventId, sum);
        }
    }
    
    /**
     * Counts per first-install vendor in the third-party file; ReportTask sends these counts and
     * clears them after a successful report. Empty names are ignored.
     */
    public void addThirdPartyFromTimes(String firstInstallVendor) {
        if (!TextUtils.isEmpty(firstInstallVendor)) {
            mThirdPartyPreferences.edit().putInt(firstInstallVendor, mThirdPartyPreferences.getInt(firstInstallVendor, 0) + 1).apply();
        }
    }

    public void clearThirdPartyPreferences() {
        mThirdPartyPreferences.edit().clear().apply();
    }
}
