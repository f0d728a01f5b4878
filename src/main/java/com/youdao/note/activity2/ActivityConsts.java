/*
 * Groups the constants that activities share when they talk through intents: action names, extra
 * keys, result codes and request codes, each in its own nested interface. All fields are
 * implicitly public static final compile-time constants, so the compiler copies their values into
 * every class that reads them, and a changed value only takes effect in classes rebuilt against
 * it. Action strings are built by joining string constants, which still yields compile-time
 * constants, so they and the int codes can serve as switch case labels.
 */
package com.youdao.note.activity2;

/**
 * Holds no methods or state; callers reach the nested interfaces by qualified name such as
 * ActivityConsts.ACTION.LOGIN, or unqualified by implementing this interface, since member types
 * are inherited.
 */
public interface ActivityConsts {
    /**
     * Intent action strings; the string value, not the field name, is what an Intent carries as
     * its action, so sender and receiver must agree on the exact text.
     */
    public interface ACTION {

        /**
         * Namespace that nearly all actions below start with, e.g. LOGIN resolves to
         * "com.youdao.note.action.login"; changing it changes every action derived from it at
         * once.
         */
        String PREFIX = "com.youdao.note.action.";

        String REQUEST_OFFLINE = PREFIX + "request_offline";
        String REQUEST_DELETE = PREFIX + "request_delete";
        String LOGIN = PREFIX + "login";
        /**
         * Suffix case differs between actions (login versus SWITCH_ACCOUNT), and string comparison
         * is case-sensitive, so copy the value exactly rather than rebuilding it from the field
         * name.
         */
        String SWITCH_ACCOUNT = PREFIX + "SWITCH_ACCOUNT";

        /**
         * Common start of every action named CREATE_ in this interface, e.g. CREATE_TODO is PREFIX
         * + "CREATE_TODO", so a test such as action.startsWith(CREATE_PREFIX) picks out that whole
         * family without listing each one.
         */
        String CREATE_PREFIX = PREFIX + "CREATE_";
        String CREATE_TODO = PREFIX + "CREATE_TODO";
        String CREATE_SCAN_TEXT = PREFIX + "CREATE_SCAN_TEXT";
        String CREATE_TEXT = PREFIX + "CREATE_TEXT";
        String CREATE_SNAPSHOT = PREFIX + "CREATE_SNAPSHOT";
        String CREATE_MARKDOWN_FILE = PREFIX + "CREATE_MARKDOWN_FILE";
        String CREATE_SHORTHAND_FILE = PREFIX + "CREATE_SHORTHAND_FILE";
        String CREATE_HANDWRITE = PREFIX + "CREATE_HANDWRITE";
        String CREATE_DOODLE = PREFIX + "CREATE_DOODLE";
        String CREATE_RECORD = PREFIX + "CREATE_RECORD";
        String CREATE_PLAIN_NOTE = PREFIX + "CREATE_PLAIN_NOTE";
        String CREATE_GALLARY = PREFIX + "CREATE_GALLARY";
        String CREATE_MULTI_IMAGE = PREFIX + "CREATE_MULTI_IMAGE";
        String CREATE_TEXT_FROM_THIRD_PARTY = PREFIX + "CREATE_CREATE_TEXT_FROM_THIRD_PARTY";
        String CREATE_THIRD_PARTY = PREFIX + "CREATE_THIRD_PARTY";
        String CREATE_TEXT_IN_NOTIFICATION = PREFIX + "CREATE_TEXT_IN_NOTIFICATION";
        /**
         * Its value begins with PREFIX + "ADD_", so it falls outside CREATE_PREFIX and a
         * startsWith test on that prefix does not match it.
         */
        String ADD_SCAN_IMAGE = PREFIX + "ADD_CREATE_IMAGE";

        /**
         * Several of these pair with a REQUEST_CODE entry of the same name, such as
         * MODIFY_PHONE_NO here and REQUEST_CODE.MODIFY_PHONE_NO = 46.
         */
        String DELETE_RESOURCE = PREFIX + "DELETE_RESOURCE";
        String MODIFY_SIGNATURE = PREFIX + "MODIFY_SIGNATURE";
        String MODIFY_NICK_NAME = PREFIX + "MODIFY_NICK_NAME";
        String MODIFY_SEX = PREFIX + "MODIFY_SEX";
        String MODIFY_ALIAS_NAME = PREFIX + "MODIFY_ALIAS_NAME";
        String MODIFY_CLIENT_NOTIFY = PREFIX + "MODIFY_CLIENT_NOTIFY";
        String MODIFY_WEB_NOTIFY = PREFIX + "MODIFY_WEB_NOTIFY";
        String MODIFY_PHONE_NO = PREFIX + "MODIFY_PHONE_NO";
        String MODIFY_GROUP_NAME = PREFIX + "MODIFY_GROUP_NAME";
        String MODIFY_GROUP_DESC = PREFIX + "MODIFY_GROUP_DESC";
        String REFRESH_GROUP_FROM_LOCAL = PREFIX + "REFRESH_GROUP_FROM_LOCAL";
        String MODIFY_LOCATION_TOP_LEVEL = PREFIX + "MODIFY_LOCATION_TOP_LEVEL";
        String MODIFY_LOCATION_OTHER_LEVEL = PREFIX + "MODIFY_LOCATION_OTHER_LEVEL";
        String MODIFY_LOCATION_CUSTOM = PREFIX + "MODIFY_LOCATION_CUSTOM";
        String MODIFY_REAL_NAME = PREFIX + "MODIFY_REAL_NAME";
        String MODIFY_OFFICE_EMAIL = PREFIX + "MODIFY_OFFICE_EMAIL";
        String MODIFY_OFFICE_PHONE = PREFIX + "MODIFY_OFFICE_PHONE";
        String OPEN_NOTE_APP = PREFIX + "OPEN_NOTE_APP";

        /**
         * Pin lock actions; REQUEST_CODE holds matching SETUP_PINLOCK (15) and UPDATE_PINLOCK (16)
         * values.
         */
        String SETUP_PINLOCK = PREFIX + "SETUP_PINLOCK";
        String UPDATE_PINLOCK = PREFIX + "UPDATE_PINLOCK";

        /**
         * Reading password actions; each has a REQUEST_CODE counterpart of the same name in the 38
         * to 43 range, and the delete-time check below pairs with code 47.
         */
        String SET_READING_PASSWORD = PREFIX + "SET_READING_PASSWORD";
        String VERIFY_READING_PASSWORD = PREFIX + "VERIFY_READING_PASSWORD";
        String CHANGE_READING_PASSWORD = PREFIX + "CHANGE_READING_PASSWORD";
        String FORGET_READING_PASSWORD = PREFIX + "FORGET_READING_PASSWORD";
        String RESET_READING_PASSWORD = PREFIX + "RESET_READING_PASSWORD";
        String CANCEL_READING_PASSWORD = PREFIX + "CANCEL_READING_PASSWORD";
        String VERIFY_READING_PASSWORD_TO_DELETE_YDOC = PREFIX + "VERIFY_READING_PASSWORD_TO_DELETE_YDOC";

        String INIT_TODO_ALARM = PREFIX + "INIT_TODO_ALARM";
        String NEW_NOTIFICATION = PREFIX + "NEW_NOTIFICATION";
        String UPDATE_LOCATION = PREFIX + "UPDATE_LOCATION";
        String VIEW_NOTE_FROM_NOTIFICATION = PREFIX + "VIEW_NOTE_FROM_NOTIFICATION";
        String NEW_HANDWRITE = PREFIX + "NEW_HANDWRITE";
        String EDIT_HANDWRITE = PREFIX + "EDIT_HANDWRITE";
        String DOODLE = PREFIX + "DOODLE";
        String EDIT_DOODLE = PREFIX + "EDIT_DOODLE";
        String ADD_NEW_ACCOUNT = PREFIX + "ADD_NEW_ACCOUNT";
        String WEIBO_FUNCTION_INTRODUTION = PREFIX + "WEIBO_FUNCTION_INTRODUCTION_ACTION";
        String WEIBO_AT_NOTE_ACCOUNT_AUTH = PREFIX + "WEIBO_AT_NOTE_ACCOUNT_AUTH_ACTION";
        String WEIBO_FAVORITES_ACCOUNT_AUTH = PREFIX + "WEIBO_FAVORITES_ACCOUNT_AUTH_ACTION";
        String SAVE_WEB = PREFIX + "SAVE_WEB";
        String SAVE_FILE_AS_NOTE = PREFIX + "SAVE_FILE_AS_NOTE";
        String SAVE_MAIL_MASTER_AS_NOTE = PREFIX + "SAVE_MAIL_MASTER_AS_NOTE";
        /**
         * These repeat public static final, which interface fields already are, so they behave
         * exactly like the constants above.
         */
        public static final String RECORD_RECORD = PREFIX + "RECORD_RECORD";
        public static final String RECORD_PAUSE = PREFIX + "RECORD_PAUSE";
        public static final String RECORD_STOP = PREFIX + "RECORD_STOP";
        public static final String NOTE_COMMENT = PREFIX + "NOTE_COMMENT";
        public static final String NOTE_COOP_EDIT = PREFIX + "NOTE_COOP_EDIT";
        public static final String VIEW_RESOURCE = PREFIX + "VIEW_RESOURCE";

        /**
         * Built without PREFIX, so it lies outside the com.youdao.note.action. namespace and
         * neither PREFIX nor CREATE_PREFIX matches it.
         */
        public static final String SHORTCUT = "com.youdao.shortcut.action"; // 快捷打开笔记
    }

    /**
     * Keys for intent extras and fragment argument bundles; a value put under one key can only be
     * read back with the identical string, so both ends must be built from the same constant.
     */
    public interface INTENT_EXTRA {
        String EXTRA_IS_WEB_NOTIFY = "extra_is_web_notify";
        String EXTRA_IS_CLIENT_NOTIFY = "extra_is_client_notify";
        String EXTRA_PHONE_NO = "extra_phone_no";
        String EXTRA_LINK = "extra_link";
        /**
         * Unlike the extra_-prefixed keys, many keys such as this one are bare words, so the field
         * name is no guide to the stored string; look up the value when matching a key used
         * elsewhere.
         */
        String EXTRA_NOTE = "note";
        String EXTRA_RESOURCE = "resource";
        String EXTRA_ACCOUNT_DATA = "account_data";
        String LOGININFO = "logininfo";
        String USER_ID = "user_id";
        String NOTEID = "noteid";
        String RESID = "resourceid";
        String USERNAME = "username";
        String EXTRA_TIME = "time";
        String PASSWORD = "password";
        String EXTRA_TITLE = "title";
        String EXTRA_NAME = "extra_name";
        String EXTRA_EMAILS = "emails";
        String EXTRA_DIRECTORY = "directory";
        String EXTRA_NOTEBOOK = "noteBook";
        String EXTRA_NOTEBOOK_GROUP = "noteBook_group";
        String EXTRA_RESOURCE_META_LIST = "resourceMetaList";
        String EXTRA_RESOURCE_ID_LIST = "resource_id_list";
        String EXTRA_START_RESID = "start_resid";
        String EXTRA_RESOURCE_LIST = "resource_list";
        String EXTRA_RESOURCE_META = "resourceMeta";
        String EXTRA_YDOC_META = "ydocMeta";
        String EXTRA_IMAGE_NAME = "imgName";
        String EXTRA_IMAGE_PATH = "imgPath";
        String EXTRA_DST_FILE_PATH = "dst_file_path";
        String EXTRA_WEIBO_USER_ID = "weibo_ueser_id";
        String EXTRA_WEIBO_NICK_NAME = "weibo_user_nick_name";
        String EXTRA_WEIBO_PROFILE_IMAGE_URL = "weibo_profile_image_url";
        String EXTRA_WEIBO_FUNCTION_INTRODUTION = "weibo_function_introduction";
        String EXTRA_SEARCH_MODE = "search_mode";
        String EXTRA_SEARCH_KEYWORD = "search_keyword";
        String EXTRA_SEARCH_RESULT_NUM = "search_result_num";
        String EXTRA_SEARCH_AT_GROUP = "search_at_group";
        String EXTRA_SEARCH_TYPE = "search_type";
        String JUST_SELECT = "justSelect";
        String EXTRA_LOCATION_DATA = "location_element";
        String KEYWORD = "keyword";
        String NOTE_POS_Y = "posY";
        String NOTE_SNAPSHOT = "snapshot";
        String WEB_CONTENT = "web_conetnt";
        String EXTRA_NOTIFICATION_ID = "notification_id";
        String EXTRA_NOTIFICATION_TITLE = "notification_title";
        String EXTRA_NOTIFICATION_CONTENT_TEXT = "notification_text";
        String EXTRA_NOTIFICATION_CONTENT_URL = "notification_url";
        String EXTRA_NOTIFICATION_REDIRECT_URL = "notification_redirect_url";
        String EXTRA_ORGANIZATION = "organization";
        String EXTRA_ONE_ORG_DEPT_INFO = "one_org_dept_info";
        String EXTRA_GROUP_ORG_DEPT_INFO = "group_org_dept_info";
        String EXTRA_GROUP = "group";
        String EXTRA_GROUP_FILE_META = "group_file_meta";
        String EXTRA_GROUP_NOTE = "group_note";
        String EXTRA_GROUP_USER_META = "group_user_meta";
        String EXTRA_GROUP_MEMBER = "group_member";
        String EXTRA_IS_GROUP_FOUNDER = "is_group_founder";
        String EXTRA_OWNER_ID = "ownerId";
        String DRAFTNOTE = "draft_note";
        String DRAFT_MARKDOWN = "draft_markdown";
        String YNOTE_FORE_GROUND = "ynote_fore_ground";
        String ENTRY_FROM = "entry_from";
        String ENTRY_ID = "entry_id";
        String TODO_GROUP = "todo_group";
        String TODO_GROUP_LIST = "todo_group_list";
        String TODO_ALARM_TIME = "todo_alarm_time";
        String MOVED_ENTRY_ID = "moved_entry_id";
        String NEW_FOLDER_AFTER_SELECT_ALL = "new_folders_after_select_all";
        String OPERATE_ENTRY_ID = "operate_entry_id";
        String OPERATE_ENTRY_IS_DIR = "operate_entry_is_dir";
        String EXTRA_IS_CHECK_PARENT_STATUS = "is_check_parent_status";
        String EXTRA_IS_JUST_VERIFY = "is_just_verify";
        String EXTRA_ENTER_FROM = "enter_from";              // 该字段用来标示uplog进入来源
        String EXTRA_IS_MODIFY_LOGIN_STATUS = "is_modify_login_status";
        String EXTRA_IS_SINGLE_CHOICE = "is_single_choice";
        String EXTRA_PREV_LOCATION = "prev_location";
        String EXTRA_IS_BACK_TO_FILE_LIST = "is_back_to_file_list";
        String SELECT_FOLDER_FILTER = "select_folder_filter";
        String EXTRA_NOTE_BG_ID = "noteBgId";
        String EXTRA_IS_SYNC_FOR_SAVE_NOTE = "is_synce_for_save_note";
        String EXTRA_GOTO_ROOT_DIR = "is_goto_root_dir";
        String EXTRA_KEY_GROUP = "group";
        String EXTRA_KEY_SEARCH_CHAT_MSG_ID = "chat_msg_id";
        String EXTRA_P2P_SESSION = "p2p_session";
        String EXTRA_IDENTITY = "identity";
    }


    /**
     * Result codes an activity can pass to setResult; Activity.RESULT_CANCELED is 0 and RESULT_OK
     * is -1, so these positive values stay distinct from both, starting at Android's
     * RESULT_FIRST_USER value of 1.
     */
    public interface RESULT_CODE {
        int DELETE = 1;
        int UNLOCK_FAILED = 2;
        int SAVE = 3;
    }


    /**
     * Request codes for startActivityForResult; onActivityResult hands the same int back, so its
     * value is the only thing that tells which request a result answers. Java rejects a switch
     * with two case labels of equal value, so codes handled in one switch must differ.
     */
    public interface REQUEST_CODE {

        /**
         * A String, not a request code: it is the extra key under which a request code can ride
         * inside an intent, e.g. putExtra(REQUEST_CODE.REQUEST_CODE, REQUEST_CODE.EDIT) stores 2
         * under "request_code".
         */
        String REQUEST_CODE = "request_code";
        /**
         * Negative sentinel kept apart from the non-negative codes; startActivityForResult with a
         * negative code delivers no result, acting like a plain startActivity.
         */
        int NONE = -1;

        /**
         * Values run upward from 0 to 102 with PICKVIDEO far above them, so a value past 102 other
         * than 43782 is taken by no constant here.
         */
        int VIEW_DETAIL = 0;
        int DELETE = 1;
        int EDIT = 2;
        int LOGIN = 3;
        int NOTEBOOK = 4;
        int SNAPSHOT = 5;
        int PICKPHOTO = 6;
        int VIEW_RESOURCE_LIST = 7;
        int VIEW_IMAGE = 8;
        int REGIST = 9;
        int NOTEMETA = 10;
        int DOODLE = 12;
        int HANDWRITING = 13;
        int UNLOCK = 14;
        int SETUP_PINLOCK = 15;
        int UPDATE_PINLOCK = 16;
        int CLEAR_PINLOCK = 17;
        int VIEW_RESOURCE = 18;
        int EDIT_HANDWRITE = 19;
        int EDIT_DOODLE = 20;
        int ATTACHMENT = 21;
        int SINA_AUTH = 22;
        int QQ_CQQ_AUTH = 23;
        int QQ_WEIBO_AUTH = 24;
        int HUAWEI_AUTH = 25;
        int CREAT = 26;
        int NEW_NOTE = 27;
        int NONE_REQUEST = 28;
        int CREAT_TODO = 29;
        int EDIT_TODO = 28;
        int LOGIN_FOR_SHORTCUT = 30;
        int EDIT_BY_THIRDPARTY = 31;
        int WX_SHARE = 32;
        int WX_TIMELINE_SHARE = 33; // 用于标识微信朋友圈分享
        int YX_SHARE = 34;
        int YX_TIMELINE_SHARE = 35; // 用于标示易信朋友圈分享
        int SINA_SHARE = 36;
        int WQQ_SHARE = 37;  // 用于标识腾讯微博分享
        int SET_READING_PASSWORD = 38; // 设置手机锁
        int VERIFY_READING_PASSWORD = 39; // 手机锁开启时，验证密码
        int CANCEL_READING_PASSWORD = 40; // 取消手机锁
        int FORGET_READING_PASSWORD = 41; // 忘记密码
        int CHANGE_READING_PASSWORD = 42; // 修改密码
        int RESET_READING_PASSWORD = 43; // 重设密码
        int MODIFY_CLIENT_NOTIFY = 44; // 修改客户端消息通知设置
        int MODIFY_WEB_NOTIFY = 45; // 修改Web消息通知设置
        int MODIFY_PHONE_NO = 46; // 修改手机号
        int VERIFY_READING_PASSWORD_TO_DELETE_YDOC = 47; // 删除笔记前验证锁
        int VERIFY_READING_PASSWORD_TO_DELETE_NOTE = 48; // 删除笔记前验证锁
        int VERIFY_READING_PASSWORD_TO_DELETE_NOTE_BOOK = 49; // 删除笔记本前验证锁
        int MOVE_NOTE_BOOK = 50; // 移动笔记本
        int PAY = 51; // 付费
        int ADD_NEW_ACCOUNT = 52; // 添加新账户
        int MODIFY_NICK_NAME = 53; // 修改用户昵称
        int MODIFY_SEX = 54; // 修改用户性别
        int MODIFY_LOCATION = 55; //设置自定义位置
        int MODIFY_SIGNATURE = 56; //修改自定义签名

        int OPEN_GROUP = 57;

        int OPEN_GROUP_MANAGE = 58;

        int OPEN_ADD_MEMBER = 59;

        int FILE_COMMENT = 60;
        int VIEW_GROUP_FILE = 61;
        int VIEW_GROUP_NOTE = 62;

        int SAVE_FILE = 63;
        int TAKE_PHOTO = 64;
        int SELECT_PHOTO = 65;
        int CROP_PHOTO = 66;

        int ADD_NOTE_MORE = 67;
        int START_LOGIN_REMIND = 68;
        int KNOWLEDGE_MORE = 69;
        int CREATE_GROUP = 70;
        int REQ_SELECT_AT_MEMBER = 71;
        int OPEN_P2P_SESSION = 72;

        int GET_SCAN_IMAGE = 73;  // 添加笔记处拍照
        int SCAN_TEXT = 74;  // 识别文字
        int EDIT_SCAN_IMAGE = 74;  // 编辑添加图片
        int SCAN_IMAGE_RES_PREVIEW = 75;  // 添加[图片文字]
        int ADD_SCAN_IMAGE = 76;  // 添加[图片文字]
        int IMAGE_TOOL = 77;  // 图片工具
        int YDOC_MOVE = 78;  // 笔记移动

        int REQ_UPLOAD_FROM_THIRD_PARTY = 79;

        int WX_AUTH = 80;
        int ENTERPRISE_EMAIL_AUTH = 81;
        int DINGDING_AUTH = 82;
        int VIEW_SPLASH_LINK = 83;
        int EDIT_IMAGE_LIST = 84;
        int GROUP_NOTIFICATION_SETTING = 85;
        int YDOC_MOVE_ENTRIES = 86;
        int SHOW_GROUP_ORG_DEPT_INFO = 87;
        int GROUP_ORG_DEPT_INFO = 88;
        int MODIFY_REAL_NAME = 89;
        int MODIFY_OFFICE_EMAIL = 90;
        int MODIFY_OFFICE_PHONE = 91;
        int MODIFY_ALIAS_NAME = 92;
        int NOTE_BG_SETTING = 93;
        // weibo note
        int BE_SENIOR = 94;
        int WEIBO_ACCOUNT_MANAGER = 95;
        int WEIBO_AT_NOTE_ACCOUNT_AUTHORIZE = 96;
        int WEIBO_COLLECTION_CONFIG = 96;
        int WEIBO_FAVORITES_ACCOUNT_AUTHORIZE = 97;
        int WEIBO_COLLECTION_FUNCTION_INTRODUCTION = 98;
        int WEIBO_AT_NOTE_ACCOUNT_MANAGER = 99;
        int WEIBO_FAVORITES_ACCOUNT_MANAGER = 100;
        int SCAN_IMAGE = 101;
        int SCAN_FILTER_IMAGE = 102;
        /**
         * Sits far above the 0 to 102 run of the other codes, so a check that a code lies in that
         * run does not cover it; at 43782 it is still below 65536 and fits in 16 bits.
         */
        int PICKVIDEO = 43782;
    }
}
