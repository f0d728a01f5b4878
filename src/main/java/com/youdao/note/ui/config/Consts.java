/*
 * Gathers the app's shared constants as fields of one interface and its nested interfaces and
 * enums. These cover server hosts and relative path templates, login and third-party URL
 * templates, query, header and cookie names, method values, integer message codes, size limits,
 * and HTML, asset and key-type identifiers. The interface holds no methods and no state beyond
 * these values. Every field except the push notification ID is a compile-time constant that Java
 * copies into each caller, so a changed value takes effect only once the code that uses it is
 * recompiled. Many strings are format templates whose %s slots are filled in order, for instance
 * by String.format.
 */
package com.youdao.note.ui.config;

import com.youdao.note.push.PushMsgParserService;

public interface Consts {

    /**
     * Three search scopes. As enum constants they compare by identity, and ordinal() shifts for
     * any constant that comes after a newly inserted one.
     */
    enum SEARCH_MODE {
        GLOBAL, FILE, GROUP
    }

    //***search***
    interface SEARCH {
        /**
         * Codes 1 to 6 line up in order with the six TARGET strings below (1 with "group" through
         * 6 with "comment"). Code 0 has no target string, so any mapping between the two sets must
         * treat TYPE_NULL on its own.
         */
        int TYPE_NULL = 0;
        int TYPE_GROUP = 1;
        int TYPE_MEMBER = 2;
        int TYPE_FILE = 3;
        int TYPE_TASK = 4;
        int TYPE_MESSAGE = 5;
        int TYPE_COMMENT = 6;

        String TARGET_GROUP = "group";
        String TARGET_MEMBER = "member";
        String TARGET_FILE = "file";
        String TARGET_TASK = "task";
        String TARGET_MESSAGE = "message";
        String TARGET_COMMENT = "comment";
    }

    //*********network************
    interface APIS {
        String HOST_DEBUG = "staging.example/";
        String HOST = "api.example/";
        String HTTP = "http://";
        String HTTPS = "https://";
        String RES_PREFIX = "yws/res/";
        String YWS_PATH_PREFIX = "yws/";

        /**
         * Built at compile time from YWS_PATH_PREFIX, giving "yws/open/". Editing the shared
         * prefix moves this path too.
         */
        String OPEN_API_PATH_PREFIX = YWS_PATH_PREFIX + "open/";


        //***** login ******//
        /**
         * Http_URI
         */
        String HTTP_LOGOUT_URL = "login/acc/se/reset?product=YNOTE";
        /**
         * Each login template already carries its query string. HTTP_LOGIN_RP_URL takes one value,
         * for tp, and the two templates after it take one each, for pci. Their HTTPS counterparts
         * below have no slot, and String.format ignores extra arguments, so they come out
         * unchanged.
         */
        String HTTP_LOGIN_RP_URL = "login/acc/rp?app=android&product=YNOTE&tp=%s&al=rsa";
        String HTTP_LOGIN_URL = "login/acc/urs/verify/check?app=android&product=YNOTE&tp=urstoken&cf=7&show=true&pci=%s&vpc=true";
        String HTTP_USER_PASSWORD_VALIDATION_URL = "login/acc/login?app=android&product=YNOTE&tp=urstoken&cf=1&show=true&pci=%s";

        /**
         * HTTPS URI
         */
        String HTTPS_LOGOUT_URL = "login/acc/se/reset?product=YNOTE";
        /**
         * These differ from the HTTP forms only by dropping the pci parameter, and they need no
         * formatting.
         */
        String HTTPS_LOGIN_URL = "login/acc/urs/verify/check?app=android&product=YNOTE&tp=urstoken&cf=7&show=true";
        String HTTPS_USER_PASSWORD_VALIDATION_URL = "login/acc/login?app=android&product=YNOTE&tp=urstoken&cf=1&show=true";

        /**
         * SSO Login
         */
        String SSO_HTTP_LOGIN_RP_URL = "login/acc/rp?app=android&product=YNOTE&tp=tpac&al=rsa";
        /**
         * Each SSO template takes two values, acc first. The HTTP forms take pci second and the
         * HTTPS forms take access_token second. For example, String.format(SSO_HTTPS_LOGIN_URL,
         * "a", "t") ends with "&acc=a&access_token=t". Within each pair, the login and
         * password-validation forms differ only in cf, 7 versus 1.
         */
        String SSO_HTTP_LOGIN_URL = "login/acc/login?app=android&product=YNOTE&tp=tpac&cf=7&f=1&show=true&acc=%s&pci=%s";
        String SSO_HTTP_PASSWORD_VALIDATION_LOGIN_URL = "login/acc/login?app=android&product=YNOTE&tp=tpac&cf=1&f=1&show=true&acc=%s&pci=%s";
        String SSO_HTTPS_LOGIN_URL = "login/acc/login?app=android&product=YNOTE&tp=tpac&cf=7&f=1&show=true&acc=%s&access_token=%s";
        String SSO_HTTPS_PASSWORD_VALIDATION_LOGIN_URL = "login/acc/login?app=android&product=YNOTE&tp=tpac&cf=1&f=1&show=true&acc=%s&access_token=%s";

        /**
         * Third-party Login
         */
        String THIRD_PARTY_CQ_URL = "login/acc/co/cq?product=YNOTE&cf=7&ga=1";
        /**
         * THIRD_PARTY_LOGIN_RP_URL takes tp. THIRD_PARTY_LOGIN_URL takes tp, then pci.
         * REFRESH_COOKIE_CQ_URL takes userid, then other. THIRD_PARTY_CQ_URL above has no slots.
         */
        String THIRD_PARTY_LOGIN_RP_URL = "login/acc/rp?app=android&product=YNOTE&tp=%s";
        String THIRD_PARTY_LOGIN_URL = "login/acc/login?app=android&product=YNOTE&tp=%s&cf=7&pci=%s";
        String REFRESH_COOKIE_CQ_URL = "login/acc/co/cq?product=YNOTE&cf=7&userid=%s&other=%s";

        /**
         * One slot, filled with the tp value.
         */
        String POLL_URL = "login/acc/poll?app=android&product=YNOTE&tp=%s";


        //***** parameters ******//
        String TRADE_TYPE = "tradeType";
        String CHANNEL = "channel";
        String BANK = "bank";
        String PAYMENT = "payment";
        String STYPE = "stype";
        String AMOUNT = "amount";

        String PAYTYPE = "pm";


        //***** 3rd part api ******//
        String PATH_NETEASE_EXCHANGE = "http://exchange.m.163.com/m/";
        /**
         * Sina
         */
        String SINA_SHORT_URL_SHORTEN = "https://api.weibo.com/2/short_url/shorten.json?source=%s&access_token=%s&url_long=%s";
        /**
         * WQQ
         */
        String WQQ_SHORT_URL_SHORTEN = "https://open.t.qq.com/api/short_url/shorten?oauth_consumer_key=%s&access_token=%s&openid=%s&oauth_version=2.a&scope=all&format=json&long_url=%s";


        //***** 3rd part apis constants ******//
        /**
         * Share by mail
         */
        String NAME_MAIL_SHARE_RECEIVERS = "to";
        String NAME_MAIL_SHARE_SUBJECT = "subject";
        String NAME_MAIL_SHARE_MESSAGE = "msg";

        /**
         * Plain parameter names without the short forms used by the NAME_ constants further down.
         * VERSION here is "version", while NAME_VERSION is "v".
         */
        String FILEID = "fileId";
        String VERSION = "version";


        //***** request / response headers ******//
        String LOCATION = "Location";
        String CONTENT_LENGTH = "Content_Length";
        String FILE_SIZE = "File-Size";
        String CONTENT_TYPE = "Content-Type";
        /**
         * Standard HTTP header names. A request sends Range with a byte span such as "bytes=100-",
         * and a partial response reports the span it served in Content-Range.
         */
        String CONTENT_RANGE = "Content-Range";
        String RANGE = "Range";

        //***** response values ******//
        String FINISHED = "finished";

        /**
         * API PATH KEYS
         */
        String PATH_MESSAGE = "message";
        String PATH_CHAT = "chat";
        String PATH_FILE = "file";
        String PATH_GROUP = "group";
        String PATH_ORG = "org";
        String PATH_USER = "user";
        String PATH_TAG = "tag";
        /**
         * The mapi, corporate and group prefixes each end with a slash, so a path value such as
         * PATH_GROUP_OP can follow directly. PATH_YDOC_PREFIX below has the same text as
         * PATH_GROUP_PREFIX but is a separate literal, so changing one leaves the other unchanged.
         */
        String PATH_PREFIX = "yws/mapi/";
        String PATH_CORP_PREFIX = "yws/api/g/";
        String PATH_GROUP_PREFIX = "yws/api/";


        /**
         * API PATH VALUES
         */
        //Group
        String PATH_GROUP_OP = "group/%s";
        /**
         * Same text as PATH_GROUP_MEMBERS.
         */
        String PATH_GROUP_OP_EXIT = "group/%s/member";
        String PATH_GROUP_SELF = "group/%s/self";
        String PATH_GROUP_IMPORT = "group/%s/import";
        String PATH_GROUP_IMPORT_QUERY = "group/%s/query";
        String PATH_GROUP_MEMBERS = "group/%s/member";
        String PATH_GROUP_MSG = "group/%s/message";
        String PATH_GROUP_MSG_DOWNLOAD = "group/%s/message/%s";
        String PATH_GROUP_FILE = "group/%s/file/%s";
        /**
         * The sync, new and delete constants hold the identical string "group/%s/file", so nothing
         * in the path itself tells those requests apart.
         */
        String PATH_GROUP_FILE_SYNC = "group/%s/file";
        String PATH_GROUP_FILE_NEW = "group/%s/file";
        String PATH_GROUP_FILE_DELETE = "group/%s/file";
        String PATH_GROUP_FILE_COMMENT = "group/%s/file/%s/comment";
        String PATH_GROUP_FILE_COMMENT_OP = "group/%s/file/%s/comment/%s";
        /**
         * Ends with a slash, so a further segment can be appended after formatting; adding
         * PATH_GROUP_TASKLIST for group "g1" gives "group/g1/tasks/list". In an interface, static
         * final adds nothing to the implicit modifiers.
         */
        static final String PATH_GROUP_TASKS_BASE = "group/%s/tasks/";

        String PATH_MULTI_SEARCH = "search/multi";

        String PATH_MEMORY = "memory";

        String PATH_RESOURCE = "resource";
        String PATH_HANDWRITE = "handwrite";
        String PATH_SEARCH = "search";
        String PATH_OCR = "ocr";
        /**
         * An absolute URL with its own scheme and host, unlike the relative paths around it, so it
         * must not be joined to HOST.
         */
        String PATH_OCR_UPLOAD = "http://ocr.example/ocr/stream";

        String PATH_LOG = "ilogrpt";
        String PATH_SAVE_MAIL_MASTER_NOTE = "mailmaster";

        String PATH_WEIBO_AT_NOTE_LIST_BIND_INFO = "weibo/collector/listBindInfo";
        String PATH_WEIBO_AT_NOTE_GET_TOKEN_INFO = "weibo/collector/getTokenInfo";
        String PATH_WEIBO_AT_NOTE_AUTHORIZE = "weibo/authorize/sina_authorize";
        String PATH_WEIBO_AT_NOTE_AUTH_SUCCESS = "weibo/authorize/finish_authorize";
        String PATH_WEIBO_AT_NOTE_UNBIND = "weibo/authorize/removeAuth";
        String PATH_WEIBO_SHARE = "weibo/share";


        String PATH_WEIBO_FAVORITE_LIST_BIND_INFO = "sina_favorite/listStatus";
        String PATH_WEIBO_FAVORITE_GET_TOKEN_INFO = "sina_favorite/getTokenInfo";
        String PATH_WEIBO_FAVORITE_AUTHORIZE = "sina_favorite/sinaAuth";
        String PATH_WEIBO_FAVORITE_AUTH_SUCCESS = "sina_favorite/sinaAuthCallback";
        String PATH_WEIBO_FAVORITE_BACKUP = "sina_favorite/submit";
        String PATH_WEIBO_FAVORITE_UNBIND = "sina_favorite/removeAuth";


        String PATH_GET_LONG_IMAGE = "personal/picture/share";
        String PATH_EDITOR = "personal/editor";
        String PATH_YDOC_PREFIX = "yws/api/";
        String PATH_SHARE = "share";
        String PATH_ACCESS_MATRIX = "accessmatrix";
        String PATH_SELF = "self";
        String PATH_REAL_SELF = "org/member";
        String PATH_SELF_OTHER = "self/other";
        String PAHT_ORG_DEPT_INFO = "self/orgInfo";
        String PATH_SELF_OTHER_SEARCH = "self/other";
        String CHECK_OLD_USER = "self/tg/isOldGroupUser";

        String PATH_YDOC_BACKGROUND = "personal/notebackground";


        String PATH_ORG_OP = "org/%s";
        String PATH_GROUP_APPLICANT = "group/%s/applicant";
        /**
         * Initialized from PATH_GROUP_APPLICANT, so both hold "group/%s/applicant" and editing
         * that field changes this one too.
         */
        String PATH_GROUP_REQUEST_OP = PATH_GROUP_APPLICANT;
        /**
         * Two slots: the group id first, then a second id.
         */
        String PATH_GROUP_REQUEST_JOIN_OP = "group/%s/applicant/%s";
        String PATH_GROUP_USER_ALIAS = "alias";
        String PATH_ORG_REQUEST_OP = "org/%s/applicant/%s";
        /**
         * Personal file comments have no group segment. The single slot takes the file id.
         */
        String PATH_FILE_COMMENT = "personal/share/fileId/%s/comment";
        String PATH_GROUP_SHARE = "group/%s/share/%s";
        String PATH_GROUP_NOTIFICATION = "notification";
        String PATH_GROUP_NOTIFICATION_BY_ID = "notification/%s";
        String PATH_GROUP_PERSONAL_NOTIFICATION = "notification";
        String PATH_GROUP_PUSH = "push";
        String PATH_P2P_MSG = "p2p";
        String PATH_P2P_MSG_DOWNLOAD = "p2p/message/%s";

        String PATH_GROUP_NOTE = "group/%s/note/%s";
        String PATH_GROUP_NOTE_CREATE = "group/%s/note";
        /**
         * Three slots, filled with group, note and version in that order.
         */
        String PATH_GROUP_NOTE_VERSION = "group/%s/note/%s/version/%s";
        String PATH_GROUP_NOTE_RESOURCE_UPLOAD = "group/%s/noteresource";
        String PATH_GROUP_NOTE_RESOURCE_DOWNLOAD = "group/%s/noteresource/%s/version/%s";

        String PATH_GROUP_THUMBNAIL = "group/%s/noteresource/%s";
        /**
         * Already contains a query string, so further parameters must be joined with "&", not "?".
         * Apart from that suffix it matches PATH_GROUP_NOTE_RESOURCE_DOWNLOAD and takes the same
         * three slots.
         */
        String PATH_GROUP_RES = "group/%s/noteresource/%s/version/%s?method=get-resource";


        String PATH_GROUP_TASK = "task";
        String PATH_GROUP_MY_TASKS = "tasks/self";
        String PATH_GROUP_TASK_COMMENTS = "task/%s/comment";

        static final String PATH_GROUP_TASKLIST = "list";


        String WX_PAY = "weixinPay";

        /**
         * 公共参数
         */
        String NAME_METHOD_PARAM = "method";
        String NAME_RESOURCE_TYPE = "type";
        String NAME_F = "f";
        String NAME_VERSION = "v";
        String NAME_HEIGHT = "h";
        String NAME_WIDTH = "w";
        String NAME_PATH = "p";
        String NAME_BYTE_STREAM = "bs";
        String NAME_FILE_ID = "fid";
        String NAME_PID = "pid";
        String NAME_BASE_VERSION = "bv";
        String NAME_LOGIN_VCODE = "vcode";
        String NAME_SOURCE = "src";
        String NAME_CREATE_TIME = "ct";
        String NAME_NPS = "nps";


        /**
         * Group参数
         */
        String NAME_BPID = "bpid";
        String NAME_LIMIT = "limit";
        String NAME_GROUP_CONTENT = "content";

        /*************search************/
        static final String PATH_GROUP_SEARCH_FILE = "group/%s/search?target=file";
        static final String PATH_GROUP_SEARCH_MESSAGE = "group/%s/search?target=message";


        /**
         * 评论参数
         */
        String NAME_LAST_PAGE_VERSION = "lastPageVersion";
        String NAME_NOTIFICATION_LAST = "last";

        /**
         * METHOD VALUES
         */
        String METHOD_BIND = "bind";

        String METHOD_PUTRES = "putres";
        String METHOD_SENDWEIBO = "sendweibo";


        String METHOD_LISTRAWRES = "listrawres";
        String METHOD_LISTRAWRES_PAGES = "listrawresbypages";
        String METHOD_SENDMAIL = "mail";
        String METHOD_GET = "get";
        String METHOD_PUT = "put";
        String METHOD_REMOVE = "remove";
        String METHOD_ADD = "add";
        String METHOD_ZOOM = "zoom";
        String METHOD_STATUS = "status";
        String METHOD_REQUEST = "request";
        String METHOD_CHECK_IN = "checkin";
        String METHOD_SUBMIT = "submit";
        String METHOD_CHANGE = "change";
        String METHOD_SIGNLE_IMPORT = "single";
        String METHOD_MULTI_IMPORT = "multi";
        String METHOD_SIGNLE_EXPORT = "single-export";
        String METHOD_GEN = "gen";
        String METHOD_AUTO = "auto";
        String METHOD_LIST = "list";
        String METHOD_LIST_TASK = "listTask";
        String METHOD_LIST_THUMBNAIL = "listThumbnail";
        String METHOD_THIRD_PARTY = "third-party";
        String METHOD_PUBLISH = "publish";
        String METHOD_SEND = "send";


        String METHOD_NPS = "survey";

        String METHOD_DOWNLOAD_BG_IMAGE = "downloadBgImage";

        String METHOD_SET = "set";
        String METHOD_GET_ORG_INFO = "getOrgInfo";

        String METHOD_MOBILE = "mobile";
        String METHOD_PASSWORD = "password";
        String METHOD_PAY = "pay";


        String PATH_ONLINE_RMMIND = "group/app";
        String PATH_DEVICE = "device";
        String PATH_WATCH_LIST = "group/wl";

        // device control
        String PATH_DEVICE_OPEN_POLL = "device_open/poll";
        String PATH_DEVICE_OPEN_DELETE = "device_open/delete";


        /**
         * 1024 * 6 = 6144, computed as an int and then widened to long.
         */
        long DEFAULT_THRH_SIZE = 1024 * 6;
        int DEFAULT_WIDTH = 0;
        int DEFAULT_HEIGHT = 0;
        int DEFAULT_DIGEST_LENGTH = 100;
        String NEW = "new";
        String OLD = "old";
        String PARENT_ID = "parentId";
        String DST_FILE_IDS = "dstFileIds";

        // ################# 团队任务 ####################//
        String TASK_ID = "taskId";
        String GROUP_ID = "groupId";

        /**
         * A fixed count of 3 mail recipients, held as an int.
         */
        static final int EMAIL_RECEIVER_LIMIT = 3;
    }

    interface Request {
        String VCODE_COOKIE = "YNOTE_URS_VERIFY";
        String YNOTE_PC = "YNOTE-PC";

        String NTES_PASSPORT = "NTES_PASSPORT";
        String NTES_SESSION = "NTES_SESS";
        String YNOTE_SESSION = "YNOTE_SESS";
        String YNOTE_TOKEN = "YNOTE_TOKEN";

        String PC = "pc";
        String LO = "lo";

        /**
         * The standard request header name under which cookies such as the session and token names
         * above are sent.
         */
        String COOKIE_FILED = "Cookie";

    }

    interface HTML {
        /**
         * Closes both the body and html elements, so it belongs at the very end of a generated
         * page.
         */
        String HTML_FOOTER = "</body></html>";
        String HTML_ENCODING = "utf-8";
        String HTML_TYPE = "text/html";
    }

    interface BUNDLE_EXTRA {
        String SEARCH_KEYWORD = "search_keyword";
    }


    /**
     * Three outcomes. Adding a constant before an existing one shifts that constant's ordinal(),
     * but switch statements keyed on names are unaffected.
     */
    enum TASK_RESULT {RESULT_SUCCEED, RESULT_FAILED, RESULT_NEED_RETRY}


    /**
     * status for save file
     */
    enum SAVE_FILE_RESULT {RESULT_SUCCEED, RESULT_FAIED, RESULT_FAILED_TOO_BIG}


    /**
     * 1024 * 1024 * 1024 = 1073741824, which is computed in int and still fits below
     * Integer.MAX_VALUE before widening. Writing 2 * 1024 * 1024 * 1024 would overflow to a
     * negative int first, so a larger limit needs a long factor such as 2L.
     */
    long MAX_RESOURCE_SIZE = 1024 * 1024 * 1024;//1G
    long MAX_GROUPFILE_SIZE = 1024 * 1024 * 1024;//1G
    /**
     * 25 * 1048576 = 26214400 bytes. The next line, at 200 MB, is 209715200 bytes. Both fit in int
     * before widening.
     */
    long MAX_SENIOR_RESOURCE_SIZE = 25 * 1024 * 1024;//25M
    long MAX_SENIOR_GROUPFILE_SIZE = 200 * 1024 * 1024;//200M
    long REMIND_FILE_SIZE_NOT_WIFI = 25 * 1024 * 1024;//25M
    /**
     * 8 * 1024 = 8192 bytes.
     */
    int ATTACHMENT_MIN_DATA_SIZE = 8 * 1024;//8K

    // ****** Videos ******
    interface VIDEO_CONSTS {
        /**
         * Because SHOULD_OPEN_VIDEO is a constant true, callers get the value copied in at compile
         * time, and flipping it means recompiling them.
         */
        String VIDEO_URL = "http://api.example/mobile-video-intro";
        String VIDEO_KEY = "video_url";
        boolean SHOULD_OPEN_VIDEO = true;
    }

    interface DATA_TYPE {
        /**
         * Each value from 1 through 122 is used exactly once, though out of numeric order:
         * ENTER_FROM_GROUP_SEARCH is 119, and LOGOUT is 122 between 37 and 38. The next free code
         * is 123. Reusing a value would make two kinds indistinguishable wherever codes are
         * compared.
         */
        int ENTER_FROM_GROUP_SEARCH = 119;

        int DATA_TYPE_NOTE = 1;

        int SYNC_START = 19;

        int SYNC_PROGRESS = 2;

        int NOTE_META = 5;

        int FILEMETA_UPDATE = 6;

        int MAIL_SHARE = 7;

        int MAIL_SEND = 8;

        int WEB_CLIPPING = 9;

        int NOTIFICATION_CENTER = 10;

        int ADD_RESOURCE = 11;

        int ADD_RESOURCE_FINISH = 12;

        int SINA_GET_SHORT_URL = 13;

        int LOGIN_RESULT = 3;

        int SSO_LOGIN_RESULT = 14;

        int USERMETA_RESULT = 4;

        int CHECK_NEED_UPDATE = 15;

        int CHECK_VERSION_UPDATE = 16;

        int NOTES_DELETED = 17;

        int TASK_FAIL_RESULT = 18;

        int SYNC_NORMAL = 20;

        int SYNC_NORMAL_PART_RESOURCE_MISSING = 21;

        int SYNC_DOWN_OFFLINE_NOTEBOOKS = 22;

        int SYNC_REFRESH_LIST = 23;

        int SYNC_FINISH = 24;

        int ATTACHMENT_DATA_PREPARED = 25;

        int RECEIVED_NOTES_DELETED = 26;

        int AFFIRMED_RECEIVED_NOTE = 27;

        int SAVE_RECEIVED_NOTE = 28;

        int STOP_RECORD = 29;

        int SET_NOTE_PASSWORD = 30;

        int VERIFY_NOTE_PASSWORD = 31;

        int PROTECT_NOTE = 32;

        int CHECK_HAS_NOTE_PASSWORD = 33;

        int VERIFY_USER_PASSWORD = 34;

        int FINISH_LOGIN_ACTIVITY = 35;

        int SURVEY_UPDATE = 36;

        int START_RECORD = 37;

        int LOGOUT = 122;

        int LOGIN_SUCC = 38;

        int GROUP_CHAT_MSG = 39;

        int GROUP_CHAT_MSG_FIRST_LOAD = 40;

        int GROUP_CHAT_MSG_TOP_LOAD = 41;

        int GROUP_CHAT_MSG_BOTTOM_LOAD = 42;

        int GROUP_NOTIFICATION = 43;

        int GROUP_PERSONAL_NOTIFICATION = 44;

        int GROUP_TASK_NOTIFICATION = 45;

        int GROUP_CHAT_MSG_SEND = 46;

        int GROUP_UPDATE = 47;

        int GROUP_REFRESH = 48;

        int GROUP_REMOVED = 49;

        int GROUP_EXIT = 50;

        int GROUP_USER_UPDATE = 51;

        int GROUP_USER_REFRESH = 52;

        int GROUP_MY_STATE_UPDATE = 53;

        int GROUP_MY_STATE_REFRESH = 54;

        int GROUP_PRELOAD_MY_STATE = 55;

        int GROUP_MEMBER_ACCEPTED_REFRESH = 56;

        int GROUP_MEMBER_INVITE_REFRESH = 57;

        int GROUP_MEMBER_REMOVED = 58;

        int GROUP_UNREAD_MSG = 59;

        int GROUP_MY_MSG = 60;

        int GROUP_ONE_TO_ONE_REFRESH = 61;

        int GROUP_ALL_REFRESH = 62;

        int GROUP_MKDIR = 63;

        int GROUP_UPLOAD_FILE = 64;

        int GROUP_NOTE_UPDATE = 65;

        int GROUP_NOTE_EDITED = 66;

        int GROUP_FILE_DELETED = 67;

        int GROUP_UPDATEDIR = 68;

        int GROUP_FILE_UPDATED = 69;

        int GROUP_NOTE_META = 70;

        int GROUP_SEARCH_CHAT = 71;

        int GROUP_SEARCH_CHAT_RECENT = 72;

        int GROUP_SEARCH_FILE = 73;

        int GROUP_SEARCH_FILE_RECENT = 74;

        int MSG_GROUP_CREATED = 75;

        int MSG_GROUP_REMOVED = 76;

        int MSG_GROUP_EDIT_NAME = 77;

        int MSG_GROUP_EDIT_PHOTO = 78;

        int MSG_MEMBER_ADD = 79;

        int MSG_MEMBER_REMOVE = 80;

        int MSG_MEMBER_ROLE = 81;

        int MSG_MEMBER_ASSIGN = 82;

        int MSG_ACCEPT_INVITE = 83;

        int MSG_MY_STATE_CHANGE = 84;

        int GROUP_FILE_COMMENT_DELETE = 85;

        int GROUP_FILE_COMMENT_ADD = 86;

        int GROUP_FILE_COMMENT_PULLED = 87;

        int UPDATE_UNREAD_MARK = 88;

        int P2P_CHAT_SESSION_UPDATE = 89;

        int P2P_CHAT_MSG = 90;

        int P2P_CHAT_MSG_SEND = 91;

        int YDOC_ENTRY_MOVE = 92;

        int YDOC_ENTRY_DELETE = 93;

        int GTASK_COMMENT_UPDATE = 94;

        int GTASK_LIST_SYNC = 95;

        int GTASK_LIST_UPDATE_MAUNUL = 96;

        int GTASK_LIST_UPDATE = 97;

        int GTASK_LIST_CREATE = 98;

        int GTASK_LIST_DELETE = 99;

        int GTASK_CREATE = 100;

        int GTASK_DELETE = 101;

        int GTASK_UPDATE = 102;

        int GTASK_MOVE = 103;

        int GTASKLIST_AND_LIST_UPDATE = 104;

        int MY_GTASK_UPDATE = 105;

        int GTASK_COMMENT_SEND = 106;

        int GTASK_COMMENT_DELETE = 107;

        int FILE_COMMENT_ADD = 108;

        int FILE_COMMENT_DELETE = 109;

        int FILE_COMMENT_PULLED = 110;

        int NOTE_BG_UPDATE = 111;

        int NOTE_BG_PULLED = 112;

        int GROUP_ORG_DEPT_REFRESH = 113;

        int GROUP_USER_REAL_INFO_UPDATE = 114;

        int UPDATE_USER_META = 115;

        int SHARE_PERMISSION_UPDATE = 116;

        int SAVE_MY_SHARE_NOTE_META = 117;

        int SYNC_CACHE_HEADLINE_TOP_NOTES = 118;

        int PAID_TEAM_GROUP_STATUS = 120;

        int OLD_USER_STATUS = 121;
    }


    /**
     * The four-character text "null", not a Java null reference. An equality check against it
     * matches only that exact string.
     */
    String JSON_NULL_STRING = "null";


    String DEFAULT_RECORD_ID = "noid";

    /**
     * A single slash names the root, while the trash directory below is the id string "1", not a
     * number.
     */
    String ROOT_NOTEBOOK = "/";

    String TRASH_DIR_ID = "1";

    /**
     * MailMaster
     */
    interface FOLDER_KEY {
        /**
         * MAIL_MASTER is a folder name, and LINK_FAVORATE is a separate key whose text shares
         * nothing with its name.
         */
        String MAIL_MASTER = "MailMaster";   //文件夹名称
        String LINK_FAVORATE = "urlKeep";
    }

    /**
     * Values of the data-media-type attribute
     */
    interface DATA_MEDIA_TYPE {


        /**
         * The attribute name itself, followed by the values it can carry. Comparisons go by exact
         * lowercase text, as in "record" for the shorthand type.
         */
        String DATA_MEDIA_TYPE_KEY = "data-media-type";

        String DATA_MEDIA_TYPE_ATTACHMENT = "attachment";

        String DATA_MEDIA_TYPE_HANDWRITE = "handwrite";

        String DATA_MEDIA_TYPE_IMAGE = "image";

        String DATA_MEDIA_TYPE_SHORTHAND = "record";

        String DATA_MEDIA_TYPE_TODO = "todo";

        String DATA_MEDIA_TYPE_SCAN = "scan";

        String DATA_MEDIA_TYPE_OTHER = "other";
    }

    /*ydoc cotent */


    interface DATA_RES_TYPE_ID {
        /**
         * HTML attribute names, each with the "data-" prefix that marks custom attributes in HTML.
         */
        String DATA_ID = "data-id";

        String DATA_RES_TODO = "data-res-todo";

        String DATA_RES_HANDWRITE = "data-res-handwrite";
    }


    interface DATA_NAME {
        /**
         * Short keys, mostly one or two letters. URL and SURVEY_URL both hold "url", so they
         * cannot coexist as separate keys in one map or JSON object.
         */
        String APP_NAME = "AppName";

        String CELL_PHONE = "cp";

        String DEFAULT_NOTE_BOOK = "df";

        String DEVICE_NOTIFY = "dn";

        String ENTRY_PATH = "p";

        String LAST_LOGIN_TIME = "ll";

        String LAST_PUSH_TIME = "lp";

        String LENGTH = "sz";

        String MODIFY_TIME = "mt";

        String NAME_ENABLE_MULTILEVEL = "multilevelEnable";

        String OCR_VMCO = "ocr_vmco";

        String OPERATION = "Operation";

        String PACKAGE_PATH = "packetPath";

        String PASSWORD = "password";

        String PAY_STYPE_BY_YEAR = "gy1";

        String QUTA_SPACE = "q";

        String RESOURCE_ID = "rid";

        String RESOURCE_NAME = "rn";

        String RESOURCE_TYPE = "rt";

        String RES_IS_NOTE = "isnote";

        String RES_NOTE_VERSION = "nv";

        String SURVEY_TITLE = "title";

        String SURVEY_URL = "url";

        String TAG_VERSION = "tv";

        String URL = "url";

        String USED_SPACE = "u";

        String VERSION = "v";

        String WEB_NOTIFY = "wn";
    }


    interface NOS_CONSTS {
        /**
         * 1024 * 100 = 102400 bytes, held as a long.
         */
        long MIN_SIZE = 1024 * 100; // 100K

        String NOS_TYPE_NOTE = "NOTE";

        String NOS_TYPE_GROUP = "GROUP";

        String NOS_TYPE_GNOTE = "GNOTE";
    }

    interface YDOC_SPECIAL_MIME_TYPE {
        String TYPE_APK = "application/vnd.android.package-archive";
    }


    /**
     * Three distinct states: -1, 0 and 101. The 101 lies above any 0 to 100 range.
     */
    int RESOURCE_UNEXIST = -1;
    int RESOURCE_DOWNLOAD_START = 0;
    int RESOURCE_DOWNLOAD = 101;


    // key types for third-party app keys and secrets
    int TYPE_WX_APP_KEY = 0;
    int TYPE_CQQ_SSO_KEY = 2;
    int TYPE_WQQ_SSO_KEY = 3;
    int TYPE_SINA_SSO_KEY = 1;
    int TYPE_HY_APP_KEY = 6;
    int TYPE_WQQ_SSO_SECRET = 4;
    int TYPE_YX_APP_KEY = 5;
    int TYPE_WX_SSO_SECRET = 7;
    int TYPE_NETEASE_EXCHANGE_APP_ID = 8;
    int TYPE_NETEASE_EXCHANGE_APP_KEY = 9;
    int TYPE_XIAOMI_APP_ID = 10;
    int TYPE_XIAOMI_APP_KEY = 11;


    // 推送服务组件NotificationId
    int GROUP_PUSH_SERVICE_NOTIFICATION_ID = PushMsgParserService.class.getName().hashCode();

    /**
     * Event names passed as plain strings. Renaming one splits its counts under a new key.
     */
    String UMENG_EVENT_KEY_PIC_MSG = "PicMsg";
    String UMENG_EVENT_KEY_VOICE_MSG = "VoiceMsg";
    String UMENG_EVENT_KEY_TEXT_MSG = "TextMsg";
    String UMENG_EVENT_KEY_ADD_NOTE = "AddNote";
    String UMENG_EVENT_KEY_EDIT_NOTE = "EditNote";
    String UMENG_EVENT_KEY_ADD_FILE = "AddFile";
    String UMENG_EVENT_KEY_FILE_LIST_FROM_CHAT = "FileListFromChat";
    String UMENG_EVENT_KEY_OPEN_FILE_FROM_CHAT = "OpenFileFromChat";
    String UMENG_EVENT_KEY_VIEW_DIFF = "ViewDiff";
    /**
     * A package name, compared as exact text.
     */
    String PKG_NAME_FOR_COPERATION_VERSION = "com.youdao.note.qun";
    /**
     * These asset URLs begin with the same text as ASSET_PREFIX but are separate literals, so
     * changing the prefix does not update them.
     */
    String JUHUA_ASSET = "file:///android_asset/juhua.gif";
    String DOWNLOAD_ASSET = "file:///android_asset/download.png";
    String ARROW_ASSET = "file:///android_asset/arrow.png";
    String ASSET_PREFIX = "file:///android_asset/";

    /**
     * A key under which a collection of resource URIs is passed.
     */
    String EXTRA_RESOURCE_URIS = "resource_uris";
}
