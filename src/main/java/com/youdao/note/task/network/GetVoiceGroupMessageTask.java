/*
 * Downloads the sound of a group voice message to a file path derived from the message, requesting
 * it by the file id parsed from the message body. It then touches the cache entry keyed by message
 * content, message id and group, recording the saved file's size.
 */
package com.youdao.note.task.network;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.task.network.base.DownloadFilePostTask;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.File;

public class GetVoiceGroupMessageTask extends DownloadFilePostTask {

    private static final String NAME_FILE_ID = "fileId";
    
    private GroupChatMsg mMsg;
    
    public GetVoiceGroupMessageTask(GroupChatMsg msg) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/message/%s", msg.getGroupID(), msg.getMsgID()), "getSound", null), 
                new Object[]{
                    NAME_FILE_ID, GroupChatMsg.VoiceMsg.getFileId(msg.getMsg())
                }, GroupChatMsg.VoiceMsg.getFile(msg).getAbsolutePath());
        mMsg = msg;
    }
    
    @Override
    protected void updateAfterDownloadSuccessfullIfNeed(File file) {
        // The parent's handling runs first, so the file is in place before it is registered.
        super.updateAfterDownloadSuccessfullIfNeed(file);
        // 6 is the cache type of file messages
        YNoteApplication.getInstance().getDataSource().getCacheManager().touchCacheItem(GroupChatMsg.CachedFileMsg.getFileIdWithMsgId(mMsg.getMsg(), mMsg.getMsgID(), mMsg.getGroupID()), 
                6, file.length());
    }
}
