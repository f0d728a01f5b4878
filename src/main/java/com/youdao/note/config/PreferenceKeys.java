/*
 * Declares named string constants for other code to reference: a top-level set, a nested STAT
 * interface holding most of them, and a nested SDK_STAT interface with a single member. As
 * interface fields, all of them are implicitly public, static and final. Every one except USERNAME
 * is set from a string literal, so the compiler copies that literal into each class that reads it,
 * and such reads never initialise this interface. USERNAME alone is read at run time from an
 * Android string resource through the application singleton, so its first access is the point
 * where the interface is initialised. Wherever these values are compared, the quoted text counts,
 * not the field name, and several texts differ from their names or nearly match one another.
 */
package com.youdao.note.config;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;

/**
 * An interface with only constant fields: a class can implement it to use the names unqualified,
 * and doing so brings in no behaviour. Literal values are copied into callers at compile time, so
 * changing a quoted text here reaches another class only when that class is recompiled too.
 */
public interface PreferenceKeys {

    // Run Info
    public static final String LAST_VERSION = "last_version";
    public static final String YNOTE_SESSION = "ynote_session";
    public static final String SINA_REFRESH_TOKEN = "sina_refresh_token";
    public static final String NEED_REFRESH_SINA_TOKEN = "need_refresh_sina_token";
    public static final String YNOTE_PC = "ynote_pc";
    public static final String IS_SENDTOFEED = "is_sendtofeed";
    public static final String SENDTOFEED_SHOWED_TIMES = "sendtofeed_showed_times";
    /**
     * Any comparison sees the text "is_allow_to_use_app", not the field name. Renaming
     * IS_FULL_LICENSE changes nothing at run time, while editing the literal makes code that
     * matched the old text stop matching it.
     */
    public static final String IS_FULL_LICENSE = "is_allow_to_use_app";
    public static final String USERID = "userid";
    /**
     * The text is "last_username", even though the field is named for a user id. It is distinct
     * from USERID ("userid"), while USERNAME below takes its text from a resource at run time.
     */
    public static final String LAST_LOGIN_USERID = "last_username";
    /**
     * The only field not set from a literal. On first access the interface is initialised and this
     * chain runs, so YNoteApplication.getInstance() must already return the running application.
     * If it returned null, the chained call would throw, initialisation would fail with
     * ExceptionInInitializerError, and later uses would get NoClassDefFoundError. The string comes
     * from the resources of the configuration current at that moment and then stays fixed for the
     * process, even if the locale changes. Because it is not a compile-time constant, callers read
     * it at run time instead of having it copied in.
     */
    public static final String USERNAME = YNoteApplication.getInstance()
            .getResources().getString(R.string.username);
    public static final String INVAILD_YNOTE_TOKEN = "invaild_ynote_token";
    public static final String INVAILD_YNOTE_COOKIE = "invaild_ynote_cookie";
    public static final String IS_OLD_USER = "is_old_user";
    public static final String IS_ACCOUNT_SERVER_SESSION = "is_account_server_session";
    public static final String LICENSE_ACCEPTED = "license_accepted";
    public static final String FIRST_LAUNCH = "first_launch";
    public static final String LAST_SYNC_DATA_CHANGED = "last_sync_data_changed";
    public static final String EDITOR_UPDATE_DATA = "editor_update_data";
    public static final String LAST_USABLE_EDITOR_UPDATE_DATA = "last_usable_editor_update_data";
    public static final String EVER_LOGIN = "ever_login";
    public static final String LOGIN_MODE = "login_mode";
    public static final String PIN_LOCK = "pinlock";
    public static final String GROUP_PUSH_AUTH = "group_push_auth";
    public static final String LAST_USE_VERSION = "last_use_version";
    public static final String LAST_NOTE_BACKGROUND_ID = "last_note_background_id";
    /**
     * The text has "den" where the field name has GEN. "default_notes_den_done" is the value that
     * is compared, so code written against the name's spelling needs this exact literal.
     */
    public static final String DEFAULT_NOTES_GEN_DONE = "default_notes_den_done";
    public static final String TAKE_PHOTO_MODE = "take_photo_mode";
    public static final String LISTED_RESOURCE_VERSION = "listed_resource_version";
    /**
     * Of all the top-level texts, only this one ends with an underscore. If callers join something
     * onto it, each suffix makes its own key, so the trailing character belongs to the value and
     * must be kept when editing.
     */
    public static final String URS_USER_DATABASE_UPDATED = "urs_userdb_updated_";
    /**
     * From here through IS_ATTACHMENT_CENTER_NEVER_USE, plus IS_SHARE_NOTE_NEVER_USE below, the
     * texts follow the form "is_<feature>_never_use". Every feature word differs, so a new flag of
     * this kind needs a word not already used.
     */
    public static final String IS_WEAK_BRIGHTNESS_NEVER_USE = "is_weak_brightness_never_use";
    public static final String IS_SET_READING_PASSWORD_NEVER_USE = "is_set_reading_password_never_use";
    public static final String IS_TAG_NEVER_USE = "is_tag_never_use";
    /**
     * Named for privacy protection, but the text says "privacy_setting", so a text search for
     * "privacy_protect" will not find it.
     */
    public static final String IS_PRIVACY_PROTECT_NEVER_USE = "is_privacy_setting_never_use";
    public static final String IS_LOGIN_REMIND_NEVER_USE = "is_login_remind_never_use";
    public static final String IS_LOGIN_DEVICE_NEVER_USE = "is_login_device_never_use";
    public static final String IS_SHORTCUT_SETTING_NEVER_USE = "is_shortcut_setting_never_use";
    public static final String IS_SURVEY_NEVER_USE = "is_survey_never_use";
    public static final String IS_CLEAR_CACHE_NEVER_USE = "is_clear_cache_never_use";
    public static final String IS_OFFLINE_NOTEBOOK_NEVER_USE = "is_offline_notebook_never_use";
    public static final String IS_FONT_SETTING_NEVER_USE = "is_font_setting_never_use";
    public static final String IS_USER_ACTIVITY_STAT_NEVER_USE = "is_user_activity_stat_never_use";
    public static final String IS_MORE_TYPE_NOTE_NEVER_USE = "is_more_type_note_never_use";
    public static final String IS_NOTE_BBS_NEVER_USE = "is_note_bbs_never_use";
    public static final String IS_ATTACHMENT_CENTER_NEVER_USE = "is_attachment_center_never_use";
    /**
     * The only all-upper-case text among the top-level fields. String equality is case-sensitive,
     * so "tag_menu_shown" would be a different key.
     */
    public static final String TAG_MENU_SHOWN = "TAG_MENU_SHOWN";
    public static final String IS_SHARE_NOTE_NEVER_USE = "is_share_note_never_use";
    public static final String INSTALL_TIME = "install_time";
    public static final String IS_PAID_ORG_USER = "is_paid_org_user";
    public static final String IS_PAID_TEAM_USER = "is_paid_team_user";
    public static final String IS_OPEN_FLASH_LAMP = "is_open_flash_lamp";
    /**
     * Mixed case is part of the value here, as with "vCode" in VERIFCATION_CODE below. Under exact
     * comparison, "deviceid" or "DeviceID" would not match.
     */
    public static final String DEVICE_ID = "DeviceId";
    public static final String PASSWORD = "password";
    public static final String PERSIST_COOKIE = "cookie";
    /**
     * The text reads "current_record_id" while the name reads RECODE. Only the literal matters
     * when values are compared.
     */
    public static final String CURRENT_RECODE_ID = "current_record_id";
    public static final String VCODE_COOKIE = "vcode_cookie";
    public static final String VERIFCATION_CODE = "vCode";
    public static final String SPLASH_CURRENT = "splash_current";
    public static final String SPLASH_DATA = "splash_data";
    /**
     * The text contains "reb_point", while the neighbouring SETTING_MENU_RED_POINT_IS_SHOWN uses
     * "red_point". Building one key from the other by swapping the prefix would give a text that
     * matches neither.
     */
    public static final String ME_TAB_RED_POINT_IS_SHOWN = "me_tab_reb_point_is_shown";
    public static final String SETTING_MENU_RED_POINT_IS_SHOWN = "setting_menu_red_point_is_shown";
    public static final String OLD_SCREEN_BRIGHTNESS = "old_screen_brightness";
    public static final String IS_IN_LOGIN_STATE = "is_in_login_state";
    public static final String DOODLE_PAINT_WIDTH = "doodle_paint_width";
    public static final String HANDWRITE_PAINT_WIDTH = "handwrite_paint_width";
    public static final String FLOAT_VIEW_SETTING_CHECKED = "float_view_setting_checked";
    /**
     * Name and text differ in the same word: WEAK_BRIGHNESS in the name, "weak_brightness" in the
     * value. This key is separate from IS_WEAK_BRIGHTNESS_NEVER_USE and OLD_SCREEN_BRIGHTNESS.
     */
    public static final String WEAK_BRIGHNESS_MODE_CHECKED = "weak_brightness_mode_checked";
    public static final String NOTIFICATION_SHORTCUT_CHECKED = "notification_shortcut_checked";
    public static final String NEED_REMIND_NEVER_LOGIN = "need_remind_never_login";
    public static final String SHOW_MAIL_GUIDE = "show_mail_guide";
    /**
     * The value is spelt "imprt", so the literal, not the field name, is what must be searched for
     * or kept when editing.
     */
    public static final String NEED_SHOW_IMPORT_NOTE_TIPS = "need_show_imprt_note_tips";
    public static final String HAS_FIRST_SET_NOTE_BG = "has_first_set_note_bg";
    /**
     * The name says SHOWED and GUIGE, but the text is "has_show_scan_text_guide", and the text is
     * what any lookup uses.
     */
    public static final String HAS_SHOWED_SCAN_TEXT_GUIGE = "has_show_scan_text_guide";
    public static final String HAS_SHOWN_UPGRADE_GROUP = "has_shown_upgrade_group";
    public static final String HAS_CLOSE_UPGRADE_GROUP_USER_LETTER = "has_close_upgrade_group_user_letter";
    public static final String HAS_SEEN_UPGRADE_GROUP_USER_LETTER = "has_seen_upgrade_group_user_letter";
    public static final String REFRESH_SESSION_RECORD = "refresh_session_record";
    public static final String WX_PRE_TEXT = "wx_pre_text";
    /**
     * Name and value diverge: the value is "first_time_open_offlinesetting", with "first_time" and
     * without "book", unlike the field name.
     */
    public static final String FIRST_OPEN_OFFLINEBOOK_SETTING = "first_time_open_offlinesetting";
    public static final String SUCC_DOWNLOAD_OFFLINE_NOTEBOOK_ROOT_VERSION = "succ_download_offline_notebook_root_version";
    /**
     * STAT declares its own FIRST_INSTALL_VENDOR with the text "first_vendor". Inside STAT the
     * simple name refers to that field and hides this one, so code there that needs
     * "first_install_vendor" must write PreferenceKeys.FIRST_INSTALL_VENDOR.
     */
    public static final String FIRST_INSTALL_VENDOR = "first_install_vendor";
    public static final String FIRST_TIME_FOLLOW_SINA = "first_time_follow_sina";
    public static final String NETEASE_EXCHANGE_LAUNCH = "netease_exchange_launch";
    public static final String NETEASE_EXCHANGE_ACTIVE = "netease_exchange_active";
    /**
     * The field name reads PREVIRW while the text reads "preview", so a search on either spelling
     * finds only one of them.
     */
    public static final String ENABLE_PDF_PREVIRW_OFFLINE = "enable_pdf_preview_offline";
    public static final String FIRST_TIME_ADD_SHORTCUT_TO_CREATENOTE = "first_time_add_shortcut_to_createnote";
    public static final String FIRST_TIME_START_YNOTE = "first_time_start_ynote";
    public static final String FIRST_TIME_ADD_THIRDPARTY_APP = "first_time_add_third_party_app";
    public static final String FIRST_TIME_SAVE_FLOAT_NOTE_SUCCEED = "first_time_save_float_note_succeed";
    /**
     * Named for closing, but the text is "first_time_set_offline_notebook". It is a separate value
     * from FIRST_OPEN_OFFLINEBOOK_SETTING above.
     */
    public static final String FIRST_CLOSE_OFFLINE_NOTEBOOK = "first_time_set_offline_notebook";

    public static final String YDOC_HEADLINE_INFO_AD_NEXT_SHOW_TIME = "ydoc_headline_info_ad_next_show_time";

    /**
     * The three unread keys here drop "group" from their texts; for example,
     * UNREAD_GROUP_TASK_NOTIFICATION_KEY holds "unread_task_notification_key". All three end in
     * "_notification_key".
     */
    public static final String UNREAD_GROUP_NOTIFICATION_KEY = "unread_notification_key";
    public static final String UNREAD_GROUP_TASK_NOTIFICATION_KEY = "unread_task_notification_key";
    public static final String UNREAD_GROUP_PERSONAL_NOTIFICATION_KEY = "unread_personal_notification_key";
    public static final String NOTIFY_BE_SENIOR_FOR_SHARE_BG_NOTE = "notify_be_senior_for_share_bg_note";
    public static final String NEED_SHOW_DIFF_NOTE_TIPS = "need_show_diff_note_tips";
    public static final String NEED_TRANSFER_SINA_QQ_UNLOGIN_DATA_FOR_VERSION25 = "need_transfer_sina_qq_unlogin_data_for_version25";
    /**
     * The name shortens the word to DOWN, but the text spells out "download", so a text search for
     * either form misses the other.
     */
    public static final String DOWN_OFFLINE_NOTES_ONLY_UNDER_WIFI = "download_offline_notes_only_under_wifi";
    public static final String NO_MORE_OCR_UPGRADE_TIP = "no_more_ocr_upgrade_tip";

    public static final String HAS_NEW_NOTIFICATION = "has_new_notification";
    /**
     * The text of KEY_NOTIFICATION_CENTER_AREA_NEW begins with this whole text, so a prefix match
     * on "key_notification_center_area" finds both. Only exact comparison keeps them apart.
     */
    public static final String KEY_NOTIFICATION_CENTER_AREA = "key_notification_center_area";
    public static final String KEY_NOTIFICATION_CENTER_AREA_NEW = "key_notification_center_area_new";
    public static final String KEY_GROUP_CORP_NOTIFICATION = "key_group_corp_notification";
    public static final String KEY_GROUP_CORP_SOUND_NOTIFICATION = "key_group_corp_sound_notification";
    public static final String KEY_GROUP_CORP_VIBRATION_NOTIFICATION = "key_group_corp_vibration_notification";
    public static final String ATTACHMENT_CENTER_STAY_PAGE_ID = "attachment_center_stay_page_id";
    public static final String USER_USE_DOUBLE_HANDWRITE_LAYOUT = "user_use_double_handwrite_layout";
    public static final String SHOW_HANDWRITE_GUIDE = "show_handwrite_guide";
    public static final String SHOW_HANDWRITE_MODE_TIPS = "show_handwrite_mode_tips";

    public static final String KEY_PUSH_CANCEL_PENDING_REQ = "key_push_cancel_pending_req";
    public static final String KEY_PUSH_CANCEL_INTERVAL = "key_push_cancel_interval";

    public static final String KEY_SHOW_MIUI_TIPS = "key_show_miui_tips";

    public static final String NO_NEED_CHECK_LARGE_RESOURCE_WHEN_SYNC = "no_need_check_large_resource_when_sync";

    public static final String SHORTHAND_FIRST_TIME_SWITCH_VOICE = "shorthand_first_time_switch_voice";
    public static final String SHORTHAND_FIRST_TIME_EDIT = "shorthand_first_time_edit";
    public static final String MARKDOWN_FIRST_TIME_EDIT = "markdown_first_time_edit";

    public static final String YNOTE_SURVEY_CHANGED = "ynote_survey_changed";
    public static final String YNOTE_SURVEY_INFO = "ynote_survey_info";
    public static final String YNOTE_SURVEY_UPDATE_TIME = "ynote_survey_update_time";
    /**
     * Unlike the three survey keys above, this text starts with "ynote_has_", so a prefix match on
     * "ynote_survey_" finds only the other three.
     */
    public static final String YNOTE_HAS_NEW_SURVEY = "ynote_has_new_survey";

    public static final String COOPERATION_SHORTCUT_INSTALLED = "cooperation_shortcut_installed";
    public static final String YNOTE_APP_SHORTCUT_INSTALLED = "ynote_app_shortcut_installed";

    public static final String SHOW_NPS_SURVEY_RED_POINT_ON_SETTING = "show_nps_survey_red_point_on_setting"; // 是否展示设置页中的NPS调研红点

    // 安装包下载
    public static final String YNOTE_PKG_IS_DOWNLOADING = "ynote_pkg_is_downloading";
    public static final String YNOTE_PKG_IS_DOWNLOAD_IN_BACKGROUND = "ynote_pkg_is_download_in_background";
    /**
     * The YNOTE_PKG_* texts all begin "ynote_pkg_". The downloading and complete states each have
     * a PATH and a VERSION entry, giving four separate keys for the two states, plus the one id
     * key.
     */
    public static final String YNOTE_PKG_DOWNLOADING_ID = "ynote_pkg_downloading_id";
    public static final String YNOTE_PKG_DOWNLOADING_PATH = "ynote_pkg_downloading_path";
    public static final String YNOTE_PKG_DOWNLOADING_VERSION = "ynote_pkg_downloading_version";
    public static final String YNOTE_PKG_COMPLETE_PATH = "ynote_pkg_complete_path";
    public static final String YNOTE_PKG_COMPLETE_VERSION = "ynote_pkg_complete_version";

    /**
     * The text begins "ydco_" while its neighbour YDOC_LIST_MODE_SETTING begins "ydoc_", so a
     * prefix match on "ydoc_" misses this one.
     */
    public static final String YDOC_SORT_MODE_SETTING = "ydco_sort_mode_setting";
    public static final String YDOC_LIST_MODE_SETTING = "ydoc_list_mode_setting";

    /**
     * A member interface of an interface is implicitly public and static, so callers write
     * PreferenceKeys.STAT.NAME. Its fields live in their own scope, which lets names such as
     * FIRST_INSTALL_VENDOR exist here with different text. All its fields are literals, so reading
     * them never triggers initialisation of STAT. Field naming varies (sSdkAppNum,
     * EnterTagPageTimes, CREATE_NOTE_TIMES), but only the quoted text is compared.
     */
    public interface STAT {
        // ----------------- 产品 ---------------
        // sdk统计
        public static final String sSdkAppNum = "SdkAppNum";
        /**
         * For the s-prefixed fields the prefix is in the Java name only: sSdkNoteTimes holds
         * "SdkNoteTimes", and sHomeTextNoteTimes holds "HomeTextNoteTimes".
         */
        public static final String sSdkNoteTimes = "SdkNoteTimes";

        /**
         * The text "DownloadSdkAppNum" ends with the whole text of sSdkAppNum. The two are
         * separate keys under exact comparison, but a suffix search on "SdkAppNum" matches both.
         */
        public static final String sDownloadSdkAppNum = "DownloadSdkAppNum";
        public static final String sHomeTextNoteTimes = "HomeTextNoteTimes";
        public static final String sHomeCameraNoteTimes = "HomeCameraNoteTimes";
        public static final String sHomePhotoNoteTimes = "HomePhotoNoteTimes";
        public static final String sHomeShortcutStatus = "HomeShortcutStatus"; // 首页是否有快捷入口

        public static final String sEnterFavoriteNoteTimes = "EnterFavoriteNoteTimes";

        /**
         * "PassWordStatus" here and "PassCodeStatus" in PASS_CODE_STATUS below are separate texts
         * that share only the "Pass" start.
         */
        public static final String sPassWordStatus = "PassWordStatus";
        public static final String sFontStatus = "FontStatus";
        public static final String sSignTimes = "SignTimes";

        // 便签
        public static final String EnterTagPageTimes = "EnterTagPageTimes"; // 进入便签选择页面
        /**
         * These tag fields are named exactly as their texts, so the field name and the value read
         * the same. They are distinct from TAG_CLICK_TIMES ("TagClickTimes"), TagNum and
         * TAG_STATUS further down.
         */
        public static final String AddTagThroughNoteTimes = "AddTagThroughNoteTimes";// 通过笔记添加便签
        public static final String AddTagThroughListTimes = "AddTagThroughListTimes";// 通过便签列表添加便签
        /**
         * Distinct from ENTER_MESSAGE_CENTER_TIMES ("EnterMessageCenterTimes") and
         * RECEIVE_MESSAGE_CENTER_PUSH_TIMES further down. Each text is its own key.
         */
        public static final String EnterNoteMessageTimes = "EnterNoteMessageTimes"; //进入消息中心
        public static final String ReceiveNoteMessageTimes = "ReceiveNoteMessageTimes"; //接收到笔记部分的消息

        // 手机状态存储
        public static final String AUTO_SYNC_STATUS = "AutoSyncStatus"; // 手机是否设置了自动同步
        public static final String PASS_CODE_STATUS = "PassCodeStatus"; // 手机是否设置了手机锁
        public static final String SINGLE_BOX_STATUS = "SingleBoxStatus"; // 手机是否设置了单框手写
        public static final String DEFAULT_ALBUM_STATUS = "DefaultAlbumStatus";
        /**
         * The text capitalises "WiFi", while WIFI_SYNC_STATUS and HUB_WIFI_STATUS below use
         * "Wifi". Case-sensitive comparison treats the two spellings as unrelated.
         */
        public static final String OFFLINE_WIFI_STATUS = "OfflineWiFiStatus";

        // 自定义事件
        public static final String CREATE_NOTE_TIMES = "CreatnoteTimes"; // 新建笔记
        /**
         * These texts are not built from the field names: CREATE_NOTE_TIMES above holds
         * "CreatnoteTimes" and this one holds "ModifynoteTimes". Both differ from ADD_NOTE_TIMES
         * ("AddNoteTimes") and EDIT_NOTE_TIMES ("EditNoteTimes") further down.
         */
        public static final String MODIFY_NOTE_TIMES = "ModifynoteTimes";
        public static final String CREATE_GROUP_NEW_TAB_TIMES = "CreatgroupnewtabTimes"; // 创建有企新标签
        public static final String CREATE_GROUP_ME_TAB_TIMES = "CreatgroupmetabTimes"; // 创建我的有企标签
        /**
         * Both JOIN_GROUP texts begin "Jiongroup", so a search for "Joingroup" finds neither. The
         * CREATE_GROUP pair above begins "Creatgroup".
         */
        public static final String JOIN_GROUP_NEW_TAB_TIMES = "JiongroupnewtabTimes"; // 加入有企新标签
        public static final String JOIN_GROUP_ME_TAB_TIMES = "JiongroupmetabTimes"; // 加入我的有企标签
        /**
         * Holds the same text as SEARCH_CORP_TIMES further down, so String.equals is true between
         * the two fields. Any map or store keyed by text treats them as one entry, and a value
         * written through either name is found through the other under "SearchTimes".
         */
        public static final String SEARCH_TIMES = "SearchTimes"; // 查找
        public static final String HAND_WRITE_TIMES = "HandWriteTimes"; // 手写
        public static final String SHARE_NOTE_TIMES = "SharenoteTimes"; // 分享笔记
        public static final String GROUP_MSG_SETTINGS_STATUS = "GroupMsgSettingsStatus"; // 群消息设置状态
        public static final String APP_ADD_TIMES = "AppAddTimes"; // 添加应用
        public static final String TWO_DIMENSION_CODE_SHARE_TIMES = "TwoDimensionCodeShareTimes"; // 二维码分享
        /**
         * The four banner fields here use snake-case texts ("banner_ad_click_times" and so on)
         * among camel-case neighbours. CO_BANNER_AD_SHARE_TIMES below mixes both styles as
         * "co_banner_ShareTimes".
         */
        public static final String BANNER_AD_CLICK_TIMES = "banner_ad_click_times"; // 首页广告点击
        public static final String BANNER_AD_CLOSE_TIMES = "banner_ad_close_times"; // 首页广告关闭
        public static final String CO_BANNER_AD_CLICK_TIMES = "co_banner_ad_click_times"; // co中屏广告点击
        public static final String CO_BANNER_AD_CLOSE_TIMES = "co_banner_ad_close_times"; // co中屏广告关闭
        public static final String CO_BANNER_AD_SHARE_TIMES = "co_banner_ShareTimes";//co中屏广告分享
        public static final String SCREEN_AD_SHARE_TIMES = "ScreenAdShareTimes";//全屏广告分享
        public static final String PIC_SHARE_TO_WEIBO_TIMES = "PicShareToWeiboTimes";
        public static final String PIC_SHARE_TO_WE_CHAT_TIMES = "PicShareToWeChatTimes";
        public static final String PIC_SHARE_TO_WE_CHAT_MOMENTS_TIMES = "PicShareToWeChatMomentsTimes";
        public static final String PIC_SHARE_TIMES = "PicShareTimes";

        // 分享
        public static final String WEIBO_SHARE_TIMES = "WeiboShareTimes";
        public static final String WEIBO_SHARE_SUCCESS_TIMES = "WeiboShareSuccessTimes";
        public static final String WECHAT_SHARE_TIMES = "WeChatShareTimes";
        public static final String WECHAT_SHARE_SUCCESS_TIMES = "WeChatShareSuccessTimes";
        public static final String WECHAT_MOMENTS_SHARE_TIMES = "WeChatMomentsShareTimes";
        public static final String QQ_SHARE_TIMES = "QQShareTimes";
        public static final String QZONE_SHARE_TIMES = "QzoneShareTimes";
        public static final String PRIVATE_CHAT_SHARE_TIMES = "PrivateChatShareTimes";
        public static final String SHARE_FILE_TIMES = "ShareFileTimes";
        public static final String PRESS_FOLLOW_WEIBO_TIMES = "PressFollowWeiboTimes";
        public static final String VIEW_WEIBO_PIC_TIMES = "ViewWeiboPicTimes";
        public static final String TENCENT_WEIBO_LOGIN_TIMES = "TencentWeiboLoginTimes";

        // 手机信息
        public static final String PHONE_VERSION = "phoneVersion";
        /**
         * From MODEL through VENDOR the texts are short lower-case words ("model", "resolution",
         * "dpi", "size", "os_arch", "vendor"), unlike the *Times pattern around them.
         */
        public static final String MODEL = "model";
        public static final String RESOLUTION = "resolution";
        public static final String DPI = "dpi";
        public static final String SIZE = "size";
        public static final String OS_ARCH = "os_arch";
        public static final String VENDOR = "vendor";
        /**
         * Hides the top-level FIRST_INSTALL_VENDOR within STAT. The two fields hold different
         * texts, "first_vendor" here and "first_install_vendor" there, so which one a caller
         * reaches depends on how it qualifies the name.
         */
        public static final String FIRST_INSTALL_VENDOR = "first_vendor";

        // 广告
        public static final String NETEASE_NEWS_BUNDLE_TIMES = "NeteasenewsBundleTimes";
        public static final String SHOW_NETEASE_NEWS_BUNDLE_TIMES = "ShowNeteasenewsBundleTimes";

        // 启动相关
        public static final String ACTIVITY_TIMES = "ActivityTime";
        public static final String SCREEN_VIP_TIMES = "ScreenVIPTimes";
        public static final String HISTORY_VIP_TIMES = "HistoryVIPTimes";
        /**
         * The text reads "HistoryReeditTimes", without the E that ends REEDITE in the field name.
         */
        public static final String HISTORY_REEDITE_TIMES = "HistoryReeditTimes";
        public static final String CPU_ABI = "cpu_abi";

        // 首页相关
        public static final String WEB_REMIND_STATUS = "WebRemindStatus";
        public static final String AUDIO_NOTE_TIMES = "AudioNoteTimes";
        public static final String TEXT_NOTE_TIMES = "TextNoteTimes";
        public static final String WIDGET_ADD_TIMES = "WidgetAddTimes";
        /**
         * The six EXPANSION_FROM_* texts all start "ExpansionFrom". EXPANSION_PAGE_TIMES,
         * EXPANSION_PAY_TIMES and EXPANSION_PAY_STATUS further down start "ExpansionPa", so a
         * prefix match on "ExpansionFrom" selects exactly these six.
         */
        public static final String EXPANSION_FROM_ATTACH = "ExpansionFromAttach";
        public static final String EXPANSION_FROM_SPACE = "ExpansionFromSpace";
        public static final String EXPANSION_FROM_TRANSIT = "ExpansionFromTransit";
        /**
         * Name and text agree on "Swithch", so either one can be searched for with that spelling.
         */
        public static final String EXPANSION_FROM_SWITHCH = "ExpansionFromSwithch";
        public static final String EXPANSION_FROM_RENEW = "ExpansionFromRenew";
        public static final String EXPANSION_FROM_VIP = "ExpansionFromVIP";
        public static final String HOME_SCAN_TIMES = "HomeScanTimes";
        public static final String VIP_BACKGROUND_TIMES = "VIPBackgroundTimes";
        /**
         * Listed under the home-page group, yet it pairs by form with UPDATE_REMINDER_AT_QUIT in
         * the update group below. The update-related fields come as three LAUNCH/QUIT pairs.
         */
        public static final String UPDATE_REMINDER_AT_LAUNCH = "UpdateReminderAtLaunch";

        // 更新相关
        public static final String PRESS_UPDATE_AT_LAUNCH = "PressUpdateAtLaunch";
        public static final String PRESS_UPDATE_AT_QUIT = "PressUpdateAtQuit";
        public static final String UPDATE_REMINDER_AT_QUIT = "UpdateReminderAtQuit";
        public static final String NEVER_REMIND_AT_QUIT = "NeverRemindAtQuit";
        /**
         * The field name reads ERMIND, but its text is "NeverRemindAtLaunch", spelt like the text
         * of NEVER_REMIND_AT_QUIT.
         */
        public static final String NEVER_ERMIND_AT_LAUNCH = "NeverRemindAtLaunch";

        public static final String PRESS_LOGIN_FROM_GUIDE_TIMES = "PressLoginFromGuideTimes";
        /**
         * The field name reads LONGIN, the text "LoginGuideTimes". PRESS_LOGIN_FROM_GUIDE_TIMES
         * above is a separate key.
         */
        public static final String LONGIN_GUIDE_TIMES = "LoginGuideTimes";
        public static final String EXPANSION_PAGE_TIMES = "ExpansionPageTimes";
        public static final String EXPANSION_PAY_TIMES = "ExpansionPayTimes";
        public static final String EXPANSION_PAY_STATUS = "ExpansionPayStatus";
        public static final String PRESS_LOGIN_ON_FIRSTPAGE_TIMES = "PressLoginOnFirstPageTimes";

        // VIP相关
        public static final String VIP_TIMES = "VipTimes";
        public static final String ALI_PAY_TIMES = "AliPayTimes";
        public static final String WECHAT_PAY_TIMES = "WechatPayTimes";

        // ---------------次数统计---------------
        // 账号相关
        public static final String VIEW_ACCOUNT_TIMES = "ViewAccountTimes";
        public static final String CHANGE_HEAD_PIC_TIMES = "ChangeHeadPicTimes";
        public static final String CHANGE_NICK_NAME_TIMES = "ChangeNickNameTimes";
        public static final String CHANGE_GENDER_TIMES = "ChangeGenderTimes";
        public static final String CHANGE_DISTRICT_TIMES = "ChangeDistrictTimes";
        public static final String CHANGE_INTRODUCTION_TIMES = "ChangeIntroductionTimes";
        public static final String SWITCH_TO_NOTE_BOOK_TIMES = "SwitchToNotebookTimes"; // 切换笔记簿次数
        /**
         * "MyShareAddCommentsTimes" and ADD_COMMENTS_TIMES ("AddCommentsTimes") share a suffix but
         * are separate keys under exact comparison.
         */
        public static final String MY_SHARE_ADD_COMMENTS_TIMES = "MyShareAddCommentsTimes";

        // 笔记分享
        public static final String COPY_URL_TIMES = "CopyURLTimes";
        public static final String WEB_CLIP_NOTE_TIMES = "WebClipNoteTimes";
        public static final String SAVE_TO_NOTE_TIMES = "SavetonoteTimes";
        public static final String SAVE_BAR_LINK_TIMES = "SavebarlinkTimes";
        public static final String SAVE_TABLE_LINK_TIMES = "SavetablelinkTimes";

        /**
         * Shares the "CopyURL" start with COPY_URL_TIMES, so a prefix match on "CopyURL" finds
         * both. Exact comparison keeps them apart.
         */
        public static final String COPY_URL_ADD_NOTE_TIMES = "CopyURLAddNoteTimes";
        // 论坛
        public static final String ACCEPT_NOTICE_TIMES = "AcceptnoticeTimes";
        public static final String REJECT_NOTICE_TIMES = "RejectnoticeTimes";
        public static final String ADD_COMMENTS_TIMES = "AddCommentsTimes";
        /**
         * Differs from ADD_COMMENTS_TIMES just above only in case and a plural: "AddcommentTimes"
         * against "AddCommentsTimes". Go by the text when wiring a caller to an existing key.
         */
        public static final String ADD_COMMENT_TIMES = "AddcommentTimes";
        public static final String SHARE_MY_SHARE_TIMES = "ShareMyShareTimes";
        public static final String DELETE_MY_SHARE_TIMES = "DeleteMyShareTimes";
        public static final String FAV_MY_SHARE_TIMES = "FavMyShareTimes";
        public static final String SHARE_LINK_ADD_MY_SHARE_TIMES = "SharelinksAddMyShareTimes";
        public static final String EDIT_MY_SHARE_TIMES = "EditMyShareTimes";
        /**
         * OPEN_COMMENTS_TIMES ("OpenCommentsTimes") and MY_SHARE_OPEN_COMMENTS_TIMES further down
         * ("MyShareOpenCommentsTimes") are separate keys.
         */
        public static final String OPEN_COMMENTS_TIMES = "OpenCommentsTimes";

        public static final String MY_SHARE_SHOW_UPDATE_TIMES = "MyShareShowUpdateTimes";
        public static final String MY_SHARE_CLICK_UPDATE_TIMES = "MyShareClickUpdateTimes";
        public static final String MY_SHARE_FILE_HISTORY_TIMES = "MyShareFileHistoryTimes";
        public static final String MY_FILE_HISTORY_TIMES = "MyFileHistoryTimes";
        public static final String FAV_FILE_TIMES = "FavFileTimes";

        // 首页底栏
        public static final String ICON_NOTEBOOK_TIMES = "IconNotebookTimes";
        public static final String ICON_NEW_TIMES = "IconNewTimes";
        public static final String ICON_SYNC_TIMES = "IconSyncTimes";
        public static final String READ_MODE_TIMES = "ReadModeTimes";
        /**
         * Three texts end in "ASRCreateNoteTimes": this one, "PlusASRCreateNoteTimes" and
         * "HomePageASRCreateNoteTimes". A suffix match catches all three, while exact comparison
         * matches only one.
         */
        public static final String ASR_CREATE_NOTE_TIMES = "ASRCreateNoteTimes";
        public static final String PLUS_ASR_CREATE_NOTE_TIMES = "PlusASRCreateNoteTimes"; // 点击加号进入语音
        public static final String HOME_PAGE_ASR_CREATE_NOTE_TIMES = "HomePageASRCreateNoteTimes"; // 首页创建语音笔记

        // 首页文件框
        public static final String HOME_PAGE_ADD_NOTE_TIMES = "HomepageAddNoteTimes";
        /**
         * "SharefileTimes" differs from SHARE_FILE_TIMES ("ShareFileTimes") only in the case of
         * one letter, so case-sensitive equality keeps them as two keys.
         */
        public static final String SHARE_FILE_CORP_TIMES = "SharefileTimes";
        /**
         * The same case-only gap separates "ViewfileTimes" from VIEW_FILE_TIMES ("ViewFileTimes")
         * and, on the next line, "ViewmeTimes" from VIEW_ME_TIMES ("ViewMeTimes"). The
         * CORP-suffixed names hold the lower-case variants.
         */
        public static final String VIEW_FILE_CORP_TIMES = "ViewfileTimes";
        public static final String VIEW_ME_CORP_TIMES = "ViewmeTimes";
        /**
         * Another case-only pair: "ViewallfileTimes" here against VIEW_ALL_FILE_TIMES
         * ("ViewAllFileTimes") on the next line.
         */
        public static final String VIEW_ALL_FILE_CORP_TIMES = "ViewallfileTimes"; // 查看所有文件
        public static final String VIEW_ALL_FILE_TIMES = "ViewAllFileTimes";
        public static final String PULLDOWN_SYNC_TIMES = "PullDownSyncTimes";
        public static final String STOP_SYNC_TIMES = "StopSyncTimes";
        public static final String DELETE_FOLDER_TIMES = "DeleteFolderTimes";
        public static final String SHARE_FOLDER_TIMES = "ShareFolderTimes";
        public static final String DELETE_FILE_TIMES = "DeleteFileTimes";
        public static final String CREATE_FOLDER_TIMES = "CreatfolderTimes";
        public static final String DOWNLOAD_FILE_TIMES = "DownloadfileTimes";
        /**
         * The text starts with a lower-case "u", unlike ADD_UPLOAD_FILE_TIMES and the other
         * upper-camel texts around it.
         */
        public static final String UPLOAD_FILE_TIMES = "uploadfileTimes";
        public static final String RENAME_FOLDER_TIMES = "RenameFolderTimes";
        /**
         * Same text "SearchTimes" as SEARCH_TIMES above, so the two names are interchangeable
         * wherever texts are compared. Giving this field a different literal would split them into
         * two keys.
         */
        public static final String SEARCH_CORP_TIMES = "SearchTimes";
        // 侧边栏
        public static final String SETTINGS_VIEW_ACCOUNT_TIMES = "SettingsViewAccountTimes";

        public static final String SHARE_INVITE_MAIL_MASTER_TIMES = "ShareinvitemailmasterTimes";

        public static final String SHARE_NOTE_MAIL_MASTER_TIMES = "SharenotemailmasterTimes";

        public static final String VIEW_LIST_TIMES = "ViewListTimes";

        public static final String VIEW_NOTICE_TIMES = "ViewnoticeTimes";

        public static final String VIEW_NEW_TIMES = "ViewnewTimes";

        public static final String VIEW_MY_SHARE_TIMES = "ViewMyShareTimes";

        public static final String VIEW_CORP_TIMES = "ViewcorpTimes";

        public static final String VIEW_ME_TIMES = "ViewMeTimes";

        public static final String VIEW_FILE_TIMES = "ViewFileTimes";

        public static final String VIEW_PIC_TIMES = "ViewPicTimes";

        public static final String VIEW_NOTE_TIMES = "ViewNoteTimes";

        public static final String VIEW_NOTE_TAB_TIMES = "ViewNoteTabTimes";

        public static final String VIEW_HISTORY_TIMES = "ViewhistoryTimes";

        public static final String BANNER_SHARE_TIMES = "BannerShareTimes";

        public static final String VIEW_TOTAL_TIMES = "ViewTotalTimes";

        public static final String OPEN_ON_THIRD_TIMES = "OpenOnThirdTimes";

        public static final String OPEN_MEDIA_TIMES = "OpenMediaTimes";

        public static final String VIEW_ATTACH_TIMES = "ViewAttachTimes";
        public static final String MORE_SHARE_TIMES = "MoreShareTimes";
        public static final String VIEW_NOTE_FROM_OTHER_ATTACH_PAGE_TIMES = "ViewNoteFromOtherAttachPageTimes";
        public static final String VIEW_OTHER_ATTACH_PAGE_TIMES = "ViewOtherAttachPageTimes";
        public static final String OPEN_OTHER_ATTACH_TIMES = "OpenOtherAttachTimes";
        public static final String VIEW_MEDIA_PAGE_TIMES = "ViewMediaPageTimes";
        public static final String VIEW_NOTE_FROM_MEDIA_PAGE_TIMES = "ViewNoteFromMediaPageTimes";
        public static final String VIEW_PHOTO_PAGE_TIMES = "ViewPhotoPageTimes";
        public static final String VIEW_NOTE_FROM_PHOTO_PAGE_TIMES = "ViewNoteFromPhotoPageTimes";
        /**
         * The other VIEW_NOTE_FROM_* texts end in "PageTimes" with a capital P. This one ends
         * "HomepageTimes", so a search for "PageTimes" misses it.
         */
        public static final String VIEW_NOTE_FROM_HOME_PAGE_TIMES = "ViewNoteFromHomepageTimes";
        public static final String SHARE_CLEAR_TIMES = "ShareClearTimes";
        // 状态栏
        public static final String StatusBarAddNoteTimes = "StatusBarAddNoteTimes";
        public static final String RECEIVE_MESSAGE_CENTER_PUSH_TIMES = "ReceiveMessageCenterPushTimes";
        public static final String ViewPushTimes = "ViewPushTimes";
        /**
         * Next to ViewPushTimes ("ViewPushTimes") this holds "ViewpushTimes". The two differ only
         * in the case of P and are separate keys.
         */
        public static final String VIEW_PUSH_TIMES = "ViewpushTimes";
        public static final String StatusBarSettingTimes = "StatusBarSettingTimes";
        public static final String StatusBarLaunchNoteTimes = "StatusBarLaunchNoteTimes";
        public static final String NOTIFICATION_CENTER_OPEN = "NotificationCenterOpen";


        // 资源位
        public static final String VIEW_NOTICE_CENTER_TIMES = "ViewnoticecenterTimes";
        public static final String VIEW_SATISFY_SURVEY_TIMES = "ViewsatisfysurveyTimes";
        public static final String VIEW_USER_SURVEY_TIMES = "ViewusersurveyTimes";
        public static final String NPS_SUBMIT_TIMES = "NpsSubmitTimes";

        // 启动
        public static final String START_TIME = "StartTime";
        public static final String START_UP_TIMES = "StartUpTimes";
        public static final String START_FROM_WECHAT_TIMES = "StartfromWeChatTimes";
        public static final String STAT_DURATION = "StatDuration";

        // 登录注册
        public static final String LOGIN = "login";
        public static final String LOGIN_STATUS = "LoginStatus";
        public static final String IMEI = "imei";
        /**
         * The LOG_RECORDER_ prefix appears only in the field names: this one holds
         * "MsgReveiveStatus", and the next two hold "YearPackTimes" and "MonthPackTimes".
         */
        public static final String LOG_RECORDER_MSG_REVEIVE_STATUS = "MsgReveiveStatus";
        public static final String LOG_RECORDER_YEAR_PACK_TIMES = "YearPackTimes";
        public static final String LOG_RECORDER_MONTH_PACK_TIMES = "MonthPackTimes";

        // 搜索
        public static final String SEARCH_HISTORY_TIMES = "SearchHistoryTimes";
        public static final String CLEAR_SEARCH_HISTORY_TIMES = "ClearSearchHistoryTimes";
        public static final String SEARCH_NOTE_TIMES = "SearchNoteTimes";
        public static final String SEARCH_COMMENT_TIMES = "SearchcommentTimes";
        public static final String SEARCH_DISCUSS_TIMES = "SearchdiscussTimes";
        public static final String EnterMoreAtAddTodoTimes = "EnterMoreAtAddTodoTimes";//点击“更多”添加便签

        // 同步
        public static final String LAST_REPORT_TIME = "last_report_time";
        /**
         * The three sync texts do not follow their names: NOTE_SYNCSUC_PER holds "SyncSuccessPer",
         * while the two counters below use "Syc", as in "NoteSycSucTimes" and "NoteSycTimes".
         */
        public static final String NOTE_SYNCSUC_PER = "SyncSuccessPer";
        public static final String NOTE_SYNCSUC_TIMES = "NoteSycSucTimes";
        public static final String NOTE_SYNC_TIMES = "NoteSycTimes";
        public static final String NET = "net";
        /**
         * The text is the shortened "default_svr_nb_not_exit", in snake case unlike most STAT
         * values.
         */
        public static final String NOTE_DEFAULT_SVR_NOTEBOOK_NOT_EXIST = "default_svr_nb_not_exit";
        /**
         * Both NOS texts carry "nos" as a suffix ("uploadtimes_nos", "successtimes_nos"), though
         * the names have it as a prefix.
         */
        public static final String NOS_UPLOAD_TIMES = "uploadtimes_nos";
        public static final String NOS_UPLOAD_SUCC_TIMES = "successtimes_nos";

        // 离线笔记
        public static final String OFFLINE_NUM = "OfflineNum";
        public static final String OFFLINE_SUCCESS_NUM = "OfflineSuccessNum";
        public static final String OFFLINE_SUCCESS_PER = "OfflineSuccessPer";

        // 笔记
        public static final String HIGHT_LIGHT_TIMES = "HightLightTimes";
        public static final String VIEW_LATEST_TIMES = "ViewLatestTimes";
        public static final String VIEW_MY_TASK_TIMES = "ViewmytaskTimes";
        public static final String VIEW_MY_GROUP_TIMES = "ViewmygroupTimes";
        public static final String VIEW_MY_COLLECT_TIMES = "ViewmycollectTimes";
        public static final String VIEW_GROUP_TIMES = "ViewGroupTimes";
        public static final String VIEW_CHAT_TIMES = "ViewchatTimes";
        public static final String VIEW_MY_INFO_TIMES = "ViewmyinfoTimes";
        public static final String VIEW_NOTE_PIC_TIMES = "ViewNotePicTimes";
        public static final String NOTE_DETAIL_TIMES = "NoteDetailTimes";
        public static final String VIEW_JS_TIMES = "ViewJSTimes";
        public static final String UNDERLINE_TIMES = "UnderlineTimes";
        public static final String ITALICS_TIMES = "ItalicsTimes";
        public static final String KEY_WORDS_CLICK_TIMES = "KeyWordsClickTimes";
        public static final String INSTANT_SEARCH_CLICK_TIMES = "InstantSearchClickTimes";
        public static final String VIEW_MARKDOWN_TIMES = "ViewMarkdownTimes";
        public static final String EDIT_MARKDOWN_TIMES = "EditMarkdownTimes";
        public static final String NOTE_LIFE_TIMES = "NotelifeTimes";
        /**
         * "DisOrderListTimes" is separate from MD_DISORDERED_LIST_TIMES ("MdDisorderedListTimes")
         * in the Markdown group. The names are similar, but they are different keys.
         */
        public static final String DISORDER_LIST_TIMES = "DisOrderListTimes";
        public static final String ORDER_LIST_TIMES = "OrderListTimes";
        public static final String LATEST_TEXT_NOTE_TIMES = "LatestTextNoteTimes";
        public static final String LATEST_VIEW_NOTE_TIMES = "LatestViewNoteTimes";
        public static final String TOTAL_TEXT_NOTE_TIMES = "TotalTextNoteTimes";
        public static final String TOTAL_VIEW_NOTE_TIMES = "TotalViewNoteTimes";
        public static final String MULTI_PHOTO_TIMES = "MultiPhotoTimes";
        public static final String SINGLE_PHOTO_TIMES = "SinglePhotoTimes";
        public static final String RECORD_TIMES = "RecordTimes";
        public static final String TOTAL_RECORD_TIME = "TotalRecordTime";
        /**
         * The name says SLIDE_BAR, but the text is "ViewSidebarTimes".
         */
        public static final String VIEW_SLIDE_BAR_TIMES = "ViewSidebarTimes";
        public static final String VIEW_FILE_FROM_TAG_TIMES = "ViewFileFromTagTimes";
        public static final String VIEW_HUB_TIMES = "ViewHubTimes";
        /**
         * VIEW_SETTINGS_TIMES ("ViewSettingsTimes") and VIEW_SET_TIMES ("ViewsetTimes") on the
         * next line are separate keys. A case-sensitive prefix match on "Viewset" catches only the
         * second.
         */
        public static final String VIEW_SETTINGS_TIMES = "ViewSettingsTimes";
        public static final String VIEW_SET_TIMES = "ViewsetTimes";
        public static final String VIEW_WEIBO_SET_TIMES = "ViewweibosetTimes";
        /**
         * VIEW_WEIBO_SET_TIMES and this field use lower-case inner words in their texts. This name
         * ends TIMS, while its text ends "Times".
         */
        public static final String VIEW_WECHAT_SET_TIMS = "ViewwechatsetTimes";
        public static final String WIFI_SYNC_STATUS = "WifiSyncStatus";
        public static final String HUB_WIFI_STATUS = "HubWifiStatus";
        public static final String SWITCH_ACCOUNT_TIMES = "SwitchAccountTimes";
        public static final String STATUS_BAR_STATUS = "StatusBarStatus";
        public static final String ATTACH_CENTER_STATUS = "AttachCenterStatus";
        /**
         * Both push-bind texts begin with "Hy", which the field names leave out: "HyPushBindTimes"
         * and "HyPushBindFailedTimes".
         */
        public static final String PUSH_BIND_TIMES = "HyPushBindTimes";
        public static final String PUSH_BIND_FAILED_TIMES = "HyPushBindFailedTimes";

        public static final String OCR_SINGLE_IMAGE_TIMES = "OCRSingleImageTimes";
        /**
         * The text reads "OCRMutiImageTimes", while the single-image text is
         * "OCRSingleImageTimes". Only the literal is compared.
         */
        public static final String OCR_MULTI_IMAGE_TIMES = "OCRMutiImageTimes";

        // Markdown
        public static final String MARKDOWN_TIMES = "MarkdownTimes";
        /**
         * From here to MD_HORIZONTAL_RULE_TIMES all six texts start "Md". MARKDOWN_TIMES above,
         * VIEW_MARKDOWN_TIMES and EDIT_MARKDOWN_TIMES use the full word, so a prefix match on "Md"
         * finds just these six.
         */
        public static final String MD_HEADER_TIMES = "MdHeaderTimes";
        public static final String MD_BOLD_TIMES = "MdBoldTimes";
        public static final String MD_QUOTE_TIMES = "MdQuoteTimes";
        public static final String MD_LINK_TIMES = "MdLinkTimes";
        public static final String MD_DISORDERED_LIST_TIMES = "MdDisorderedListTimes";
        public static final String MD_HORIZONTAL_RULE_TIMES = "MdHorizontalRuleTimes";

        // 手写
        public static final String HANDWRITE_MODE = "machine";
        /**
         * These texts, like "machine" in HANDWRITE_MODE above, neither follow the *Times pattern
         * nor echo their field names. Only the literals link a caller to these keys.
         */
        public static final String HANDWRITE_MODE_FINE = "FineNWrite";
        public static final String HANDWRITE_MODE_BAD = "BadNWrite";

        // HUB
        public static final String HUB_CAMERA_TIMES = "HubCameraTimes";
        public static final String HUB_DELETE_TIMES = "HubDeleteTimes";
        public static final String HUB_UPLOAD_TIMES = "HubUploadTimes";
        public static final String SAVE_PHOTO_TIMES = "SavePhotoTimes";
        public static final String SAVE_PHOTO_ATHUB_TIMES = "SavePhotoAtHubTimes";
        public static final String DEVICE_TYPE = "DeviceType";

        public static final String HUB_STATUS = "HubStatus"; // HUB是否开启
        public static final String HUB_HELP_TIMES = "HubHelpTimes"; // 添加设备时点击帮助
        public static final String HUB_MOREINFO_TIMES = "HubMoreInfoTimes"; // 设备信息里点击更多
        public static final String REMOTE_DELETE_TIMES = "RemoteDeleteTimes";// 删除远程hub文件

        public static final String TAG_CLICK_TIMES = "TagClickTimes";
        public static final String TagNum = "TagNum";

        // 图片
        public static final String ADD_PHOTO_TIMES = "AddPhotoTimes";
        public static final String UPLOAD_PHOTO_TIMES = "UploadPhotoTimes";
        public static final String DELETE_PHOTO_TIMES = "DeletePhotoTimes";
        public static final String CHANGE_SIZE_TIMES = "ChangeSizeTimes";
        public static final String CHANGE_COLOR_TIMES = "ChangeColorTimes";
        public static final String REMOTE_LOGOUT_TIMES = "RemoteLogoutTimes";
        public static final String CHANGE_FOLDER_TIMES = "ChangeFolderTimes";
        public static final String MOVE_FOLDER_TIMES = "MoveFolderTimes";
        public static final String MULTI_ACCOUNT_STATUS = "MultiAccountStatus";
        public static final String VIEW_FILE_AND_PIC_TIMES = "ViewFileAndPicTimes";
        public static final String TOTAL_VIEW_FILE_AND_PIC_TIMES = "TotalViewFileAndPicTimes";
        public static final String VIEW_PDF_TIMES = "ViewPDFTimes";
        public static final String LATEST_VIEW_FILE_AND_PIC_TIMES = "LatestViewFileAndPicTimes";
        public static final String VIEW_ORI_PIC_TIMES = "ViewOriPicTimes";
        public static final String ADD_CAMERA_TIMES = "AddCameraTimes";
        public static final String ADD_SCAN_TIMES = "AddScanTimes";
        public static final String ADD_UPLOAD_FILE_TIMES = "AddUploadFileTimes";
        public static final String CLICK_CURRENT_FOLDER_TIMES = "ClickCurrentFolderTimes";
        public static final String CLICK_ALL_FOLDERS_TIMES = "ClickAllFoldersTimes";
        public static final String ORDER_TYPE = "OrderType";
        /**
         * The text "AccessWithHttpTimes" shares only "Http" and "Times" with the field name, so a
         * search by the name's other words will not find the value.
         */
        public static final String FORCED_REQUEST_WITH_HTTP_TIMES = "AccessWithHttpTimes";
        public static final String LOCATION = "location";
        public static final String WEIBO_ACCOUNT_SET_TIMES = "WeiboaccountsetTimes";
        public static final String WEIBO_COLLECT_SET_TIMES = "WeibocollectsetTimes";
        /**
         * Both texts here end "FileFile" ("RefreshFileFile" and "RenameFileFile"), and neither
         * ends in "Times".
         */
        public static final String REFRESH_FILE_FILE = "RefreshFileFile";
        public static final String RENAME_FILE_FILE = "RenameFileFile";
        public static final String LEVEL = "level";
        public static final String FAVORITE_FILE_NUM = "FavoriteFileNum";
        public static final String NOTREPORT_CRASH_TIMES = "NotReportCrashTimes";
        public static final String CRASH_TIMES = "CrashTimes";
        public static final String ADD_FILE_TIMES = "AddFileTimes";
        public static final String ADD_FOLDER_TIMES = "AddFolderTimes";
        // 笔记
        public static final String ADD_NOTE_TIMES = "AddNoteTimes";
        public static final String EDIT_NOTE_TIMES = "EditNoteTimes";
        public static final String DELETE_TODO_TIMES = "DeleteTodoTimes";
        public static final String ADD_TODO_TIMES = "AddTodoTimes";
        /**
         * "AddTodoAtListTimes" here and ADD_TODO_LIST_TIMES further down ("AddTodoListTimes")
         * differ only by "At", and they are separate keys.
         */
        public static final String ADD_TODO_AT_LIST_TIMES = "AddTodoAtListTimes";
        public static final String EDIT_TODO_TIMES = "EditTodoTimes";
        public static final String EDIT_TODO_FROM_VIEW_TIMES = "EditTodoFromViewTimes";
        public static final String MOVE_FILE_TIMES = "MoveFileTimes";

        public static final String USE_NEW_EDITOR_TIMES = "UseNewEditorTimes";
        public static final String CENTER_ALIGNED_TIMES = "CenterAlignedTimes";
        public static final String RIGHT_ALIGNED_TIMES = "RightAlignedTimes";
        public static final String LEFT_ALIGNED_TIMES = "LeftAlignedTimes";
        public static final String RIGHT_INDENT_TIMES = "RightIndentTimes";
        public static final String LEFT_INDENT_TIMES = "LeftIndentTimes";
        public static final String CHECK_UPDATE_TIMES = "CheckUpdateTimes";
        public static final String CLICK_UPDATE_TIMES = "ClickUpdateTimes";
        public static final String CLEAR_CACHE_TIMES = "ClearCacheTimes";
        public static final String SHOW_UPDATE_TIMES = "ShowUpdateTimes";
        public static final String OPEN_OFFLINE_TIMES = "OpenOfflineTimes";
        public static final String USE_OLD_EDITOR_TIMES = "UseOldEditorTimes";
        public static final String BACKGROUND_TIMES = "BackgroundTimes";
        /**
         * BACK_GROUND holds "bg", which is not built from the text of BACKGROUND_TIMES on the line
         * above. The two texts are unrelated.
         */
        public static final String BACK_GROUND = "bg";
        public static final String NEW_MACHINE_REMIND_STATUS = "NewMachineRemindStatus";
        public static final String BOLD_TIMES = "BoldTimes";
        public static final String STRIKEOUT_TIMES = "StrikeoutTimes";
        public static final String ASR_RECORD_TIMES = "ASRRecordTimes";
        public static final String ASR_STOP_RECORD_TIMES = "ASRStopRecordTimes";
        public static final String ASR_PAUSE_RECORD_TIMES = "ASRPauseRecordTimes";
        public static final String ASR_APPEND_RECORD_TIMES = "ASRAppendRecordTimes";
        public static final String ASR_LEFT_CONTROL_TIMES = "ASRLeftControlTimes";
        public static final String ASR_STOP_PLAY_TIMES = "ASRStopPlayTimes";
        public static final String ASR_START_PLAY_TIMES = "ASRStartPlayTimes";
        public static final String ASR_SWITCH_LANGUAGE_TIMES = "ASRSwitchLanguageTimes";
        /**
         * REDO_TIMES sits among the ASR fields, but its text "RedoTimes" has no "ASR" start, so a
         * prefix match on "ASR" skips it.
         */
        public static final String REDO_TIMES = "RedoTimes";
        public static final String ASR_DETACH_RECORD_TIMES = "ASRDetachRecordTimes";
        public static final String ASR_OPEN_NOTE_TIMES = "ASROpenNoteTimes";
        public static final String ASR_EXPORT_TIMES = "ASRExportTimes";
        public static final String ASR_EDIT_CONTENT_TIMES = "ASREditContentTimes";
        public static final String SAVE_MY_SHARE_TIMES = "SaveMyShareTimes";
        public static final String MY_SHARE_OPEN_COMMENTS_TIMES = "MyShareOpenCommentsTimes";
        public static final String SCAN_CORRECT_TIMES = "ScanCorrectTimes";
        public static final String SCAN_PIC_TIMES = "ScanPicTimes";
        public static final String SCAN_ROTATE_TIMES = "ScanRotateTimes";
        public static final String SCAN_EDIT_TIMES = "ScanEditTimes";

        public static final String MID = "mid";
        public static final String BUNDLE_VENDOR = "bundle_vendor";
        /**
         * Shares the "UseNewEditor" start with USE_NEW_EDITOR_TIMES. USE_OLD_EDITOR_TIMES is the
         * only text starting "UseOldEditor".
         */
        public static final String USE_NEW_EDITOR_PER = "UseNewEditorPer";
        public static final String VIEW_SUMMARY_STATUS = "ViewSummaryStatus";
        public static final String TODO_LIST_STATUS = "TodoListStatus";
        public static final String TAG_STATUS = "TagStatus";

        public static final String VIEW_MESSAGE_CENTER_PUSH_TIMES = "ViewMessageCenterPushTimes";//查看消息中心推送数量
        public static final String ENTER_MESSAGE_CENTER_TIMES = "EnterMessageCenterTimes";//从主页点击消息中心进入次数
        public static final String ENTER_ATTACH_CENTER_TIMES = "EnterAttachCenterTimes";//从主页点击附件中心进入次数
        public static final String GET_ATTACH_TIMES = "GetAttachTimes";//浏览附件中心总次数

        //屏显内容
        public static final String SCREEN_AD_TIMES = "ScreenAdTimes";//全屏广告展示
        public static final String SCREEN_AD_CLICK_TIMES = "ScreenAdClickTimes";//全屏广告点击
        public static final String SCREEN_AD_CLOSE_TIMES = "ScreenAdCloseTimes";//全屏广告关闭

        public static final String ReceivePushTimes = "ReceivePushTimes";//收到推送次数
        public static final String UNDO_TIMES = "UndoTimes";//撤销次数

        // 无线传
        public static final String SEND_TO_CHAT_TIMES = "SendtochatTimes";
        /**
         * "SendToAddTimes" is separate from SEND_FILE_TO_ADD_TIMES and SEND_NOTE_TO_ADD_TIMES
         * further down. It also differs from SEND_TO_CHAT_TIMES above, whose text is the
         * lower-cased "SendtochatTimes".
         */
        public static final String SEND_TO_ADD_TIMES = "SendToAddTimes";
        public static final String SENDTO_HOMEPAGE_TIMES = "SendToHomepageTimes";

        public static final String APP_LIST_TIMES = "AppListTimes";
        public static final String APP_CLICK_TIMES = "AppClickTimes";

        //KEY
        public static final String K_USERNAME = "username";
        /**
         * K_USERNAME above is the literal "username", fixed at compile time, while the top-level
         * USERNAME is read from a resource at run time. Whether the two texts are equal is settled
         * only when USERNAME is initialised.
         */
        public static final String KEYFROM = "keyfrom";


        public static final String COOPERATE_SHARE_TIMES = "CooperateShareTimes";
        public static final String SEND_FILE_TO_ADD_TIMES = "SendFileToAddTimes";
        public static final String SEND_NOTE_TO_ADD_TIMES = "SendNoteToAddTimes";
        public static final String OPEN_FOLDER_PASSWORD_TIMES = "OpenFolderPasswordTimes";
        public static final String OPEN_FILE_PASSWORD_TIMES = "OpenFilePasswordTimes";
        /**
         * These two are named exactly as their texts and end in "Data", not "Times". They are
         * separate from HUB_UPLOAD_TIMES ("HubUploadTimes").
         */
        public static final String HubUploadData = "HubUploadData";
        public static final String HubDownloadData = "HubDownloadData";

        public static final String CLICK_NOTES_TIMES = "ClickNotesTimes";
        public static final String CLICK_PDF_TIMES = "ClickPDFTimes";
        public static final String CLICK_AUDIO_TIMES = "ClickAudioTimes";
        public static final String CLICK_SCAN_TIMES = "ClickScanTimes";
        public static final String CLICK_STARRED_TIMES = "ClickStarredTimes";
        public static final String CLICK_PIC_TIMES = "ClickPicTimes";
        public static final String CLICK_FOLDERS_TIMES = "ClickFoldersTimes";
        public static final String CLICK_OFFICE_TIMES = "ClickOfficeTimes";
        public static final String CLICK_MD_TIMES = "ClickMDTimes";
        public static final String CLICK_FANYI_TIMES = "ClickfanyiTimes";
        public static final String CLICK_OTHERS_TIMES = "ClickOthersTimes";
        /**
         * "ClickAllFilesTimes" is separate from CLICK_ALL_FOLDERS_TIMES ("ClickAllFoldersTimes")
         * in the picture group and from CLICK_FOLDERS_TIMES above.
         */
        public static final String CLICK_ALL_FILES_TIMES = "ClickAllFilesTimes";
        public static final String CLICK_FILTER_TIMES = "ClickFilterTimes";
        public static final String CLICK_CREATE_TIMES = "ClickCreateTimes";
        public static final String CLICK_GROUP_NOTIFICATION_TIMES = "ClickGroupNotificationTimes";
        public static final String CLICK_GROUP_FILE_TIMES = "ClickGroupFileTimes";
        public static final String CLICK_NEW_GROUP_TIMES = "ClickNewGroupTimes";
        public static final String CLICK_GROUP_HELP_TIMES = "ClickGroupHelpTimes";
        public static final String CLICK_GROUP_TIMES = "ClickGroupTimes";
        /**
         * The field name reads TNOTE, while the text is "ClickAboutYNoteTimes".
         */
        public static final String CLICK_ABOUT_TNOTE_TIMES = "ClickAboutYNoteTimes";
        public static final String CLICK_SWITCH_ACCOUNT_TIMES = "ClickSwitchAccountTimes";
        public static final String CLICK_NOTE_OPTIONS_TIMES = "ClickNoteOptionsTimes";
        public static final String CLICK_PRIVACY_OPTIONS_TIMES = "ClickPrivacyOptionsTimes";
        public static final String LOGOUT_TIMES = "LogoutTimes";//登出次数
        public static final String DELETE_NOTEBOOK_TIMES = "DeleteNotebookTimes";//删除笔记簿
        public static final String RENAME_NOTEBOOK_TIMES = "RenameNotebookTimes";//重命名笔记簿
        public static final String ADD_NOTEBOOK_TIMES = "AddNotebookTimes";//新建笔记簿
        /**
         * ADD_TODO_LIST_TIMES and EDIT_TODO_LIST_TIMES are separate from ADD_TODO_TIMES and
         * EDIT_TODO_TIMES in the note group. Each pair differs by "List".
         */
        public static final String ADD_TODO_LIST_TIMES = "AddTodoListTimes";
        public static final String EDIT_TODO_LIST_TIMES = "EditTodoListTimes";
        public static final String ENTER_TODO_LIST_AT_EDITOR_TIMES = "EnterTodoListAtEditorTimes";//编辑笔记页面进入便签列表次数

        public static final String APN = "apn"; //联网类型
        public static final String ERROR = "error";
        public static final String ENTRY_STATUS_BAR = "statusBar"; //是否为通知栏进入
    }


    /**
     * sdk 统计key
     */
    public interface SDK_STAT {
        /**
         * Sole member of SDK_STAT, a separate nested interface. Its snake-case text "create_note"
         * differs from STAT's CREATE_NOTE_TIMES ("CreatnoteTimes") and sSdkNoteTimes
         * ("SdkNoteTimes"), so each field names its own key.
         */
        public static final String CREATE_NOTE = "create_note";
    }


}
