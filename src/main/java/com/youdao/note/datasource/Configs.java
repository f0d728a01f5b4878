/*
 * Stores per-user settings in a SharedPreferences file named after the user id plus "_configs".
 * getInstance lazily creates one shared instance that stays bound to the user id current at that
 * moment. reset drops that instance, so the next getInstance opens the file of whoever is the user
 * then. Typed getters take a default value. The set overloads commit each write before returning
 * and return this for chaining, except the long overload, which returns nothing.
 */
package com.youdao.note.datasource;

import android.content.Context;
import android.content.SharedPreferences;

import com.youdao.note.YNoteApplication;

public class Configs {
    private SharedPreferences mSp;
    /**
     * Holds the current user's settings until reset clears it.
     */
    private static Configs INSTANCE;
    
    public static final String DATA_LATEST_UPGRADE_VERSION = "corp_data_latest_update_version";
    
    public static final String FORCE_PULL_VERSION = "force_pull_version";
    
    public static final String SHOW_VIP_EXPIRE_REMIND = "show_vip_expire_remind";

    /**
     * 本地所认为的最新tag版本号
     */
    public static final String LOCAL_TAG_VERSION = "local_tag_version";

    /**
     * 最近一次的笔记本
     */
    public static final String LAST_NOT_BOOK = "last_note_book";
    
    public static final String FIRST_CREATE_TAG = "first_create_tag";
    
    public static final String LINK_TO_NOTE_PRE_LINK= "link_to_note_pre_link";
    
    public static final String TESTING_MODE_ENABLED = "testing_mode_enable";
    
    /**
     * 【收藏】默认笔记项
     */
    public static final String MY_COLLECTION_DEFAULT_NOTE_ITEM = "my_collection_default_note_item";
    
    public static final String NEED_PREPARE_RECOVER_DATA_TO_SERVER = "need_prepare_recover_data_to_server";
    
    /**
     * 最后一次导入时间
     */
    public static final String LAST_IMPORT_TIME = "last_import_time";
    
    /**
     * 脏标志
     */
    public static final String DIRTY_TAG = "dirty_tag";
    
    public static Configs getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Configs();
        }
        return INSTANCE;
    }
    
    /**
     * 删除指定用户配置中的缓存大小
     */
    public static void deleteConfigForDeleteData(String userid) {
        // Opens the given user's file directly rather than through INSTANCE, so it works for a
        // user other than the current one. It removes only CACHE_SIZE.
        YNoteApplication app = YNoteApplication.getInstance();
        SharedPreferences sp = app.getSharedPreferences(
                userid + "_configs", Context.MODE_PRIVATE);
        sp.edit().remove(CACHE_SIZE).commit();
    }
    
    /**
     * Needed when the user changes. Otherwise getInstance keeps returning the settings of the
     * earlier user.
     */
    public static void reset() {
        INSTANCE = null;
    }
    
    private Configs() {
        YNoteApplication app = YNoteApplication.getInstance();
        // The file name depends on the user id at the time this runs, so later user changes do not
        // affect an instance already created.
        mSp = app.getSharedPreferences(
                app.getUserId_2() + "_configs", Context.MODE_PRIVATE);
    }
    
    public String getString(String key, String defValue) {
        return mSp.getString(key, defValue);
    }
    
    public Configs set(String key, String value) {
        // commit writes to storage before returning, so each set call blocks until the write ends.
        mSp.edit().putString(key, value).commit();
        return this;
    }
    
    public boolean getBoolean(String key, boolean defValue) {
        return mSp.getBoolean(key, defValue);
    }
    
    public Configs set(String key, boolean value) {
        mSp.edit().putBoolean(key, value).commit();
        return this;
    }
    
    public int getInt(String key, int defValue) {
        return mSp.getInt(key, defValue);
    }
    
    public Configs set(String key, int value) {
        mSp.edit().putInt(key, value).commit();
        return this;
    }
    
    public long getLong(String key, long defValue) {
        return mSp.getLong(key, defValue);
    }
    
    /**
     * Unlike the other set overloads, this one returns void, so it cannot be chained.
     */
    public void set(String key, long value) {
        mSp.edit().putLong(key, value).commit();
    }
    
    /**
     * SharedPreferences holds change listeners only weakly, so the caller must keep its own
     * reference or the listener may stop being called.
     */
    public void registeSP(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        if (mSp != null) {
            mSp.registerOnSharedPreferenceChangeListener(listener);
        }
    }
    
    public void unregisterSP(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        if (mSp != null) {
            mSp.unregisterOnSharedPreferenceChangeListener(listener);
        }
    }

    public static final String OFFLINE_WATCH_LIST_ACTION_DATA = "offline_watch_list_action_data";
    public static final String NEED_FORCE_PULL_DATA_AFTER_YDOC_DATA_UPGRADE = "NEED_FORCE_PULL_DATA_AFTER_YDOC_DATA_UPGRADE";
    public static final String NOTIFY_FOLLOW_SINA_WEIBO_VERSION = "notify_follow_sina_weibo_version";
    public static final String FOLLOWED_SINA_WEIBO = "followed_sina_weibo";
    public static final String UNCHECKED_TO_FOLLOW_WEIBO = "unchecked_to_follow_weibo";
    /**
     * Also removed, for any user, by deleteConfigForDeleteData.
     */
    public static final String CACHE_SIZE = "cache_size";
    public static final String ASR_ACCENT = "asr_accent";
    public static final String SPACE_OVER_NOTIFY = "space_over_notify";
    public static final String SPACE_OVER_NOTIFY_DATE = "space_over_notify_date";
    public static final String SPACE_OVER_NOTIFY_LAST_VERSION = "space_over_notify_last_version";
    public static final String ONLINE_REMIND_VERSION = "online_remind_version";
    public static final String ONLINE_REMIND_REQUEST_TIME = "online_remind_request_time";
    public static final String WEIBO_AT_NOTE_ACCOUNT_REQUEST_TIME = "weibo_at_note_account_request_time";
    public static final String NETWORK_CHANGE_TIME = "network_change_time";
    //会话提醒模式
    public static final String P2P_CHAT_REMIND_MODE = "p2p_chat_remind_mode";
    //接受和发送消息都有通知栏提醒
    public static final int P2P_CHAT_REMIND_MODE_ALL = 0x00;
    //发送时有提醒，接受的消息无特殊的通知栏提醒，但显示未读消息数
    public static final int P2P_CHAT_REMIND_MODE_SLIENT_WITH_MSGCOUNT = 0x01;
}
