/*
 * Downloads an image for a file into savedPath, choosing the endpoint from the file's metadata.
 * The request object is built in a static helper before super runs, then handed with savedPath to
 * the base download task.
 */
package com.youdao.note.task.network.ydoc;

import android.text.TextUtils;

import com.youdao.note.data.NoteMeta;
import com.youdao.note.task.network.NetRequestObject;
import com.youdao.note.task.network.base.DownloadFilePostTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.network.NetworkUtils;

public class DownloadYDocImageFileThumbnailTask extends DownloadFilePostTask  implements Consts {
    private static final String NAME_VERSION = "version";
    private static final String NAME_WIDTH = "width";
    private static final String NAME_HEIGHT = "height";
    private static final String NAME_SHARED_ENTRY_ID = "entryId";

    public DownloadYDocImageFileThumbnailTask(NoteMeta fileMeta, int width, int height, String savedPath){
        super(createRequestObject(fileMeta, width, height), savedPath);
    }

    /**
     * A null or empty owner id selects the personal file endpoint, which receives the requested
     * width, height and version. Any non-empty owner id selects the shared download endpoint,
     * which receives only the entry id and version, so width and height are not sent there.
     */
    private static NetRequestObject createRequestObject(NoteMeta fileMeta, int width, int height) {
        NetRequestObject requestObj = new NetRequestObject();
        if(TextUtils.isEmpty(fileMeta.getOwnerId())){
            requestObj.url = NetworkUtils.getYNoteAPI("personal/file/" + fileMeta.getNoteId(), "getImage", null);
            requestObj.requestArgs =  new Object[] {NAME_WIDTH, width, NAME_HEIGHT, height, NAME_VERSION, fileMeta.getVersion()};
        } else {
            // 从共享笔记本中下载图片
            requestObj.url = NetworkUtils.getYNoteAPI("personal/myshare", "download", null);
            requestObj.requestArgs =  new Object[] {NAME_SHARED_ENTRY_ID, fileMeta.getNoteId(),
                    NAME_VERSION, fileMeta.getVersion()};
        }
        return requestObj;
    }
}
