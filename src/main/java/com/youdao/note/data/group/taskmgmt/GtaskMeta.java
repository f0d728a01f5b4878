/*
 * Models a group task and a group task list, each built either from a server JSON object or from a
 * local database cursor through static factories, since both constructors are private. GtaskMeta
 * keeps two finished states: the persisted status and a local cache flag that every factory seeds
 * from that status and that setFinishedInCache can later change on its own.
 * fromJsonObjectWithAttachment extends the plain JSON parse by replacing the task's stored
 * attachments through the application DataSource and stripping them out of the entry props.
 * GtaskBuilder is a separate holder for the fields a caller fills in for a new task.
 */
package com.youdao.note.data.group.taskmgmt;

import android.database.Cursor;
import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.BaseData;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.CursorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from the static factories; afterwards only title, executor, priority,
 * expected and actual finish time and the cache flag can be changed.
 */
public final class GtaskMeta extends BaseData {

    private static final long serialVersionUID = 1530242601389795444L;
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
    private String mExecutor;
    private long mExpectFinishTime;
    private long mFinishTime;
    private long mTasklistId;
    private String mStructStorageInfo;
    private int mAttachmentNum;

    /**
     * Can drift from mStatus after setFinishedInCache; it is reset to match the status only when a
     * new object is built by a factory.
     */
    private boolean mCacheFinished;

    /**
     * Keys read with get methods are required and throw JSONException when absent; entryProps,
     * structedStorageInfo and executor default to "" and the numeric optional keys to 0.
     */
    public static GtaskMeta fromJsonObject(JSONObject json) throws JSONException {

        GtaskMeta gtask = new GtaskMeta();

        gtask.mId = json.getLong("id");
        gtask.mGroupId = json.getLong("groupId");
        gtask.mTitle = json.getString("title");
        gtask.mDeleted = toBool(json, "deleted");
        gtask.mCreateTime = json.getLong("createTime");
        gtask.mModifyTime = json.getLong("modifyTime");
        gtask.mLastUpdateTime = json.getLong("lastUpdateTime");
        gtask.mLastUpdater = json.getString("lastUpdater");
        gtask.mVersion = json.getInt("version");
        gtask.mStatus = json.getInt("status");
        gtask.mTags = json.getString("tags");
        gtask.mPriority = json.getInt("priority");
        gtask.mCreator = json.getString("creator");
        gtask.mModifier = json.getString("modifier");
        gtask.mCommentNum = json.getInt("commentsNum");
        // If entryProps holds a nested object, optString stores its JSON text.
        gtask.mEntryProps = json.optString("entryProps");
        gtask.mStructStorageInfo = json.optString("structedStorageInfo");
        gtask.mExecutor = json.optString("executor");
        gtask.mExpectFinishTime = json.optLong("expectFinishTime");
        gtask.mTasklistId = json.optLong("tasklistId");
        gtask.mAttachmentNum = json.optInt("attachmentNum");
        // Has to come after mStatus is assigned; for example, a status equal to
        // GtaskStatus.FINISHED seeds the cache flag as true.
        gtask.mCacheFinished = gtask.isFinishedInPersist();

        return gtask;
    }

    /**
     * Besides parsing, this writes to the database: the task's stored attachments are replaced by
     * those listed in entryProps.attachments, and the returned entry props no longer contain that
     * list.
     */
    public static GtaskMeta fromJsonObjectWithAttachment(JSONObject json) throws JSONException {
        GtaskMeta gtask = GtaskMeta.fromJsonObject(json);
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        // The delete runs before any check, so when attachmentNum is 0 or entryProps is not an
        // object, the task ends with no stored attachments at all.
        ds.deleteGtaskAttachmentByTaskId(gtask.mId);
        JSONObject entryProps = json.optJSONObject("entryProps");
        if (entryProps != null && gtask.mAttachmentNum > 0) {
            String attachement = entryProps.optString("attachments");
            // The list is read as a string and then parsed as a JSON array; an empty or absent
            // value inserts nothing, but entryProps is still rewritten below.
            if (!TextUtils.isEmpty(attachement)) {
                JSONArray attachements = new JSONArray(attachement);
                if (attachements != null) {
                    for (int i = 0; i < attachements.length(); i++) {
                        JSONObject attachementObj = attachements.getJSONObject(i);
                        // put overwrites any taskId already in the element, so every stored
                        // attachment points at this task.
                        attachementObj.put("taskId", gtask.mId);
                        GtaskAttachment gtaskAttachment =
                                GtaskAttachment.fromJsonObject(attachementObj);
                        // If a later element fails to parse, the earlier delete and inserts have
                        // already taken effect when JSONException propagates.
                        ds.insertOrUpdateGtaskAttachment(gtaskAttachment);
                    }
                    entryProps.remove("attachments");
                }
            }
            // Only reached when entryProps is an object, so the stored props then hold everything
            // except the attachments list; otherwise the optString value from fromJsonObject
            // stays.
            gtask.mEntryProps = entryProps.toString();
        }

        return gtask;
    }

    /**
     * Mirrors fromJsonObject column by column; finish time is not read, so it stays 0 here as it
     * does after the JSON factories.
     */
    public static GtaskMeta fromCursor(Cursor cursor) {
        GtaskMeta gtaskMeta = new GtaskMeta();
        CursorHelper c = new CursorHelper(cursor);
        gtaskMeta.mId = c.getLong("_id");
        gtaskMeta.mGroupId = c.getLong("group_id");
        gtaskMeta.mTitle = c.getString("title");
        gtaskMeta.mDeleted = c.getBoolean("deleted");
        gtaskMeta.mCreateTime = c.getLong("create_time");
        gtaskMeta.mModifyTime = c.getLong("modify_time");
        gtaskMeta.mLastUpdateTime = c.getLong("last_update_time");
        gtaskMeta.mLastUpdater = c.getString("last_updater");
        gtaskMeta.mVersion = c.getInt("version");
        gtaskMeta.mStatus = c.getInt("status");
        gtaskMeta.mTags = c.getString("tags");
        gtaskMeta.mPriority = c.getInt("priority");
        gtaskMeta.mCreator = c.getString("creator");
        gtaskMeta.mModifier = c.getString("modifier");
        gtaskMeta.mCommentNum = c.getInt("comments_num");
        gtaskMeta.mEntryProps = c.getString("entry_props");
        gtaskMeta.mStructStorageInfo = c.getString("structed_storage_info");
        gtaskMeta.mExecutor = c.getString("excutor");
        gtaskMeta.mExpectFinishTime = c.getLong("expect_finish_time");
        gtaskMeta.mTasklistId = c.getLong("taslist_id");
        gtaskMeta.mAttachmentNum = c.getInt("attachment_num");
        gtaskMeta.mCacheFinished = gtaskMeta.isFinishedInPersist();
        return gtaskMeta;
    }

    private GtaskMeta() {

    }

    public long getId() {
        return mId;
    }

    public long getGroupId() {
        return mGroupId;
    }

    public int getStatus() {
        return mStatus;
    }

    //获取存储的任务状态(对应 接口返回给客户端的状态)
    public boolean isFinishedInPersist() {
        // Only the FINISHED status counts; every other status value gives false.
        return mStatus == GroupTaskSchema.GtaskStatus.FINISHED;
    }
    //获取本地缓存的完成状态(初始值取自存储的任务状态)
    public boolean isFinishedInCache() {
        return mCacheFinished;
    }

    /**
     * Changes only the local flag; mStatus and isFinishedInPersist are unaffected.
     */
    public void setFinishedInCache(boolean finished) {
        this.mCacheFinished = finished;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public String getExecutor() {
        return mExecutor;
    }

    public void setExecutor(String executor) {
        mExecutor = executor;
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

    public String getTags() {
        return mTags;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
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

    public String getEntryProps() {
        return mEntryProps;
    }

    public String getStructStorageInfo() {
        return mStructStorageInfo;
    }

    public long getExpectFinishTime() {
        return mExpectFinishTime;
    }

    public void setExpectFinishTime(long expectFinishTime) {
        this.mExpectFinishTime = expectFinishTime;
    }

    /**
     * Neither factory fills this field, so it is 0 until setFinishTime is called.
     */
    public long getFinishTime() {
        return mFinishTime;
    }

    public void setFinishTime(long finishTime) {
        this.mFinishTime = finishTime;
    }

    public long getTasklistId() {
        return mTasklistId;
    }

    public int getAttachmentNum() {
        return mAttachmentNum;
    }

    /**
     * Holds the values a caller chooses for a new task: the group is fixed at construction, while
     * the list, title, priority, executor and expected finish time can be changed.
     */
    public static class GtaskBuilder {
        private final long mGroupId;
        private long mGtasklistId;
        private String mTitle;
        private int mPriority;
        private String mExecutor;
        private long mExpFinishTime;

        /**
         * Title and executor start as "" and the numbers as 0, so getters return non-null strings
         * unless a setter was given null.
         */
        public GtaskBuilder(long groupId, long gtasklistId) {
            mGroupId = groupId;
            mGtasklistId = gtasklistId;

            mTitle = "";
            mPriority = 0;
            mExecutor = "";
            mExpFinishTime = 0;
        }

        public long getGroupId() {
            return mGroupId;
        }

        public long getGtasklistId() {
            return mGtasklistId;
        }

        public void setGtasklistId(long gtasklistId) {
            mGtasklistId = gtasklistId;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public int getPriority() {
            return mPriority;
        }

        public void setPriority(int priority) {
            mPriority = priority;
        }

        public String getExecutor() {
            return mExecutor;
        }

        public void setExecutor(String executor) {
            mExecutor = executor;
        }

        public long getExpFinishTime() {
            return mExpFinishTime;
        }

        public void setExpFinishTime(long finishTime) {
            mExpFinishTime = finishTime;
        }
    }
}
