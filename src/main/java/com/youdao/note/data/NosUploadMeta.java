/*
 * Holds the saved state of one resumable upload: the target it belongs to, the bucket and object
 * names, the upload context, the token, the bytes done so far and its timestamps. The constructors
 * build the targetId key from resource and note ids, or from file and group ids, with the matching
 * generateTargetId helper, and set type to match. fromCursor and fromCursorHelper rebuild an
 * instance from a database row. They also restore targetId, version and createTime, which have
 * only private setters and so can otherwise be set only by constructors.
 */
package com.youdao.note.data;

import android.database.Cursor;

import com.youdao.note.utils.CursorHelper;

/**
 * <p> 记录断点续传相关信息</p>
 */

public class NosUploadMeta extends BaseData {
    private static final long serialVersionUID = -683998495936058421L;

    public static final int TYPE_RESOURCE = 1;  //文件类型，对应的id为{rid:resourceId,nid:noteId}
    public static final int TYPE_GROUP_FILE = 2;  //文件类型，对应的id为{fid:fileId,gid:groupId}

    private String targetId;
    private String bucketName;
    private String objectName;
    /**
     * Stays null and progress stays 0 until an upload records its first chunk, so a fresh meta
     * starts from the beginning.
     */
    private String uploadContext = null;
    private String token;
    private int type;
    private long currentProgress = 0;
    /**
     * Defaults to the time the object is built; fromCursorHelper overwrites it with the stored
     * value.
     */
    private long createTime = System.currentTimeMillis();
    private long updateTime;
    private int version;

    public NosUploadMeta() {
    }

    /**
     * For example, resourceId "r1" and noteId "n1" give targetId "{rid:r1,nid:n1}" with type
     * TYPE_RESOURCE.
     */
    public NosUploadMeta(String resourceId, String noteId, int version) {
        this(generateTargetId(resourceId, noteId), version);
        this.type = TYPE_RESOURCE;
    }

    /**
     * For example, fileId 5 and groupId 7 give targetId "{fid:5,gid:7}" with type TYPE_GROUP_FILE.
     */
    public NosUploadMeta(long fileId, long groupId, int version) {
        this(generateTargetId(fileId, groupId), version);
        this.type = TYPE_GROUP_FILE;
    }

    /**
     * Leaves type at 0, which matches neither type constant, unless setType is called afterwards.
     */
    public NosUploadMeta(String targetId, int version) {
        this();
        this.targetId = targetId;
        this.version = version;
    }
    public String getTargetId() {
        return targetId;
    }

    private void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getVersion() {
        return version;
    }

    private void setVersion(int version) {
        this.version = version;
    }

    public String getUploadContext() {
        return uploadContext;
    }

    public void setUploadContext(String uploadContext) {
        this.uploadContext = uploadContext;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(long currentProgress) {
        this.currentProgress = currentProgress;
    }

    public long getCreateTime() {
        return createTime;
    }

    private void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }


    /**
     * Returns null when the cursor has no rows; otherwise reads the row the cursor is on without
     * moving it.
     */
    public static NosUploadMeta fromCursor(Cursor cursor) {
        NosUploadMeta meta = null;
        if (cursor.getCount() > 0) {
            CursorHelper cursorHelper = new CursorHelper(cursor);
            meta = fromCursorHelper(cursorHelper);
        }
        return meta;
    }

    /**
     * The "_id" column holds the targetId string built by one of the generate helpers.
     */
    public static NosUploadMeta fromCursorHelper(CursorHelper cursorHelper) {
        NosUploadMeta nosMeta = new NosUploadMeta();
        nosMeta.setTargetId(cursorHelper.getString("_id"));
        nosMeta.setUploadContext(cursorHelper.getString("upload_context"));
        nosMeta.setToken(cursorHelper.getString("token"));
        nosMeta.setBucketName(cursorHelper.getString("bucket_name"));
        nosMeta.setObjectName(cursorHelper.getString("object_name"));
        nosMeta.setType(cursorHelper.getInt("type"));
        nosMeta.setCurrentProgress(cursorHelper.getLong("current_progress"));
        nosMeta.setCreateTime(cursorHelper.getLong("create_time"));
        nosMeta.setUpdateTime(cursorHelper.getLong("update_time"));
        nosMeta.setVersion(cursorHelper.getInt("version"));
        return nosMeta;
    }

    /**
     * Builds a key of the form "{nid:<noteId>,dir:<dirId>}"; no constructor or type constant here
     * uses this form, and StringBuilder writes a null id as "null".
     */
    public static String generateNoteTargetId(String noteId, String dirId) {
        StringBuilder builder = new StringBuilder();
        builder.append("{nid:").append(noteId).append(",dir:").append(dirId).append("}");
        return builder.toString();
    }

    public static String generateTargetId(String resourceId, String noteId) {
        StringBuilder builder = new StringBuilder();
        builder.append("{rid:").append(resourceId).append(",nid:").append(noteId).append("}");
        return builder.toString();
    }

    public static String generateTargetId(long fileId, long groupId) {
        StringBuilder builder = new StringBuilder();
        builder.append("{fid:").append(fileId).append(",gid:").append(groupId).append("}");
        return builder.toString();
    }
}
