/*
 * Holds fixed data for a list of collection sources, each identified by its display-name string.
 * Two lookup tables, both keyed by that string, give each source's drawable icon and, for some
 * sources, a configuration web address. Callers must pass the exact name text, because the names
 * serve both as labels and as map keys.
 */
package com.youdao.note.ui.config;

import com.youdao.corp.R;

import java.util.HashMap;
import java.util.Map;

public class MyCollectionConsts {

    /**
     * These display names are also the keys of both maps below, so a lookup must use the identical
     * string. Editing a value here also changes the key its map entries are stored under.
     */
    public static final String NAME_WX = "微信收藏";
    public static final String NAME_SINA_WEIBO = "来自新浪微博";
    public static final String NAME_SYSTEM = "系统收藏";
    public static final String NAME_ZHIHU = "来自知乎";
    public static final String NAME_IGETGET = "来自得到";
    public static final String NAME_NETEASE_MAIL = "来自网易邮箱";
    public static final String NAME_ZHIHU_DAILY = "来自知乎日报";
    public static final String NAME_NETEASE_CLOUD_READ = "来自网易云阅读";
    public static final String NAME_GUOKR = "来自果壳精选";
    public static final String NAME_YIXIN = "来自易信";
    public static final String NAME_YOUDAO_DIRECTORY = "来自有道词典";
    public static final String NAME_36KR = "来自36氪";
    public static final String NAME_INEWSWEEK = "来自财新周刊";
    public static final String NAME_TUICOOL = "来自推酷";
    public static final String NAME_THEPAPER = "来自澎湃新闻";
    public static final String NAME_XIAOSHUJIANG = "来自小书匠";
    public static final String NAME_MICRO_FRIENDS = "来自微友";
    public static final String NAME_21JINGJI = "来自21世纪经济报道";
    public static final String NAME_MAIL_MASTER = "来自邮箱大师";
    public static final String NAME_LINK = "链接收藏";
    public static final String NAME_WEBCLIP = "来自网页剪报";
    public static final String NAME_DEFAULT_NOTE = "支持保存到云笔记的应用";
    public static final String NAME_CORP = "来自云协作";
    public static final String NAME_OFFICE = "来自云office";
    /**
     * Unlike the other names, this one has no ICON_MAP entry, so ICON_MAP.get returns null for it.
     */
    public static final String NAME_MY_RESOURCE = "我的资源";
    public static final String NAME_NETEASE_NEWS = "来自网易新闻";

    /**
     * These configuration addresses are read only through CONFIG_URL_MAP, by source name, for the
     * seven sources listed there.
     */
    public static final String CONFIG_URL_WX = "http://app-host.example/startWeixin";
    public static final String CONFIG_URL_ZHIHU = "http://app-host.example/mobilecollection/zhihu/";
    public static final String CONFIG_URL_MAIL_MASTER = "http://app-host.example/mobilecollection/mail-master/";
    public static final String CONFIG_URL_NETEASE_NEWS = "http://app-host.example/mobilecollection/netease-news/";
    public static final String CONFIG_URL_LINK = "http://app-host.example/mobilecollection/url-collection/";
    public static final String CONFIG_URL_SINA_WEIBO = "http://app-host.example/startWeixin";
    public static final String CONFIG_URL_DEFAULT_NOTE = "https://app-host.example/mobilecollection/more-app";

    /**
     * Only the key name is fixed here; the value stored under it is not set in this class.
     */
    public static final String CONFIG_ENTRY_ID = "config_entry_id";

    /**
     * Filled once, when the class loads, by an initializer block in an anonymous HashMap subclass.
     * It holds 25 entries, one for each name above except NAME_MY_RESOURCE, and the values are
     * drawable ids from the generated R class. get returns null for an unknown name, so unboxing
     * that result to int throws a NullPointerException.
     */
    public static final Map<String, Integer> ICON_MAP = new HashMap<String, Integer>() {
        {
            put(NAME_WX, R.drawable.my_collection_wx);
            put(NAME_SINA_WEIBO, R.drawable.my_collection_sina_weibo);
            put(NAME_SYSTEM, R.drawable.my_collection_system);
            put(NAME_ZHIHU, R.drawable.my_collection_zhihu);
            put(NAME_IGETGET, R.drawable.my_collection_igetget);
            put(NAME_NETEASE_MAIL, R.drawable.my_collection_netease_mail);
            put(NAME_ZHIHU_DAILY, R.drawable.my_collection_zhihu_daily);
            put(NAME_NETEASE_CLOUD_READ, R.drawable.my_collection_cloud_read);
            put(NAME_GUOKR, R.drawable.my_collection_guokr);
            put(NAME_YIXIN, R.drawable.my_collection_yixin);
            put(NAME_YOUDAO_DIRECTORY, R.drawable.my_collection_youdao_directory);
            put(NAME_36KR, R.drawable.my_collection_36kr);
            put(NAME_INEWSWEEK, R.drawable.my_collection_inewsweek);
            put(NAME_TUICOOL, R.drawable.my_collection_tuicool);
            put(NAME_THEPAPER, R.drawable.my_collection_thepaper);
            put(NAME_XIAOSHUJIANG, R.drawable.my_collection_xiaoshujiang);
            put(NAME_MICRO_FRIENDS, R.drawable.my_collection_micro_friends);
            put(NAME_21JINGJI, R.drawable.my_collection_21jingji);
            put(NAME_MAIL_MASTER, R.drawable.my_collection_mail_master);
            put(NAME_LINK, R.drawable.my_collection_link);
            put(NAME_WEBCLIP, R.drawable.my_collection_webclip);
            put(NAME_CORP, R.drawable.my_collection_corp);
            put(NAME_OFFICE, R.drawable.my_collection_office);
            put(NAME_NETEASE_NEWS, R.drawable.my_collection_netease_news);
            put(NAME_DEFAULT_NOTE, R.drawable.my_collection_default_note);
        }
    };

    /**
     * Filled the same way as ICON_MAP, but only seven names have an address. get returns null for
     * every other source, including NAME_SYSTEM and NAME_WEBCLIP.
     */
    public static final Map<String, String> CONFIG_URL_MAP = new HashMap<String, String>() {
        {
            put(NAME_WX, CONFIG_URL_WX);
            put(NAME_ZHIHU, CONFIG_URL_ZHIHU);
            put(NAME_MAIL_MASTER, CONFIG_URL_MAIL_MASTER);
            put(NAME_NETEASE_NEWS, CONFIG_URL_NETEASE_NEWS);
            put(NAME_LINK, CONFIG_URL_LINK);
            put(NAME_SINA_WEIBO, CONFIG_URL_SINA_WEIBO);
            put(NAME_DEFAULT_NOTE, CONFIG_URL_DEFAULT_NOTE);
        }
    };
}
