/*
 * Downloads a note resource to a local path and, once the file is saved, marks its metadata as
 * downloaded and writes it back to the data source, unless the caller opted out. Callers either
 * pass a full URL and argument list, or pass a width and height so the request is built from the
 * meta. Resources with no owner id go to the personal resource endpoint, and others go to the
 * shared download endpoint keyed by note id and resource id.
 */
package com.youdao.note.task.network;

import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.IResourceMeta;
import com.youdao.note.task.network.base.DownloadFilePostTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.File;

public class GetResourceTask extends DownloadFilePostTask implements Consts {
    
    protected IResourceMeta mMeta;
    
    /**
     * Set through ignoreUpdateMeta before the download finishes; when true, the stored meta record
     * is left untouched.
     */
    protected boolean mIgnoreMetaUpdate = false;
    private static final String NAME_SHARED_RES_ID = "resId";
    private static final String NAME_SHARED_ENTRY_ID = "entryId";
    private static final String VERSION = "version";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    
    
    public GetResourceTask(IResourceMeta meta, String requestUrl, Object[] extraArgs, String savedPath) {
        super(requestUrl, extraArgs, savedPath);
        mMeta = meta;
    }
    
    public GetResourceTask(String path, IResourceMeta meta, int w, int h) {
        super(createRequestObject(meta, w, h), path);
        mMeta = meta;
    }

    private static NetRequestObject createRequestObject(IResourceMeta meta , int w, int h) {
        NetRequestObject requestObj = new NetRequestObject();
        int version = meta.getVersion();
        // TextUtils.isEmpty treats null and "" alike, so either one picks the personal path.
        if (TextUtils.isEmpty(meta.getOwnerId())) {
            // own resource
            requestObj.url = NetworkUtils.getYNoteAPI(String.format("personal/resource/%s", meta.getResourceId()), "getResource", null);
            requestObj.requestArgs = new Object[]{"v", version, WIDTH, w, HEIGHT, h};
        } else {
            requestObj.url = NetworkUtils.getYNoteAPI("personal/myshare", "download", null);
            // Both branches send the same version, width and height; the shared branch also names
            // the note and the resource.
            requestObj.requestArgs = new Object[]{NAME_SHARED_ENTRY_ID, meta.getNoteId(), NAME_SHARED_RES_ID, meta.getResourceId(), VERSION, version, WIDTH, w, HEIGHT, h};
        }
        return requestObj;
    }
    
    public void ignoreUpdateMeta() {
        this.mIgnoreMetaUpdate = true;
    }
    
    @Override
    protected void updateAfterDownloadSuccessfullIfNeed(File file) {
        // The parent's post-download handling runs first, then the meta update.
        super.updateAfterDownloadSuccessfullIfNeed(file);
        if (!mIgnoreMetaUpdate) {
            ((BaseResourceMeta)mMeta).setDownloaded(true);
            YNoteApplication.getInstance().getDataSource().insertOrUpdateResourceMeta(((BaseResourceMeta)mMeta));
        }
    }

}
