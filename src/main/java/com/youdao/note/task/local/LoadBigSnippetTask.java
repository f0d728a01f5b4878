/*
 * Produces a large snippet bitmap for an image resource. It prefers the saved snippet file, then
 * the resource's own file, and otherwise downloads the snippet synchronously when the network is
 * up. The bitmap is decoded at the L size, or at the X size for a saved X snippet. Any exception
 * yields the default bitmap, and syncExecute runs all of this on the calling thread.
 */
package com.youdao.note.task.local;

import android.graphics.Bitmap;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.AsyncTaskWithExecuteResult;
import com.youdao.note.task.network.GetBigSnippetTask;
import com.youdao.note.ui.BigSnippet;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

public class LoadBigSnippetTask extends AsyncTaskWithExecuteResult<Void, Long, Bitmap>
    implements Consts.DATA_TYPE {

    private AbstractImageResourceMeta mMeta = null;

    public LoadBigSnippetTask(AbstractImageResourceMeta meta) {
        mMeta = meta;
    }

    @Override
    protected Bitmap innerRun(Void... params) throws Exception {
        // prepare data
        BigSnippet bigSnippet = new BigSnippet(mMeta);
        YNoteApplication mYNote = YNoteApplication.getInstance();
        DataSource mDataSource = mYNote.getDataSource();
        String uri = null;
        
        // target size of the bitmap
        int width = BigSnippet.SIZE_L_WIDTH;
        int height = BigSnippet.SIZE_L_HEIGHT;
        
        if (bigSnippet.exist()) { // 1 whether exists
        	uri = bigSnippet.getAbslutePath();
            // A saved snippet stored at the X size switches the decode target to the X dimensions.
            if (bigSnippet.isSizeX()) { // the saved bigSnippet is of the X size
                width = BigSnippet.SIZE_X_WIDTH;
                height = BigSnippet.SIZE_X_HEIGHT;
            }
        }else if (mDataSource.existResource(mMeta)) {
        	// The original resource file is used at the L size when no snippet is saved.
        	uri = mDataSource.getResourcePath(mMeta);
        }

        // Download only when there is no local picture
        Bitmap result = null;
        try {
            // Also rechecks existence, so a known path whose file is missing still triggers the
            // download into the snippet path.
            if (uri == null || !FileUtils.exist(uri)) { // 2 download if not exist and network is normal
                if (mYNote.isNetworkAvailable()) {
                    GetBigSnippetTask retriever = new GetBigSnippetTask(bigSnippet, width, height);
                    retriever.syncExecute();
                    uri = bigSnippet.getAbslutePath();
                }
            }

            // 3. gain bitmap from uri
            result = ImageUtils.getBitmapFromUri(uri, width, height, true);
        } catch (Exception e) {
            result = ImageUtils.getDefaultBitmap();
        }
        return result;
    }

    /**
     * Failures are already replaced by the default bitmap in innerRun, so nothing is done here.
     */
    @Override
    protected void onFailed(Exception e) {

    }

    @Override
    protected void onSucceed(Bitmap result) {
    }

    @Override
    protected Bitmap syncExecute() {
        // Calls doInBackground and onPostExecute directly on the caller's thread, so a download
        // blocks that thread.
        Bitmap ret = doInBackground();
        onPostExecute(ret);
        return ret;
    }
}
