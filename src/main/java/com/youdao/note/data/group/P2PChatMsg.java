/*
 * Models one chat message between two users. It is built either from a server JSON message
 * (fromJsonObject) or from a stored database row (fromCursor), and persist saves it back through
 * DataSource. The conversation is identified by a session key, which is read from the row or else
 * derived on first use from the sender and target user ids, so both directions map to the same
 * key. Text bodies are kept as plain strings. Image and voice bodies are small JSON strings that
 * the nested helper classes build, read, patch and map to a local file in the P2P chat message
 * cache.
 */
package com.youdao.note.data.group;

import android.database.Cursor;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.BaseData;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.CursorHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 单人聊天消息：以两个参与用户为维度。
 * session key由两个用户id按字符串从小到大排序后以"-"连接生成。
 * 消息分为：文本消息，图片消息（带size），语音消息（带size,duration）。
 * </pre>
 */
public class P2PChatMsg extends BaseData implements IChatMsg {
    
    private static final long serialVersionUID = -4576092921135032118L;
    
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_VOICE = 3;
    public static final int TYPE_LAST_READ_TIME = 10;
    /**
     * isFirstMsg compares msgID with this value, so only a message whose id is exactly 1 counts as
     * the first one.
     */
    private static final long FIRST_MSG_ID = 1;
    
    private long msgID;
    private String localMsgID;
    private GroupUserMeta user;
    private GroupUserMeta targetUser;
    private String sessionKey;
    private int type;
    private String msg; // 文本消息为字符串，图片和语音消息为json
    private long msgTime;
    private boolean isDirty;
    /**
     * Starts true for new instances and for messages built from JSON; only fromCursor (from the
     * stored "full" column) or setFull changes it.
     */
    private boolean isFull = true;
    /**
     * Both factories set this by comparing the sender's id with the application's getUserId_2
     * value; otherwise it stays false.
     */
    private boolean isMyMsg = false;
    /**
     * Both factories reset this to false, so whether a timestamp is shown is decided later through
     * setShowTime.
     */
    private boolean showTime = false;
    /**
     * Stays 0 until setCurrentSize is called; it is never read from JSON or from the cursor.
     */
    private long currentSize = 0L;
    
    /**
     * Per-instance monitor used only by getSessionKey, so that two threads do not both run
     * generateSessionKey for the same message.
     */
    private Object sessionKeyGenLock = new Object();
    
    @Override
    public long getMsgID() {
        return msgID;
    }
    
    public void setMsgID(long msgID) {
        this.msgID = msgID;
    }
    
    @Override
    public String getLocalMsgID() {
        return localMsgID;
    }
    
    public void setLocalMsgID(String localMsgID) {
        this.localMsgID = localMsgID;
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
        return type;
    }
    
    @Override
    public GroupUserMeta getUser() {
        return user;
    }
    
    public void setUser(GroupUserMeta user) {
        this.user = user;
    }
    
    public void setTargetUser(GroupUserMeta user) {
        targetUser = user;
    }
    
    public GroupUserMeta getTargetUser() {
        return targetUser;
    }
    
    @Override
    public void setType(int type) {
        this.type = type;
    }
    
    @Override
    public boolean isDirty() {
        return isDirty;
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
        // Example: a message with msgID 1 returns true; msgID 0 or 2 returns false.
        return (msgID == FIRST_MSG_ID);
    }
    
    @Override
    public void setCurrentSize(long position) {
        this.currentSize = position;
    }
    
    @Override
    public long getCurrentSize() {
        return currentSize;
    }

    /*
     * 首次访问时根据两个用户id生成session key
     */
    @Override
    public String getSessionKey() {
        // Fast path: once a key is set, whether by setSessionKey, by fromCursor or by an earlier
        // call, no lock is taken.
        if (sessionKey == null) {
            synchronized (sessionKeyGenLock) {
                // Checked again inside the lock because another thread may have filled the key
                // while this one waited. If user or targetUser is still null, the key stays null
                // and a later call tries again.
                if (sessionKey == null) {
                    sessionKey = generateSessionKey();
                }
            }
        }
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * JSON field names of a server chat message; the user and otherUser objects each carry userId,
     * name, photo and modifyTime.
     */
    private static final String NAME_ID = "id";
    private static final String NAME_LOCALID = "localId";
    private static final String NAME_USER = "user";
    private static final String NAME_USER_ID = "userId";
    private static final String NAME_USER_NAME = "name";
    private static final String NAME_USER_PHOTO = "photo";
    private static final String NAME_USER_MODIFY_TIME = "modifyTime";
    private static final String NAME_TYPE = "type";
    private static final String NAME_TIME = "time";
    private static final String NAME_TARGET_USER = "otherUser";

    /**
     * Throws JSONException when id, user, otherUser, either user's userId or name, time or type is
     * missing. localId and photo fall back to an empty string and modifyTime to 0.
     */
    public static P2PChatMsg fromJsonObject(JSONObject chatMsgToJsonObject) throws JSONException {
        P2PChatMsg chatMsg = new P2PChatMsg();
        chatMsg.msgID = chatMsgToJsonObject.getLong(NAME_ID);
        chatMsg.localMsgID = chatMsgToJsonObject.optString(NAME_LOCALID);
        JSONObject user = chatMsgToJsonObject.getJSONObject(NAME_USER);
        chatMsg.user = GroupUserMeta.updateGroupUserMeta(user.getString(NAME_USER_ID),
                user.getString(NAME_USER_NAME), user.optString(NAME_USER_PHOTO),
                user.optLong(NAME_USER_MODIFY_TIME));
        // The sessionKey is not read from the JSON; getSessionKey derives it later from these two
        // users.
        JSONObject targetUser = chatMsgToJsonObject.getJSONObject(NAME_TARGET_USER);
        chatMsg.targetUser = GroupUserMeta.updateGroupUserMeta(targetUser.getString(NAME_USER_ID),
                targetUser.getString(NAME_USER_NAME), targetUser.optString(NAME_USER_PHOTO),
                targetUser.optLong(NAME_USER_MODIFY_TIME));
        chatMsg.msgTime = chatMsgToJsonObject.getLong(NAME_TIME);
        chatMsg.showTime = false;
        chatMsg.type = chatMsgToJsonObject.getInt(NAME_TYPE);
        // Must run after user is set: the sender's id is compared with the current account's id to
        // mark the message as one's own.
        chatMsg.isMyMsg = chatMsg.user.getUserID().equals(
                YNoteApplication.getInstance().getUserId_2());
        // Only text, image and voice bodies are parsed; any other type, such as
        // TYPE_LAST_READ_TIME, leaves msg null.
        switch (chatMsg.type) {
            case TYPE_TEXT:
                chatMsg.msg = TextMsg.parseMsg(chatMsgToJsonObject);
                break;
            case TYPE_IMAGE:
                chatMsg.msg = ImageMsg.parseMsg(chatMsgToJsonObject);
                break;
            case TYPE_VOICE:
                chatMsg.msg = VoiceMsg.parseMsg(chatMsgToJsonObject);
                break;
            default:
                break;
        }
        return chatMsg;
    }
    
    /**
     * Reads a stored row by column name. Unlike fromJsonObject, the session key comes from the
     * p2p_session_key column, so getSessionKey only derives it when that column is null.
     */
    public static P2PChatMsg fromCursor(Cursor cursor) {
        CursorHelper cursorHelper = new CursorHelper(cursor);
        P2PChatMsg chatMsg = new P2PChatMsg();
        chatMsg.msgID = cursorHelper.getLong("_id");
        chatMsg.localMsgID = cursorHelper.getString("localId");
        chatMsg.user = GroupUserMeta
                .getGroupUserMetaById(cursorHelper.getString("user_id"));
        chatMsg.targetUser = GroupUserMeta
                .getGroupUserMetaById(cursorHelper.getString("target_user_id"));
        chatMsg.sessionKey = cursorHelper
                .getString("p2p_session_key");
        chatMsg.msgTime = cursorHelper.getLong("msg_time");
        chatMsg.type = cursorHelper.getInt("type");
        chatMsg.msg = cursorHelper.getString("msg");
        chatMsg.isDirty = cursorHelper.getBoolean("is_dirty");
        chatMsg.isFull = cursorHelper.getBoolean("full");
        chatMsg.showTime = false;
        // Calls getUserID on the user looked up from user_id, so the row's sender must resolve to
        // a GroupUserMeta at this point.
        chatMsg.isMyMsg = chatMsg.user.getUserID().equals(
                YNoteApplication.getInstance().getUserId_2());
        return chatMsg;
    }

    /**
     * Inverse of CachedFileMsg.getFileIdWithMsgId: splits fileId_msgId_sessionKey on underscores
     * and returns the three parts, or null when the count is not exactly three. Example:
     * "f9_42_a-b" gives ["f9", "42", "a-b"], while "f_9_42_a-b" splits into four parts and so
     * gives null.
     */
    public static String[] parseFileIdWithMsgId(String str) {
        String[] splitStr = str.split("_");
        if (splitStr != null && splitStr.length == 3) {
            return splitStr;
        }
        return null;
    }
    
    /**
     * Only image and text messages are supported; voice, last-read-time and any other type return
     * false.
     */
    public static boolean isSupportType(P2PChatMsg msg) {
        boolean isSupport = false;
        switch (msg.getType()) {
            case TYPE_IMAGE:
            case TYPE_TEXT:
                isSupport = true;
                break;
        }
        return isSupport;
    }
    
    /**
     * Builds a one-line summary for reminders. Image and voice get fixed resource strings, text
     * gets its resource string formatted with the message body, and every other type gets null.
     */
    public static String getReadbleMsg(P2PChatMsg p2pChatMsg) {
        YNoteApplication application = YNoteApplication.getInstance();
        String msg = null;
        switch (p2pChatMsg.getType()) {
            case TYPE_IMAGE:
                msg = application.getString(R.string.p2p_remind_message_content_image);
                break;
            case TYPE_TEXT:
                msg = String.format(application
                        .getString(R.string.p2p_remind_message_content_text),
                        p2pChatMsg.getMsg());
                break;
            case TYPE_VOICE:
                msg = application
                        .getString(R.string.p2p_remind_message_content_voice);
                break;
        }
        return msg;
    }
    
    /**
     * When either user is missing, returns the field unchanged, which may be null; otherwise it
     * stores the derived key in the field and returns it.
     */
    private String generateSessionKey() {
        if (user != null && targetUser != null) {
            String userId = user.getUserID();
            String targetUserId = targetUser.getUserID();
            sessionKey = generateSessionKey(userId, targetUserId);
        }
        return sessionKey;
    }

    /**
     * Orders the ids with String.compareTo so both directions of a conversation share one key.
     * Example: ("bob", "alice") and ("alice", "bob") both give "alice-bob". The comparison is
     * character by character, so "10" and "9" give "10-9". Equal ids fall to the else branch, so
     * ("a", "a") gives "a-a".
     */
    public static String generateSessionKey(String userId, String targetUserId) {
        String sessionKey;
        if (userId.compareTo(targetUserId) < 0) {
            sessionKey = userId + "-" + targetUserId;
        } else {
            sessionKey = targetUserId + "-" + userId;
        }
        return sessionKey;
    }
    
    @Override
    public void persist(final DataSource dataSource) {
        // Hands this message to DataSource for insert-or-update, passing false as the second
        // argument.
        dataSource.insertOrUpdateP2PChatMsg(this, false);
    }

    @Override
    public String getImageMsgPath() {
        // Resolves through CachedFileMsg.getPath, so the path is only meaningful when msg holds
        // image JSON with a fileName.
        return ImageMsg.getPath(this);
    }

    public static class TextMsg {

        private static final String MESSAGE = "message";
        
        /**
         * Returns the "message" field, or an empty string when it is absent.
         */
        public static String parseMsg(JSONObject chatMsgToJsonObject) {
            return chatMsgToJsonObject.optString(MESSAGE);
        }
    }
    
    /**
     * Shared helpers for image and voice bodies, which are JSON strings holding at least fileId
     * and fileName. Each reader catches JSONException, prints it and returns a default: an empty
     * string for getFileId and getFileName, and the unchanged input for updateFileId.
     */
    public static abstract class CachedFileMsg {
        // 图片消息和语音消息的文件id和文件名
        protected static final String FILEID = "fileId";
        protected static final String FILENAME = "fileName";
        /**
         * Starts with PATH_PREFIX, so a name produced from this format is recognised by
         * isRegularFileName and is not wrapped a second time.
         */
        private static final String PATH_FORMAT = "elifgsmp2ptahcdiordna-%s-%s-%s";
        public static final String PATH_PREFIX = "elifgsmp2ptahcdiordna-";
        
        /**
         * Joins the body's fileId, the message id and the session key with underscores;
         * parseFileIdWithMsgId splits the result back. Example: fileId "f9", msgId 42 and key
         * "a-b" give "f9_42_a-b".
         */
        public static String getFileIdWithMsgId(String str, long msgId,
                String sessionKey) {
            StringBuilder builder = new StringBuilder();
            builder.append(getFileId(str));
            builder.append("_");
            builder.append(msgId);
            builder.append("_");
            builder.append(sessionKey);
            return builder.toString();
        }
        
        public static String getFileId(String str) {
            String fileId = "";
            try {
                JSONObject jsonObject = new JSONObject(str);
                fileId = jsonObject.getString(FILEID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return fileId;
        }
        
        /**
         * Returns the input unchanged when it is not valid JSON; otherwise returns a re-serialised
         * copy with fileId replaced or added.
         */
        public static String updateFileId(String str, String newFileId) {
            String newStr = str;
            try {
                JSONObject jsonObject = new JSONObject(str);
                jsonObject.put(FILEID, newFileId);
                newStr = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return newStr;
        }
        
        public static String getFileName(String str) {
            String fileName = "";
            try {
                JSONObject jsonObject = new JSONObject(str);
                fileName = jsonObject.getString(FILENAME);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return fileName;
        }
        
        /**
         * Example: key "a-b", timeStamp 1000 and "x.jpg" give PATH_PREFIX followed by
         * "a-b-1000-x.jpg".
         */
        public static String genRegularFileName(String sessionKey, long timeStamp,
                String normalFileName) {
            return String.format(PATH_FORMAT, new Object[] { sessionKey, timeStamp,
                    normalFileName });
        }
        
        private static boolean isRegularFileName(String fileName) {
            return fileName.startsWith(PATH_PREFIX);
        }
        
        public static File getFile(P2PChatMsg msg) {
            return new File(getPath(msg));
        }
        
        public static File getFile(String sessionKey, long timeStamp,
                String fileName) {
            return new File(getPath(sessionKey, timeStamp, fileName));
        }
        
        /**
         * Uses the message time as the timestamp, so the same message always maps to the same
         * cache file. A body without fileName gives an empty file name here.
         */
        public static String getPath(P2PChatMsg msg) {
            String fileName = getFileName(msg.getMsg());
            return getPath(msg.getSessionKey(), msg.getMsgTime(), fileName);
        }

        /**
         * Names that already carry the prefix are used as they are, so passing a stored regular
         * name back in gives the same path. Other names are first expanded with the session key
         * and timestamp, and then the P2P chat cache turns the name into an absolute path.
         */
        public static String getPath(String sessionKey, long timeStamp, String fileName) {
            if (!isRegularFileName(fileName)) {
                fileName = genRegularFileName(sessionKey,
                        timeStamp, fileName);
            }
            return YNoteApplication.getInstance().getDataSource()
                    .getP2PChatMsgCache().getAbsolutePath(fileName);
        }
    }
    
    /*
     * 图片消息，包含服务器文件id、文件名和大小
     */
    public static class ImageMsg extends CachedFileMsg {

        private static final String SIZE = "size";

        public static String parseMsg(JSONObject chatMsgToJsonObject) throws JSONException {
            // Copies only fileId, fileName and size out of the server message, dropping its other
            // fields such as id, user and time.
            JSONObject json = new JSONObject(chatMsgToJsonObject, new String[] {FILEID, FILENAME, SIZE});
            return json.toString();
        }
        
        /**
         * Builds the same three-field body that parseMsg keeps, for a message created on this
         * device.
         */
        public static String generateMsg(String fileId, String fileName, long size) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(FILEID, fileId);
                jsonObject.put(FILENAME, fileName);
                jsonObject.put(SIZE, size);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }
        
        /**
         * Returns 0 when the body is not JSON or has no size.
         */
        public static long getSize(String str) {
            long size = 0;
            try {
                JSONObject jsonObject = new JSONObject(str);
                size = jsonObject.getLong(SIZE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return size;
        }
    }
    
    public static class VoiceMsg extends CachedFileMsg {

        private static final String DURATION = "duration";
        private static final String SIZE = "size";

        public static String parseMsg(JSONObject chatMsgToJsonObject) throws JSONException {
            // Same as ImageMsg.parseMsg, plus the duration field.
            JSONObject json = new JSONObject(chatMsgToJsonObject, new String[] { FILEID, FILENAME,
                    DURATION, SIZE });
            return json.toString();
        }
        
        public static String generateMsg(String fileId, String fileName, long duration, long size) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(FILEID, fileId);
                jsonObject.put(FILENAME, fileName);
                jsonObject.put(DURATION, duration);
                jsonObject.put(SIZE, size);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }
        
        /**
         * Returns 0 when the body is not JSON or lacks duration.
         */
        public static long getDuration(String str) {
            long duration = 0;
            try {
                JSONObject jsonObject = new JSONObject(str);
                duration = jsonObject.getLong(DURATION);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return duration;
        }
        
        /**
         * Returns the input unchanged on a JSON error; otherwise returns a copy with duration set.
         */
        public static String updateDuration(String str, long duration) {
            String newstr = str;
            try {
                JSONObject jsonObject = new JSONObject(str);
                jsonObject.put(DURATION, duration);
                newstr = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return newstr;
        }
        
        /**
         * Returns 0 for invalid JSON or a missing size.
         */
        public static long getSize(String str) {
            long size = 0;
            try {
                JSONObject jsonObject = new JSONObject(str);
                size = jsonObject.getLong(SIZE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return size;
        }
        
        /**
         * Works like updateDuration but sets size; the input comes back unchanged on a JSON error.
         */
        public static String updateSize(String str, long size) {
            String newstr = str;
            try {
                JSONObject jsonObject = new JSONObject(str);
                jsonObject.put(SIZE, size);
                newstr = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return newstr;
        }
    }
}
