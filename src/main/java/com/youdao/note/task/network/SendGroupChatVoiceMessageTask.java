/*
 * Uploads a group chat voice message as a multipart POST to the group's "sendSound" method. The
 * form fields are the local message ID and the duration read from the message text, and the audio
 * file is attached under the "content" parameter. The constructor finds the file through
 * GroupChatMsg.VoiceMsg and keeps it only if it exists. On success, handleResponse writes the
 * server id, the returned file id and the server time onto the original message and returns that
 * same object.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.task.network.base.MultipartPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.File;

import org.apache.http.entity.mime.MultipartUploadListener;
import org.json.JSONException;
import org.json.JSONObject;

public class SendGroupChatVoiceMessageTask extends MultipartPostHttpRequest<GroupChatMsg> {
    
    private static final String NAME_LOCAL_ID = "localId";
    private static final String NAME_DURATION = "duration";
    private static final String NAME_ID = "id";
    private static final String NAME_TIME = "time";
    private static final String NAME_FILE_ID = "fileId";
    
    private GroupChatMsg mMsg;
    private File mFile;
    
    public SendGroupChatVoiceMessageTask(GroupChatMsg msg, MultipartUploadListener uploadGroupChatVoiceListener) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/message", msg.getGroupID()), "sendSound", null),
                new Object[] {
                        NAME_LOCAL_ID, msg.getLocalMsgID(),
                        NAME_DURATION, String.valueOf(GroupChatMsg.VoiceMsg.getDuration(msg.getMsg())),
                } );
        mMsg = msg;
        // The listener is assigned only after super(), into the field inherited from the base
        // request.
        mListener = uploadGroupChatVoiceListener;
        
        File file = GroupChatMsg.VoiceMsg.getFile(msg);
        // When the file does not exist, mFile stays null. getTargetFile then returns null, and
        // getTargetFileName calls mFile.getName(), which needs a non-null mFile.
        if(file.exists()) {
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
    protected GroupChatMsg handleResponse(String noteContent) throws JSONException {
        JSONObject object = new JSONObject(noteContent);
        mMsg.setMsgID(object.getLong(NAME_ID));
        String fileId = object.getString(NAME_FILE_ID);
        String msg = mMsg.getMsg();
        // The message text carries the voice metadata. updateFileId returns a new string
        // containing the server file id, and setMsg must store it or the change is lost.
        msg = GroupChatMsg.VoiceMsg.updateFileId(msg, fileId);
        mMsg.setMsg(msg);
        mMsg.setMsgTime(object.getLong(NAME_TIME));
        return mMsg;
    }

}
