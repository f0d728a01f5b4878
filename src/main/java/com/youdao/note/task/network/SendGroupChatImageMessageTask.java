/*
 * Uploads an image to a group chat as a multipart "content" part, tagged with the message's local
 * id. The server's reply supplies the message id, time and file id, which are written back onto
 * the message.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.task.network.base.MultipartPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.File;

import org.apache.http.entity.mime.MultipartUploadListener;
import org.json.JSONException;
import org.json.JSONObject;

public class SendGroupChatImageMessageTask extends MultipartPostHttpRequest<GroupChatMsg> {

    private static final String NAME_ID = "id";
    private static final String NAME_FILE_ID = "fileId";
    private static final String NAME_TIME = "time";
    private static final String NAME_LOCAL_ID = "localId";

    private GroupChatMsg mMsg;
    private File mFile;

    public SendGroupChatImageMessageTask(GroupChatMsg msg, MultipartUploadListener listener) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/message", msg.getGroupID()), "sendImage", null),
                new Object[]{NAME_LOCAL_ID, msg.getLocalMsgID()});
        mMsg = msg;
        mListener = listener;
        File file = GroupChatMsg.ImageMsg.getFile(mMsg);
        // When the image file is missing, mFile stays null and getTargetFile returns null to the
        // base class.
        if (file.exists()) {
            mFile = file;
        }
    }

    @Override
    protected File getTargetFile() {
        return mFile;
    }

    @Override
    protected String getTargetFileName() {
        return mFile.getName();
    }

    @Override
    protected String getTargetFileParamName() {
        return "content";
    }

    @Override
    protected GroupChatMsg handleResponse(String json) throws JSONException {
        JSONObject jo = new JSONObject(json);
        // "id", "fileId" and "time" are all required; a missing one throws, and the message is
        // left partly updated.
        mMsg.setMsgID(jo.getLong(NAME_ID));
        String fileId = jo.getString(NAME_FILE_ID);
        // The server's file id replaces the one in the message body, so later readers of the
        // message see the uploaded file.
        mMsg.setMsg(GroupChatMsg.ImageMsg.updateFileId(mMsg.getMsg(), fileId));
        mMsg.setMsgTime(jo.getLong(NAME_TIME));
        return mMsg;
    }

}
