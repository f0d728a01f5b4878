/*
 * Models one group chat message, built either from a server JSON object (fromJsonObject) or from a
 * database row (fromCursor), and written back through persist. The numeric type chooses which
 * nested helper class handles the payload. That helper's parseMsg reduces the server object to a
 * small JSON string (plain text for text messages) kept in msg. The same helper's static readers
 * later pull fields or localized display strings back out of that string. Most readers catch
 * JSONException and return a default such as "", -1 or false. isSupportType, getName and
 * getReadbleMsg combine the helpers to build notification text, and CachedFileMsg maps attachments
 * to files in the group chat cache.
 */
package com.youdao.note.data.group;

import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.BaseData;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 组聊天消息、以及解析消息类
 */
public class GroupChatMsg extends BaseData implements IChatMsg {
    /**
     * Fixed so that Java serialization of this class keeps the same stream identity while its
     * fields stay compatible.
     */
    private static final long serialVersionUID = -3272509612702337313L;

    /**
     * Returned by GtaskMsg.getType when the payload carries a taskId key.
     */
    public static final int TYPE_OF_TASK = 0;

    /**
     * Returned by GtaskMsg.getType when the payload has a taskListId key but no taskId key.
     */
    public static final int TYPE_OF_TASK_LIST = 1;

    /**
     * isFirstMsg compares msgID against this value, so only the message whose id is exactly 1
     * counts as the first in its group.
     */
    private static final long FIRST_MSG_ID = 1L;

    /**
     * Keys read from the top-level server object in fromJsonObject; NAME_USER_ID to
     * NAME_USER_MODIFY_TIME are read from the nested user object instead.
     */
    private static final String NAME_ID = "id";
    private static final String NAME_LOCAL_ID = "localId";
    private static final String NAME_GROUPID = "groupId";
    private static final String NAME_USER = "user";
    private static final String NAME_USER_ID = "userId";
    /**
     * Also reused as the "name" key inside nested objects by MemberMsg, CommentMsg and
     * GtaskCommentMsg when they read the other party's name.
     */
    private static final String NAME_USER_NAME = "name";
    private static final String NAME_USER_PHOTO = "photo";
    private static final String NAME_USER_MODIFY_TIME = "modifyTime";
    private static final String NAME_TIME = "time";
    private static final String NAME_TYPE = "type";
    /**
     * These three batch keys are shared by BatchFileMsg.parseMsg, BatchFileMsg.getBatchFileMsg and
     * the four batch subclasses that read fileNum.
     */
    private static final String NAME_BATCH_MESSAGE = "jsonMessage";
    private static final String NAME_BATCH_ID = "batchId";
    private static final String NAME_BATCH_FILE_NUM = "fileNum";

    /**
     * Server id from "id", or the "_id" column when loaded from a cursor; AscComparator orders by
     * it and isFirstMsg tests it.
     */
    private long msgID;
    /**
     * Set only by fromJsonObject with optString, so a missing "localId" key gives an empty string;
     * fromCursor leaves it unset.
     */
    private String localMsgID;
    /**
     * Also serves as the session key: getSessionKey turns it into text, so every message of one
     * group shares a key.
     */
    private long groupID;
    /**
     * Resolved through GroupUserMeta in both factories, and must be non-null before isMyMsg is
     * computed from its user id.
     */
    private GroupUserMeta user;
    /**
     * Besides ordering by time, CachedFileMsg.getPath uses it as the timestamp part of an
     * attachment's cache file name, so changing it changes where the file is looked up.
     */
    private long msgTime;
    /**
     * Selects which nested helper parses and reads msg; compared against the TYPE_ constants
     * inherited from IChatMsg.
     */
    private int type;
    // msg，在不同的消息类型中对应内容字符串不同，根据type进行判断
    private String msg;
    /**
     * Loaded from the "is_dirty" column; messages parsed from JSON start as false.
     */
    private boolean isDirty;
    /**
     * Starts true and changes only through the "full" column in fromCursor or through setFull.
     */
    private boolean isFull = true;

    @Override
    public long getMsgID() {
        return msgID;
    }

    public void setMsgID(long msgID) {
        this.msgID = msgID;
    }

    @Override
    public String getLocalMsgID() {
        return String.valueOf(localMsgID);
    }

    public void setLocalMsgID(String localMsgID) {
        this.localMsgID = localMsgID;
    }

    public long getGroupID() {
        return groupID;
    }

    public void setGroupID(long groupID) {
        this.groupID = groupID;
    }

    @Override
    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    @Override
    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public GroupUserMeta getUser() {
        return this.user;
    }

    public void setUser(GroupUserMeta user) {
        this.user = user;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public boolean isDirty() {
        return this.isDirty;
    }

    @Override
    public void setDrity(boolean isDirty) {
        this.isDirty = isDirty;
    }

    public boolean isFull() {
        return isFull;
    }

    public void setFull(boolean isFull) {
        this.isFull = isFull;
    }

    /**
     * Not stored: both factories recompute it by comparing the sender's user id with the signed-in
     * user id held by the application.
     */
    private boolean isMyMsg = false; // 是否是自己发出的消息
    /**
     * Both factories reset it to false; the flag is only turned on later through setShowTime.
     */
    private boolean showTime = false;
    /**
     * Held in memory only; neither factory reads or writes it, so a reloaded message starts at 0.
     */
    private long currentSize = 0; // 资源的当前下载进度

    @Override
    public boolean isMyMsg() {
        return isMyMsg;
    }

    public void setMyMsg(boolean isMyMsg) {
        this.isMyMsg = isMyMsg;
    }

    @Override
    public boolean isShowTime() {
        return showTime;
    }

    @Override
    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    @Override
    public boolean isFirstMsg() {
        // Plain id comparison, so a message that was never given a server id (msgID still 0) is
        // not treated as the first one.
        return msgID == FIRST_MSG_ID;
    }

    @Override
    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    @Override
    public long getCurrentSize() {
        return currentSize;
    }

    /**
     * 解析消息
     */
    public static GroupChatMsg fromJsonObject(JSONObject jsonObject) throws JSONException {
        // Required keys (id, groupId, user, user.userId, user.name, time, type) are read with
        // get*, so a missing one throws JSONException to the caller and no message is returned.
        // localId, photo and modifyTime use opt*, giving "" or 0 when absent.
        GroupChatMsg msg = new GroupChatMsg();
        msg.msgID = jsonObject.getLong(NAME_ID);
        msg.localMsgID = jsonObject.optString(NAME_LOCAL_ID);
        msg.groupID = jsonObject.getLong(NAME_GROUPID);
        JSONObject userObject = jsonObject.getJSONObject(NAME_USER);
        // The sender record is refreshed from the message itself; an absent photo is passed on as
        // "" and an absent modifyTime as 0.
        msg.user = GroupUserMeta.updateGroupUserMeta(userObject.getString(NAME_USER_ID), userObject
                .getString(NAME_USER_NAME), userObject.optString(NAME_USER_PHOTO), userObject
                .optLong(NAME_USER_MODIFY_TIME));
        msg.msgTime = jsonObject.getLong(NAME_TIME);
        msg.showTime = false;
        msg.type = jsonObject.getInt(NAME_TYPE);
        // Depends on user being set just above; the signed-in user is read from the application
        // singleton at parse time.
        msg.isMyMsg = msg.user.getUserID().equals(YNoteApplication.getInstance().getUserId_2());
        // Each branch stores only the keys its helper keeps, as a JSON string; the text branch
        // stores the bare message text instead. Any type not listed here falls to default and
        // leaves msg null.
        switch (msg.type) {
        case TYPE_TEXT:
            msg.msg = TextMsg.parseMsg(jsonObject);
            break;
        case TYPE_IMAGE:
            msg.msg = ImageMsg.parseMsg(jsonObject);
            break;
        case TYPE_VOICE:
            msg.msg = VoiceMsg.parseMsg(jsonObject);
            break;
        case TYPE_FILE:
            msg.msg = FileMsg.parseMsg(jsonObject);
            break;
        case TYPE_GROUPNOTE:
            msg.msg = GroupNoteMsg.parseMsg(jsonObject);
            break;
        case TYPE_GROUP:
            msg.msg = GroupMsg.parseMsg(jsonObject);
            break;
        case TYPE_MEMBER:
            msg.msg = MemberMsg.parseMsg(jsonObject);
            break;
        case TYPE_COMMENT:
            msg.msg = CommentMsg.parseMsg(jsonObject);
            break;
        case TYPE_GROUP_TABLE:
            msg.msg = TableFileMsg.parseMsg(jsonObject);
            break;
        case TYPE_HACK:
            msg.msg = HackMsg.parseMsg(jsonObject);
            break;
        case TYPE_TASK:
            msg.msg = GtaskMsg.parseMsg(jsonObject);
            break;
        case TYPE_TASK_COMMENT:
            msg.msg = GtaskCommentMsg.parseMsg(jsonObject);
            break;
        // The four batch types share one payload shape; they differ only in the resource string
        // getReadbleMsg picks for them.
        case TYPE_BATCH_UPLOAD:
        case TYPE_BATCH_REMOVE:
        case TYPE_BATCH_IMPORT:
        case TYPE_BATCH_COPY:
            msg.msg = BatchFileMsg.parseMsg(jsonObject);
            break;
        default:
            break;
        }
        return msg;
    }

    /**
     * 从游标恢复
     */
    public static GroupChatMsg fromCursor(Cursor cursor) {
        // Columns are looked up by name through CursorHelper, so a renamed column in the table
        // must be renamed here as well.
        CursorHelper helper = new CursorHelper(cursor);
        GroupChatMsg msg = new GroupChatMsg();
        msg.msgID = helper.getLong("_id");
        msg.groupID = helper.getLong("group_id");
        // The sender is looked up by id only; unlike fromJsonObject, nothing is refreshed from
        // this row.
        msg.user = GroupUserMeta.getGroupUserMetaById(helper
                .getString("user_id"));
        msg.msgTime = helper.getLong("msg_time");
        msg.type = helper.getInt("type");
        msg.msg = helper.getString("msg");
        // The msg column is copied as is, with no per-type reparsing, so it must already hold the
        // shape the helper readers expect for this type.
        msg.isDirty = helper.getBoolean("is_dirty");
        msg.isFull = helper.getBoolean("full");
        msg.showTime = false;
        // isMyMsg is recomputed on every load, so it follows whichever user is signed in when the
        // row is read.
        msg.isMyMsg = msg.user.getUserID().equals(YNoteApplication.getInstance().getUserId_2());
        return msg;
    }

    /**
     * 拆分 fileId_msgId_groupId 格式的字符串，格式不符时返回null
     */
    private static String getBaseName(String name) {
        // Keeps only the last path segment, for example "a/b/c.jpg" becomes "c.jpg"; a null name
        // passes through as null. Both getPath methods call it before any cache lookup.
        return name == null ? null : new File(name).getName();
    }

    /**
     * Splits on "_" and accepts exactly three parts, the shape made by
     * CachedFileMsg.getFileIdWithMsgId. For example, "abc_42_7" gives ["abc","42","7"], while
     * "a_b_42_7" (four parts) or "abc_42_" (trailing empty part dropped by split, so two) give
     * null. The argument must be non-null.
     */
    public static String[] parseFileIdWithMsgId(String fileIdWithMsgId) {
        // String.split drops trailing empty strings but keeps leading ones, so "_42_7" still
        // yields three parts with an empty first element.
        String[] idAndMsgId = fileIdWithMsgId.split("_");
        if (idAndMsgId == null || idAndMsgId.length != 3) {
            idAndMsgId = null;
        }
        return idAndMsgId;
    }

    /**
     * message中缓存资源部分需要当前组件ID
     */
    public static abstract class CachedFileMsg {
        /**
         * A name that already starts with this prefix is taken to be in cache form, so getPath
         * does not wrap it a second time.
         */
        public static final String PATH_PREFIX = "elifgsmtahcdiordna-";
        /**
         * Three dash-separated fields follow the prefix: group id, timestamp, file name. For
         * example, group 7, time 1000 and "a.jpg" give the prefix followed by "7-1000-a.jpg".
         */
        private static final String PATH_FORMAT = "elifgsmtahcdiordna-%s-%s-%s";

        /**
         * Keys of the attachment payload; VoiceMsg and ImageMsg put and read them under these
         * names.
         */
        protected static final String NAME_FILE_ID = "fileId";
        protected static final String NAME_FILE_NAME = "fileName";

        public static String getFileIdWithMsgId(String msg, long msgId, long groupId) {
            // Gives "fileId_msgId_groupId", for example "abc_42_7". If the file id cannot be read,
            // getFileId yields "" and the result is "_42_7".
            return getFileId(msg) + "_" + msgId + "_" + groupId;
        }

        public static String getFileId(String msg) {
            // Defaults to "" when msg is not JSON or has no fileId key.
            String id = "";
            try {
                id = new JSONObject(msg).getString(NAME_FILE_ID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return id;
        }

        public static String updateFileId(String msg, String id) {
            // Returns a new string, and on a parse failure returns the input unchanged; the caller
            // has to store the result (for example with setMsg) for the change to stick.
            try {
                JSONObject json = new JSONObject(msg);
                json.put(NAME_FILE_ID, id);
                msg = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return msg;
        }

        public static String getFileName(String msg) {
            // Defaults to "". getPath then still builds a name: group 7 and time 1000 give the
            // prefix followed by "7-1000-".
            String name = "";
            try {
                name = new JSONObject(msg).getString(NAME_FILE_NAME);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return name;
        }

        public static String genRegularFileName(long groupid, long timestamp, String fileName) {
            // Used by getPath for names not yet in cache form; the file name is inserted verbatim
            // after the group id and timestamp.
            return String.format(PATH_FORMAT, groupid, timestamp, fileName);
        }

        private static boolean isRegularFileName(String fileName) {
            // fileName must be non-null; getPath passes getBaseName's result, which is null only
            // when the name itself was null.
            return fileName.startsWith(PATH_PREFIX);
        }

        public static File getFile(GroupChatMsg msg) {
            // Only wraps the computed path; it does not check that the file exists or has finished
            // downloading.
            return new File(getPath(msg));
        }

        public static File getFile(long groupId, long timeStamp, String fileName) {
            return new File(getPath(groupId, timeStamp, fileName));
        }

        public static String getPath(GroupChatMsg msg) {
            // The name comes from the payload, and the group id and time from the message, so one
            // message resolves to the same cache file on every call.
            String fileName = getFileName(msg.getMsg());
            return getPath(msg.getGroupID(), msg.getMsgTime(), fileName);
        }

        public static String getPath(long groupId, long timeStamp, String fileName) {
            // Directories are stripped first, so a name such as "dir/" plus prefix is still
            // recognised as already being in cache form.
            fileName = getBaseName(fileName);
            String s = isRegularFileName(fileName) ? fileName : genRegularFileName(groupId,
                    timeStamp, fileName);
            // The final location is resolved by the data source's group chat cache, so every
            // attachment lands under that one cache root.
            return YNoteApplication.getInstance().getDataSource().getGroupChatMsgCache()
                    .getAbsolutePath(s);
        }
    }

    /**
     * 语音相关的消息处理
     */
    public static class VoiceMsg extends CachedFileMsg {
        /**
         * Duration and size are kept next to the inherited fileId and fileName keys.
         */
        private static final String NAME_DURATION = "duration";
        private static final String NAME_SIZE = "size";

        public static String parseMsg(JSONObject jsonObject) throws JSONException {
            // JSONObject's copy constructor copies only the listed names that are present, so
            // absent keys are left out of the stored payload.
            JSONObject msgObject = new JSONObject(jsonObject, new String[] { NAME_FILE_ID,
                    NAME_FILE_NAME, NAME_DURATION, NAME_SIZE });
            return msgObject.toString();
        }

        public static String generateMsg(String fileId, String name, long duration, long size) {
            // Builds the same four-key shape that parseMsg keeps, so the readers work on locally
            // created voice messages too. For example, ("f1", "v.amr", 3, 20) gives
            // {"fileId":"f1","fileName":"v.amr","duration":3,"size":20}.
            JSONObject json = new JSONObject();
            try {
                json.put(NAME_FILE_ID, fileId);
                json.put(NAME_FILE_NAME, name);
                json.put(NAME_DURATION, duration);
                json.put(NAME_SIZE, size);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }

        public static long getDuration(String msg) {
            long duration = 0;
            try {
                // Defaults to 0 when the key is missing or msg is not JSON.
                duration = new JSONObject(msg).getLong(NAME_DURATION);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return duration;
        }

        public static String updateDuration(String msg, long duration) {
            try {
                // Like updateSize, it rewrites and returns the payload; on a parse failure the
                // original string comes back unchanged.
                JSONObject json = new JSONObject(msg);
                json.put(NAME_DURATION, duration);
                msg = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return msg;
        }

        public static String updateSize(String msg, long size) {
            // The returned string replaces the old payload only if the caller stores it.
            try {
                JSONObject json = new JSONObject(msg);
                json.put(NAME_SIZE, size);
                msg = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return msg;
        }
    }

    /**
     * 图片相关消息解析
     */
    public static class ImageMsg extends CachedFileMsg {
        private static final String NAME_SIZE = "size";

        public static String parseMsg(JSONObject jsonObject) throws JSONException {
            // Keeps fileId, fileName and size; path lookups go through the inherited
            // CachedFileMsg.getPath, which getImageMsgPath also uses.
            JSONObject msgObject = new JSONObject(jsonObject, new String[] { NAME_FILE_ID,
                    NAME_FILE_NAME, NAME_SIZE });
            return msgObject.toString();
        }

        /**
         * Mirrors the three keys kept by parseMsg, so getSize and the inherited readers work on
         * locally built image messages.
         */
        public static String generateMsg(String fileId, String name, long size) {
            JSONObject json = new JSONObject();
            try {
                json.put(NAME_FILE_ID, fileId);
                json.put(NAME_FILE_NAME, name);
                json.put(NAME_SIZE, size);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }

        /**
         * Returns 0 when the payload lacks "size" or cannot be parsed.
         */
        public static long getSize(String msg) {
            long size = 0;
            try {
                size = new JSONObject(msg).getLong(NAME_SIZE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return size;
        }
    }

    /**
     * 操作类消息，如file、note、table、task
     */
    public static abstract class OperationMsg {
        /**
         * Codes stored under the "operation" key; getOperationMsg maps each to a display string
         * and isRemoved tests for OP_REMOVE.
         */
        public static final int OP_MESSAGE = 0;
        public static final int OP_NEW = 1;
        public static final int OP_MOD = 2;
        public static final int OP_REMOVE = 3;
        public static final int OP_MOVE = 4;
        public static final int OP_IMPORT = 5;
        public static final int OP_UPLOAD_DIR = 6;
        public static final int OP_RENAME = 7;
        public static final int OP_RESTORE = 8;

        protected static int getOpCode(String msg) {
            // -1 matches no OP_ code, so a payload without "operation" makes getOperationMsg
            // return "" and isRemoved return false.
            int opCode = -1;
            try {
                opCode = new JSONObject(msg).getInt("operation");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return opCode;
        }

        public static String getOperationMsg(String msg, String targetTypeName) {
            // The target label is filled into the template of each code. For example, a FileMsg
            // payload with operation 3 and dir false yields op_msg_remove formatted with the
            // text_file string. Unknown codes give "".
            String operationMsg = "";
            switch (getOpCode(msg)) {
            case OP_NEW:
                operationMsg = StringUtils.formatString(R.string.op_msg_new, targetTypeName);
                break;
            case OP_MOD:
                operationMsg = StringUtils.formatString(R.string.op_msg_mod, targetTypeName);
                break;
            case OP_IMPORT:
                operationMsg = StringUtils.formatString(R.string.op_msg_import, targetTypeName);
                break;
            case OP_MOVE:
                operationMsg = StringUtils.formatString(R.string.op_msg_move, targetTypeName);
                break;
            case OP_MESSAGE:
                operationMsg = StringUtils.formatString(R.string.op_msg_msg, targetTypeName);
                break;
            case OP_REMOVE:
                operationMsg = StringUtils.formatString(R.string.op_msg_remove, targetTypeName);
                break;
            case OP_UPLOAD_DIR:
                // The directory-upload template takes no argument, so targetTypeName is ignored
                // for this code.
                operationMsg = StringUtils.getString(R.string.op_msg_upload_directory);
                break;
            case OP_RENAME:
                operationMsg = StringUtils.formatString(R.string.op_msg_rename, targetTypeName);
                break;
            case OP_RESTORE:
                operationMsg = StringUtils.formatString(R.string.op_msg_restore, targetTypeName);
                break;
            default:
                break;
            }
            return operationMsg;
        }

        public static boolean isRemoved(String msg) {
            // True only for operation 3; a missing or unreadable operation counts as not removed.
            return getOpCode(msg) == OP_REMOVE;
        }

        public static int getVersion(String msg) {
            // -1 when "version" is missing or the payload is not JSON.
            int version = -1;
            try {
                version = new JSONObject(msg).getInt("version");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return version;
        }
    }

    /**
     * 文件类型消息
     */
    public static class FileMsg extends OperationMsg {
        /**
         * Shadows the outer NAME_ID: here it is "fileId", not "id".
         */
        private static final String NAME_ID = "fileId";
        private static final String NAME_FILE_NAME = "fileName";
        private static final String IS_DIR = "dir";

        public static String parseMsg(JSONObject jsonObject) throws JSONException {
            // Keeps operation, fileId, fileName, version and dir; "operation" and "version" are
            // the keys the inherited OperationMsg readers need.
            JSONObject msgObject = new JSONObject(jsonObject, new String[] { "operation",
                    NAME_ID, NAME_FILE_NAME, "version", IS_DIR });
            return msgObject.toString();
        }

        public static String getOperationMsg(String msg) {
            // The label is the directory string when dir is true and the file string otherwise,
            // including when dir is missing or unreadable; it is then passed to the shared
            // operation mapping.
            String targetTypeName = "";
            if (isDirectory(msg)) {
                targetTypeName = StringUtils.getString(R.string.text_directory);
            } else {
                targetTypeName = StringUtils.getString(R.string.text_file);
            }
            return getOperationMsg(msg, targetTypeName);
        }

        public static long getFileId(String msg) {
            // Reads fileId as a number and returns -1 on failure, unlike CachedFileMsg.getFileId,
            // which reads it as text.
            long id = -1;
            try {
                id = new JSONObject(msg).getLong(NAME_ID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return id;
        }

        public static String getFileName(String msg) {
            String fileName = "";
            try {
                fileName = new JSONObject(msg).getString(NAME_FILE_NAME);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return fileName;
        }

        public static boolean isDirectory(String msg) {
            boolean isDir = false;
            // toBool from BaseData reads the dir value; any JSONException leaves the result false.
            try {
                isDir = toBool(new JSONObject(msg), IS_DIR);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return isDir;
        }
    }

    /**
     * 群组的笔记
     */
    public static class GroupNoteMsg extends OperationMsg {
        /**
         * noteId, title and summary describe the note, and thumbnailId names the cached preview
         * image.
         */
        private static final String NAME_ID = "noteId";
        private static final String NAME_TITLE = "title";
        private static final String NAME_SUMMARY = "summary";
        private static final String NAME_THUMBNAIL_ID = "thumbnailId";

        public static String parseMsg(JSONObject jsonObject) throws JSONException {
            // Keeps operation, noteId, title, summary, thumbnailId and version, so the inherited
            // operation and version readers work.
            JSONObject msgObject = new JSONObject(jsonObject, new String[] { "operation", NAME_ID,
                    NAME_TITLE, NAME_SUMMARY, NAME_THUMBNAIL_ID, "version" });
            return msgObject.toString();
        }

        public static String getOperationMsg(String msg) {
            // Uses the group-note label as the target in the shared operation template.
            return getOperationMsg(msg, StringUtils.getString(R.string.text_groupnote));
        }

        public static String getNoteId(String msg) {
            String id = "";
            try {
                id = new JSONObject(msg).getString(NAME_ID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return id;
        }

        public static String getNoteTitle(String msg) {
            String title = "";
            try {
                title = new JSONObject(msg).getString(NAME_TITLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return title;
        }

        public static String getThumbnailIdWithMsgId(String msg, long msgId) {
            // Appends the message id, for example thumbnail "t1" and msgId 42 give "t1_42"; an
            // unreadable thumbnail id gives "_42".
            return getThumbnailId(msg) + "_" + msgId;
        }

        public static String getThumbnailId(String msg) {
            String id = "";
            try {
                id = new JSONObject(msg).getString(NAME_THUMBNAIL_ID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return id;
        }

        public static File getFile(String msg) {
            return new File(getPath(msg));
        }

        private static String getPath(String msg) {
            // The thumbnail id itself, trimmed to its last path segment, is the cache file name,
            // without the prefix format used by CachedFileMsg.
            String id = getBaseName(getThumbnailId(msg));
            return YNoteApplication.getInstance().getDataSource().getGroupChatMsgCache()
                    .getAbsolutePath(id);
        }
    }

    /**
     * 云表格
     */
    public static class TableFileMsg extends OperationMsg {

        private static final String NAME_FILE_ID = "fileId";
        private static final String NAME_TITLE = "title";

        /**
         * Keeps operation, fileId, title and version.
         */
        public static String parseMsg(JSONObject jsonObject) throws JSONException {
            JSONObject msgObject = new JSONObject(jsonObject, new String[] { "operation",
                    NAME_FILE_ID, NAME_TITLE, "version" });
            return msgObject.toString();
        }

        public static String getOperationMsg(String msg) {
            return getOperationMsg(msg, StringUtils.getString(R.string.text_notetable));
        }

        /**
         * Returns "" when title is missing or the payload is not JSON.
         */
        public static String getTitle(String msg) {
            String title = "";
            try {
                title = new JSONObject(msg).getString(NAME_TITLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return title;
        }
    }

    /**
     * 群消息
     */
    public static class GroupMsg {
        /**
         * The payload keeps only the new group name and the action code.
         */
        private static final String NAME_ACTION = "action";
        private static final String NAME_GROUPNAME = "groupName";

        /**
         * The only action recognised; any other action is unsupported and gives an empty message.
         */
        public static final int ACTION_EDITNAME = 1;

        public static String parseMsg(JSONObject jsonObject) throws JSONException {
            JSONObject msgObject = new JSONObject(jsonObject, new String[] { NAME_GROUPNAME,
                    NAME_ACTION });
            return msgObject.toString();
        }

        public static boolean isSupportAction(String msg) {
            // False as well when "action" is missing or the payload cannot be parsed.
            boolean support = false;
            try {
                int action = new JSONObject(msg).getInt(NAME_ACTION);
                switch (action) {
                case ACTION_EDITNAME:
                    support = true;
                    break;
                default:
                    support = false;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return support;
        }

        public static String getMessage(String msg) {
            String message = "";
            try {
                JSONObject json = new JSONObject(msg);
                // Both action and groupName are required: if either is missing, the exception
                // skips formatting and "" is returned.
                int action = json.getInt(NAME_ACTION);
                String groupName = json.getString(NAME_GROUPNAME);
                switch (action) {
                case ACTION_EDITNAME:
                    message = StringUtils.formatString(R.string.group_msg_editgroupname, groupName);
                    break;
                default:
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return message;
        }
    }

    /**
     * 文本相关消息
     */
    public static class TextMsg {
        public static String parseMsg(JSONObject jsonObject) {
            // Text messages store the bare text, not JSON; optString gives "" when "message" is
            // absent.
            return jsonObject.optString("message");
        }
    }

    /**
     * 成员相关消息
     */
    public static class MemberMsg {
        /**
         * action is a numeric code, object holds the affected member (its "name" is read), and
         * value carries a role for ACTION_ROLE.
         */
        private static final String NAME_ACTION = "action";
        private static final String NAME_OBJECT = "object";
        private static final String NAME_VALUE = "value";

        /**
         * Codes 0 to 7 match the cases in getMessage; any other code yields "".
         */
        private static final int ACTION_JOIN = 0;
        private static final int ACTION_ALLOW = 1;
        private static final int ACTION_ADD = 2;
        private static final int ACTION_EXIT = 3;
        private static final int ACTION_REMOVE = 4;
        private static final int ACTION_ROLE = 5;
        private static final int ACTION_ASSIGN = 6;
        private static final int ACTION_ACCEPT_INVITE = 7;

        public static String parseMsg(JSONObject jsonObject) throws JSONException {
            JSONObject msgObject = new JSONObject(jsonObject, new String[] { NAME_ACTION,
                    NAME_OBJECT, NAME_VALUE });
            return msgObject.toString();
        }

        public static String getMessage(String userName, String msg) {
            String message = "";
            try {
                JSONObject json = new JSONObject(msg);
                // userName is the actor's display name from getName. Each branch picks a resource
                // and fills in the actor and, where the action has one, the affected member.
                int action = json.getInt(NAME_ACTION);
                switch (action) {
                // Every branch that reads object.name needs that nested object; if it is missing,
                // the exception leaves message as "".
                case ACTION_ALLOW: {
                    String name = json.getJSONObject(NAME_OBJECT).getString(NAME_USER_NAME);
                    message = StringUtils.formatString(R.string.member_msg_allow, userName, name);
                    break;
                }
                case ACTION_ADD: {
                    String name = json.getJSONObject(NAME_OBJECT).getString(NAME_USER_NAME);
                    message = StringUtils.formatString(R.string.member_msg_add, userName, name);
                    break;
                }
                case ACTION_ACCEPT_INVITE: {
                    String name = json.getJSONObject(NAME_OBJECT).getString(NAME_USER_NAME);
                    message = StringUtils.formatString(R.string.member_msg_accept_invite, userName,
                            name);
                    break;
                }
                // Exit and join involve only the actor, so no object is read for them.
                case ACTION_EXIT:
                    message = StringUtils.formatString(R.string.member_msg_exit, userName);
                    break;
                case ACTION_JOIN:
                    message = StringUtils.formatString(R.string.member_msg_join, userName);
                    break;
                case ACTION_REMOVE: {
                    String name = json.getJSONObject(NAME_OBJECT).getString(NAME_USER_NAME);
                    message = StringUtils.formatString(R.string.member_msg_remove, userName, name);
                    break;
                }
                // The role text comes from GroupMember.getRoleName applied to the "value" string,
                // and fills the third template argument.
                case ACTION_ROLE: {
                    String name = json.getJSONObject(NAME_OBJECT).getString(NAME_USER_NAME);
                    String role = GroupMember.getRoleName(json.getString(NAME_VALUE));
                    message = StringUtils.formatString(R.string.member_msg_role, userName, name,
                            role);
                    break;
                }
                case ACTION_ASSIGN: {
                    String name = json.getJSONObject(NAME_OBJECT).getString(NAME_USER_NAME);
                    message = StringUtils.formatString(R.string.member_msg_assign, userName, name);
                    break;
                }
                default:
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return message;
        }
    }

    /**
     * 文件评论相关消息
     */
    public static class CommentMsg {
        /**
         * Keys of a file-comment payload; "object" holds the person being replied to.
         */
        private static final String NAME_FILE_ID = "fileId";
        private static final String NAME_FILE_NAME = "fileName";
        private static final String NAME_CONTENT = "content";
        private static final String NAME_COMMENT_ID = "commentId";
        private static final String NAME_ACTION = "action";
        private static final String NAME_OBJECT = "object";
        /**
         * Actions are compared as exact, case-sensitive strings; the delete action is spelled
         * "REMOVE".
         */
        private static final String ACTION_ADD = "ADD";
        private static final String ACTION_REPLY = "REPLY";
        private static final String ACTION_DELETE = "REMOVE";
        private static final String NAME_REPLY_CONTENT = "replyContent";

        public static String parseMsg(JSONObject jsonObject) throws JSONException {
            // Keeps fileId, commentId, fileName, content, action, object and replyContent.
            JSONObject msgObject = new JSONObject(jsonObject, new String[] { NAME_FILE_ID,
                    NAME_COMMENT_ID, NAME_FILE_NAME, NAME_CONTENT, NAME_ACTION, NAME_OBJECT,
                    NAME_REPLY_CONTENT });
            return msgObject.toString();
        }

        public static boolean isReplyComment(String msg) {
            boolean isReply = false;
            try {
                JSONObject message = new JSONObject(msg);
                // Only an action equal to "REPLY" counts; a missing action or bad payload gives
                // false.
                String action = message.getString(NAME_ACTION);
                if (ACTION_REPLY.equals(action)) {
                    isReply = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return isReply;
        }

        public static String getHasFileNameTitle(String msg) {
            String title = "";
            try {
                JSONObject json = new JSONObject(msg);
                String action = json.getString(NAME_ACTION);
                // fileName is read before the action is checked, so a payload without it yields ""
                // even for REMOVE, which does not use the name.
                String fileName = json.getString(NAME_FILE_NAME);
                if (ACTION_ADD.equals(action)) {
                    title = StringUtils.formatString(R.string.group_comment_title_format, fileName);
                } else if (ACTION_REPLY.equals(action)) {
                    String preName = json.getJSONObject(NAME_OBJECT).getString(NAME_USER_NAME);
                    title = StringUtils.formatString(R.string.group_comment_reply_title_format,
                            preName, fileName);
                } else if (ACTION_DELETE.equals(action)) {
                    title = StringUtils.getString(R.string.comment_msg_delete);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return title;
        }

        public static String getOpertaionMsg(String msg) {
            String title = "";
            try {
                JSONObject json = new JSONObject(msg);
                String action = json.getString(NAME_ACTION);
                // This is the variant getReadbleMsg calls for comment notifications. ADD puts the
                // file name in the template, REPLY adds the replied-to person's name from
                // "object", REMOVE uses a fixed string, and any other action gives "".
                String fileName = json.getString(NAME_FILE_NAME);
                if (ACTION_ADD.equals(action)) {
                    title = StringUtils.formatString(R.string.group_comment_title_format, fileName);
                } else if (ACTION_REPLY.equals(action)) {
                    String preName = json.getJSONObject(NAME_OBJECT).getString(NAME_USER_NAME);
                    title = StringUtils.formatString(R.string.group_comment_reply_title_format,
                            preName, fileName);
                } else if (ACTION_DELETE.equals(action)) {
                    title = StringUtils.getString(R.string.comment_msg_delete);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return title;
        }

        public static String getFileName(String msg) {
            String name = "";
            try {
                name = new JSONObject(msg).getString(NAME_FILE_NAME);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return name;
        }

        /**
         * Returns -1 when fileId is missing or not numeric; getCommentID below follows the same
         * rule for commentId.
         */
        public static long getFileID(String msg) {
            long id = -1;
            try {
                id = new JSONObject(msg).getLong(NAME_FILE_ID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return id;
        }

        public static long getCommentID(String msg) {
            long id = -1;
            try {
                id = new JSONObject(msg).getLong(NAME_COMMENT_ID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return id;
        }

        public static String getContent(String msg) {
            String content = "";
            try {
                content = new JSONObject(msg).getString(NAME_CONTENT);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return content;
        }

        public static String getReplyContent(String msg) {
            String content = "";
            try {
                content = new JSONObject(msg).getString(NAME_REPLY_CONTENT);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return content;
        }
    }

    /**
     * hack消息，包括公告和日程
     */
    public static class HackMsg {
        /**
         * Hack type codes, kept in the payload as text under "hackType" and parsed to int before
         * comparing.
         */
        public static final int TYPE_NOTICE = 1;
        public static final int TYPE_CALENDAR = 2;

        /**
         * msgContent holds a further JSON string that is parsed separately; its "type" and
         * "content" keys are read as HACK_OP_TYPE and HACK_CONTENT.
         */
        private static final String NAME_HACK_TYPE = "hackType";
        private static final String NAME_MSG_CONTENT = "msgContent";

        private static final String HACK_CONTENT_NOTICE = "notice";
        private static final String HACK_OP_TYPE = "type";
        private static final String HACK_CONTENT = "content";
        private static final String HACK_CONTENT_TITLE = "title";
        private static final String HACK_CONTENT_START = "start";
        private static final String HACK_CONTENT_END = "end";
        private static final String HACK_OP_TYPE_CREATE = "create";
        private static final String HACK_OP_TYPE_UPDATE = "update";
        private static final String HACK_OP_TYPE_DELETE = "destroy";

        public static String parseMsg(JSONObject jsonObject) throws JSONException {
            JSONObject msgObject = new JSONObject(jsonObject, new String[] { NAME_HACK_TYPE,
                    NAME_MSG_CONTENT });
            return msgObject.toString();
        }

        public static boolean isSupportType(String msg) {
            boolean support = false;
            try {
                JSONObject json = new JSONObject(msg);
                // A missing hackType key throws and gives false. An empty value becomes -1
                // (unsupported). A non-numeric value throws NumberFormatException from parseInt,
                // which is not caught here.
                String hackTypeStr = json.getString(NAME_HACK_TYPE);
                int hackType = -1;
                // Same empty-string guard as in getMessage and getOperationMsg, which all map an
                // empty type to -1.
                if (!TextUtils.isEmpty(hackTypeStr)) {
                    hackType = Integer.parseInt(hackTypeStr);
                }
                switch (hackType) {
                case TYPE_NOTICE:
                case TYPE_CALENDAR:
                    support = true;
                    break;
                default:
                    support = false;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return support;
        }

        public static HackMsgHolder getMessage(String msg) {
            HackMsgHolder message = new HackMsgHolder();
            try {
                JSONObject json = new JSONObject(msg);
                // msgContent is parsed as a second JSON document; if it or hackType is missing,
                // the empty holder made above is returned.
                JSONObject msgJson = new JSONObject(json.getString(NAME_MSG_CONTENT));
                String hackTypeStr = json.getString(NAME_HACK_TYPE);
                int hackType = -1;
                if (!TextUtils.isEmpty(hackTypeStr)) {
                    hackType = Integer.parseInt(hackTypeStr);
                }
                switch (hackType) {
                case TYPE_NOTICE:
                    message = getNoticeMessage(msgJson);
                    break;
                case TYPE_CALENDAR:
                    message = getCalendarMessage(msgJson);
                    break;
                default:
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return message;
        }

        private static HackMsgHolder getNoticeMessage(JSONObject msgJson) {
            HackMsgHolder holder = new HackMsgHolder();
            // optString gives "" when the notice key is absent; isRemoved keeps its default false.
            holder.message = msgJson.optString(HACK_CONTENT_NOTICE);
            return holder;
        }

        private static HackMsgHolder getCalendarMessage(JSONObject msgJson) throws JSONException {
            HackMsgHolder holder = new HackMsgHolder();
            // The event itself is a third level of JSON, stored as a string under "content"; its
            // title, start and end are read with opt*, so missing ones become "".
            JSONObject contentJson = new JSONObject(msgJson.getString(HACK_CONTENT));
            String content = contentJson.optString(HACK_CONTENT_TITLE);
            // "type" is required here; if it is missing, the exception propagates to getMessage,
            // which returns its empty holder.
            String opType = msgJson.getString(HACK_OP_TYPE);
            if (HACK_OP_TYPE_DELETE.equals(opType)) {
                holder.isRemoved = true;
            } else {
                holder.isRemoved = false;
            }
            // Start and end go through StringUtils.getDateByYear before being filled into the
            // calendar template after the title.
            holder.message = StringUtils
                    .formatString(R.string.msg_calendar, content, StringUtils
                            .getDateByYear(contentJson.optString(HACK_CONTENT_START)), StringUtils
                            .getDateByYear(contentJson.optString(HACK_CONTENT_END)));
            return holder;
        }

        public static String getOperationMsg(String msg) {
            // Same dispatch as getMessage, but it returns a short action label instead of the full
            // content.
            String message = "";
            try {
                JSONObject json = new JSONObject(msg);
                JSONObject msgJson = new JSONObject(json.getString(NAME_MSG_CONTENT));
                String hackTypeStr = json.getString(NAME_HACK_TYPE);
                int hackType = -1;
                if (!TextUtils.isEmpty(hackTypeStr)) {
                    hackType = Integer.parseInt(hackTypeStr);
                }
                switch (hackType) {
                case TYPE_NOTICE:
                    message = getNoticeOperationMessage(msgJson);
                    break;
                case TYPE_CALENDAR:
                    message = getCalendarOperationMessage(msgJson);
                    break;
                default:
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return message;
        }

        private static String getNoticeOperationMessage(JSONObject msgJson) {
            // Every notice gets the same label; the payload is not read.
            return StringUtils.getString(R.string.msg_new_notice);
        }

        private static String getCalendarOperationMessage(JSONObject msgJson) {
            String message = "";
            try {
                // create, update and destroy each map to a label; any other value, or a missing
                // "type", gives "".
                String actionType = msgJson.getString(HACK_OP_TYPE);
                if (HACK_OP_TYPE_CREATE.equals(actionType)) {
                    message = StringUtils.getString(R.string.msg_new_calendar);
                } else if (HACK_OP_TYPE_UPDATE.equals(actionType)) {
                    message = StringUtils.getString(R.string.msg_update_calendar);
                } else if (HACK_OP_TYPE_DELETE.equals(actionType)) {
                    message = StringUtils.getString(R.string.msg_delete_calendar);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return message;
        }
    }

    /**
     * hack消息的返回值
     */
    public static class HackMsgHolder {
        public String message = "";
        public boolean isRemoved = false;
    }

    /**
     * 任务类消息
     */
    public static class GtaskMsg extends OperationMsg {
        /**
         * A payload names either a task (taskId) or a task list (taskListId); operationOrdinal
         * holds the action code.
         */
        private static final String TASK_ID = "taskId";
        private static final String TASK_OPERATION = "operationOrdinal";
        private static final String TASK_LIST_ID = "taskListId";
        private static final String TASK_EXPECT_FINISH_TIME = "expectFinishTime";
        private static final String NAME_TITLE = "title";

        /**
         * Codes 0 to 16 cover list and task actions. isSupport accepts only this range, and
         * isDeleteOperation matches 3 and 9.
         */
        private static final int TASK_OPERATION_CREATE_LIST = 0;
        private static final int TASK_OPERATION_RENAME_LIST = 1;
        private static final int TASK_OPERATION_UPDATE_LIST = 2;
        private static final int TASK_OPERATION_DELETE_LIST = 3;
        private static final int TASK_OPERATION_ARCHIVE_LIST = 4;
        private static final int TASK_OPERATION_COMMENT_LIST = 5;
        private static final int TASK_OPERATION_CREATE_TASK = 6;
        private static final int TASK_OPERATION_FINISH_TASK = 7;
        private static final int TASK_OPERATION_UNFINISH_TASK = 8;
        private static final int TASK_OPERATION_DELETE_TASK = 9;
        private static final int TASK_OPERATION_RENAME_TASK = 10;
        private static final int TASK_OPERATION_UPDATE_TASK = 11;
        private static final int TASK_OPERATION_COMMENT_TASK = 12;
        private static final int TASK_OPERATION_UPDATE_FINISH_DATE_TASK = 13;
        private static final int TASK_OPERATION_ASSIGN_TASK = 14;
        private static final int TASK_OPERATION_CHANGE_PRIORITY = 15;
        private static final int TASK_OPERATION_REOPEN_LIST = 16;

        public static String parseMsg(JSONObject jsonObject) throws JSONException {
            // Starts empty, so a payload with neither taskId nor taskListId is stored as "{}".
            JSONObject msgObject = new JSONObject();
            // taskId is checked first, so when both ids are present the task id is kept and the
            // list id is dropped.
            if (jsonObject.has(TASK_ID)) {
                msgObject = new JSONObject(jsonObject, new String[] { TASK_OPERATION, TASK_ID,
                        NAME_TITLE, TASK_EXPECT_FINISH_TIME });
            } else if (jsonObject.has(TASK_LIST_ID)) {
                msgObject = new JSONObject(jsonObject, new String[] { TASK_OPERATION,
                        TASK_LIST_ID, NAME_TITLE, TASK_EXPECT_FINISH_TIME });
            }
            // The stored payload therefore holds at most one of the two ids, which is what getId
            // and getType rely on.
            return msgObject.toString();
        }

        public static long getId(String msg) {
            // -1 when neither id is present or the payload is not JSON; otherwise the task id wins
            // over the list id, as in parseMsg.
            long id = -1;
            try {
                JSONObject json = new JSONObject(msg);
                if (json.has(TASK_ID)) {
                    id = json.getLong(TASK_ID);
                } else if (json.has(TASK_LIST_ID)) {
                    id = json.getLong(TASK_LIST_ID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return id;
        }

        public static String getTitle(String msg) {
            String title = "";
            try {
                title = new JSONObject(msg).getString(NAME_TITLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return title;
        }

        public static int getType(String msg) {
            // -1 when neither id key is present or the payload cannot be parsed.
            int type = -1;
            try {
                JSONObject json = new JSONObject(msg);
                if (json.has(TASK_ID)) {
                    type = TYPE_OF_TASK;
                } else if (json.has(TASK_LIST_ID)) {
                    type = TYPE_OF_TASK_LIST;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return type;
        }

        public static boolean isDeleteOperation(String msg) {
            try {
                JSONObject json = new JSONObject(msg);
                if (json.has(TASK_OPERATION)) {
                    int operation = json.getInt(TASK_OPERATION);
                    // Only deleting a list (3) or a task (9) counts; a missing operationOrdinal
                    // gives false.
                    if (operation == TASK_OPERATION_DELETE_LIST
                            || operation == TASK_OPERATION_DELETE_TASK) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        public static String getOperationMsg(String msg) {
            String str = "";
            try {
                JSONObject json = new JSONObject(msg);
                // Strings are taken straight from the application's Resources, since no argument
                // is formatted into them.
                Resources res = YNoteApplication.getInstance().getResources();
                if (json.has(TASK_OPERATION)) {
                    int operation = json.getInt(TASK_OPERATION);
                    // Codes outside 0 to 16 match no case and leave str as "".
                    switch (operation) {
                    case TASK_OPERATION_CREATE_LIST:
                        str = res.getString(R.string.task_operation_create_list);
                        break;
                    case TASK_OPERATION_RENAME_LIST:
                        str = res.getString(R.string.task_operation_rename_list);
                        break;
                    case TASK_OPERATION_UPDATE_LIST:
                        str = res.getString(R.string.task_operation_update_list);
                        break;
                    case TASK_OPERATION_DELETE_LIST:
                        str = res.getString(R.string.task_operation_delete_list);
                        break;
                    case TASK_OPERATION_ARCHIVE_LIST:
                        str = res.getString(R.string.task_operation_archive_list);
                        break;
                    case TASK_OPERATION_COMMENT_LIST:
                        str = res.getString(R.string.task_operation_comment_list);
                        break;
                    case TASK_OPERATION_CREATE_TASK:
                        str = res.getString(R.string.task_operation_create_task);
                        break;
                    case TASK_OPERATION_FINISH_TASK:
                        str = res.getString(R.string.task_operation_finish_task);
                        break;
                    case TASK_OPERATION_UNFINISH_TASK:
                        str = res.getString(R.string.task_operation_unfinish_task);
                        break;
                    case TASK_OPERATION_DELETE_TASK:
                        str = res.getString(R.string.task_operation_delete_task);
                        break;
                    case TASK_OPERATION_RENAME_TASK:
                        str = res.getString(R.string.task_operation_rename_task);
                        break;
                    case TASK_OPERATION_UPDATE_TASK:
                        str = res.getString(R.string.task_operation_update_task);
                        break;
                    case TASK_OPERATION_COMMENT_TASK:
                        str = res.getString(R.string.task_operation_comment_task);
                        break;
                    case TASK_OPERATION_UPDATE_FINISH_DATE_TASK:
                        str = res.getString(R.string.task_operation_update_finish_date_task);
                        break;
                    case TASK_OPERATION_ASSIGN_TASK:
                        str = res.getString(R.string.task_operation_assign_task);
                        break;
                    case TASK_OPERATION_CHANGE_PRIORITY:
                        str = res.getString(R.string.task_operation_change_priority_task);
                        break;
                    case TASK_OPERATION_REOPEN_LIST:
                        str = res.getString(R.string.task_operation_reopen_list);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return str;
        }

        public static boolean isSupport(String msg) {
            try {
                JSONObject json = new JSONObject(msg);
                // Needs an id key and an operationOrdinal from 0 to 16, for example
                // {"taskListId":5,"operationOrdinal":16} is supported but 17 is not. A missing
                // operationOrdinal throws, which gives false.
                if ((json.has(TASK_ID) || json.has(TASK_LIST_ID))
                        && json.getInt(TASK_OPERATION) >= TASK_OPERATION_CREATE_LIST
                        && json.getInt(TASK_OPERATION) <= TASK_OPERATION_REOPEN_LIST) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * 任务评论
     */
    public static class GtaskCommentMsg {
        /**
         * userObject holds the person being replied to, and its "name" is read for replies.
         */
        private static final String TASK_ID = "taskId";
        private static final String NAME_TITLE = "title";
        private static final String NAME_CONTENT = "content";
        private static final String COMMENT_ID = "commentId";
        private static final String NAME_ACTION = "action";
        private static final String USER_OBJECT = "userObject";
        private static final String ACTION_ADD = "ADD";
        private static final String ACTION_REPLY = "REPLY";
        private static final String ACTION_DELETE = "REMOVE";
        private static final String NAME_REPLY_CONTENT = "replyContent";

        public static String parseMsg(JSONObject jsonObject) throws JSONException {
            // The literal "taskId" matches TASK_ID, so getGtaskID can read what is stored here.
            JSONObject msgObject = new JSONObject(jsonObject, new String[] { "taskId",
                    COMMENT_ID, NAME_TITLE, NAME_CONTENT, NAME_ACTION, USER_OBJECT,
                    NAME_REPLY_CONTENT });
            return msgObject.toString();
        }

        public static boolean isReplyComment(String msg) {
            boolean isReply = false;
            try {
                JSONObject message = new JSONObject(msg);
                String action = message.getString(NAME_ACTION);
                if (ACTION_REPLY.equals(action)) {
                    isReply = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return isReply;
        }

        public static String getOpertaionMsg(String msg) {
            String title = "";
            // The task title is read before the action; getGtaskName returns null rather than ""
            // when the title is missing.
            String taskName = getGtaskName(msg);
            try {
                JSONObject json = new JSONObject(msg);
                String action = json.getString(NAME_ACTION);
                if (ACTION_ADD.equals(action)) {
                    title = StringUtils.formatString(R.string.gtask_comment_msg_add, taskName);
                } else if (ACTION_REPLY.equals(action)) {
                    // A REPLY without userObject throws, and the method returns "" instead of a
                    // partly built title.
                    String preName = json.getJSONObject(USER_OBJECT).getString(NAME_USER_NAME);
                    title = StringUtils.formatString(R.string.gtask_comment_msg_reply, preName,
                            taskName);
                } else if (ACTION_DELETE.equals(action)) {
                    title = StringUtils.getString(R.string.gtask_comment_msg_delete);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return title;
        }

        public static String getGtaskName(String msg) {
            // Starts as null, so callers get null, not "", when title cannot be read.
            String name = null;
            try {
                name = new JSONObject(msg).getString(NAME_TITLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return name;
        }

        public static long getGtaskID(String msg) {
            long id = -1;
            try {
                id = new JSONObject(msg).getLong(TASK_ID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return id;
        }

        public static long getGtaskCommentID(String msg) {
            long id = -1;
            try {
                id = new JSONObject(msg).getLong(COMMENT_ID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return id;
        }

        public static String getReplyContent(String msg) {
            String content = "";
            try {
                content = new JSONObject(msg).getString(NAME_REPLY_CONTENT);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return content;
        }

        public static boolean isSupport(String msg) {
            try {
                JSONObject json = new JSONObject(msg);
                // Both taskId and commentId are needed; a payload with only one of them is
                // unsupported.
                if (json.has(TASK_ID) && json.has(COMMENT_ID)) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Stored form is a batch id, a total file count and a jsonMessage string; getBatchFileMsg
     * expands that into this object's file list for display, and the four subclasses add only a
     * notification line.
     */
    public static class BatchFileMsg {
        private static final String NAME_FILE_ID = "id";
        private static final String NAME_FILE_NAME = "n";
        private static final String NAME_IS_FOLDER = "r";

        /**
         * At most this many files are listed unless the caller asks for the full list; the 6th
         * file and onward set mHasMore.
         */
        private static final int MAX_FILE_VISIBLE_COUNT = 5;

        /**
         * These fields are filled only by getBatchFileMsg; there are no setters.
         */
        private long mBatchId;
        private int mFileNum;
        /**
         * Id of the last file actually parsed: -1 when the file array is empty, and left at 0 when
         * jsonMessage has fewer than two elements.
         */
        private long mLastId;
        /**
         * True whenever the file array holds more than MAX_FILE_VISIBLE_COUNT entries, even if the
         * full list was parsed.
         */
        private boolean mHasMore;
        private List<BatchFileInfo> mFileInfos;

        public long getBatchId() {
            return mBatchId;
        }

        public int getFileNum() {
            return mFileNum;
        }

        public long getLastId() {
            return mLastId;
        }

        public boolean hasMore() {
            return mHasMore;
        }

        public List<BatchFileInfo> getFileInfos() {
            return mFileInfos;
        }

        public static String parseMsg(JSONObject json) throws JSONException {
            JSONObject msg = new JSONObject(json, new String[] { NAME_BATCH_ID, NAME_BATCH_FILE_NUM,
                    NAME_BATCH_MESSAGE });
            return msg.toString();
        }

        private static BatchFileInfo parseFile(String jsonStr) throws JSONException {
            // {"n" : "file1", "id" : 10 }
            JSONObject json = new JSONObject(jsonStr);
            // "n" (the name) and "id" are required and throw if missing; "r" is optional.
            String fileName = json.getString(NAME_FILE_NAME);
            long fileId = json.getLong(NAME_FILE_ID);
            boolean isFolder = false;
            // Only the number 1 under "r" means a folder; an absent key or any other number means
            // a file.
            if (json.has(NAME_IS_FOLDER)) {
                isFolder = json.getInt(NAME_IS_FOLDER) == 1;
            } else {
                isFolder = false;
            }
            return new BatchFileInfo(fileId, fileName, isFolder);
        }

        public static BatchFileMsg getBatchFileMsg(String msg, boolean needFull) {
            // The list is created before parsing, so the caller gets an empty list, not null, when
            // the payload is unreadable.
            BatchFileMsg fileMsg = new BatchFileMsg();
            fileMsg.mFileInfos = new ArrayList<BatchFileInfo>();
            try {
                JSONObject json = new JSONObject(msg);
                // {"batchId" : 20210940, "fileNum" : 100, "jsonMessage" :
                // [[10, 20, ..., 100], [{"n" : "file1", "id" : 10 }...]]}
                fileMsg.mBatchId = json.getLong(NAME_BATCH_ID);
                fileMsg.mFileNum = json.getInt(NAME_BATCH_FILE_NUM);
                // jsonMessage is itself text holding a JSON array; optString turns a missing key
                // into "", and parsing "" throws, which leaves the result empty.
                String msgStr = json.optString(NAME_BATCH_MESSAGE);
                JSONArray msgArray = new JSONArray(msgStr);

                // Element 0 is not read here; file entries come only from element 1.
                if (msgArray != null && msgArray.length() >= 2) {
                    JSONArray filesArray = msgArray.getJSONArray(1);
                    if (filesArray != null) {
                        // Each element is read as text and reparsed by parseFile, so one malformed
                        // entry stops the loop with the earlier entries already added.
                        int count = filesArray.length();
                        boolean showViewAll = false;
                        if (count > MAX_FILE_VISIBLE_COUNT) {
                            showViewAll = true;
                        }
                        // For example, 8 entries with needFull false parse 5 and set hasMore; with
                        // needFull true all 8 are parsed and hasMore is still true. 3 entries
                        // parse all 3 with hasMore false.
                        if (!needFull && showViewAll) {
                            count = MAX_FILE_VISIBLE_COUNT;
                        }
                        // Stays -1 when the file array is empty, so the caller can tell an empty
                        // batch apart from one that never reached this loop (0).
                        long lastId = -1;
                        for (int i = 0; i < count; i++) {
                            BatchFileInfo info = parseFile(filesArray.getString(i));
                            lastId = info.id;
                            fileMsg.mFileInfos.add(info);
                        }
                        // Reached only when the loop finishes; after a mid-loop exception, mLastId
                        // and mHasMore keep their defaults.
                        fileMsg.mLastId = lastId;
                        fileMsg.mHasMore = showViewAll;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return fileMsg;
        }
    }

    public static class BatchFileInfo {
        /**
         * Plain holder filled by parseFile; the no-argument constructor leaves id 0, name "" and
         * isFolder false.
         */
        public long id;
        public String name = "";
        public boolean isFolder = false;

        public BatchFileInfo() {
        }

        public BatchFileInfo(long id, String name, boolean isFolder) {
            this.id = id;
            this.name = name;
            this.isFolder = isFolder;
        }
    }

    /**
     * 批量上传文件操作消息
     */
    public static class BatchUploadFileMsg extends BatchFileMsg {
        public static String getOperationMsg(String msg) {
            // Only fileNum is read; it stays 0 if the key is missing or the payload cannot be
            // parsed.
            int fileNum = 0;
            try {
                JSONObject json = new JSONObject(msg);
                fileNum = json.getInt(NAME_BATCH_FILE_NUM);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The count is formatted into the upload template even when it fell back to 0.
            return StringUtils.formatString(R.string.batch_upload_files, fileNum);
        }
    }

    /**
     * 批量导入文件操作消息
     */
    public static class BatchImportFileMsg extends BatchFileMsg {
        public static String getOperationMsg(String msg) {
            int fileNum = 0;
            try {
                JSONObject json = new JSONObject(msg);
                fileNum = json.getInt(NAME_BATCH_FILE_NUM);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return StringUtils.formatString(R.string.batch_import_files, fileNum);
        }
    }

    /**
     * 批量删除文件操作消息
     */
    public static class BatchRemoveFileMsg extends BatchFileMsg {
        public static String getOperationMsg(String msg) {
            int fileNum = 0;
            try {
                JSONObject json = new JSONObject(msg);
                fileNum = json.getInt(NAME_BATCH_FILE_NUM);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return StringUtils.formatString(R.string.batch_remove_files, fileNum);
        }
    }

    /**
     * 批量复制文件操作消息
     */
    public static class BatchCopyFileMsg extends BatchFileMsg {
        public static String getOperationMsg(String msg) {
            int fileNum = 0;
            try {
                JSONObject json = new JSONObject(msg);
                fileNum = json.getInt(NAME_BATCH_FILE_NUM);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return StringUtils.formatString(R.string.batch_import_files, fileNum);
        }
    }

    @Override
    public void persist(DataSource dataSource) {
        // Storage is delegated to the data source, which inserts or updates the row; fromCursor
        // reads that row back.
        dataSource.insertOrUpdateGroupChatMsg(this);
    }

    @Override
    public String getImageMsgPath() {
        // Resolves through CachedFileMsg.getPath using this message's group id, time and payload
        // file name.
        return ImageMsg.getPath(this);
    }

    public static boolean isSupportType(GroupChatMsg msg) {
        boolean support = false;
        // Types listed together are supported for any payload; group, hack, task and task comment
        // messages also need a supported payload, and any other type is unsupported.
        int type = msg.getType();
        switch (type) {
        case TYPE_TEXT:
        case TYPE_IMAGE:
        case TYPE_VOICE:
        case TYPE_FILE:
        case TYPE_GROUPNOTE:
        case TYPE_MEMBER:
        case TYPE_COMMENT:
        case TYPE_GROUP_TABLE:
        case TYPE_BATCH_UPLOAD:
        case TYPE_BATCH_REMOVE:
        case TYPE_BATCH_IMPORT:
        case TYPE_BATCH_COPY:
            support = true;
            break;
        // Only a rename of the group (action 1) is shown.
        case TYPE_GROUP:
            support = GroupMsg.isSupportAction(msg.getMsg());
            break;
        case TYPE_HACK:
            support = HackMsg.isSupportType(msg.getMsg());
            break;
        case TYPE_TASK:
            support = GtaskMsg.isSupport(msg.getMsg());
            break;
        case TYPE_TASK_COMMENT:
            support = GtaskCommentMsg.isSupport(msg.getMsg());
            break;
        }
        return support;
    }

    public static String getName(GroupChatMsg msg) {
        YNoteApplication ynote = YNoteApplication.getInstance();
        // The sender's own messages are labelled with the fixed R.string.wo string.
        String aliasName = ynote.getString(R.string.wo);
        if (!msg.isMyMsg()) {
            // For other senders, a local alias for the user id takes priority; if it is empty, the
            // name from the sender record is used.
            aliasName = ynote.getDataSource().getGroupUserAliasName(msg.getUser().getUserID());
            if (TextUtils.isEmpty(aliasName)) {
                aliasName = msg.getUser().getName();
            }
        }
        return aliasName;
    }

    public static String getReadbleMsg(GroupChatMsg msg) {
        YNoteApplication ynote = YNoteApplication.getInstance();
        // The text template takes the sender name and a body; the image and voice templates take
        // only the sender name.
        String textFormat = ynote.getString(R.string.grouppush_remind_message_content_text);
        String imageFormat = ynote.getString(R.string.grouppush_remind_message_content_image);
        String voiceFormat = ynote.getString(R.string.grouppush_remind_message_content_voice);
        // Stays null for types with no case below, so callers must handle a null result.
        String message = null;
        String name = getName(msg);
        switch (msg.getType()) {
        case TYPE_TEXT:
            message = String.format(textFormat, name, msg.getMsg());
            break;
        case TYPE_IMAGE:
            message = String.format(imageFormat, name);
            break;
        case TYPE_VOICE:
            message = String.format(voiceFormat, name);
            break;
        case TYPE_FILE:
            message = String.format(textFormat, name, FileMsg.getOperationMsg(msg.getMsg()));
            break;
        case TYPE_GROUPNOTE:
            message = String.format(textFormat, name, GroupNoteMsg.getOperationMsg(msg.getMsg()));
            break;
        case TYPE_MEMBER:
            // Member messages are not wrapped in the text template; the sender name is passed in
            // and placed by MemberMsg's own templates.
            message = MemberMsg.getMessage(name, msg.getMsg());
            break;
        case TYPE_COMMENT:
            message = String.format(textFormat, name, CommentMsg.getOpertaionMsg(msg.getMsg()));
            break;
        case TYPE_GROUP_TABLE:
            message = String.format(textFormat, name, TableFileMsg.getOperationMsg(msg.getMsg()));
            break;
        case TYPE_GROUP:
            // Group messages carry no sender name; the rename string is returned on its own.
            message = GroupMsg.getMessage(msg.getMsg());
            break;
        case TYPE_HACK:
            message = String.format(textFormat, name, HackMsg.getOperationMsg(msg.getMsg()));
            break;
        case TYPE_TASK:
            message = String.format(textFormat, name, GtaskMsg.getOperationMsg(msg.getMsg()));
            break;
        case TYPE_TASK_COMMENT:
            message = String.format(textFormat, name, GtaskCommentMsg.getOpertaionMsg(msg.getMsg()));
            break;
        case TYPE_BATCH_UPLOAD:
            message = String.format(textFormat, name, BatchUploadFileMsg.getOperationMsg(msg
                    .getMsg()));
            break;
        case TYPE_BATCH_REMOVE:
            message = String.format(textFormat, name, BatchRemoveFileMsg.getOperationMsg(msg
                    .getMsg()));
            break;
        case TYPE_BATCH_IMPORT:
            message = String.format(textFormat, name, BatchImportFileMsg.getOperationMsg(msg
                    .getMsg()));
            break;
        case TYPE_BATCH_COPY:
            message = String.format(textFormat, name, BatchCopyFileMsg.getOperationMsg(msg.getMsg()));
            break;
        default:
            break;
        }
        return message;
    }

    public static class AscComparator implements Comparator<GroupChatMsg> {

        @Override
        public int compare(GroupChatMsg lhs, GroupChatMsg rhs) {
            // The difference of the two ids is reduced to its sign, because compare must return an
            // int; for example, ids 10 and 3 give 7, which becomes 1, so lists sort by ascending
            // id.
            final long result = lhs.getMsgID() - rhs.getMsgID();
            // Equal ids return 0, so messages with the same id keep their order under a stable
            // sort.
            return result < 0 ? -1 : (result > 0 ? 1 : 0);
        }

    }

    @Override
    public String getSessionKey() {
        // Only the group id is used, for example group 7 gives "7", so every message of one group
        // shares a session.
        return String.valueOf(groupID);
    }
}
