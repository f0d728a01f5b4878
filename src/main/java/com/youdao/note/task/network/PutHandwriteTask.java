/*
 * Uploads a handwriting package as a zip file part to the handwrite gen endpoint and stores the
 * returned paths on the resource meta. The constructor captures the meta, the file (when it
 * exists) and the current user id. The base multipart request uses the getters to send the file
 * and passes the reply to handleResponse. handleResponse saves the meta through the DataSource,
 * and when "packetPath" yielded a version it copies that version to the root notebook, provided
 * the same user is still signed in.
 */
package com.youdao.note.task.network;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.network.base.MultipartPostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;
import com.youdao.note.utils.note.ResourceUtils;

import java.io.File;

import org.apache.http.entity.mime.MultipartUploadListener;
import org.json.JSONException;
import org.json.JSONObject;

public class PutHandwriteTask extends MultipartPostHttpRequest<BaseResourceMeta> {

    private BaseResourceMeta mMeta;
    private File mFile;
    private String mFileName;
    private String requestFromUserId = null;

    public PutHandwriteTask(BaseResourceMeta meta, String path, MultipartUploadListener listener) {
        // "ct" is sent as the fixed string "0", not as a timestamp.
        super(NetworkUtils.getYNoteMAPI("handwrite", "gen", null), new Object[]{"bpid", meta.getResourceId(), "pid", meta.getPackageId(), "ct", "0"});
        // The part name is derived from the package id; package id "p1" gives "p1.zip".
        mFileName = meta.getPackageId() + ".zip";
        mListener = listener;
        mMeta = meta;
        File file = new File(path);
        // When nothing exists at path, mFile stays null and getTargetFile returns null to the base
        // class.
        if (file.exists())
            mFile = file;
        requestFromUserId = YNoteApplication.getInstance().getUserId_2();
    }

    @Override
    protected File getTargetFile() {
        return mFile;
    }

    @Override
    protected String getTargetFileName() {
        return mFileName;
    }

    @Override
    protected String getTargetFileParamName() {
        return "f";
    }

    @Override
    public BaseResourceMeta handleResponse(String json) throws JSONException {
        JSONObject jo = new JSONObject(json);
        int newRootVersion = -1;
        try {
            // Two versions are read separately. The version in "packetPath" only feeds the root
            // notebook update, while the version in "src" becomes the meta's own version.
            if (jo.has("packetPath")) {
                String s = jo.getString("packetPath");
                mMeta.setUrl(s);
                newRootVersion = ResourceUtils.extractVersion(s, true);
            }
            if (jo.has("src")) {
                String src = jo.getString("src");
                mMeta.setSrc(src);
                mMeta.setVersion(ResourceUtils.extractVersion(src, true));
            }
            // Dirty is cleared only if both optional fields parsed without a JSONException.
            // Otherwise the error is logged, and the meta is still marked downloaded and saved.
            mMeta.setDirty(false);
        } catch (JSONException e) {
            L.e(this, "Server return data error", e);
        }
        mMeta.setDownloaded(true);
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        ds.insertOrUpdateResourceMeta(mMeta);
        if (newRootVersion != -1) {
            updateRootVersionAfterPush(ds, newRootVersion);
        }
        return mMeta;
    }

    private void updateRootVersionAfterPush(DataSource ds, int newVersion) {
        // Make sure not be influenced by User change
        if (this.requestFromUserId.equals(YNoteApplication.getInstance().getUserId_2())) {
            // The root notebook read and update share one transaction, and finally guarantees
            // endTransaction runs even when the update throws.
            ds.beginTransaction();
            try {
                NoteBook root = ds.getRootMeta();
                if (root != null) {
                    root.setVersion(newVersion);
                    ds.updateRootNoteBookMeta(root);
                }
                ds.setTransactionSuccessful();
            } finally {
                ds.endTransaction();
            }
        }
    }
}
