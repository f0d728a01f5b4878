/*
 * Uploads an image in a one-to-one chat as a multipart POST to the "p2p" "sendImage" method. The
 * form fields are the recipient's user ID as "other" and the local message ID, and the image file
 * is attached under "content". The constructor finds the file through P2PChatMsg.ImageMsg and
 * keeps it only if it exists. On success, handleResponse copies the server id, the returned file
 * id and the server time onto the original message and returns it.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.P2PChatMsg;
import com.youdao.note.task.network.base.MultipartPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.File;

import org.apache.http.entity.mime.MultipartUploadListener;
import org.json.JSONException;
import org.json.JSONObject;

public class SendP2PChatImageMessageTask extends MultipartPostHttpRequest<P2PChatMsg> {
    
    private static final String NAME_LOCAL_ID = "localId";
    private static final String NAME_OTHER = "other";
    private static final String NAME_ID = "id";
    private static final String NAME_TIME = "time";
    private static final String NAME_FILE_ID = "fileId";
    
    private P2PChatMsg mMsg;
    private File mFile;
    
    public SendP2PChatImageMessageTask(P2PChatMsg msg, MultipartUploadListener uploadP2PChatImageListener) {
        super(NetworkUtils.getYNoteAPI("p2p", "sendImage", null),
                new Object[] {
                        NAME_OTHER, msg.getTargetUser().getUserID(),
                        NAME_LOCAL_ID, msg.getLocalMsgID(),
                } );
        mMsg = msg;
        // The listener goes into the inherited field after super() has run.
        mListener = uploadP2PChatImageListener;
        
        File file = P2PChatMsg.ImageMsg.getFile(msg);
        // When the image file is missing, mFile stays null. getTargetFile then returns null, and
        // getTargetFileName requires a non-null mFile.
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
    protected P2PChatMsg handleResponse(String noteContent) throws JSONException {
        JSONObject object = new JSONObject(noteContent);
        mMsg.setMsgID(object.getLong(NAME_ID));
        String fileId = object.getString(NAME_FILE_ID);
        String msg = mMsg.getMsg();
        // The image metadata lives in the message text. updateFileId returns a new string with the
        // server file id, and setMsg stores it back on the message.
        msg = P2PChatMsg.ImageMsg.updateFileId(msg, fileId);
        mMsg.setMsg(msg);
        mMsg.setMsgTime(object.getLong(NAME_TIME));
        return mMsg;
    }

}
