/*
 * Serves as the process-wide Application. It publishes itself for static access, lazily builds one
 * shared instance of each manager it owns, and wraps the app's preferences file behind typed
 * getters and setters. Keys passed through userKey are prefixed with the current user id, so those
 * values follow whoever is logged in. Login, logout, account switch and the legacy database
 * transfer change the stored user id or its data, then call switchUserData so Configs and the
 * DataSource move with it. Session refresh and device-deletion checks run as network tasks whose
 * callbacks write preferences or LoginDeviceData and broadcast the outcome.
 */
package com.youdao.note;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.youdao.corp.BuildConfig;
import com.youdao.corp.R;
import com.youdao.note.activity2.MainActivity;
import com.youdao.note.broadcast.BroadcastIntent;
import com.youdao.note.bundle.AppBundle;
import com.youdao.note.config.FeatureConfig;
import com.youdao.note.config.PreferenceKeys;
import com.youdao.note.data.AccountData;
import com.youdao.note.data.DraftManager;
import com.youdao.note.data.EditorUpdateData;
import com.youdao.note.data.ListDeleteUserData;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.UserMeta;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.P2PSessionEntryItem;
import com.youdao.note.data.organization.Organization;
import com.youdao.note.datasource.Configs;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.datasource.localcache.AbstractLocalCache;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.service.NotificationEventEntry;
import com.youdao.note.task.SyncManager;
import com.youdao.note.task.TaskManager;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.task.group.PushCancelManager;
import com.youdao.note.task.network.AccountServerCqTask;
import com.youdao.note.task.network.ListDeviceDeletedTask;
import com.youdao.note.data.AccountServerLoginResult;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.audio.YNoteRecorder;
import com.youdao.note.ui.skitch.SkitchMetaManager;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.DeviceInfoUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;
import com.youdao.note.utils.note.YdocUtils;

import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 应用入口：登录状态、账户、偏好设置、网络与存储卡状态，以及只创建一次的各个管理器。
 * Values kept across runs live in the default SharedPreferences under the keys of PreferenceKeys;
 * per-user values live in Configs.
 */
public class YNoteApplication extends Application implements PreferenceKeys {

    public static final int DEFAULT_SCREEN_WIDTH = 720;
    public static final int DEFAULT_SCREEN_HEIGHT = 1280;

    /**
     * Returned as the user id whenever none is stored, so getUserId_2 never gives empty. It also
     * names the not-logged-in database and prefixes per-user keys before login.
     */
    private static final String UNLOGIN_USER_ID = "unlogin@unlogin";
    /**
     * Used both as the notification id and as the PendingIntent request code, so notify and cancel
     * address the same shortcut entry.
     */
    private static final int NOTIFICATION_SHORTCUT_ID = 0x7f0b0001;

    // keys that PreferenceKeys has no name for
    private static final String AUTO_SYNC_PERIOD = "auto_sync_period";
    private static final String SYNC_ONLY_UNDER_WIFI = "sync_only_under_wifi";
    private static final String IMAGE_QUALITY = "image_quality";
    private static final String HANDWRITE_MODE = "handwrite_mode";
    private static final String PINLOCK_ENABLE = "pinlock_enable";
    private static final String USED_FONT_NAME = "used_font_name";
    private static final String USED_FONT_PARAM = "used_font_param";
    private static final String KNOWN_LAST_VERSION = "known_last_version";
    private static final String KNOWN_LAST_VERSION_FEATURE = "known_last_version_feature";
    private static final String KNOWN_LAST_VERSION_UPDATE_URL = "known_last_version_update_url";
    private static final String NOTIFY_UPDATE = "notify_update";
    private static final String HAS_NOTIFY_ON_START = "has_notify_on_start";
    private static final String HAS_NOTIFY_ON_CLOSE = "has_notify_on_close";
    private static final String LAST_HEART_BEAT_TIME = "last_heart_beat_time";

    /**
     * Set in attachBaseContext, so getInstance returns null only before the system attaches the
     * context.
     */
    private static YNoteApplication sInstance = null;

    /**
     * Null when its constructor throws IllegalAccessException in onCreate, so callers have to
     * check it.
     */
    public AppBundle mAppBundle = null;

    public boolean isAccountSwitchTaskExecuting = false;

    /**
     * Opened in onCreate, or earlier by prefs() when a call arrives before onCreate.
     */
    private SharedPreferences mPreferences;
    private FeatureConfig mFeatureConfig;

    /**
     * Each manager stays null until its synchronized getter first runs. logOut and
     * setAutoSyncPeriod check for null, so they never create a manager just to stop or reset it.
     */
    private DataSource mDataSource = null;
    private TaskManager mTaskManager = null;
    private SyncManager mSyncManager = null;
    private LogRecorder mLogRecorder = null;
    private SkitchMetaManager mSkitchManager = null;
    private YNoteFontManager mFontManager = null;

    /**
     * The version name stored by the previous launch, read once before onCreate overwrites it. It
     * is empty on the first launch.
     */
    private String mLastUsedAppVersion = "";
    /**
     * These fields live only in memory and reset when the process restarts.
     */
    private boolean mIsShowWarningDialogAlready = false;
    private boolean mIsRecording = false;
    private boolean mIsUnlocked = false;
    private String mCurrentNoteId = null;
    private Group mTopActivityGroup = null;
    private P2PSessionEntryItem mTopP2PSession = null;
    /**
     * The number of resumes minus pauses, never below zero. Zero means the app is in the
     * background.
     */
    private int mActivityResumed = 0;

    /**
     * 登录设备管理：远端要求下线或删除数据时的进程内记录。
     */
    public static class LoginDeviceData {
        /**
         * Set while one caller handles a remote offline or delete request; holdProcessAuthority
         * and releaseProcessAuthority change it under the class lock.
         */
        public static boolean sIsProcessing = false;
        public static boolean sIsDeletingData = false;
        public static boolean sIsNeedOffline = false;
        public static boolean sIsNeedDelete = false;
        /**
         * listDeviceDeleteUser stores the task result's own list objects here, not copies.
         */
        public static ArrayList<String> sNeedDeleteUserIds = new ArrayList<String>();
        public static ArrayList<String> sNeedDeleteUserNames = new ArrayList<String>();

        /**
         * A test-and-set under the class lock: the first caller gets true and owns processing, and
         * later callers get false until releaseProcessAuthority runs. The owner must therefore
         * release on every exit path.
         */
        public static synchronized boolean holdProcessAuthority() {
            if (sIsProcessing) {
                return false;
            }
            sIsProcessing = true;
            return true;
        }

        public static synchronized void releaseProcessAuthority() {
            sIsProcessing = false;
        }

        /**
         * Replaces the lists with new ones instead of clearing them, so a list handed out earlier
         * keeps its contents. sIsProcessing and sIsDeletingData are left unchanged.
         */
        public static synchronized void clearRecord() {
            sIsNeedOffline = false;
            sIsNeedDelete = false;
            sNeedDeleteUserIds = new ArrayList<String>();
            sNeedDeleteUserNames = new ArrayList<String>();
        }
    }

    public static YNoteApplication getInstance() {
        return sInstance;
    }

    /**
     * The instance is handed out as soon as it has a context: components that the system creates
     * before onCreate (receivers, providers) may already ask for it.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The name matches the platform's default preferences file, so code that reads the default
        // SharedPreferences sees the same values.
        mPreferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // 上次使用的版本在本次运行中保持不变，当前版本在下次启动时才可见
        mLastUsedAppVersion = mPreferences.getString(LAST_USE_VERSION, "");
        String version = getPackageVersionName();
        // An empty name means the package lookup failed; the stored version is then kept.
        if (!TextUtils.isEmpty(version)) {
            mPreferences.edit().putString(LAST_USE_VERSION, version).apply();
        }
        // Written once, since later launches see a non-empty value and skip. If getVendor returned
        // empty, the check repeats on the next launch.
        if (TextUtils.isEmpty(mPreferences.getString(PreferenceKeys.FIRST_INSTALL_VENDOR, null))) {
            mPreferences.edit().putString(PreferenceKeys.FIRST_INSTALL_VENDOR, getVendor()).apply();
        }
        try {
            mAppBundle = new AppBundle(this, mPreferences);
        } catch (IllegalAccessException e) {
            mAppBundle = null;
        }
        PushCancelManager.getInstance().init(this);
        // The logger is installed before the L.d call below, so that line already goes to it.
        // getLogRecorder creates the recorder on demand.
        L.setLogger(getLogRecorder());
        L.d(this, "YNoteApplication created, user " + getUserId_2());
    }

    // ------------------------------------------------------------------ managers

    public synchronized DataSource getDataSource() {
        // All manager getters lock the application instance, so threads racing on first use still
        // get a single manager.
        if (mDataSource == null) {
            mDataSource = new DataSource(this);
        }
        return mDataSource;
    }

    public synchronized TaskManager getTaskManager() {
        if (mTaskManager == null) {
            // TaskManager needs the DataSource, and SyncManager needs both. The nested getters
            // re-enter the same lock, which Java allows.
            mTaskManager = new TaskManager(getDataSource());
        }
        return mTaskManager;
    }

    public synchronized SyncManager getSyncManager() {
        if (mSyncManager == null) {
            mSyncManager = new SyncManager(getTaskManager(), getDataSource());
        }
        return mSyncManager;
    }

    public synchronized LogRecorder getLogRecorder() {
        if (mLogRecorder == null) {
            mLogRecorder = new LogRecorder(this);
        }
        return mLogRecorder;
    }

    public synchronized SkitchMetaManager getSkitchManager() {
        if (mSkitchManager == null) {
            mSkitchManager = new SkitchMetaManager();
        }
        return mSkitchManager;
    }

    public synchronized YNoteFontManager getFontManager() {
        if (mFontManager == null) {
            mFontManager = new YNoteFontManager(this);
        }
        return mFontManager;
    }

    public PushCancelManager getPushCancelManager() {
        return PushCancelManager.getInstance();
    }

    /**
     * 当前用户变了：按用户区分的配置与数据库都换成新用户的（各处持有的 DataSource 实例不变）。
     */
    private synchronized void switchUserData() {
        // Configs is reset first. When no DataSource has been created yet, there is nothing else
        // to switch.
        Configs.reset();
        if (mDataSource != null) {
            mDataSource.switchUser();
        }
    }

    // ------------------------------------------------------------------ preferences helpers

    private synchronized FeatureConfig features() {
        // Feature flags are loaded on first use and then cached for the life of the process.
        if (mFeatureConfig == null) {
            mFeatureConfig = new FeatureConfig(this);
        }
        return mFeatureConfig;
    }

    private SharedPreferences prefs() {
        // Covers calls made after attachBaseContext but before onCreate opened the file.
        if (mPreferences == null) {
            mPreferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        }
        return mPreferences;
    }

    private boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    private void putBoolean(String key, boolean value) {
        // apply writes to disk asynchronously but updates the in-memory values at once, so a
        // following get sees the new value. Login keys use commit instead, which writes
        // synchronously.
        prefs().edit().putBoolean(key, value).apply();
    }

    private String getPrefString(String key, String def) {
        return prefs().getString(key, def);
    }

    private void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    private int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    private void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    private long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    private void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /** 按用户区分的键 */
    private String userKey(String key) {
        // Example: user id u1 and key K give u1_K, and before login the prefix is UNLOGIN_USER_ID.
        // After a user switch the same call reads another key, so each user keeps separate values.
        return getUserId_2() + "_" + key;
    }

    // ------------------------------------------------------------------ license and warning

    /**
     * 用户在使用提醒对话框中同意（并勾选不再提醒）后才为 true。
     */
    public boolean isFullLicense() {
        // Defaults to false, so a fresh install starts without the full license.
        return getBoolean(IS_FULL_LICENSE, false);
    }

    public void setIsFullLicense(boolean isFullLicense) {
        putBoolean(IS_FULL_LICENSE, isFullLicense);
    }

    /** 本次运行中提醒对话框是否已经同意过 */
    public boolean isShowWarningDialogAlready() {
        return mIsShowWarningDialogAlready;
    }

    public void setIsShowWarningDialogAlready(boolean already) {
        mIsShowWarningDialogAlready = already;
    }

    /**
     * Reports the same value as isFullLicense.
     */
    public boolean uMengLogEnabled() {
        return isFullLicense();
    }

    // ------------------------------------------------------------------ login and account

    public boolean isLogin() {
        // Both conditions are needed: a stored id whose session was removed, or a session without
        // an id, counts as logged out.
        return !UNLOGIN_USER_ID.equals(getUserId_2()) && !TextUtils.isEmpty(getYNoteSession());
    }

    public String getUserId_2() {
        String userId = getPrefString(USERID, null);
        // Empty or missing ids map to UNLOGIN_USER_ID, so callers never see null.
        return TextUtils.isEmpty(userId) ? UNLOGIN_USER_ID : userId;
    }

    public void setUserId(String userId, int loginMode) {
        // commit finishes writing before switchUserData runs, so the switch reads the new id.
        // LAST_LOGIN_USERID survives logOut, unlike USERID.
        prefs().edit().putString(USERID, userId).putString(LAST_LOGIN_USERID, userId)
                .putInt(LOGIN_MODE, loginMode).commit();
        switchUserData();
    }

    public String getUserName() {
        return getPrefString(USERNAME, "");
    }

    public void setUserName(String userName) {
        putString(USERNAME, userName);
    }

    public int getLoginMode() {
        return getInt(LOGIN_MODE, 0);
    }

    public String getYNoteSession() {
        return getPrefString(YNOTE_SESSION, "");
    }

    public void setYNoteSession(String session) {
        // Storing a new session also clears the invalid-cookie flag, and setYNotePc does the same
        // for the token flag.
        prefs().edit().putString(YNOTE_SESSION, session).putBoolean(INVAILD_YNOTE_COOKIE, false).commit();
    }

    public String getYNotePc() {
        return getPrefString(YNOTE_PC, "");
    }

    public void setYNotePc(String pc) {
        prefs().edit().putString(YNOTE_PC, pc).putBoolean(INVAILD_YNOTE_TOKEN, false).commit();
    }

    /** 没有会话 cookie，或服务器已判定它失效 */
    public boolean isInvalidYNoteCookie() {
        return getBoolean(INVAILD_YNOTE_COOKIE, false) || TextUtils.isEmpty(getYNoteSession());
    }

    public boolean isInvalidYNoteToken() {
        return getBoolean(INVAILD_YNOTE_TOKEN, false) || TextUtils.isEmpty(getYNotePc());
    }

    public String getVCodeCookie() {
        return getPrefString(VCODE_COOKIE, "");
    }

    public void setVCodeCookie(String cookie) {
        putString(VCODE_COOKIE, cookie);
    }

    /**
     * Set on login and not cleared by logOut, so it stays true after the user signs out.
     */
    public boolean isEverLogin() {
        return getBoolean(EVER_LOGIN, false);
    }

    public void setEverLogin() {
        putBoolean(EVER_LOGIN, true);
    }

    public void setIsInLoginState(boolean inLoginState) {
        putBoolean(IS_IN_LOGIN_STATE, inLoginState);
    }

    public String getDeviceId_2() {
        // A random UUID is created on the first call and persisted, so the id stays the same until
        // setDeviceId or cleared app data replaces it.
        String deviceId = getPrefString(DEVICE_ID, "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            putString(DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        putString(DEVICE_ID, deviceId);
    }

    public String getUnLoginDBName() {
        return getYNoteDBName(UNLOGIN_USER_ID);
    }

    /** 每个用户的数据库以其用户 id 命名 */
    public String getYNoteDBName(String userId) {
        // The main database file is named by the bare user id, while the other databases add a
        // suffix; user u1 gets u1_search_history and u1_image_transit.
        return userId;
    }

    public String getYNoteDBName() {
        return getYNoteDBName(getUserId_2());
    }

    public String getYNoteSearchHistryDBName(String userId) {
        return userId + "_search_history";
    }

    public String getYNoteSearchHistryDBName() {
        return getYNoteSearchHistryDBName(getUserId_2());
    }

    public String getYNoteImageTransitDBName(String userId) {
        return userId + "_image_transit";
    }

    public void updateUrsUserDB(String userName) {
        // The key is the constant with the user name appended, so each name gets its own flag.
        putBoolean(URS_USER_DATABASE_UPDATED + userName, true);
    }

    /**
     * 退出当前账户：清除会话，回到未登录状态，并让主界面进入登录入口。
     */
    public void logOut(Activity activity) {
        // The follow-up action defaults to the login entry.
        logOut(activity, "com.youdao.note.action.login");
    }

    /**
     * 退出后主界面按 action 处理（登录、下线或删除数据）；activity 为 null 时由调用者自行跳转。
     */
    public void logOut(Activity activity, String action) {
        L.d(this, "log out " + getUserId_2() + ", then " + action);
        // Only managers that already exist are stopped: sync first, then running tasks, before the
        // login keys are removed.
        if (mSyncManager != null) {
            mSyncManager.stopAutoSync();
        }
        if (mTaskManager != null) {
            mTaskManager.stopAll();
        }
        // Removes the id, session, token and both invalid flags in one synchronous commit. The
        // user name and LAST_LOGIN_USERID stay.
        prefs().edit().remove(USERID).remove(YNOTE_SESSION).remove(YNOTE_PC)
                .remove(INVAILD_YNOTE_COOKIE).remove(INVAILD_YNOTE_TOKEN).commit();
        // Runs after the keys are gone, so data switches to the not-logged-in user. Listeners get
        // USER_LOG_OUT only after that.
        switchUserData();
        sendLocalBroadcast(BroadcastIntent.USER_LOG_OUT);
        if (activity != null) {
            sendMainActivity(activity, action);
        }
    }

    public void switchAccount(Activity activity, AccountData data) {
        L.d(this, "switch account to " + data.userId);
        int loginMode = 0;
        // A non-numeric login mode is logged and falls back to 0.
        try {
            loginMode = Integer.parseInt(data.loginMode);
        } catch (NumberFormatException e) {
            L.e(this, "bad login mode " + data.loginMode, e);
        }
        if (mTaskManager != null) {
            mTaskManager.stopAll();
        }
        // setUserId switches the user data before the session and token are stored. Both of those
        // setters then clear their invalid flags.
        setUserId(data.userId, loginMode);
        setUserName(data.userName);
        setYNoteSession(data.cookie);
        setYNotePc(data.token);
        setEverLogin();
        sendMainActivity(activity, "com.youdao.note.action.SWITCH_ACCOUNT");
    }

    /**
     * 刷新会话 cookie，结果写回 YNOTE_SESSION
     */
    public void refreshSession() {
        // Nothing happens without a login and a connected network.
        if (!isLogin() || !isNetworkAvailable()) {
            return;
        }
        String userId = getUserId_2();
        try {
            // If encoding fails, the raw id is used in the URL.
            userId = URLEncoder.encode(userId, "utf-8");
        } catch (Exception e) {
            L.e(this, "encode user id failed", e);
        }
        // The two %s slots receive the encoded user id and the app version name, in that order.
        String uri = String.format(NetworkUtils.constructRequestUrl(
                "login/acc/co/cq?product=YNOTE&cf=7&userid=%s&other=%s", true), userId, getPackageVersionName());
        new AccountServerCqTask(uri, getYNotePc(), getYNoteSession(),
                AccountServerCqTask.TaskTypeField.TYPE_REFRESH_SESSION,
                getLogRecorder().getLoginUrsParameter() + getLogRecorder().getLoginDeviceParameter()) {
            @Override
            protected void onSucceed(AccountServerLoginResult result) {
                // A null result changes nothing.
                if (result == null) {
                    return;
                }
                if (result.isRefreshSessionSucceed()) {
                    // setYNoteSession also clears the invalid-cookie flag set by an earlier
                    // failure.
                    setYNoteSession(result.getSessionCookie());
                } else {
                    // 会话已失效：前台界面提示重新登录
                    putBoolean(INVAILD_YNOTE_COOKIE, true);
                    // setPackage limits the broadcast to this app's own receivers.
                    sendBroadcast(new Intent(BroadcastIntent.ACTION_REFRESH_SESSION_INVAILD)
                            .setPackage(getPackageName()));
                }
            }

            @Override
            protected void onFailed(Exception e) {
                // A failed request is only logged, and the current session and flags stay as they
                // were.
                L.e(YNoteApplication.this, "refresh session failed", e);
            }
        }.execute();
    }

    /**
     * 询问服务器本设备上需要删除数据的账户
     */
    public void listDeviceDeleteUser() {
        if (!isNetworkAvailable()) {
            return;
        }
        new ListDeviceDeletedTask() {
            @Override
            protected void onSucceed(ListDeleteUserData result) {
                // Only a non-empty list updates the record; an empty or null result leaves earlier
                // values in place.
                if (result != null && result.userIdList.size() > 0) {
                    LoginDeviceData.sIsNeedDelete = true;
                    LoginDeviceData.sNeedDeleteUserIds = result.userIdList;
                    LoginDeviceData.sNeedDeleteUserNames = result.userNameList;
                    sendBroadcast(new Intent("com.youdao.note.action.ACTION_REQUEST_DELETE"));
                }
            }
        }.execute();
    }

    public boolean isSeniorAccount() {
        // Being logged out or having no UserMeta both give false.
        if (!isLogin()) {
            return false;
        }
        UserMeta meta = getDataSource().getUserMeta();
        return meta != null && meta.isSeniorAccount();
    }

    public boolean isOrgUser() {
        // Organizations are read only when logged in, and null or empty means not an organization
        // user.
        List<Organization> orgs = isLogin() ? getDataSource().getSortedEeOrgs() : null;
        return orgs != null && !orgs.isEmpty();
    }

    public boolean isPaidOrgUser() {
        // The paid, team and old-user flags are per user and default to false.
        return getBoolean(userKey(IS_PAID_ORG_USER), false);
    }

    public void setIsPaidOrgUser(boolean paid) {
        putBoolean(userKey(IS_PAID_ORG_USER), paid);
    }

    public boolean isPaidTeamUser() {
        return getBoolean(userKey(IS_PAID_TEAM_USER), false);
    }

    public void setIsPaidTeamUser(boolean paid) {
        putBoolean(userKey(IS_PAID_TEAM_USER), paid);
    }

    public boolean isOldUser() {
        return getBoolean(userKey(IS_OLD_USER), false);
    }

    public void setIsOldUser(boolean old) {
        putBoolean(userKey(IS_OLD_USER), old);
    }

    public boolean isNeedRefreshToken() {
        return getBoolean(NEED_REFRESH_SINA_TOKEN, false);
    }

    public void setNeedRefreshToken(boolean need) {
        putBoolean(NEED_REFRESH_SINA_TOKEN, need);
    }

    // ------------------------------------------------------------------ pin lock

    public boolean isPinlockEnable() {
        // The pin lock state, code and password are stored per user.
        return getBoolean(userKey(PINLOCK_ENABLE), false);
    }

    public void setPinlockEnable(boolean enable) {
        putBoolean(userKey(PINLOCK_ENABLE), enable);
        // In-process listeners are told after the value is stored.
        sendLocalBroadcast(BroadcastIntent.PINLOCK_ENABLE_UPDATED);
    }

    public String getPinLock() {
        return getPrefString(userKey(PIN_LOCK), "");
    }

    public void setPinLock(int pinCode) {
        // Stores what DeviceInfoUtils.genPinCode returns for the code, not the raw int.
        putString(userKey(PIN_LOCK), DeviceInfoUtils.genPinCode(pinCode));
    }

    public String getPassword() {
        return getPrefString(userKey(PASSWORD), "");
    }

    public boolean isUnlocked() {
        // Kept in memory only, so every process start begins locked.
        return mIsUnlocked;
    }

    public void setIsUnlocked(boolean unlocked) {
        mIsUnlocked = unlocked;
    }

    // ------------------------------------------------------------------ network and storage

    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service or an active network is unavailable.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** 无网络时提示用户 */
    public boolean checkNetworkAvailable() {
        boolean available = isNetworkAvailable();
        if (!available) {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
        }
        return available;
    }

    public boolean isWifiAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        // Requires a connected network of Wi-Fi type; other connected types give false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean hasSdCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public File getStoreDir() {
        // Uses the external storage root when it is mounted, otherwise the app's internal files
        // directory.
        return hasSdCard() ? Environment.getExternalStorageDirectory() : getFilesDir();
    }

    public File getExFileDir() {
        // getExternalFilesDir can return null even when storage is mounted, so both paths fall
        // back to internal storage.
        File dir = hasSdCard() ? getExternalFilesDir(null) : null;
        return dir != null ? dir : getFilesDir();
    }

    public String getPublicDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "YNote");
        // Creates the folder under the public Pictures directory on demand.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    public void copyMemCacheToSdcard() {
        // Copies only when external storage is mounted.
        if (hasSdCard()) {
            AbstractLocalCache.copyMemCacheToSDcard();
        }
    }

    public void clearDirctory(String path) {
        FileUtils.deleteDirectory(new File(path));
    }

    public void deleteResource(String resourceId, String noteId) {
        BaseResourceMeta meta = getDataSource().getResourceMeta(resourceId, noteId);
        // Missing resource metadata makes this a no-op.
        if (meta != null) {
            getDataSource().deleteResource(meta);
        }
    }

    public String getHost() {
        // Testing mode, stored in Configs, switches this to the debug host.
        return isTestingModeEnable() ? Consts.APIS.HOST_DEBUG : Consts.APIS.HOST;
    }

    public String getUpdateUrl() {
        return NetworkUtils.getYNoteYWSAPI("update", "check", null);
    }

    public String getAutoUpdateUrl() {
        return NetworkUtils.getYNoteYWSAPI("update", "autocheck", null);
    }

    public void sendLocalBroadcast(BroadcastIntent intent) {
        // LocalBroadcastManager delivers only within this process. The Sync variants deliver to
        // receivers before returning.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.getWrappedIntent());
    }

    public void sendLocalBroadcast(String action) {
        sendLocalBroadcast(new BroadcastIntent(action));
    }

    public void sendLocalBroadcastSync(BroadcastIntent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent.getWrappedIntent());
    }

    public void sendLocalBroadcastSync(String action) {
        sendLocalBroadcastSync(new BroadcastIntent(action));
    }

    public void sendMainActivity(Activity activity, String action) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setAction(action);
        // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing MainActivity and
        // hands it the intent instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    public void sendUrl(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Any failure to start a viewer, such as no app for the URL, is logged and ignored.
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            L.e(this, "no activity for " + url, e);
        }
    }

    // ------------------------------------------------------------------ app state

    public void activityResumed() {
        // Example: A resumes (1), then B resumes before A pauses (2), then A pauses (1), so the
        // app is still in the foreground.
        mActivityResumed++;
    }

    public void activityPaused() {
        // Clamped at zero, so an extra pause cannot make the count negative.
        if (mActivityResumed > 0) {
            mActivityResumed--;
        }
    }

    public boolean inBackground() {
        return mActivityResumed == 0;
    }

    public boolean isAppForeground() {
        return !inBackground();
    }

    /** 应用退到后台时按设置显示悬浮入口 */
    public void checkFloatView() {
        // Only logs; this method shows nothing.
        if (inBackground() && getBoolean(FLOAT_VIEW_SETTING_CHECKED, false)) {
            L.d(this, "float view enabled while in background");
        }
    }

    public void hideFloatView() {
        L.d(this, "hide float view");
    }

    public boolean isDebugPackage() {
        // Both build checks read the same BuildConfig.DEBUG flag.
        return BuildConfig.DEBUG;
    }

    public boolean isTestingBuild() {
        return BuildConfig.DEBUG;
    }

    public boolean isTestingModeEnable() {
        // Read from Configs rather than from the preferences file.
        return Configs.getInstance().getBoolean(Configs.TESTING_MODE_ENABLED, false);
    }

    public void switchTestingMode() {
        // Flips the flag, then tells listeners through a local broadcast.
        Configs.getInstance().set(Configs.TESTING_MODE_ENABLED, !isTestingModeEnable());
        sendLocalBroadcast(BroadcastIntent.ACTION_TESTING_MODE_CHANGE);
    }

    public String getPackageVersionName() {
        try {
            // Any lookup failure gives an empty string, which onCreate treats as unknown.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public String getVendor() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            // Reads the channel entry from the application's manifest meta-data. A missing entry
            // or an error gives an empty string.
            if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
                return String.valueOf(info.metaData.get("UMENG_CHANNEL"));
            }
        } catch (Exception e) {
            L.e(this, "read vendor failed", e);
        }
        return "";
    }

    public String getFirstInstallVendor() {
        return getPrefString(PreferenceKeys.FIRST_INSTALL_VENDOR, "");
    }

    public String getKeyFrom() {
        // For version name V this is note.V.android, and an empty name gives note..android.
        return "note." + getPackageVersionName() + ".android";
    }

    /**
     * Both methods return the version of the previous launch, which stays fixed for the whole run.
     */
    public String getLastUsedAppVersion() {
        return mLastUsedAppVersion;
    }

    public String getLastAppVersionBeforeUpgrade() {
        return mLastUsedAppVersion;
    }

    public boolean isFirstTime() {
        // True until setNotFirst stores false.
        return getBoolean(FIRST_LAUNCH, true);
    }

    public void setNotFirst() {
        putBoolean(FIRST_LAUNCH, false);
    }

    public void setInstallTime() {
        putLong(INSTALL_TIME, System.currentTimeMillis());
    }

    public boolean isFirstStartReported() {
        return getBoolean(FIRST_TIME_START_YNOTE, false);
    }

    public void setFirstStartReported() {
        putBoolean(FIRST_TIME_START_YNOTE, true);
    }

    public boolean isDefaultNotesGenAlready() {
        return getBoolean(DEFAULT_NOTES_GEN_DONE, false);
    }

    public void markDefaultNotesGenDone() {
        putBoolean(DEFAULT_NOTES_GEN_DONE, true);
    }

    public boolean isDevicePad() {
        // Large and extra-large screen size classes count as pads.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    public int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    public boolean isOpengGL2Available() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am == null ? null : am.getDeviceConfigurationInfo();
        // A missing ActivityManager or missing configuration info gives false.
        return info != null && info.reqGlEsVersion >= 0x20000;
    }

    public boolean isLoadRecortLibSuccess() {
        return YNoteRecorder.isLoadLibSuccess();
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public void setIsRecording(boolean recording) {
        mIsRecording = recording;
    }

    public String getCurrentRecordId() {
        // Kept in preferences, unlike mIsRecording, so it survives a restart.
        return getPrefString(CURRENT_RECODE_ID, null);
    }

    public void setCurrentRecordId(String recordId) {
        putString(CURRENT_RECODE_ID, recordId);
    }

    public String getCurrentNoteId() {
        return mCurrentNoteId;
    }

    public void setCurrentNoteId(String owner, String noteId) {
        // The owner string only labels the log line.
        L.d(this, owner + " current note " + noteId);
        mCurrentNoteId = noteId;
    }

    public Group getTopActivityGroup() {
        return mTopActivityGroup;
    }

    public void setTopActivityGroup(Group group) {
        mTopActivityGroup = group;
    }

    public P2PSessionEntryItem getTopP2PSession() {
        return mTopP2PSession;
    }

    public void setTopP2PSession(P2PSessionEntryItem item) {
        mTopP2PSession = item;
    }

    public void handleUnSavedNotes() {
        // Note drafts and group note drafts are checked and converted independently.
        if (DraftManager.noteDraftExist()) {
            DraftManager.convertDraftToNote();
        }
        if (DraftManager.groupNoteDraftExist()) {
            DraftManager.convertDraftToGroupNote();
        }
    }

    public void dbDownGradeToastExit() {
        // The process is killed right after the toast is queued.
        Toast.makeText(this, R.string.db_downgrade_exit, Toast.LENGTH_LONG).show();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // ------------------------------------------------------------------ feature switches

    public boolean isAppRecommendEnabled() {
        return features().mEnableAppRecommend;
    }

    public boolean isNOSEnabled() {
        return features().mEnableNOS;
    }

    public boolean isAppUpdateEnable() {
        return features().mAppUpdate;
    }

    public boolean isPremiumEnable() {
        return features().mPremium;
    }

    public boolean isTrialFeatureEnabled() {
        return features().mTrial;
    }

    public boolean isMoreWayToLoginAvailable() {
        return features().mMoreWayToLogin;
    }

    public boolean isAppScoreAvailable() {
        return features().mAppScore;
    }

    public boolean isCorpIntroduceAvailable() {
        return features().mCorpIntroduce;
    }

    public boolean isSslWarnningEnabled() {
        return features().mShowSslWarning;
    }

    public boolean isNeteaseExchangeEnabled() {
        return features().mNeteaseExchange;
    }

    public boolean isSupportScanOcr() {
        // Boolean.valueOf gives true only for "true", ignoring case, and the default property
        // value is "true".
        return Boolean.valueOf(features().getProperty("key_use_scan_text", "true"));
    }

    public boolean isBulbEditorAvailable() {
        // The editor counts as available when either stored editor record parses.
        return getEditorUpdateData() != null || getLastUsableEditorUpdateData() != null;
    }

    public boolean isSyncNoteEnable() {
        // Sync is offered only to logged-in users.
        return isLogin();
    }

    public boolean isPdfPreviewOfflineAvailable() {
        return getBoolean(ENABLE_PDF_PREVIRW_OFFLINE, true);
    }

    public boolean isSearchEngineSettingEnabled() {
        return true;
    }

    public boolean usingCorp() {
        return true;
    }

    // ------------------------------------------------------------------ sync settings

    /** 自动同步周期（分钟），-1 表示关闭 */
    public int getAutoSyncPeriod() {
        try {
            // Stored as a string with default "15", so "30" gives 30. An unparsable value gives
            // -1, and isAutoSyncEnable treats it and 0 as off.
            return Integer.parseInt(getPrefString(AUTO_SYNC_PERIOD, "15"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public void setAutoSyncPeriod(String period) {
        putString(AUTO_SYNC_PERIOD, period);
        if (mSyncManager != null) {
            // A running SyncManager is reset with the parsed period, so an unparsable string
            // passes -1.
            mSyncManager.resetTime(getAutoSyncPeriod());
        }
    }

    public boolean isAutoSyncEnable() {
        return getAutoSyncPeriod() > 0;
    }

    public boolean syncOnlyUnderWifi() {
        return getBoolean(SYNC_ONLY_UNDER_WIFI, false);
    }

    public void setSyncOnlyUnderWifi(boolean onlyWifi) {
        putBoolean(SYNC_ONLY_UNDER_WIFI, onlyWifi);
    }

    public boolean isDownNoteBookOnlyUnderWifi() {
        return getBoolean(DOWN_OFFLINE_NOTES_ONLY_UNDER_WIFI, true);
    }

    public void setDownNoteBookOnlyUnderWifi(boolean onlyWifi) {
        putBoolean(DOWN_OFFLINE_NOTES_ONLY_UNDER_WIFI, onlyWifi);
    }

    public boolean lastSyncDataChanged() {
        return getBoolean(userKey(LAST_SYNC_DATA_CHANGED), false);
    }

    public void setLastSyncDataChanged(boolean changed) {
        putBoolean(userKey(LAST_SYNC_DATA_CHANGED), changed);
    }

    public int getListResourceVersion() {
        // -1 means no resource version has been listed for this user.
        return getInt(userKey(LISTED_RESOURCE_VERSION), -1);
    }

    public void setListResourceVersion(int version) {
        putInt(userKey(LISTED_RESOURCE_VERSION), version);
    }

    public void setListResourceVersion(String userId, int version) {
        // Builds the same key shape as userKey but for an explicit user, so a user other than the
        // current one can be updated.
        putInt(userId + "_" + LISTED_RESOURCE_VERSION, version);
    }

    public int getForcePullVersion() {
        // -1 means no forced pull is pending, and clearForcePullVersion restores that.
        return Configs.getInstance().getInt(Configs.FORCE_PULL_VERSION, -1);
    }

    public void setForcePullVersion(int version) {
        Configs.getInstance().set(Configs.FORCE_PULL_VERSION, version);
    }

    public void clearForcePullVersion() {
        Configs.getInstance().set(Configs.FORCE_PULL_VERSION, -1);
    }

    public boolean needPrepareRecoverDataToServer() {
        return Configs.getInstance().getBoolean(Configs.NEED_PREPARE_RECOVER_DATA_TO_SERVER, false);
    }

    public void updateNeedPrepareRecoverDataToServerState(boolean need) {
        Configs.getInstance().set(Configs.NEED_PREPARE_RECOVER_DATA_TO_SERVER, need);
    }

    public int getP2PChatRemindMode() {
        return Configs.getInstance().getInt(Configs.P2P_CHAT_REMIND_MODE, Configs.P2P_CHAT_REMIND_MODE_ALL);
    }

    public boolean noNeedCheckSyncLargeResource() {
        return getBoolean(NO_NEED_CHECK_LARGE_RESOURCE_WHEN_SYNC, false);
    }

    public void setNoNeedCheckSyncLargeResource() {
        putBoolean(NO_NEED_CHECK_LARGE_RESOURCE_WHEN_SYNC, true);
    }

    public long getRemindGroupFileSizeNotUnderWifi() {
        // 10 * 1024 * 1024 = 10,485,760 bytes.
        return 10L * 1024 * 1024;
    }

    public long getMaxResourceSize() {
        // 200 * 1024 * 1024 = 209,715,200 bytes.
        return 200L * 1024 * 1024;
    }

    public long getSeniorMaxResourceSize() {
        // 25 * 1024 * 1024 = 26,214,400 bytes.
        return 25L * 1024 * 1024;
    }

    // ------------------------------------------------------------------ offline notebooks

    public boolean checkNeedToDownloadOfflineNotes() {
        NoteBook root = getDataSource().getRootMeta();
        // Compares the root notebook version with the last one fully downloaded. The default of -1
        // makes any version of 0 or above trigger a download; for example, stored 5 and root 6
        // give true.
        return root != null && root.getVersion() > getInt(userKey(SUCC_DOWNLOAD_OFFLINE_NOTEBOOK_ROOT_VERSION), -1);
    }

    public void setSuccDownloadNotesRootVersion(int version) {
        putInt(userKey(SUCC_DOWNLOAD_OFFLINE_NOTEBOOK_ROOT_VERSION), version);
    }

    public void resetDownloadNotesFlag() {
        // Storing -1 forces the next check to download again.
        putInt(userKey(SUCC_DOWNLOAD_OFFLINE_NOTEBOOK_ROOT_VERSION), -1);
    }

    public boolean isFirstOpenOfflineNoteBook() {
        return getBoolean(FIRST_OPEN_OFFLINEBOOK_SETTING, true);
    }

    public void setFirstOpenOfflineNoteBook() {
        putBoolean(FIRST_OPEN_OFFLINEBOOK_SETTING, false);
    }

    public boolean isFirstCloseOfflineNoteBook() {
        return getBoolean(FIRST_CLOSE_OFFLINE_NOTEBOOK, true);
    }

    public void setFirstCloseOfflineNoteBook() {
        putBoolean(FIRST_CLOSE_OFFLINE_NOTEBOOK, false);
    }

    // ------------------------------------------------------------------ folders

    public String getExternalFolderId() {
        return getDataSource().getMyCollectionDirId();
    }

    public NoteBook getExternalFolder() {
        String id = getExternalFolderId();
        // Null when no collection folder id exists.
        return id == null ? null : getDataSource().getNoteBookById(id);
    }

    public String getMobileDefaultFolderId() {
        UserMeta meta = isLogin() ? getDataSource().getUserMeta() : null;
        // A logged-in user's own default notebook wins; otherwise the root directory id is used.
        if (meta != null && !TextUtils.isEmpty(meta.getDefaultNoteBook())) {
            return meta.getDefaultNoteBook();
        }
        return YdocUtils.getRootDirID();
    }

    public int getFavoriteNotesNum() {
        return getDataSource().getFavoriteNotesNum();
    }

    // ------------------------------------------------------------------ editor, handwrite, fonts

    public EditorUpdateData getEditorUpdateData() {
        return readEditorData(EDITOR_UPDATE_DATA);
    }

    public void setEditorUpdateData(EditorUpdateData data) {
        // Stored as JSON text. Null data stores null, which SharedPreferences treats as removing
        // the key.
        putString(EDITOR_UPDATE_DATA, data == null ? null : data.toJsonObject().toString());
    }

    public EditorUpdateData getLastUsableEditorUpdateData() {
        return readEditorData(LAST_USABLE_EDITOR_UPDATE_DATA);
    }

    public void setLastUsableEditorUpdateData(EditorUpdateData data) {
        putString(LAST_USABLE_EDITOR_UPDATE_DATA, data == null ? null : data.toJsonObject().toString());
    }

    private EditorUpdateData readEditorData(String key) {
        String json = getPrefString(key, null);
        // Missing text gives null, and text that fails to parse is logged and also gives null.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return EditorUpdateData.fromJsonObject(new JSONObject(json));
        } catch (Exception e) {
            L.e(this, "bad editor data", e);
            return null;
        }
    }

    public String getEditorVersion() {
        EditorUpdateData data = getLastUsableEditorUpdateData();
        // Empty when no usable editor data is stored.
        return data == null ? "" : data.getEditorVer();
    }

    public boolean canUseUpdatedEditor(EditorUpdateData data) {
        // The data must be non-null, downloaded, and compatible with this app version, and its
        // file must exist at the relative path.
        return data != null && data.isDownloaded()
                && data.isClientAndEditorCompat(getPackageVersionName(), data.getEditorVer())
                && new File(data.getRelativePath()).exists();
    }

    public int getHandwriteMode() {
        return getInt(HANDWRITE_MODE, 0);
    }

    public void setHandwriteMode(int mode) {
        putInt(HANDWRITE_MODE, mode);
    }

    public int getHandwriteWordHeight() {
        // 40 dp converted to pixels and truncated: density 2.0 gives 80 and density 2.625 gives
        // 105.
        return (int) (getDisplayMetrics().density * 40);
    }

    public float getHandWritePaintWidth() {
        // The default depends on pad or phone and applies only until a width is stored.
        return prefs().getFloat(HANDWRITE_PAINT_WIDTH, getResources().getDimension(
                isDevicePad() ? R.dimen.paint_size_2 : R.dimen.skitch_default_paint_width));
    }

    public void setHandWritePaintWidth(float width) {
        prefs().edit().putFloat(HANDWRITE_PAINT_WIDTH, width).apply();
    }

    public float getDoodlePaintWidth() {
        return prefs().getFloat(DOODLE_PAINT_WIDTH, getResources().getDimension(R.dimen.skitch_default_paint_width));
    }

    public void setDoodlePaintWidth(float width) {
        prefs().edit().putFloat(DOODLE_PAINT_WIDTH, width).apply();
    }

    public boolean padUseDoubleHandwrite() {
        // Both methods read the same key with opposite defaults. Before setUseDoubleHandwrite
        // runs, a pad gets true and a phone gets false; afterwards both return the stored value.
        return getBoolean(USER_USE_DOUBLE_HANDWRITE_LAYOUT, true);
    }

    public boolean phoneDoubleHandwrite() {
        return getBoolean(USER_USE_DOUBLE_HANDWRITE_LAYOUT, false);
    }

    public void setUseDoubleHandwrite(boolean useDouble) {
        putBoolean(USER_USE_DOUBLE_HANDWRITE_LAYOUT, useDouble);
    }

    public boolean isShowHandwriteModeTips() {
        return getBoolean(SHOW_HANDWRITE_MODE_TIPS, true);
    }

    public void setShowHandwriteModeTips(boolean show) {
        putBoolean(SHOW_HANDWRITE_MODE_TIPS, show);
    }

    public int getImageQuality() {
        return getInt(IMAGE_QUALITY, 2);
    }

    public void setImageQuality(int quality) {
        putInt(IMAGE_QUALITY, quality);
    }

    public String getUsedFontName() {
        return getPrefString(USED_FONT_NAME, getResources().getString(R.string.standard));
    }

    public String getUsedFontParam() {
        return getPrefString(USED_FONT_PARAM, YNoteFontManager.STD_PARAM);
    }

    public void useFont(String fontName, String param) {
        // The name and the parameter are written in one edit so they stay paired.
        prefs().edit().putString(USED_FONT_NAME, fontName).putString(USED_FONT_PARAM, param).apply();
    }

    public String getLastNoteBackgroundId() {
        return getPrefString(LAST_NOTE_BACKGROUND_ID, null);
    }

    public void setLastNoteBackgroundId(String id) {
        putString(LAST_NOTE_BACKGROUND_ID, id);
    }

    public boolean hasFirstSetNoteBg() {
        return getBoolean(HAS_FIRST_SET_NOTE_BG, false);
    }

    public void setHaveSetNoteBg() {
        putBoolean(HAS_FIRST_SET_NOTE_BG, true);
    }

    // ------------------------------------------------------------------ notifications

    public boolean getNotificationCenterArea() {
        return getBoolean(KEY_NOTIFICATION_CENTER_AREA, true);
    }

    public void setNotificationCenterArea(boolean show) {
        putBoolean(KEY_NOTIFICATION_CENTER_AREA, show);
    }

    public boolean getNotificationShortCutChecked() {
        return getBoolean(NOTIFICATION_SHORTCUT_CHECKED, false);
    }

    public void setNotificationShortCutChecked(boolean checked) {
        putBoolean(NOTIFICATION_SHORTCUT_CHECKED, checked);
    }

    /**
     * 按设置在通知栏显示或移除“新建笔记”快捷入口
     */
    public void updateNotificationShortCut() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // When the setting is unchecked, the shortcut is cancelled by its id and nothing else
        // happens.
        if (!getNotificationShortCutChecked()) {
            nm.cancel(NOTIFICATION_SHORTCUT_ID);
            return;
        }
        // 点击由 NotificationEventEntry 收起通知栏、记录并进入新建文本笔记
        Intent intent = new Intent(this, NotificationEventEntry.class);
        intent.setAction(NotificationEventEntry.ACTION_START_TEXT);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, and
        // FLAG_IMMUTABLE stops senders from altering the intent.
        PendingIntent pi = PendingIntent.getService(this, NOTIFICATION_SHORTCUT_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The notification is ongoing, so it cannot be swiped away. Posting again under the same
        // id replaces it instead of adding a second one.
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.text_note))
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
        nm.notify(NOTIFICATION_SHORTCUT_ID, notification);
    }

    public boolean getGroupCorpNotification() {
        // The group notification, sound and vibration toggles default to on.
        return getBoolean(KEY_GROUP_CORP_NOTIFICATION, true);
    }

    public void setGroupCorpNotification(boolean on) {
        putBoolean(KEY_GROUP_CORP_NOTIFICATION, on);
    }

    public boolean getGroupCorpSoundNotification() {
        return getBoolean(KEY_GROUP_CORP_SOUND_NOTIFICATION, true);
    }

    public void setGroupCorpSoundNotification(boolean on) {
        putBoolean(KEY_GROUP_CORP_SOUND_NOTIFICATION, on);
    }

    public boolean getGroupCorpVibrationNotification() {
        return getBoolean(KEY_GROUP_CORP_VIBRATION_NOTIFICATION, true);
    }

    public void setGroupCorpVibrationNotification(boolean on) {
        putBoolean(KEY_GROUP_CORP_VIBRATION_NOTIFICATION, on);
    }

    public boolean getHasNewNotification() {
        // These flags and counters are per user, so after a switch they read the new user's
        // values.
        return getBoolean(userKey(HAS_NEW_NOTIFICATION), false);
    }

    public void setHasNewNotification(boolean has) {
        putBoolean(userKey(HAS_NEW_NOTIFICATION), has);
    }

    public boolean getMineTabRedPointIsShow() {
        return getBoolean(userKey(ME_TAB_RED_POINT_IS_SHOWN), false);
    }

    public void setMineTabRedPointIsShown(boolean shown) {
        putBoolean(userKey(ME_TAB_RED_POINT_IS_SHOWN), shown);
    }

    public boolean getCorpEntryIsHighlighten() {
        // Highlighted while any of the three unread counters is positive.
        return hasUnreadGroupNotificationIncludePersonalAndTask();
    }

    public int getUnreadGroupNotificationCount() {
        return getInt(userKey(UNREAD_GROUP_NOTIFICATION_KEY), 0);
    }

    public int getUnreadGroupPersonalNotificationCount() {
        return getInt(userKey(UNREAD_GROUP_PERSONAL_NOTIFICATION_KEY), 0);
    }

    public int getUnreadGroupTaskNotificationCount() {
        return getInt(userKey(UNREAD_GROUP_TASK_NOTIFICATION_KEY), 0);
    }

    public void setUnreadGroupNotification(int count) {
        putInt(userKey(UNREAD_GROUP_NOTIFICATION_KEY), count);
    }

    public void setUnreadGroupPersonalNotification(int count) {
        putInt(userKey(UNREAD_GROUP_PERSONAL_NOTIFICATION_KEY), count);
    }

    public synchronized void increaseUnreadGroupNotification() {
        // The read-modify-write happens under the instance lock, so concurrent increments through
        // these methods are not lost.
        setUnreadGroupNotification(getUnreadGroupNotificationCount() + 1);
    }

    public synchronized void increaseUnreadGroupPersonalNotification() {
        setUnreadGroupPersonalNotification(getUnreadGroupPersonalNotificationCount() + 1);
    }

    public synchronized void increaseUnreadGroupTaskNotification() {
        putInt(userKey(UNREAD_GROUP_TASK_NOTIFICATION_KEY), getUnreadGroupTaskNotificationCount() + 1);
    }

    public void clearUnreadGroupNotification() {
        setUnreadGroupNotification(0);
    }

    public void clearUnreadGroupPersonalNotification() {
        setUnreadGroupPersonalNotification(0);
    }

    public void clearUnreadGroupTaskNotification() {
        putInt(userKey(UNREAD_GROUP_TASK_NOTIFICATION_KEY), 0);
    }

    public boolean hasUnreadGroupNotificationIncludePersonalAndTask() {
        return getUnreadGroupNotificationCount() > 0 || getUnreadGroupPersonalNotificationCount() > 0
                || getUnreadGroupTaskNotificationCount() > 0;
    }

    public String getCancelPushPendingReq() {
        return getPrefString(userKey(KEY_PUSH_CANCEL_PENDING_REQ), "");
    }

    public void setCancelPushPendingReq(String req) {
        putString(userKey(KEY_PUSH_CANCEL_PENDING_REQ), req);
    }

    public long getCancelPushInterval() {
        // In milliseconds, with a default of 5000.
        return getLong(KEY_PUSH_CANCEL_INTERVAL, 5000L);
    }

    public void setCancelPushInterval(long interval) {
        putLong(KEY_PUSH_CANCEL_INTERVAL, interval);
    }

    public void storeGroupPushAuth(String auth) {
        putString(userKey(GROUP_PUSH_AUTH), auth);
    }

    public String reStoreGroupPushAuth() {
        // Null when nothing was stored for this user.
        return getPrefString(userKey(GROUP_PUSH_AUTH), null);
    }

    public long getLastHeartBeatTime() {
        return getLong(LAST_HEART_BEAT_TIME, 0L);
    }

    public void setLastHeartBeatTime(long time) {
        putLong(LAST_HEART_BEAT_TIME, time);
    }

    // ------------------------------------------------------------------ version update

    public String getKnownLastVersion() {
        return getPrefString(KNOWN_LAST_VERSION, "");
    }

    public void setKnownLastVersion(String version) {
        putString(KNOWN_LAST_VERSION, version);
    }

    public String getKnownLastVersionFeature() {
        return getPrefString(KNOWN_LAST_VERSION_FEATURE, "");
    }

    public void setKnownLastVersionFeature(String feature) {
        putString(KNOWN_LAST_VERSION_FEATURE, feature);
    }

    public String getKnownLastVersionUpdateUrl() {
        return getPrefString(KNOWN_LAST_VERSION_UPDATE_URL, "");
    }

    public void setKnownLastVersionUpdateUrl(String url) {
        putString(KNOWN_LAST_VERSION_UPDATE_URL, url);
    }

    /** type 0: 启动时提醒；1: 退出时提醒 */
    public boolean isNotifyUpdate(int type) {
        // A disabled switch silences both prompts.
        if (!getBoolean(NOTIFY_UPDATE, true)) {
            return false;
        }
        // Type 0 checks the start mark and any other type checks the close mark. After
        // setHasNotifyOnStart, type 0 gives false while type 1 still gives true.
        return type == 0 ? !getBoolean(HAS_NOTIFY_ON_START, false) : !getBoolean(HAS_NOTIFY_ON_CLOSE, false);
    }

    public void setNotifyUpdate(boolean notify) {
        // Changing the switch also clears both one-shot marks, so each prompt can show once more.
        prefs().edit().putBoolean(NOTIFY_UPDATE, notify).putBoolean(HAS_NOTIFY_ON_START, false)
                .putBoolean(HAS_NOTIFY_ON_CLOSE, false).apply();
    }

    public void setHasNotifyOnStart() {
        putBoolean(HAS_NOTIFY_ON_START, true);
    }

    public void setHasNotifyOnClose() {
        putBoolean(HAS_NOTIFY_ON_CLOSE, true);
    }

    public String getLastestYNotePkgPath() {
        return getPrefString(YNOTE_PKG_COMPLETE_PATH, null);
    }

    public void setLastestYNotePkgPath(String path) {
        putString(YNOTE_PKG_COMPLETE_PATH, path);
    }

    public String getLastestYNotePkgVersion() {
        return getPrefString(YNOTE_PKG_COMPLETE_VERSION, null);
    }

    public void setLastestYNotePkgVersion(String version) {
        putString(YNOTE_PKG_COMPLETE_VERSION, version);
    }

    public void setYNotePkgDownloading(boolean downloading) {
        putBoolean(YNOTE_PKG_IS_DOWNLOADING, downloading);
    }

    public boolean isYNotePkgDownloadInBackground() {
        return getBoolean(YNOTE_PKG_IS_DOWNLOAD_IN_BACKGROUND, false);
    }

    public void setYNotePkgDownloadInBackground(boolean background) {
        putBoolean(YNOTE_PKG_IS_DOWNLOAD_IN_BACKGROUND, background);
    }

    public long getYNotePkgDownloadingId() {
        // -1 means no download id is stored.
        return getLong(YNOTE_PKG_DOWNLOADING_ID, -1L);
    }

    public void setYNotePkgDownloadingId(long id) {
        putLong(YNOTE_PKG_DOWNLOADING_ID, id);
    }

    public String getYNotePkgDownloadingPath() {
        return getPrefString(YNOTE_PKG_DOWNLOADING_PATH, null);
    }

    public void setYNotePkgDownloadingPath(String path) {
        putString(YNOTE_PKG_DOWNLOADING_PATH, path);
    }

    public String getYNotePkgDownloadingVersion() {
        return getPrefString(YNOTE_PKG_DOWNLOADING_VERSION, null);
    }

    public void setYNotePkgDownloadingVersion(String version) {
        putString(YNOTE_PKG_DOWNLOADING_VERSION, version);
    }

    // ------------------------------------------------------------------ survey

    public String getSurveyInfo() {
        return getPrefString(YNOTE_SURVEY_INFO, "");
    }

    public void setSurveyInfo(String info) {
        // The info and its update time are written in one edit.
        prefs().edit().putString(YNOTE_SURVEY_INFO, info)
                .putLong(YNOTE_SURVEY_UPDATE_TIME, System.currentTimeMillis()).apply();
    }

    public long getSurveyUpdateTime() {
        return getLong(YNOTE_SURVEY_UPDATE_TIME, 0L);
    }

    public boolean getHasNewSurvey() {
        return getBoolean(YNOTE_HAS_NEW_SURVEY, false);
    }

    public void setHasNewSurvey(boolean has) {
        putBoolean(YNOTE_HAS_NEW_SURVEY, has);
    }

    public boolean getShowNpsSurvayRedPointOnSetting() {
        return getBoolean(SHOW_NPS_SURVEY_RED_POINT_ON_SETTING, false);
    }

    public void setShowNpsSurvayRedPointOnSetting(boolean show) {
        putBoolean(SHOW_NPS_SURVEY_RED_POINT_ON_SETTING, show);
    }

    // ------------------------------------------------------------------ one-time tips and marks

    public boolean isYNoteAppShortcutInstalled() {
        return getBoolean(YNOTE_APP_SHORTCUT_INSTALLED, false);
    }

    public void setYNoteAppShortcutInstalled() {
        putBoolean(YNOTE_APP_SHORTCUT_INSTALLED, true);
    }

    public boolean isFirstAddShortcutToCreateNote() {
        return getBoolean(FIRST_TIME_ADD_SHORTCUT_TO_CREATENOTE, true);
    }

    public void setNotisFirstAddShortcutToCreateNote() {
        putBoolean(FIRST_TIME_ADD_SHORTCUT_TO_CREATENOTE, false);
    }

    public boolean isFirstAddThirdPartyApp() {
        return getBoolean(FIRST_TIME_ADD_THIRDPARTY_APP, true);
    }

    public void setNotFirstAddThirdPartyApp() {
        putBoolean(FIRST_TIME_ADD_THIRDPARTY_APP, false);
    }

    public boolean hasShowMIUITips() {
        return getBoolean(KEY_SHOW_MIUI_TIPS, false);
    }

    public void setMIUITipsShown() {
        putBoolean(KEY_SHOW_MIUI_TIPS, true);
    }

    public boolean hasShownUpgradeGroup() {
        return getBoolean(userKey(HAS_SHOWN_UPGRADE_GROUP), false);
    }

    public void setHasShownUpgradeGroup() {
        putBoolean(userKey(HAS_SHOWN_UPGRADE_GROUP), true);
    }

    public boolean hasCloseUpgradeGroupUserLetter() {
        return getBoolean(userKey(HAS_CLOSE_UPGRADE_GROUP_USER_LETTER), false);
    }

    public void setHasCloseUpgradeGroupUserLetter() {
        putBoolean(userKey(HAS_CLOSE_UPGRADE_GROUP_USER_LETTER), true);
    }

    public boolean hasSeenUpgradeGroupUserLetter() {
        return getBoolean(userKey(HAS_SEEN_UPGRADE_GROUP_USER_LETTER), false);
    }

    public void setHasSeenUpgradeGroupUserLetter() {
        putBoolean(userKey(HAS_SEEN_UPGRADE_GROUP_USER_LETTER), true);
    }

    public boolean hasNotifyBeSeniorForShareBgNote() {
        return getBoolean(NOTIFY_BE_SENIOR_FOR_SHARE_BG_NOTE, false);
    }

    public void setHaveNotifiedBeSeniorForShareBgNote() {
        putBoolean(NOTIFY_BE_SENIOR_FOR_SHARE_BG_NOTE, true);
    }

    public boolean needShowDiffNoteTips() {
        return getBoolean(NEED_SHOW_DIFF_NOTE_TIPS, true);
    }

    public void noNeedShowDiffNoteTips() {
        putBoolean(NEED_SHOW_DIFF_NOTE_TIPS, false);
    }

    public boolean isNoMoreOcrUpgradeTip() {
        return getBoolean(NO_MORE_OCR_UPGRADE_TIP, false);
    }

    public void setNoMoreOcrUpgradeTip(boolean noMore) {
        putBoolean(NO_MORE_OCR_UPGRADE_TIP, noMore);
    }

    public boolean isFirstTimeMarkdownEdit() {
        return getBoolean(MARKDOWN_FIRST_TIME_EDIT, true);
    }

    public void setIsFirstTimeMarkdownEdit(boolean first) {
        putBoolean(MARKDOWN_FIRST_TIME_EDIT, first);
    }

    public boolean isFirstTimeShorthandEdit() {
        return getBoolean(SHORTHAND_FIRST_TIME_EDIT, true);
    }

    public void setIsFirstTimeShorthandEdit(boolean first) {
        putBoolean(SHORTHAND_FIRST_TIME_EDIT, first);
    }

    public boolean isFirstTimeShorthandSwitchVoice() {
        return getBoolean(SHORTHAND_FIRST_TIME_SWITCH_VOICE, true);
    }

    public void setIsFirstTimeShorthandSwitchVoice(boolean first) {
        putBoolean(SHORTHAND_FIRST_TIME_SWITCH_VOICE, first);
    }

    public void setIsFirstTimeFollowSina(boolean first) {
        putBoolean(FIRST_TIME_FOLLOW_SINA, first);
    }

    public void setIsClearCacheNeverUse(boolean neverUse) {
        putBoolean(IS_CLEAR_CACHE_NEVER_USE, neverUse);
    }

    public void setIsFontSettingNeverUse(boolean neverUse) {
        putBoolean(IS_FONT_SETTING_NEVER_USE, neverUse);
    }

    public void setIsLoginDeviceNeverUse(boolean neverUse) {
        putBoolean(IS_LOGIN_DEVICE_NEVER_USE, neverUse);
    }

    public void setIsLoginRemindNeverUse(boolean neverUse) {
        putBoolean(IS_LOGIN_REMIND_NEVER_USE, neverUse);
    }

    public void setIsSetReadingPasswordNeverUse(boolean neverUse) {
        putBoolean(IS_SET_READING_PASSWORD_NEVER_USE, neverUse);
    }

    public void setIsShortcutSettingNeverUse(boolean neverUse) {
        putBoolean(IS_SHORTCUT_SETTING_NEVER_USE, neverUse);
    }

    public boolean isNeteaseExchangeAlreadyLaunched() {
        return getBoolean(NETEASE_EXCHANGE_LAUNCH, false);
    }

    public void setNeteaseExchangeAlreadyLaunched(boolean launched) {
        putBoolean(NETEASE_EXCHANGE_LAUNCH, launched);
    }

    public boolean isYnoteActiveInNeteaseExchange() {
        return getBoolean(NETEASE_EXCHANGE_ACTIVE, false);
    }

    public void setYnoteActiveInNeteaseExchange(boolean active) {
        putBoolean(NETEASE_EXCHANGE_ACTIVE, active);
    }

    public boolean needTransferSinaQQUnloginDataForVersion25() {
        return getBoolean(NEED_TRANSFER_SINA_QQ_UNLOGIN_DATA_FOR_VERSION25, false);
    }

    public void setNeedTransferSinaQQUnloginDataVersion25(boolean need) {
        putBoolean(NEED_TRANSFER_SINA_QQ_UNLOGIN_DATA_FOR_VERSION25, need);
    }

    /**
     * 2.5 版本以前第三方账号未登录时的数据并入当前账户
     */
    public void transferSinaQQUnloginDataForVersion25() {
        // The not-logged-in database file is moved to the current user's name only when logged in,
        // the old file exists and the user has none yet. The result of renameTo is logged.
        File unloginDb = getDatabasePath(getUnLoginDBName());
        File userDb = getDatabasePath(getYNoteDBName());
        if (isLogin() && unloginDb.exists() && !userDb.exists()) {
            L.d(this, "move unlogin data to " + getUserId_2() + ": " + unloginDb.renameTo(userDb));
            switchUserData();
        }
        // The flag is cleared whether or not anything moved, so the transfer is attempted only
        // once.
        setNeedTransferSinaQQUnloginDataVersion25(false);
    }

    public String getYdocListModeSetting() {
        return getPrefString(YDOC_LIST_MODE_SETTING, "LIST_MODE_DETAIL");
    }

    public void setYdocListModeSetting(String mode) {
        putString(YDOC_LIST_MODE_SETTING, mode);
    }

    public String getYdocSortModeSetting() {
        return getPrefString(YDOC_SORT_MODE_SETTING, "SORT_BY_TIME");
    }

    public void setYdocSortModeSetting(String mode) {
        putString(YDOC_SORT_MODE_SETTING, mode);
    }
}
