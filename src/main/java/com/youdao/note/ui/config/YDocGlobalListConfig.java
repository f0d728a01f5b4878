/*
 * Keeps the app-wide document list layout (detail or simple) and sort order in one eagerly created
 * shared instance. Starting values come from the application's saved settings. Each change is
 * saved back through the application object and then announced to every registered listener, with
 * a type string naming the setting that changed.
 */
package com.youdao.note.ui.config;

import com.youdao.note.YNoteApplication;

import java.util.ArrayList;
import java.util.List;

public final class YDocGlobalListConfig {

    /**
     * Each enum reports which setting it belongs to, and that string is what listeners receive.
     */
    private static interface ConfigTypeMaker {
        public String getConfigType();
    }

    public static final String TYPE_LIST_MODE = "list_mode";
    public static final String TYPE_SORT_MODE = "sort_mode";

    public static interface YDocListConfigListener {
        public void onListConfigChanged(String type);
    }

    public static enum ListMode implements ConfigTypeMaker {
        /**
         * These code strings are not what gets saved; the stored value is the constant name from
         * toString, such as LIST_MODE_SIMPLE.
         */
        LIST_MODE_DETAIL("0"), LIST_MODE_SIMPLE("1");
        ListMode(String code) {
            this.code = code;
        }
        private String code;

        public String getCode() {
            return code;
        }

        @Override
        public String getConfigType() {
            return TYPE_LIST_MODE;
        }
    }

    public static enum SortMode implements ConfigTypeMaker {
        SORT_BY_TIME("0"), SORT_BY_TITLE("1"), SORT_BY_CREATE_TIME("2");
        SortMode(String code) {
            this.code = code;
        }
        private String code;

        public String getCode() {
            return code;
        }

        @Override
        public String getConfigType() {
            return TYPE_SORT_MODE;
        }
    }

    private static YDocGlobalListConfig sInstance = new YDocGlobalListConfig();

    public static YDocGlobalListConfig getInstance() {
        return sInstance;
    }

    private volatile ListMode mListMode;
    private volatile SortMode mSortMode;

    private YDocGlobalListConfig() {
        // valueOf needs the stored string to be an exact constant name. Any other string throws
        // IllegalArgumentException, and null throws NullPointerException.
        mListMode = ListMode.valueOf(YNoteApplication.getInstance().getYdocListModeSetting());
        mSortMode = SortMode.valueOf(YNoteApplication.getInstance().getYdocSortModeSetting());
    }

    /**
     * Registering the same listener twice makes it run twice per change, and one unregister call
     * removes only one occurrence.
     */
    private List<YDocListConfigListener> mRegisterBrowsers = new ArrayList<YDocGlobalListConfig.YDocListConfigListener>();

    public void registerYDocBrowser(YDocListConfigListener browser) {
        mRegisterBrowsers.add(browser);
    }

    public void unregisterYDocBrowser(YDocListConfigListener browser) {
        mRegisterBrowsers.remove(browser);
    }

    /**
     * Each call flips the mode, so it always saves and always notifies listeners with list_mode.
     * For example, DETAIL becomes SIMPLE.
     */
    public void changeBrowserListMode() {
        if (mListMode == ListMode.LIST_MODE_DETAIL) {
            mListMode = ListMode.LIST_MODE_SIMPLE;
        } else {
            mListMode = ListMode.LIST_MODE_DETAIL;
        }
        YNoteApplication.getInstance().setYdocListModeSetting(mListMode.toString());
        for (YDocListConfigListener browser : mRegisterBrowsers) {
            browser.onListConfigChanged(mListMode.getConfigType());
        }
    }

    public ListMode getBrowserListMode() {
        return mListMode;
    }

    public void setBrowserSortMode(SortMode sortMode) {
        // Passing the current mode again does nothing: nothing is saved and no listener is
        // notified.
        if (mSortMode != sortMode) {
            mSortMode = sortMode;
            YNoteApplication.getInstance().setYdocSortModeSetting(mSortMode.toString());
            for (YDocListConfigListener browser : mRegisterBrowsers) {
                browser.onListConfigChanged(mSortMode.getConfigType());
            }
        }
    }

    public SortMode getBrowserSortMode() {
        return mSortMode;
    }

}
