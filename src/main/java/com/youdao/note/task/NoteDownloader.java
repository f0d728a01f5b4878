/*
 * Runs a batch of note downloads as one background task. It walks a list of wrapped note metadata
 * and, for each item, picks a path by its keyfrom. The cache path pulls the note body and then
 * image thumbnails. The offline path pulls the note body, every eligible resource and the note's
 * snippet. For each item it asks DownloadNoteControllerFactory for the matching controller and, if
 * that controller is a DownloadNoteListener, notifies it before and after the item. Network work
 * runs through synchronously executed tasks whose onFailed routes errors to onFailedException, and
 * cancellation is checked between items.
 */
package com.youdao.note.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.Snippet;
import com.youdao.note.data.Thumbnail;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.task.network.CacheNoteTask;
import com.youdao.note.task.network.GetGroupNoteResourceTask;
import com.youdao.note.task.network.GetNoteTask;
import com.youdao.note.task.network.GetResourceTask;
import com.youdao.note.task.network.GetSnippetTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.L;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

public class NoteDownloader extends AsyncTaskWithExecuteResult<Void,Long,Boolean> implements Consts.DATA_TYPE{
    /**
     * Name of a private SharedPreferences file that maps a note id to true. An id is recorded when
     * its full download hit a database constraint error or, for ids starting with WEB or WCP, ran
     * out of memory.
     */
    private static String IGNORE_DOWNLOAD_NOTEID_LIST = "ignoreDownloadNoteList";
    /**
     * Note id prefixes checked after an OutOfMemoryError in downloadFullNoteIfNecessary to decide
     * whether the id is recorded in the ignore preferences.
     */
    private static String WEB = "web";
    private static String WCP = "wcp";

    /**
     * Values of NoteWrapper.keyfrom. They select both the download path in innerRun and the
     * controller returned by DownloadNoteControllerFactory.
     */
    public interface KEYFROM {
        int KEYFROM_OFFLINE = 0;
        int KEYFROM_HEADLINE_CACHE = 1;
    }
    
    /**
     * One queued download. A keyfrom matching neither KEYFROM value downloads nothing, yet its
     * listener still gets onFinishOneNote with success true.
     */
    public static final class NoteWrapper {
        int keyfrom;
        NoteMeta noteMeta;
    }
    
    private SharedPreferences mIgnoreNoteIdPref = null;

    private YNoteApplication mYNote = null;
    private DataSource mDataSource = null;
    private List<NoteWrapper> mDownloadList;
    
    /**
     * Set by cancelTask before cancel(). When innerRun notices cancellation it returns false only
     * if this is true.
     */
    private boolean mIsUserForceCancel = false;
    
    /**
     * Controller callbacks. innerRun calls onPreDownloadNote and onFinishOneNote for each item;
     * this task's onCancelled calls onCancelled.
     */
    public interface DownloadNoteListener {
        void onPreDownloadNote(NoteWrapper note);
        void onFinishOneNote(NoteWrapper note, boolean success);
        void onCancelled(boolean isCancelled);
    }
    
    /**
     * The list is stored as given, and the shared data source and preferences come from the
     * application singleton.
     */
    public NoteDownloader(List<NoteWrapper> downloadList){
        mYNote = YNoteApplication.getInstance();
        mDataSource = mYNote.getDataSource();
        mIgnoreNoteIdPref = mYNote.getSharedPreferences(IGNORE_DOWNLOAD_NOTEID_LIST, Context.MODE_PRIVATE);
        mDownloadList = downloadList;
    }

    @Override
    protected Boolean innerRun(Void... params) throws Exception {
        // A null or empty list counts as success, with no listener callbacks.
        if (mDownloadList == null || mDownloadList.size() == 0) {
            return true;
        }
        boolean result = true;
        // The size is read once, so items appended after the run starts are not downloaded.
        int count = mDownloadList.size();
        for (int i = 0; i < count; ++i) {
            // Cancellation is only seen between items, so a note already in progress always
            // finishes. Example: cancelTask(true, false) makes this return true, while
            // cancelTask(true, true) makes it return false.
            if (isCancelled()) {
                return !mIsUserForceCancel;
            }
            NoteWrapper wrapper = mDownloadList.get(i);
            // A null controller, or one that is not a DownloadNoteListener, still gets its item
            // downloaded, just without callbacks.
            BaseDownloadNoteController controller = DownloadNoteControllerFactory.getController(wrapper.keyfrom);
            if (controller != null && controller instanceof DownloadNoteListener) {
                ((DownloadNoteListener) controller).onPreDownloadNote(wrapper);
            }
            
            // Reset for each item, so an unrecognised keyfrom reports success.
            result = true;
            if (wrapper.keyfrom == KEYFROM.KEYFROM_HEADLINE_CACHE) {
                result = CacheNote(wrapper.noteMeta);
            } else if (wrapper.keyfrom == KEYFROM.KEYFROM_OFFLINE) {
                result = downloadFullNoteIfNecessary(wrapper.noteMeta);
            }
            
            if (controller != null && controller instanceof DownloadNoteListener) {
                ((DownloadNoteListener) controller).onFinishOneNote(wrapper, result);
            }
        }
        // The overall result is true even when items fail; per-item failures reach callers only
        // through onFinishOneNote.
        return true;
    }

    @Override
    protected void onFailed(Exception e) {
        L.d(this, "NoteDownloader onFailed() call.");
    }

    @Override
    protected void onSucceed(Boolean result) {
        L.d(this, "NoteDownloader onSucceed() call.");
    }
    
    @Override
    protected void onCancelled(Boolean result) {
        super.onCancelled(result);
        
        // Both controllers are told about the cancel, whichever keyfrom values the list held.
        BaseDownloadNoteController controller = DownloadNoteControllerFactory.getController(KEYFROM.KEYFROM_HEADLINE_CACHE);
        if (controller != null && controller instanceof DownloadNoteListener) {
            ((DownloadNoteListener) controller).onCancelled(result);
        }
        
        controller = DownloadNoteControllerFactory.getController(KEYFROM.KEYFROM_OFFLINE);
        if (controller != null && controller instanceof DownloadNoteListener) {
            ((DownloadNoteListener) controller).onCancelled(result);
        }
    }
    
    /**
     * 同步执行下载
     */
    @Override
    protected Boolean syncExecute() {
        // Runs the background step and then the post-execute step on the calling thread, so all
        // downloads are done before this returns.
        Boolean ret = doInBackground();
        onPostExecute(ret);
        return ret;
    }
    
    protected boolean cancelTask(boolean interrupt, boolean isUserForceCancel) {
        this.mIsUserForceCancel = isUserForceCancel;
        // mIsUserForceCancel is set first so innerRun sees it at its next isCancelled check.
        // Already finished tasks count as cancelled, because cancel() returns false for them.
        return cancel(interrupt) || getStatus() == AsyncTask.Status.FINISHED;
    }
    
    private void onFailedException(Exception e) {
        try {
            if (e == null) {
                return;
            }
            // Any exception that is not a ServerException is treated as error code 0.
            int errorCode = e instanceof ServerException ? ((ServerException) e).getErrorCode() : 0;
            // These four server codes (missing resource and three offline sync limits) are
            // expected outcomes and are not logged.
            if (errorCode == ServerException.ERROR_CODE.RESOURCE_NOT_EXIST || errorCode == ServerException.ERROR_CODE.OFFLINE_SYNC_NOTE_SIZE_LIMIT
                    || errorCode == ServerException.ERROR_CODE.OFFLINE_SYNC_RES_LIMIT || errorCode == ServerException.ERROR_CODE.OFFLINE_SYNC_INTERVAL_LIMIT) {
                return;
            }
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            Throwable cause = e.getCause();
            // printStackTrace already prints the "Caused by" chain, so each cause appears again in
            // the log here.
            while (cause != null) {
                cause.printStackTrace(printWriter);
                cause = cause.getCause();
            }
            printWriter.close();
            String errorLogString = writer.toString();
            
            mYNote.getLogRecorder().opLogPrint(errorLogString);
        } catch (Exception ex) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns false for null metadata, a cancelled task or a version not above zero, since there
     * is then no server copy to pull.
     */
    private boolean CacheNote(NoteMeta noteMeta) {
        boolean success = true;
        if (noteMeta == null) {
            return false;
        }
        if (isCancelled()) {
            return false;
        }
        if (noteMeta.getVersion() <= 0) {
            return false;
        }
        try {
            Note cachedNote = mDataSource.getNote(noteMeta);
            boolean needToPull = false;
            if (null == cachedNote) {
                needToPull = true;
            } else if (!cachedNote.isDirty()) {
                int version = mDataSource.getNoteContentVersion(noteMeta.getNoteId());
                if (noteMeta.getVersion() > version) {
                    needToPull = true;
                }
            }
            
            if (needToPull) {
                // Thumbnails are skipped when the body pull fails. Otherwise the image resource
                // metas are read from the data source after the pull.
                success &= pullCacheNote(noteMeta);
                if (!success) {
                    return success;
                }
                
                // 下载资源图片
                List<BaseResourceMeta> resources = mDataSource.getResourceMetasByNoteIdAndType(noteMeta.getNoteId(), ResourceConsts.TYPE_IMAGE);
                for (BaseResourceMeta res : resources) {
                    int version = res.getVersion();
                    // A resource is skipped when its version is zero or below, unless it is
                    // exactly -1 and not dirty. Examples: version 2 is pulled, 0 is skipped, -1
                    // clean is pulled, -1 dirty is skipped.
                    if (version <= 0 && (version != -1 || res.isDirty())) {
                        continue;
                    }
                    // If the full resource is already stored, its thumbnail is not fetched.
                    if (mDataSource.existResource(res)) {
                        continue;
                    }
                    // One failed thumbnail makes the note fail, but the loop still tries the
                    // remaining images.
                    success &= pullThumbnail(res); // pull image resource
                }    
            }
        } catch (Exception e) {
            onFailedException(e);
            success = false;
        }
        return success;
    }
    
    /**
     * Runs CacheNoteTask on the calling thread. Returns false for null metadata, a non-positive
     * version or any exception.
     */
    private boolean pullCacheNote(NoteMeta noteMeta) {
        boolean succeeded = false;
        try {
            if (noteMeta != null && noteMeta.getVersion() > 0) {
                CacheNoteTask task = new CacheNoteTask(noteMeta) {
                    @Override
                    protected void onFailed(Exception e) {
                        onFailedException(e);
                    }
                };
                task.syncExecute();
                succeeded = task.isSucceed();
            }
        } catch (Exception e) {
            onFailedException(e);
        }
        return succeeded;
    }
    
    /**
     * Takes a resource meta and fetches its thumbnail into the data source's thumbnail path. It
     * returns true at once if that thumbnail file already exists.
     */
    private boolean pullThumbnail(BaseResourceMeta rm){
        boolean succeeded = false;
        if(rm == null){
            succeeded = false;
        } else {
            try{
                // The cast throws for metas that are not image metas; the catch below turns that
                // into false.
                Thumbnail thumbnail = new Thumbnail((AbstractImageResourceMeta)rm);
                if(mDataSource.existThumbnail(thumbnail.getRelativePath())){
                    succeeded = true;
                } else {
                    // Clamps the default width into [sMinThumnailWidth, sMaxThumnailWidth]. A
                    // default below the minimum gives the minimum, and one above the maximum gives
                    // the maximum.
                    int width = Math.max(Thumbnail.sDefaultWidth, Thumbnail.sMinThumnailWidth);
                    width = Math.min(Thumbnail.sMaxThumnailWidth, width);
                    // Uses the group resource request with the meta's group id and height 0.
                    GetGroupNoteResourceTask task = new GetGroupNoteResourceTask(
                            rm.getGroupId(), 
                            thumbnail.getImageMeta(), 
                            mDataSource.getThumbnailPath(rm),
                            width, 0){
                                @Override
                                protected void onFailed(Exception e) {
                                    onFailedException(e);
                                }
                    };
                    task.syncExecute();
                    succeeded = task.isSucceed();
                }
            } catch (Exception e){
                onFailedException(e);
            }
        }
        return succeeded;
    }

    /**
     * Uses the same staleness test as CacheNote, but does not check cancellation or version first.
     */
    private boolean downloadFullNoteIfNecessary(NoteMeta noteMeta) {
        boolean success = true;
        try {
            Note cachedNote = mDataSource.getNote(noteMeta);
            boolean needToPull = false;
            if (null == cachedNote) {
                needToPull = true;
            } else if (!cachedNote.isDirty()) {
                int version = mDataSource.getNoteContentVersion(noteMeta.getNoteId());
                if (noteMeta.getVersion() > version) {
                    needToPull = true;
                }
            }
            
            if (needToPull) {
                // pullNote returns false without a network connection or for a non-positive
                // version, so no resources are fetched then.
                success &= pullNote(noteMeta, false);
                if (success) {
                    // 下载资源
                    List<BaseResourceMeta> resources = mDataSource.getResourceMetasByNoteId(noteMeta.getNoteId());
                    for (BaseResourceMeta res : resources) {
                        int version = res.getVersion();
                        // To-do resources are never downloaded here.
                        if (res.getType() == ResourceConsts.TYPE_TODO) {
                            continue;
                        }
                        if (version <= 0 && (version != -1 || res.isDirty())) {
                            continue;
                        }
                        if (mDataSource.existResource(res)) {
                            continue;
                        }
                        // Each resource is tried even after an earlier one fails; pullResource
                        // repeats the version filter.
                        success &= pullResource(res, false);
                    }
                }
                // The snippet is fetched whenever a pull was needed, even if the body failed, and
                // its outcome does not change the result.
                Snippet mSnippet = mDataSource.getSnippet(noteMeta);
                if(mSnippet!=null&&!mSnippet.exist())
                    GetSnippet(mSnippet);
            }     
        } catch (SQLiteConstraintException e) {
            if (!mIgnoreNoteIdPref.getBoolean(noteMeta.getNoteId(), false)) {
                mIgnoreNoteIdPref.edit().putBoolean(noteMeta.getNoteId(), true).commit();
            }
        } catch (Exception e) {
            onFailedException(e);
            success = false;
        } catch (OutOfMemoryError e) {
            // Requests garbage collection, records only ids starting with WEB or WCP, and reports
            // failure.
            System.gc();
            if (!mIgnoreNoteIdPref.getBoolean(noteMeta.getNoteId(), false)) {
                String noteIdString = noteMeta.getNoteId();
                if (noteIdString.startsWith(WEB)
                        || noteIdString.startsWith(WCP)) {
                    mIgnoreNoteIdPref.edit().putBoolean(noteMeta.getNoteId(), true).commit();
                }
            }
            success = false;
        } catch (Error e) {
            success = false;
        }
        return success;
    }
    
    private void GetSnippet(Snippet mSnippet){
        GetSnippetTask mTask= new GetSnippetTask(mSnippet);
        mTask.syncExecute();
    }

    /**
     * 下载笔记正文
     */
    public boolean pullNote(final NoteMeta noteMeta, boolean async) {
        boolean succeeded = false;
        try {
            // Needs a positive version and an available network; otherwise it returns false
            // without a request.
            if ( noteMeta.getVersion() > 0 && mYNote.isNetworkAvailable()) {
                GetNoteTask getFileTask = new GetNoteTask(noteMeta) {
                    @Override
                    protected void onFailed(Exception e) {
                        onFailedException(e);
                    }
                };
                getFileTask.syncExecute();
                succeeded = getFileTask.isSucceed();
            }
        } catch (Exception e) {
            onFailedException(e);
        }
        return succeeded;
    }
    
    /**
     * 下载资源正文
     */
    public boolean pullResource(final BaseResourceMeta meta, boolean async) {
        try {
            int version = meta.getVersion();
            // Same filter as the resource loops: only positive versions, or -1 on a clean meta,
            // are fetched.
            if (version <= 0 && (version != -1 || meta.isDirty())) {
                return false;
            }
            // Without a network connection it falls through and returns false.
            if (mYNote.isNetworkAvailable()) {
                GetResourceTask task = new GetResourceTask(mDataSource.getResourcePath(meta),
						meta, 0, 0) {
                    @Override
                    protected void onFailed(Exception e) {
                        onFailedException(e);
                    }
                };
                task.syncExecute();
                return task.isSucceed();
            }
        } catch (Exception e) {
            onFailedException(e);
        }
        return false;
    }
}
