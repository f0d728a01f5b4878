/*
 * Loads the bitmap for an image chat message, first downloading it when its local file is missing
 * and the network is up. The download task is chosen by the message's concrete type. The decode
 * size is computed from the file and the caller's default width and height. If any step throws, a
 * default bitmap is substituted. syncExecute runs the work inline on the caller's thread.
 */
package com.youdao.note.task.local;

import android.graphics.Bitmap;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.data.group.IChatMsg;
import com.youdao.note.data.group.P2PChatMsg;
import com.youdao.note.task.AsyncTaskWithExecuteResult;
import com.youdao.note.task.network.GetImageGroupMessageTask;
import com.youdao.note.task.network.GetImageP2PMessageTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

/**
 * 获取图片消息
 */
public class LoadImageMsgTask extends AsyncTaskWithExecuteResult<IChatMsg, Long, Bitmap>
        implements Consts.DATA_TYPE{
    private IChatMsg mMsg;
    /**
     * These default dimensions go both to the size computation and to the network tasks that fetch
     * the image.
     */
    private int mDefaultWidth;
    private int mDefaultHeight;

    public LoadImageMsgTask(IChatMsg msg, int defaultWidth, int defaultHeight) {
        mMsg = msg;
        mDefaultWidth = defaultWidth;
        mDefaultHeight = defaultHeight;
    }

    @Override
    protected Bitmap innerRun(IChatMsg... params) throws Exception {
        Bitmap result;
        YNoteApplication application = YNoteApplication.getInstance();
        String filePath = mMsg.getImageMsgPath();

        try {
            // The download call is synchronous and returns before sizing starts. When the network
            // is down the download is skipped, and decoding a missing file ends in the catch.
            if (!FileUtils.exist(filePath) && application.isNetworkAvailable()) {
                downloadImageMsg();
            }
            ImageUtils.Size imageSize = ImageUtils.computeSizeForGroupChatMsgImage(filePath,
                    mDefaultWidth, mDefaultHeight);
            result = ImageUtils.getBitmapFromUri(filePath, imageSize.width, imageSize.height, true);
        } catch (Exception e) {
            result = ImageUtils.getDefaultBitmap();
        }
        return result;
    }

    private void downloadImageMsg() {
        // Only group and P2P messages are downloaded. For any other type, the decode works on
        // whatever is already at the path.
        if (mMsg instanceof GroupChatMsg) {
            GroupChatMsg groupChatMsg = (GroupChatMsg) mMsg;
            GetImageGroupMessageTask task = new GetImageGroupMessageTask(groupChatMsg,
                    mDefaultWidth, mDefaultHeight);
            task.syncExecute();
        } else if (mMsg instanceof P2PChatMsg) {
            P2PChatMsg p2pChatMsg = (P2PChatMsg) mMsg;
            // The peer's ID is passed. When this is the local user's own message, that is the
            // target user's ID; otherwise it is the sender's ID.
            GetImageP2PMessageTask task = new GetImageP2PMessageTask(p2pChatMsg,
                    p2pChatMsg.isMyMsg() ? p2pChatMsg.getTargetUser().getUserID() : p2pChatMsg.getUser().getUserID(),
                    mDefaultWidth, mDefaultHeight);
            task.syncExecute();
        }
    }

    @Override
    protected void onSucceed(Bitmap result) {

    }

    @Override
    protected void onFailed(Exception e) {

    }

    @Override
    protected Bitmap syncExecute() {
        Bitmap result = doInBackground();
        onPostExecute(result);
        return result;
    }


}
