/*
 * Holds three share permission flags, for collaboration, comments and search-engine visibility,
 * with a copy method for taking a snapshot.
 */
package com.youdao.note.share;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.BaseData;

public class SharePermissionState extends BaseData {

    private static final long serialVersionUID = 7056445474644172673L;

    private YNoteApplication mYNote = YNoteApplication.getInstance();

    private boolean mIsCollabEnable;
    private boolean mIsCommentEnable;
    private boolean mIsSearchEngineEnable;

    public SharePermissionState(boolean isCollabEnable, boolean isCommentEnable, boolean isSearchEngineEnable) {
        mIsCollabEnable = isCollabEnable;
        mIsCommentEnable = isCommentEnable;
        mIsSearchEngineEnable = isSearchEngineEnable;
    }

    public boolean isSearchEngineEnable() {
        return mIsSearchEngineEnable;
    }

    public void setSearchEngineEnable(boolean isSearchEngineEnable) {
        // The search-engine flag is set only if the app-level search engine setting is also on;
        // the constructor stores the value as given, without this check.
        this.mIsSearchEngineEnable = isSearchEngineEnable && mYNote.isSearchEngineSettingEnabled();
    }

    public boolean isCollabEnable() {
        return mIsCollabEnable;
    }

    public void setCollabnable(boolean isCollabEnable) {
        this.mIsCollabEnable = isCollabEnable;
    }

    public boolean isCommentEnable() {
        return mIsCommentEnable;
    }

    public void setCommentEnable(boolean isCommentEnable) {
        this.mIsCommentEnable = isCommentEnable;
    }

    /**
     * copy goes through the constructor, so all three flags carry over unchanged and the app-level
     * setting is not consulted again.
     */
    public SharePermissionState copy() {
        return new SharePermissionState(mIsCollabEnable, mIsCommentEnable, mIsSearchEngineEnable);
    }
}
