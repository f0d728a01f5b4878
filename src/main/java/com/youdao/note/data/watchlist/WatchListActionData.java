/*
 * Holds one watch-list activity record and converts it to and from a JSONObject: its action type,
 * operation time, notebook id, subject user id, file ids and the users mentioned in a comment.
 * toJsonObject writes each field under a key from NAME, and fromJsonObject reads the same keys
 * back. The file-id list is read back from its text form, so the parsing in fromJsonObject has to
 * accept whatever text the fileIds value gives.
 */
package com.youdao.note.data.watchlist;

import android.text.TextUtils;

import com.youdao.note.data.BaseData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mutable record. fileIds starts as an empty ArrayList, so addFileId works without calling
 * setFileIds first.
 */
public class WatchListActionData extends BaseData {

    /**
     * Fixed so that serialized instances keep deserializing after the class changes; a new value
     * makes instances stored earlier unreadable.
     */
    private static final long serialVersionUID = 819584447338290370L;

    /**
     * JSON keys shared by toJsonObject and fromJsonObject; renaming one side alone breaks the
     * round trip.
     */
    private interface NAME {

        String NAME_ACTION_TYPE = "actionType";
        String NAME_COMMENT_AT_USER_IDS = "commentAtUserIds";
        String NAME_FILE_IDS = "fileIds";
        String NAME_GROUP_ID = "groupId";
        String NAME_OP_TIME = "opTime";
        String NAME_SUBJ_USER_ID = "subjUserId";
    }

    /**
     * 动态类型
     */
    public interface WL_ACTION_TYPE {

        /**
         * 笔记回收站恢复
         */
        String GROUP_REVERT = "GROUP_REVERT";
        /**
         * 笔记彻底删除
         */
        String GROUP_SHIFT_DELETE = "GROUP_SHIFT_DELETE";
        /**
         * 笔记删除
         */
        String GROUP_DELETE = "GROUP_DELETE";
        /**
         * 文件创建
         */
        String FILE_CREATE = "FILE_CREATE";
        /**
         * 文件查看
         */
        String FILE_READ = "FILE_READ";
        /**
         * 文件编辑
         */
        String FILE_EDIT = "FILE_EDIT";
        /**
         * 回收恢复
         */
        String FILE_RECERT = "FILE_REVERT";
        /**
         * 文件彻底删除
         */
        String FILE_SHIFT_DELETE = "FILE_SHIFT_DELETE";
        /**
         * 文件删除
         */
        String FILE_DELETE = "FILE_DELETE";
        /**
         * 文件导入
         */
        String FILE_IMPORT = "FILE_IMPORT";
        /**
         * 文件上传
         */
        String FILE_UPLOAD = "FILE_UPLOAD";
        /**
         * 文件下载
         */
        String FILE_DOWNLOAD = "FILE_DOWNLOAD";
        /**
         * 文件复制
         */
        String FILE_COPY = "FILE_COPY";
        /**
         * 文件移动
         */
        String FILE_MOVE = "FILE_MOVE";
        /**
         * 文件评论
         */
        String FILE_COMMENT = "FILE_COMMENT";
        /**
         * 文件评论回复
         */
        String FILE_COMMENT_REPLY = "FILE_COMMENT_REPLY";
        /**
         * 文件评论@
         */
        String FILE_AT_COMMENT = "FILE_AT_COMMENT";
        /**
         * 文件分享
         */
        String FILE_SHARE = "FILE_SHARE";
        /**
         * 文件取消分享（取消全部共享）
         */
        String FILE_UNSHARE = "FILE_UNSHARE";
        /**
         * 删除评论
         */
        String FILE_DELETE_COMMENT = "FILE_DELETE_COMMENT";
        /**
         * 复制到xx的文档
         */
        String FILE_COPY_TO_DOC = "FILE_COPY_TO_DOC";
        /**
         * 导出
         */
        String FILE_EXPORT = "FILE_EXPORT";
        /**
         * 发送给群成员
         */
        String FILE_SEND_TO_GROUP = "FILE_SEND_TO_GROUP";

    }

    /**
     * 动态类型
     */
    private String actionType;

    /**
     * 评论@的用户
     */
    private String commentAtUserIds;

    /**
     * 文件列表
     */
    private List<Long> fileIds = new ArrayList<Long>();

    /**
     * 笔记本
     */
    private long groupId;

    /**
     * 操作时间
     */
    private long opTime;

    /**
     * 主题用户ID
     */
    private String subjUserId;

    /**
     * @return the actionType
     */
    public String getActionType() {
        return actionType;
    }

    /**
     * @param actionType the actionType to set
     */
    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    /**
     * @return the commentAtUserIds
     */
    public String getCommentAtUserIds() {
        return commentAtUserIds;
    }

    /**
     * @param commentAtUserIds the commentAtUserIds to set
     */
    public void setCommentAtUserIds(String commentAtUserIds) {
        this.commentAtUserIds = commentAtUserIds;
    }

    /**
     * @return the fileIds
     */
    public List<Long> getFileIds() {
        // Returns the live list, not a copy, so a caller who changes it changes this record.
        return fileIds;
    }

    /**
     * @param fileIds the fileIds to set
     */
    public void setFileIds(List<Long> fileIds) {
        // Keeps the caller's list reference; passing null makes a later addFileId throw
        // NullPointerException.
        this.fileIds = fileIds;
    }

    /**
     * The long is boxed to a Long and appended, so duplicates are kept.
     */
    public void addFileId(long fileId) {
        this.fileIds.add(fileId);
    }

    /**
     * @return the groupId
     */
    public long getGroupId() {
        return groupId;
    }

    /**
     * @param groupId the groupId to set
     */
    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    /**
     * @return the opTime
     */
    public long getOpTime() {
        return opTime;
    }

    /**
     * @param opTime the opTime to set
     */
    public void setOpTime(long opTime) {
        this.opTime = opTime;
    }

    /**
     * @return the subjUserId
     */
    public String getSubjUserId() {
        return subjUserId;
    }

    /**
     * @param subjUserId the subjUserId to set
     */
    public void setSubjUserId(String subjUserId) {
        this.subjUserId = subjUserId;
    }

    /**
     * Every field is written except commentAtUserIds, which is left out when it is null or empty.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(NAME.NAME_ACTION_TYPE, actionType);
        if (!TextUtils.isEmpty(commentAtUserIds))
            jsonObject.put(NAME.NAME_COMMENT_AT_USER_IDS, commentAtUserIds);
        // The list object is stored as it is, and fromJsonObject reads this value back with
        // getString.
        jsonObject.put(NAME.NAME_FILE_IDS, fileIds);
        jsonObject.put(NAME.NAME_GROUP_ID, groupId);
        jsonObject.put(NAME.NAME_OP_TIME, opTime);
        jsonObject.put(NAME.NAME_SUBJ_USER_ID, subjUserId);
        return jsonObject;
    }

    /**
     * actionType, fileIds, groupId, opTime and subjUserId are required, and a missing one throws
     * JSONException. commentAtUserIds is optional, and optString yields an empty string when it is
     * absent.
     */
    public static WatchListActionData fromJsonObject(JSONObject jo) throws JSONException {
        WatchListActionData actionData = new WatchListActionData();
        actionData.actionType = jo.getString(NAME.NAME_ACTION_TYPE);
        actionData.commentAtUserIds = jo.optString(NAME.NAME_COMMENT_AT_USER_IDS);
        // Yields text such as "[3,7]", whether the stored value is a string or an array.
        String fileIdArray = jo.getString(NAME.NAME_FILE_IDS);
        if (!TextUtils.isEmpty(fileIdArray)) {
            // Removes every square bracket, so "[3,7]" becomes "3,7".
            fileIdArray = fileIdArray.replaceAll("[\\[\\]]", "");
            // Checked again because "[]" becomes empty after stripping. Without this check,
            // splitting it would give one empty entry and Long.parseLong would throw.
            if (!TextUtils.isEmpty(fileIdArray)) {
                // "3,7" splits into "3" and "7". A non-numeric entry throws NumberFormatException,
                // not JSONException.
                String[] list = fileIdArray.split(",");
                for (String fileId : list) {
                    // Each entry must be a number. Surrounding spaces are trimmed first, so "1, 2"
                    // parses to [1, 2].
                    actionData.fileIds.add(Long.parseLong(fileId.trim()));
                }
            }
        }
        actionData.groupId = jo.getLong(NAME.NAME_GROUP_ID);
        actionData.opTime = jo.getLong(NAME.NAME_OP_TIME);
        actionData.subjUserId = jo.getString(NAME.NAME_SUBJ_USER_ID);
        return actionData;
    }
}
