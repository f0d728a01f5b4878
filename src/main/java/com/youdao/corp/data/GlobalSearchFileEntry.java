/*
 * Parses one file hit from search JSON into fields read through getters. fileId and groupId are
 * required; the rest default to false, empty text or zero.
 */
package com.youdao.corp.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜到的一个小组文件，字段和小组文件的 JSON 相同。
 */
public class GlobalSearchFileEntry {
    private static final String NAME_FILEID = "fileId";
    private static final String NAME_GROUPID = "groupId";
    private static final String NAME_DIRECTORY = "dir";
    private static final String NAME_FILE_NAME = "name";
    private static final String NAME_LAST_UPDATE_TIME = "lastUpdateTime";
    private static final String NAME_SIZE = "size";

    private String mFileId;
    private String mGroupId;
    private boolean mIsDir;
    private String mFileName;
    private long mLastUpdateTime;
    private long mFileSize;

    public static GlobalSearchFileEntry fromJsonObject(JSONObject jo) throws JSONException {
        GlobalSearchFileEntry entry = new GlobalSearchFileEntry();
        // getString throws JSONException when either id is missing, which aborts the parse.
        entry.mFileId = jo.getString(NAME_FILEID);
        entry.mGroupId = jo.getString(NAME_GROUPID);
        // A missing dir value reads as false, which means a plain file.
        entry.mIsDir = jo.optBoolean(NAME_DIRECTORY);
        entry.mFileName = jo.optString(NAME_FILE_NAME);
        // A missing time or size gives 0.
        entry.mLastUpdateTime = jo.optLong(NAME_LAST_UPDATE_TIME);
        entry.mFileSize = jo.optLong(NAME_SIZE);
        return entry;
    }

    public String getFileId() {
        return mFileId;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public boolean isDir() {
        return mIsDir;
    }

    public String getFileName() {
        return mFileName;
    }

    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    public long getFileSize() {
        return mFileSize;
    }
}
