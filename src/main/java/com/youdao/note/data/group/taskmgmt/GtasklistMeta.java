/*
 * Describes one task list in a group, built either from a server JSON object or from a database
 * cursor. Both factories fill the same fields and there are no setters, so an instance is a
 * read-only snapshot of the values it was built from.
 */
package com.youdao.note.data.group.taskmgmt;

import android.database.Cursor;

import com.youdao.note.data.BaseData;
import com.youdao.note.utils.CursorHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The private constructor leaves fromJsonObject and fromCursor as the only ways to create an
 * instance.
 */
public final class GtasklistMeta extends BaseData {

    private static final long serialVersionUID = -3834472190794930331L;

    private long mId;
    private long mGroupId;
    private String mTitle;
    private boolean mDeleted;
    private long mCreateTime;
    private long mModifyTime;
    private long mLastUpdateTime;
    private String mLastUpdater;
    private int mVersion;
    private int mStatus;
    private String mTags;
    private int mPriority;
    private String mCreator;
    private String mModifier;
    private int mCommentNum;
    private String mEntryProps;
    private int mTaskNum;
    private String mDescription;

    /**
     * Title, tags, creator, modifier, lastUpdater and every numeric key including taskNum are
     * required and throw JSONException when missing; entryProps and description fall back to ""
     * through optString.
     */
    public static GtasklistMeta fromJsonObject(JSONObject json) throws JSONException {
        GtasklistMeta tasklist = new GtasklistMeta();
        tasklist.mId = json.getLong("id");
        tasklist.mGroupId = json.getLong("groupId");
        tasklist.mTitle = json.getString("title");
        tasklist.mDeleted = toBool(json, "deleted");
        tasklist.mCreateTime = json.getLong("createTime");
        tasklist.mModifyTime = json.getLong("modifyTime");
        tasklist.mLastUpdateTime = json.getLong("lastUpdateTime");
        tasklist.mLastUpdater = json.getString("lastUpdater");
        tasklist.mVersion = json.getInt("version");
        tasklist.mStatus = json.getInt("status");
        tasklist.mTags = json.getString("tags");
        tasklist.mPriority = json.getInt("priority");
        tasklist.mCreator = json.getString("creator");
        tasklist.mModifier = json.getString("modifier");
        tasklist.mCommentNum = json.getInt("commentsNum");
        // A nested entryProps object is kept as its JSON text, the same form getProps returns.
        tasklist.mEntryProps = json.optString("entryProps");
        tasklist.mTaskNum = json.getInt("taskNum");
        tasklist.mDescription = json.optString("description");
        return tasklist;
    }

    /**
     * Column names differ from the JSON keys: the group id comes from "group_Id" and the entry
     * props from "props"; like the JSON path, every field is read, with nothing derived.
     */
    public static GtasklistMeta fromCursor(Cursor cursor) {
        GtasklistMeta gtasklistMeta = new GtasklistMeta();
        CursorHelper c = new CursorHelper(cursor);
        gtasklistMeta.mId = c.getLong("_id");
        gtasklistMeta.mGroupId = c.getLong("group_Id");
        gtasklistMeta.mTitle = c.getString("title");
        gtasklistMeta.mDeleted = c.getBoolean("deleted");
        gtasklistMeta.mCreateTime = c.getLong("create_time");
        gtasklistMeta.mModifyTime = c.getLong("modify_time");
        gtasklistMeta.mLastUpdateTime = c.getLong("last_update_time");
        gtasklistMeta.mLastUpdater = c.getString("last_updater");
        gtasklistMeta.mVersion = c.getInt("version");
        gtasklistMeta.mStatus = c.getInt("status");
        gtasklistMeta.mTags = c.getString("tags");
        gtasklistMeta.mPriority = c.getInt("priority");
        gtasklistMeta.mCreator = c.getString("creator");
        gtasklistMeta.mModifier = c.getString("modifier");
        gtasklistMeta.mCommentNum = c.getInt("comments_num");
        gtasklistMeta.mEntryProps = c.getString("props");
        gtasklistMeta.mTaskNum = c.getInt("task_num");
        gtasklistMeta.mDescription = c.getString("description");

        return gtasklistMeta;
    }

    private GtasklistMeta() {

    }

    public String getTitle() {
        return mTitle;
    }

    public int getTaskNum() {
        return mTaskNum;
    }

    public long getId() {
        return mId;
    }

    public long getGroupId() {
        return mGroupId;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public long getModifyTime() {
        return mModifyTime;
    }

    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    public String getLastUpdater() {
        return mLastUpdater;
    }

    public int getVersion() {
        return mVersion;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getTags() {
        return mTags;
    }

    public int getPriority() {
        return mPriority;
    }

    public String getCreator() {
        return mCreator;
    }

    public String getModifier() {
        return mModifier;
    }

    public int getCommentNum() {
        return mCommentNum;
    }

    /**
     * Returns the entry props from the JSON key "entryProps" or the column "props", depending on
     * the factory used.
     */
    public String getProps() {
        return mEntryProps;
    }

    /**
     * Empty string when built from JSON without a description; from a cursor, whatever the
     * "description" column holds.
     */
    public String getDescription() {
        return mDescription;
    }
}
