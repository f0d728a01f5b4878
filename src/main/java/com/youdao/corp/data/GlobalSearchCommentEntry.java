/*
 * Parses one comment hit from search JSON into fields read through getters. The three ids are
 * required; the other fields fall back to empty text or zero.
 */
package com.youdao.corp.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜到的一条文件评论，字段和小组文件评论的 JSON 相同，另带所评论文件的名字。
 */
public class GlobalSearchCommentEntry {
    private static final String NAME_ID = "id";
    private static final String NAME_FILEID = "fileId";
    private static final String NAME_GROUPID = "groupId";
    private static final String NAME_CONTENT = "content";
    private static final String NAME_CREATE_TIME = "createTime";
    private static final String NAME_FILE_NAME = "fileName";

    private String mCommentId;
    private String mFileId;
    private String mGroupId;
    private String mComment;
    private long mFileTime;
    private String mFileName;

    public static GlobalSearchCommentEntry fromJsonObject(JSONObject jo) throws JSONException {
        GlobalSearchCommentEntry entry = new GlobalSearchCommentEntry();
        // getString throws JSONException when id, fileId or groupId is missing, so the whole parse
        // fails.
        entry.mCommentId = jo.getString(NAME_ID);
        entry.mFileId = jo.getString(NAME_FILEID);
        entry.mGroupId = jo.getString(NAME_GROUPID);
        // For the optional fields, a missing content or fileName gives "" and a missing createTime
        // gives 0.
        entry.mComment = jo.optString(NAME_CONTENT);
        entry.mFileTime = jo.optLong(NAME_CREATE_TIME);
        entry.mFileName = jo.optString(NAME_FILE_NAME);
        return entry;
    }

    public String getCommentId() {
        return mCommentId;
    }

    public String getFileId() {
        return mFileId;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public String getComment() {
        return mComment;
    }

    public long getFileTime() {
        return mFileTime;
    }

    public String getFileName() {
        return mFileName;
    }
}
