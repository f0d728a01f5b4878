/*
 * Holds the string values used as event names for usage logging, loosely grouped by screen or
 * feature. Each field is a static final String set from a literal, so it is a compile-time
 * constant that Java copies into every class that reads it, and a changed value reaches a caller
 * only after that caller is recompiled. Several values differ from their field names in spelling
 * or letter case, so anything that matches events by text must use the values themselves. No value
 * contains the ! that LogMessageUnit uses as its delimiter, so any of them fits in a key as a
 * single field.
 */
package com.youdao.note.log;

public final class LogConsts {

    /**
     * The value has a Times suffix that the field name lacks, so a text match needs AudioNoteTimes
     * exactly.
     */
    public static final String AUDIO_NOTE = "AudioNoteTimes";// 录音笔记次数
    public static final String BACKGROUND = "Background";
    /**
     * The value AccessWithHttp shares only the word Http with the field name, so searching stored
     * text for the field name will not find it.
     */
    public static final String FORCED_REQUEST_WITH_HTTP = "AccessWithHttp"; // 强制使用http请求
    public static final String OPEN_OFFLINE = "OpenOffline";
    public static final String PIC_SHARE = "PicShare";
    public static final String PIC_SHARE_TO_WEIBO = "PicShareToWeibo";
    public static final String PIC_SHARE_TO_WE_CHAT = "PicShareToWeChat";
    public static final String SEND_TO_ADD = "SendToAdd";
    public static final String SEND_TO_CHAT = "Sendtochat";
    public static final String OPEN_ON_THIRD = "OpenOnThird";// 第三方打开事件
    public static final String WEB_CLIP_NOTE = "WebClipNote";// 网页剪藏事件
    public static final String ADD_PHOTO = "AddPhoto";// 添加图片
    public static final String REFRESH_FILE = "RefreshFile";// 刷新笔记和文件列表
    public static final String OPEN_COMMENTS = "OpenComments";
    public static final String LATEST_TEXT_NOTE = "LatestTextNote";
    public static final String CO_BANNER_AD_CLICK = "CoBannerAdClick";
    public static final String CO_BANNER_AD_CLOSE = "CoBannerAdClose";
    public static final String CO_BANNER_SHARE = "CoBannerShare";
    public static final String BANNER_AD_CLICK = "BannerAdClick";
    public static final String BANNER_AD_CLOSE = "BannerAdClose";
    public static final String FIRST_START = "FirstStart";

    // Screen ad
    public static final String SCREEN_AD = "ScreenAd";
    public static final String SCREEN_AD_SHARE = "ScreenAdShare";
    public static final String SCREEN_AD_CLOSE = "ScreenAdClose";
    public static final String SCREEN_AD_CLICK = "ScreenAdClick";


    public static final String SCREEN_VIP = "ScreenVIP";
    public static final String TOTAL_TEXT_NOTE = "TotalTextNote";
    public static final String TOTAL_VIEW_NOTE = "TotalViewNote";
    public static final String TOTAL_VIEW_FILE_AND_PIC = "TotalViewFileAndPic";
    public static final String LATEST_VIEW_NOTE = "LatestViewNote";
    public static final String LATEST_VIEW_FILE_AND_PIC = "LatestViewFileAndPic";
    public static final String HOME_PAGE_ASR_CREATE_NOTE = "HomePageASRCreateNote";
    public static final String HOME_TEXT_NOTE = "HomeTextNote";
    public static final String HOME_PHOTO_NOTE = "HomePhotoNote";
    public static final String HOME_CAMERA_NOTE = "HomeCameraNote";
    public static final String HOME_SCAN = "HomeScan";
    public static final String HOMEPAGE_ADD_NOTE = "HomepageAddNote";
    public static final String HISTORY_VIP = "HistoryVIP";
    public static final String VIP_BACKGROUND = "VIPBackground";
    /**
     * The value is Vip in mixed case, while ScreenVIP, HistoryVIP and VIPBackground in this class
     * write VIP in capitals, so the two spellings only match under a case-insensitive comparison.
     */
    public static final String VIP = "Vip";
    public static final String WIDGET_ADD = "WidgetAdd";
    public static final String STATUS_BAR_ADD_NOTE = "StatusBarAddNote";
    public static final String PRIVATE_CHAT_SHARE = "PrivateChatShare";
    public static final String BANNER_SHARE = "BannerShare";

    /**
     * Differs from VIEW_ME_CORP only in the case of the m, so a case-insensitive comparison would
     * merge the two events into one.
     */
    public static final String VIEW_ME = "ViewMe";
    /**
     * The value is spelled Creatnote, as is Creatfolder below, so a text search for CreateNote or
     * CreateFolder misses both.
     */
    public static final String CREATE_NOTE = "Creatnote";
    public static final String GET_ATTACH = "GetAttach";
    public static final String CREATE_FOLDER = "Creatfolder";
    public static final String VIEW_FILE_AND_PIC = "ViewFileAndPic";
    public static final String PULL_DOWN_SYNC = "PullDownSync"; //下拉同步
    public static final String ICON_SYNC = "IconSync"; //同步按钮同步
    public static final String STOP_SYNC = "StopSync"; //停止同步的事件点
    public static final String NOTE_SYC = "NoteSyc"; //笔记同步
    public static final String NOTE_SYC_SUC = "NoteSycSuc"; //笔记同步成功
    public static final String SAVE_PHOTO = "SavePhoto"; //保存图片
    public static final String DELETE_PHOTO = "DeletePhoto"; //删除图片

    public static final String SETTINGS_VIEW_ACCOUNT = "SettingsViewAccount"; //点击设置里账号条目
    public static final String CLICK_FILTER = "ClickFilter";
    public static final String CLICK_ALL_FILES = "ClickAllFiles";
    public static final String DISORDER_LIST = "DisOrderList";
    public static final String ORDER_LIST = "OrderList";
    public static final String MY_FILE_HISTORY = "MyFileHistory";
    /**
     * Only letter case separates this value from VIEW_ME. VIEW_FILE_CORP, VIEW_ALL_FILE_CORP and
     * SHARE_FILE_CORP differ from VIEW_FILE, VIEW_ALL_FILE and SHARE_FILE in the same way, but
     * SEARCH_CORP is identical to SEARCH.
     */
    public static final String VIEW_ME_CORP = "Viewme";
    public static final String VIEW_NEW = "Viewnew";
    public static final String VIEW_GROUP = "ViewGroup";
    public static final String VIEW_PUSH = "Viewpush";
    public static final String VIEW_SET = "Viewset";
    public static final String VIEW_MY_TASK = "Viewmytask";
    public static final String VIEW_MY_GROUP = "Viewmygroup";
    public static final String VIEW_HISTORY = "Viewhistory";
    public static final String VIEW_CHAT = "Viewchat";
    /**
     * Holds the same literal as SEARCH further down, so the two fields cannot be told apart by
     * value. Because equal string literals are interned, they even refer to the same String
     * object, and == between them is true.
     */
    public static final String SEARCH_CORP = "Search";
    public static final String VIEW_CORP = "Viewcorp";
    public static final String VIEW_NOTICE = "Viewnotice";
    public static final String VIEW_NOTICE_CENTER = "Viewnoticecenter";
    public static final String NOTE_DETAIL = "NoteDetail";
    public static final String MY_SHARE_FILE_HISTORY = "MyShareFileHistory";
    public static final String CHANGE_FOLDER = "ChangeFolder";
    public static final String CHANGE_COLOR = "ChangeColor";
    public static final String CHANGE_SIZE = "ChangeSize";
    public static final String BOLD = "Bold";
    public static final String ITALICS = "Italics";
    public static final String UNDERLINE = "Underline";
    public static final String STRIKEOUT = "Strikeout";
    public static final String READ_MODE = "ReadMode";
    public static final String OPEN_FOLDER_PASSWORD = "OpenFolderPassword";
    public static final String DELETE_FOLDER = "DeleteFolder";
    public static final String RENAME_FOLDER = "RenameFolder";
    public static final String MOVE_FOLDER = "MoveFolder";
    public static final String SHARE_FOLDER = "ShareFolder";
    public static final String MODIFY_NOTE = "Modifynote";
    public static final String OPEN_FILE_PASSWORD = "OpenFilePassword";
    public static final String VIEW_LATEST = "ViewLatest";
    public static final String VIEW_TOTAL = "ViewTotal";
    public static final String VIEW_ALL_FILE = "ViewAllFile";
    public static final String FAV_FILE = "FavFile";
    public static final String SHARE_FILE = "ShareFile";
    public static final String REJECT_NOTICE = "Rejectnotice";
    public static final String ACCEPT_NOTICE = "Acceptnotice";
    public static final String NETEASE_NEWS_BUNDLE = "NeteasenewsBundle";
    public static final String SHOW_NETEASE_NEWS_BUNDLE = "ShowNeteasenewsBundle";
    public static final String ADD_CAMERA = "AddCamera";
    public static final String ADD_SCAN = "AddScan"; //添加列表界面扫描事件
    public static final String ADD_NOTE = "AddNote"; //添加列表界面添加笔记事件
    public static final String ADD_FOLDER = "AddFolder"; //添加列表界面添加笔记本事件
    public static final String ADD_FILE = "AddFile"; //添加列表界面添加文件事件
    /**
     * Equal to SEARCH_CORP above, so a record made from either field reads the same.
     */
    public static final String SEARCH = "Search"; //搜索次数
    public static final String INSTANT_SEARCH_CLICK = "InstantSearchClick";
    public static final String KEY_WORDS_CLICK = "KeyWordsClick";
    public static final String TAG_CLICK = "TagClick";

    /**
     * The only value in this class that begins with a lower-case letter, which matters to any
     * comparison that respects case.
     */
    public static final String UPLOAD_FILE = "uploadfile";
    public static final String VIEW_FILE_CORP = "Viewfile";
    public static final String VIEW_ALL_FILE_CORP = "Viewallfile";
    public static final String DOWNLOAD_FILE = "Downloadfile";
    public static final String VIEW_PIC = "ViewPic";
    public static final String VIEW_NOTE = "ViewNote";
    public static final String TEXT_NOTE = "TextNote";
    public static final String VIEW_ATTACH = "ViewAttach";
    public static final String VIEW_MY_SHARE = "ViewMyShare";
    public static final String SAVE_MY_SHARE = "SaveMyShare";
    public static final String EDIT_MY_SHARE = "EditMyShare";
    public static final String DELETE_MY_SHARE = "DeleteMyShare";
    public static final String FAV_MY_SHARE = "FavMyShare";
    public static final String SHARE_MY_SHARE = "ShareMyShare";
    public static final String SEND_TO_HOMEPAGE = "SendToHomepage";
    public static final String SAVE_TO_NOTE = "Savetonote";
    public static final String SHARE_INVITE_MAIL_MASTER = "Shareinvitemailmaster";
    public static final String SHARE_NOTE_MAIL_MASTER = "Sharenotemailmaster";
    public static final String VIEW_ACCOUNT = "ViewAccount";
    public static final String LOGOUT = "Logout";
    public static final String CLICK_SWITCH_ACCOUNT = "ClickSwitchAccount";
    public static final String SWITCH_ACCOUNT = "SwitchAccount";
    public static final String SEARCH_COMMENT = "Searchcomment";
    public static final String SEARCH_DISCUSS = "Searchdiscuss";
    public static final String SHOW_UPDATE = "ShowUpdate";
    public static final String CLICK_UPDATE = "ClickUpdate";
    public static final String MY_SHARE_SHOW_UPDATE = "MyShareShowUpdate";
    public static final String MY_SHARE_CLICK_UPDATE = "MyShareClickUpdate";
    public static final String MY_SHARE_OPEN_COMMENTS = "MyShareOpenComments";
    public static final String ADD_UPLOAD_FILE = "AddUploadFile";
    public static final String ADD_COMMENTS = "AddComments";
    /**
     * Differs from ADD_COMMENTS just above in letter case and in the trailing s, so the two are
     * separate events under any comparison.
     */
    public static final String ADD_COMMENT = "Addcomment";
    public static final String CLICK_GROUP_NOTIFICATION = "ClickGroupNotification";
    public static final String WE_CHAT_SHARE = "WeChatShare";
    public static final String WE_CHAT_MOMENTS_SHARE = "WeChatMomentsShare";
    /**
     * The underscores between the Q letters exist only in the field name, and the value keeps QQ
     * as one word; EXPANSION_FROM_V_I_P and its VIP value work the same way.
     */
    public static final String Q_Q_SHARE = "QQShare";
    public static final String QZONE_SHARE = "QzoneShare";
    public static final String WEIBO_SHARE = "WeiboShare"; //微博分享
    public static final String WEIBO_SHARE_SUCCESS = "WeiboShareSuccess";
    public static final String MORE_SHARE = "MoreShare";
    public static final String EDIT_NOTE = "EditNote";
    public static final String SEND_FILE_TO_ADD = "SendFileToAdd";
    public static final String SEND_NOTE_TO_ADD = "SendNoteToAdd";
    public static final String ENTER_TAG_PAGE = "EnterTagPage";
    public static final String TWO_DIMENSION_CODE_SHARE = "TwoDimensionCodeShare";
    public static final String UNDO = "Undo";
    public static final String REDO = "Redo";
    public static final String SHARE_NOTE = "Sharenote";
    public static final String SAVE_BAR_LINK = "Savebarlink";
    public static final String SAVE_TABLE_LINK = "Savetablelink";
    public static final String HANDWRITE = "HandWrite";
    public static final String MULTI_PHOTO = "MultiPhoto";
    public static final String SCAN_PIC = "ScanPic";
    public static final String COPY_URL_ADD_NOTE = "CopyURLAddNote";
    public static final String SINGLE_PHOTO = "SinglePhoto";
    public static final String MY_SHARE_ADD_COMMENTS = "MyShareAddComments";
    public static final String SHARE_LINK_ADD_MY_SHARE = "SharelinksAddMyShare";

    public static final String COOPERATE_SHARE = "CooperateShare";
    public static final String UPLOAD_NOS = "UploadNos";
    public static final String SUCCESS_NOS = "SuccessNos";
    public static final String ENTER_MESSAGE_CENTER = "EnterMessageCenter";
    public static final String RECEIVE_MESSAGE_CENTER_PUSH = "ReceiveMessageCenterPush";
    public static final String VIEW_MESSAGE_CENTER_PUSH = "ViewMessageCenterPush";
    public static final String ENTER_FAVORITE_NOTE = "EnterFavoriteNote";
    public static final String COPY_URL = "CopyURL";

    public static final String VIEW_JS = "ViewJS";
    public static final String VIEW_WECHAT_SET = "Viewwechatset";
    public static final String VIEW_WEIBO_SET = "Viewweiboset";
    public static final String VIEW_MY_COLLECT = "Viewmycollect";
    public static final String VIEW_SATISFY_SURVEY = "Viewsatisfysurvey";
    public static final String VIEW_USER_SURVEY = "Viewusersurvey";
    public static final String WEIBO_ACCOUNT_SET = "Weiboaccountset";
    public static final String WEIBO_COLLECT_SET = "Weibocollectset";
    public static final String TENCENT_WEIBO_LOGIN = "TencentWeiboLogin";

    public static final String VIEW_MY_INFO = "Viewmyinfo";
    public static final String VIEW_SETTINGS = "ViewSettings"; //用户查看设置中心
    public static final String VIEW_BUY_TEAM = "Viewbuyteam";
    public static final String START_UP = "StartUp";
    public static final String ACTIVE = "Active";
    public static final String LOGIN = "Login";
    public static final String PRESS_LOGIN_FROM_GUIDE = "PressLoginFromGuide";
    public static final String LOGIN_GUIDE = "LoginGuide";
    public static final String CLEAR_CACHE = "ClearCache";
    public static final String VIEW_NOTE_TAB = "ViewNoteTab";
    public static final String VIEW_ORI_PIC = "ViewOriPic"; //用户点击查看原来图片
    public static final String DELETE_FILE = "DeleteFile"; //用户点击删除文件
    public static final String RENAME_FILE = "RenameFile"; //用户点击重命名文件
    public static final String MOVE_FILE = "MoveFile"; //用户点击移动文件

    public static final String APP_ADD = "AppAdd";

    public static final String VIEW_BUY_TEAM_IN_LETTER = "Viewbuyteaminletter";
    public static final String VIEW_BUY_TEAM_IN_UPDATE_GROUP = "Viewbuyteaminupdategroup";
    public static final String VIEW_BUY_TEAM_IN_ME = "Viewbuyteaminme";
    public static final String VIEW_BUY_TEAM_IN_DUE = "Viewbuyteamindue";
    public static final String VIEW_BUY_TEAM_IN_GROUP_EDIT = "Viewbuyteamingroupedit";
    public static final String VIEW_BUY_TEAM_IN_GROUP_MEMBER = "Viewbuyteamingroupmember";
    public static final String VIEW_BUY_TEAM_IN_GROUP_NUMBER = "Viewbuyteamingroupnumber";
    public static final String VIEW_BUY_TEAM_IN_GROUP_HISTORY = "Viewbuyteamingrouphistory";
    public static final String VIEW_BUY_TEAM_IN_GROUP_SIZE = "Viewbuyteamingroupsize";
    public static final String VIEW_BUY_TEAM_IN_DUE_ALERT = "Viewbuyteaminduealert";
    /**
     * The values of this and the next field begin with Creatgroup, without the e that the field
     * names have.
     */
    public static final String CREATE_GROUP_ME_TAB = "Creatgroupmetab";
    public static final String CREATE_GROUP_NEW_TAB = "Creatgroupnewtab";
    /**
     * The values of this and the next field spell Jiongroup, while the field names spell JOIN, so
     * a text search must use the value's letters.
     */
    public static final String JOIN_GROUP_ME_TAB = "Jiongroupmetab";
    public static final String JOIN_GROUP_NEW_TAB = "Jiongroupnewtab";
    public static final String SHARE_FILE_CORP = "Sharefile";
    public static final String CRASH = "Crash";

    public static final String NPS_SUBMIT = "NpsSubmit";

    public static final String SIGN = "Sign";
    public static final String CLICK_CREATE = "ClickCreate";
    public static final String CLICK_FOLDERS = "ClickFolders";
    public static final String CLICK_CURRENT_FOLDER = "ClickCurrentFolder";
    public static final String CLICK_NOTES = "ClickNotes";
    public static final String CLICK_ALL_FOLDERS = "ClickAllFolders";
    public static final String CLICK_STARRED = "ClickStarred";
    public static final String CLICK_NOTE_OPTIONS = "ClickNoteOptions";
    public static final String CLICK_PRIVACY_OPTIONS = "ClickPrivacyOptions";
    public static final String CLICK_SCAN = "ClickScan";
    public static final String CLICK_AUDIO = "ClickAudio";

    // Group
    public static final String CLICK_GROUP = "ClickGroup";
    /**
     * The value and the field name both end in Grou, so a search for the full word Group finds
     * neither.
     */
    public static final String CLICK_NEW_GROU = "ClickNewGrou";
    public static final String CLICK_GROUP_HELP = "ClickGroupHelp";
    public static final String CLICK_GROUP_FILE = "ClickGroupFile";
    public static final String CLICK_PDF = "ClickPDF";
    public static final String CLICK_OFFICE = "ClickOffice";
    public static final String CLICK_PIC = "ClickPic";
    public static final String CLICK_MD = "ClickMD";//Markdown
    public static final String CLICK_OTHERS = "ClickOthers";

    public static final String CLICK_FANYI = "Clickfanyi"; // 翻译点击事件
    
    //ASR
    public static final String ASR_START_PLAY = "ASRStartPlay";
    public static final String ASR_STOP_PLAY = "ASRStopPlay";
    public static final String ASR_STOP_RECORD = "ASRStopRecord";
    public static final String ASR_PAUSE_RECORD = "ASRPauseRecord"; //ASR暂停录音
    public static final String ASR_RECORD = "ASRRecord"; //ASR开始录音
    public static final String ASR_LEFT_CONTROL = "ASRLeftControl"; //左侧滑动
    public static final String ASR_EDIT_CONTENT = "ASREditContent"; //编辑内容区域
    public static final String ASR_SWITCH_LANGUAGE ="ASRSwitchLanguage"; //切换语言
    public static final String ASR_EXPORT = "ASRExport"; //导出
    public static final String ASR_DETACH_RECORD = "ASRDetachRecord"; //分离录音
    public static final String ASR_APPEND_RECORD = "ASRAppendRecord"; //附加录音
    /**
     * The value spells Muti where the field name spells MULTI.
     */
    public static final String OCR_MULTI_IMAGE = "OCRMutiImage"; //多张图片识别事件
    public static final String OCR_SINGLE_IMAGE = "OCRSingleImage"; //单张图片识别事件
    public static final String ASR_OPEN_NOTE = "ASROpenNote"; // 语音转文字笔记打开文件
    public static final String ASR_CREATE_NOTE = "ASRCreateNote"; //语音识别新建笔记事件
    public static final String PLUS_ASR_CREATE_NOTE = "PlusASRCreateNote"; //+菜单语音转文件事件
    
    //扫描
    public static final String SCAN_ROTATE = "ScanRotate";
    public static final String SCAN_EDIT = "ScanEdit";
    public static final String SCAN_CORRECT = "ScanCorrect";
    public static final String VIEW_NOTE_PIC = "ViewNotePic";
    public static final String VIEW_PDF = "ViewPDF";
    public static final String VIEW_FILE = "ViewFile";
    public static final String VIEW_FILE_FROM_TAG = "ViewFileFromTag";
    public static final String VIEW_NOTE_FROM_HOMEPAGE = "ViewNoteFromHomepage";//首页查看笔记
    public static final String MARKDOWN = "Markdown";
    public static final String CLICK_ABOUT_Y_NOTE = "ClickAboutYNote";
    public static final String EXPANSION_PAY = "ExpansionPay";
    public static final String EXPANSION_FROM_RENEW = "ExpansionFromRenew";
    public static final String EXPANSION_FROM_V_I_P = "ExpansionFromVIP";
    public static final String ALI_PAY = "AliPay";
    public static final String WECHAT_PAY = "WechatPay";
    // Markdown
    public static final String VIEW_MARKDOWN = "ViewMarkdown";
    public static final String EDIT_MARKDOWN = "EditMarkdown";
    public static final String MD_HEADER = "MdHeader";
    public static final String MD_BOLD = "MdBold";
    /**
     * As with AUDIO_NOTE, the value ends in Times, which the field name does not show.
     */
    public static final String MD_QUOTE = "MdQuoteTimes";
    public static final String MD_DISORDERED_LIST = "MdDisorderedList";
    public static final String MD_HORIZONTAL_RULE = "MdHorizontalRule";
    public static final String MD_LINK = "MdLink";

    // Rich Text Note Page
    public static final String UPLOAD_PHOTO = "UploadPhoto"; //上传图片
    public static final String LEFT_ALIGNED = "LeftAligned"; //左对齐
    public static final String CENTER_ALIGNED = "CenterAligned"; //居中对齐
    public static final String RIGHT_ALIGNED = "RightAligned"; //右对齐
    public static final String LEFT_INDENT = "LeftIndent";
    public static final String RIGHT_INDENT = "RightIndent";
    public static final String HIGHT_LIGHT = "HightLight";

    /**
     * Private, so the class cannot be instantiated; together with final, the class exists only to
     * hold these constants.
     */
    private LogConsts() {}

}
