/*
 * Runs one two-way sync of the signed-in user's notes, notebooks, tags and shared notes as a
 * background task, then starts caching notes for offline reading. doSync walks a step machine in
 * this order: it uploads pending recovery records, pulls the group access table and fetches the
 * remote user meta. It then syncs tags, pulls and pushes the user's own notes and notebooks, and
 * pulls and pushes shared notes. A version conflict sends it back to the remote-version step.
 * Pushes go through PushYDocTask, whose persist callbacks write server versions back into the
 * DataSource; server error codes become a retry, a local fix or a thrown exception. Progress is an
 * uploadedSize over totalSize budget that grows as work is discovered and is held at 99 until
 * finishPublish. After the run, onPostExecute reports the result and merges the offline and
 * headline cache lists into a NoteDownloader on a separate AsyncTask.
 */
package com.youdao.note.task;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.netease.cloud.nos.android.core.CallRet;
import com.youdao.corp.R;
import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.DataFactory;
import com.youdao.note.data.EmptyInstance;
import com.youdao.note.data.NosUploadMeta;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.ProgressData;
import com.youdao.note.data.RecoverData;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.SyncData;
import com.youdao.note.data.UserMeta;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.resource.AbstractResource;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.datasource.AppKeyToPackage;
import com.youdao.note.datasource.Configs;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.datasource.localcache.NoteCache;
import com.youdao.note.exceptions.IYoudaoIgnoredException;
import com.youdao.note.exceptions.NetworkNotAvaliableException;
import com.youdao.note.exceptions.ProcessNeedRestartException;
import com.youdao.note.exceptions.ResourceMissingException;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.exceptions.TaskCancelException;
import com.youdao.note.exceptions.UnloginException;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.permission.PullAccessOperationTableTask;
import com.youdao.note.task.network.GetAppKeyTask;
import com.youdao.note.task.network.GetPackageInfoTask;
import com.youdao.note.task.network.GetUserMetaTask;
import com.youdao.note.task.network.base.BaseHttpRequest;
import com.youdao.note.task.network.largeresource.NosUploadFileTask;
import com.youdao.note.task.network.recover.IRecoverTask;
import com.youdao.note.task.network.recover.RecoverFileTask;
import com.youdao.note.task.network.recover.RecoverNoteTask;
import com.youdao.note.task.network.recover.RecoverResourceTask;
import com.youdao.note.task.network.shared.PushMySharedTask;
import com.youdao.note.task.network.ydoc.GetYDocUploadRangeTask;
import com.youdao.note.task.network.ydoc.GetYDocUploadTransmitTask;
import com.youdao.note.task.network.ydoc.PushYDocTask;
import com.youdao.note.task.network.ydoc.YDocUploadDataTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.config.Consts.TASK_RESULT;
import com.youdao.note.utils.DataUpgradeUtils;
import com.youdao.note.utils.IdUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.audio.ASRUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.note.ResourceUtils;
import com.youdao.note.utils.note.YdocUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.http.entity.mime.MultipartUploadListener;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Boolean produced by innerRun is true only when every tracked push and the final pull check
 * succeeded. Failures that are thrown instead arrive through onFailed.
 */
public class Syncer extends AsyncTaskWithExecuteResult<Void, ProgressData, Boolean> implements Consts.DATA_TYPE {
    /**
     * Per-note retry budget in the push loops. retryTime starts at 5 and drops by one on each
     * RESULT_NEED_RETRY, and the loop moves on when it is already 0. A note that keeps asking for
     * a retry is therefore attempted at most six times in a row before it is skipped.
     */
    private static final int MAX_RETRY_TIME = 5;
    /**
     * Progress units charged for one request whose cost is not counted in bytes, such as a delete,
     * a move or a user-meta pull. totalSize and LARGE_BLOCK_HANDLE_SIZE are both derived from it.
     */
    private static int FIXED_REQUEST_SIZE = 1000;
    /**
     * The what value of the message posted to mHandler after each note push or move, so the UI
     * list is refreshed on the handler's thread.
     */
    private static final int MESSAGE_NOTE_UPLOADED = 1;
    /**
     * Filled with the entry id, its title and the exception message (or "unknown reason") by
     * checkRecoverTaskResult.
     */
    private static final String sRecoverFailMsgFormat = "#RecoverTask (ID %s, title: %s) failed of : %s";

    /**
     * Static, so isPreThreadOver reports across all Syncer instances. It is false from the moment
     * a doInBackground enters innerLock until that wrapped run returns.
     */
    private static boolean doInBackgroundOver = true;
    /**
     * Static lock that serializes doInBackground of every Syncer instance, so two syncs never run
     * their innerRun at the same time.
     */
    private static Object innerLock = new Object();

    /**
     * States of the doSync step machine. They run in ascending order, except that
     * STEP_CHECK_REMOTE_VERSION can jump back to STEP_RECOVER_DATA_TO_SERVER, and a
     * ProcessNeedRestartException in STEP_SYNC_NOTES jumps back to STEP_CHECK_REMOTE_VERSION.
     */
    private static final int STEP_RECOVER_DATA_TO_SERVER = 0;
    private static final int STEP_PULL_ACCESS_OPERATION_TABLE = 1;
    private static final int STEP_CHECK_REMOTE_VERSION = 2;
    private static final int STEP_SYNC_TAG = 3;
    private static final int STEP_SYNC_NOTES = 4;
    private static final int STEP_SYNC_SHARE_NOTES = 5;
    private static final int STEP_DONE = 6;

    private TaskManager mTaskManager = null;
    private DataSource mDataSource = null;
    private YNoteApplication mYNote = null;
    private LogRecorder mLogRecorder = null;
    /**
     * Text for the progress bar, loaded from resources in the constructor. getBarText returns it
     * when no offline download controller exists.
     */
    private String mSyncingString = "";
    /**
     * Generated once at the start of doSync and passed to every push in that run, so all requests
     * of one sync carry the same session id.
     */
    private String mSyncSessionId = null;
    /**
     * Set only when cacheNoteIfNeed starts a download. It is used by getTaskStatus and cancelTask,
     * and a leftover one is cancelled at the next doInBackground.
     */
    private NoteDownloader noteDownloader = null;

    private TaskFinishListener mTaskFinishListener = null;
    private BackgroundSyncListener mBackgroundSyncListener = null;
    private LogReporter mLogReporter;
    /**
     * Set when a push throws ResourceMissingException. onSucceed then reports
     * SYNC_NORMAL_PART_RESOURCE_MISSING instead of SYNC_NORMAL, and both onSucceed and onFailed
     * reset it.
     */
    private boolean hasResourcesMissing;
    /**
     * Captured when the object is created, not when it starts running; exposed through
     * getStartTime.
     */
    private long mStartTime = System.currentTimeMillis();

    /**
     * Denominator for getProgress. It starts at 10000 units (ten fixed requests) and only grows,
     * through calculatePushSize and extendTotalSize, so the percentage stays meaningful as more
     * work is found.
     */
    private int totalSize = FIXED_REQUEST_SIZE * 10;
    /**
     * Units granted to one pull or resource pass that reports progress as a fraction, 3000 with
     * the default request size. The ProgressListener callbacks scale finished/total into this many
     * units.
     */
    private int LARGE_BLOCK_HANDLE_SIZE = FIXED_REQUEST_SIZE * 3;

    /**
     * Running sum of units reported through innerPublishProgress. It is compared with totalSize in
     * getProgress and rescaled by extendTotalSize.
     */
    private int uploadedSize = 0;
    /**
     * One ProgressData reused for every update. innerRun sets its bar text once, and each publish
     * only changes its percentage.
     */
    private ProgressData progress = new ProgressData(0);
    /**
     * When true, UI results such as SYNC_START, SYNC_PROGRESS and error data are not sent.
     * innerRun may also abort early on network, Wi-Fi-only or cookie checks, and completion goes
     * to mBackgroundSyncListener.
     */
    private boolean bRunInBackGround;

    /**
     * Gate for the offline-notebook download in cacheNoteIfNeed. When false, the sync finishes
     * right after the run and only the headline cache is considered.
     */
    private boolean mPullOfflineNoteBooks = true;
    /**
     * When false, STEP_SYNC_SHARE_NOTES neither pulls nor pushes shared notes.
     */
    private boolean mSyncMyShareNotes = true;
    /**
     * When false, tag sync, own-note sync and the follow-up pullAgainAfterSyncProcess are all
     * skipped; doSync then returns the initial succeed value of true.
     */
    private boolean mSyncMyNotes = true;

    /**
     * Sort order used before pushing: deleted notes come first, then shorter notes before longer
     * ones. Example: a deleted note of length 500 and live notes of lengths 300 and 20 sort as 500
     * (deleted), 20, 300.
     */
    private static Comparator<NoteMeta> SYNC_COMP = new Comparator<NoteMeta>() {
        @Override
        public int compare(NoteMeta lhs, NoteMeta rhs) {
            if(lhs.isDeleted() && !rhs.isDeleted()){
                return -1;
            }
            if(!lhs.isDeleted() && rhs.isDeleted()){
                return 1;
            }
            // The difference is kept in a long and reduced to -1, 0 or 1, rather than being cast
            // to int, which could flip its sign for large lengths.
            long d = lhs.getLength() - rhs.getLength();
            if(d < 0) {
                return -1;
            }else if (d > 0) {
                return 1;
            }else{
                return 0;
            }
        }
    };

    /**
     * Pulls the application singleton, its log recorder and the log reporter once. The three sync
     * scopes keep their default of true.
     */
    public Syncer(TaskManager taskManager, DataSource dataSource, boolean runInBackground) {
        mTaskManager = taskManager;
        mDataSource = dataSource;
        bRunInBackGround = runInBackground;
        mYNote = YNoteApplication.getInstance();
        mSyncingString = mYNote.getResources().getString(R.string.syncing);
        mLogRecorder = mYNote.getLogRecorder();
        mLogReporter = LogReporter.getInstance();
        hasResourcesMissing = false;
    }

    /**
     * Same as the three-argument constructor, but chooses which parts run: the offline download,
     * the user's own notes, and shared notes.
     */
    public Syncer(TaskManager taskManager, DataSource dataSource, boolean runInBackground,
                  boolean pullOfflineNoteBooks, boolean syncMyNotes, boolean syncMyShareNotes) {
        this(taskManager, dataSource, runInBackground);
        mPullOfflineNoteBooks = pullOfflineNoteBooks;
        mSyncMyNotes = syncMyNotes;
        mSyncMyShareNotes = syncMyShareNotes;
    }

    /**
     * Login is required in every mode. The no-network, Wi-Fi-only and invalid-cookie checks only
     * throw for background runs, so a foreground run goes on to doSync regardless of network
     * state.
     */
    @Override
    protected Boolean innerRun(Void... params) throws Exception {

        if(!mYNote.isLogin()){
            throw new UnloginException();
        }

        if ((!mYNote.isNetworkAvailable() && bRunInBackGround)
                || (mYNote.syncOnlyUnderWifi()
                && !mYNote.isWifiAvailable() && bRunInBackGround)
                || (mYNote.isInvalidYNoteCookie() && bRunInBackGround)) {
            throw new NetworkNotAvaliableException("Network not avaliable", "sync");
        }

        progress.setBarText(mSyncingString);
        boolean result = doSync();
        return result;
    }

    /**
     * Exchanges every stored SDK key for package info in one GetAppKeyTask. With no keys it
     * returns true without any request. On failure it throws the task's exception, so the final
     * return is only reached on success.
     */
    private boolean updateAppKey() throws Exception {
        List<String> sdkkeys = mDataSource.getAllSDKKeys();
        String text = "#update app key : " + sdkkeys.size();
        mLogRecorder.opLogPrint(text);

        if (sdkkeys.isEmpty()) {
            return true;
        }

        GetAppKeyTask task = new GetAppKeyTask(sdkkeys);
        List<AppKeyToPackage.PackageInfo> infos = task.syncExecute();

        if (!task.isSucceed()) {
            L.e(this,"Get consumer key by sdk key failed", task.getException());
            throw task.getException();
        }
        // Persists the mapping to the database first and then refreshes the in-memory
        // AppKeyToPackage table from the same list.
        mDataSource.updateAppKey(infos);
        AppKeyToPackage.updatePackageInfo(infos);
        return task.isSucceed();
    }

    /**
     * Like updateAppKey, but looks up package info for stored app keys and only refreshes the
     * in-memory AppKeyToPackage table. An empty key list returns true without a request, and a
     * failed request throws.
     */
    private boolean updatePackageInfo() throws Exception {
        List<String> appkeys = mDataSource.getAllAppKeys();
        if (appkeys.isEmpty()) {
            return true;
        }

        GetPackageInfoTask task = new GetPackageInfoTask(appkeys);
        List<AppKeyToPackage.PackageInfo> infos = task.syncExecute();

        if (!task.isSucceed()) {
            L.e(this,"Get package information by consumer key failed", task.getException());
            throw task.getException();
        }
        AppKeyToPackage.updatePackageInfo(infos);
        return task.isSucceed();
    }

    /**
     * With a null meta it first asks TaskManager to pull the user meta, then reads the stored
     * copy. If a meta is available, its last-sync time is stamped with now and it is saved under
     * the current user id. If neither exists, nothing is written.
     */
    private void updateUserInfo(UserMeta userMeta) {
        if(userMeta == null) {
            mTaskManager.pullUserMeta(false);
            userMeta = mDataSource.getUserMeta();
        }

        if(userMeta != null) {
            userMeta.setLastSynceTime(System.currentTimeMillis());
            mDataSource.insertOrUpdateUserMeta(
                    YNoteApplication.getInstance().getUserId_2(), userMeta);
        }
    }

    /**
     * Pushes a notebook that is new on the server. The local-only id "default_notebook" is never
     * pushed as is. Its notes are moved into the real default folder, which comes from the user
     * meta or else is the notebook with the localized default title, created if missing. The
     * placeholder is then deleted.
     */
    private void updateNewAddedNoteBookMeta(NoteBook notebookMeta) throws Exception{
        if (notebookMeta.getNoteBookId().equals("default_notebook")) {
            L.e(this,"error!!! add unlogin note book!!");

            UserMeta um = mDataSource.getUserMeta();
            String defaultFolderId = um.getDefaultNoteBook();

            // No default folder id in the user meta: look the folder up by its localized title
            // under a null parent, and insert a new notebook meta if none exists, so
            // defaultFolderId always ends non-empty here.
            if(TextUtils.isEmpty(defaultFolderId)) {
                String title = mYNote.getString(R.string.defalt_notebook);
                NoteBook nb = mDataSource.getNoteBookByTitle(null, title);
                if(nb == null) {
                    nb = DataFactory.newNotebookMeta(title);
                    mDataSource.insertOrUpdateNoteBookMeta(nb);
                }
                defaultFolderId = nb.getNoteBookId();
            }

            // Each note's cache path is computed before and after switching its notebook. The file
            // is moved only when the database update succeeded, the two paths differ, and the
            // source file exists. Each note is also marked dirty, so its new location is pushed
            // with the dirty notes.
            if(!"default_notebook".equals(defaultFolderId)) {
                List<NoteMeta> metas = mDataSource.listNotesAsList(notebookMeta.getNoteBookId());
                for (NoteMeta meta : metas) {
                    mLogRecorder.dataMoveNote(meta);
                    String sourcePath = mDataSource.getNoteCache(meta.getDomain()).getAbsolutePath(meta.genRelativePath());
                    meta.setNoteBook(defaultFolderId);
                    String desPath = mDataSource.getNoteCache(meta.getDomain()).getAbsolutePath(meta.genRelativePath());
                    meta.setDirty(true);
                    if (mDataSource.insertOrUpdateNoteMeta(meta) && !sourcePath.equals(desPath)) {
                        if (FileUtils.exist(sourcePath)) {
                            FileUtils.moveFile(sourcePath, desPath);
                        }
                    }
                }
                // Counts are recomputed for the target folder before the placeholder notebook is
                // deleted locally; the method returns without any server request.
                mDataSource.adjustNoteBookCount(defaultFolderId);
                mDataSource.deleteNoteBookMeta("default_notebook");
                return;
            } else{
                // Reached only when the resolved default id is still "default_notebook". A
                // logged-out user keeps it locally; otherwise execution falls through and the
                // notebook is pushed like any other.
                if (!mYNote.isLogin()) {
                    return;
                }
            }
        }
        mLogRecorder.opLogPrint("-->[2server]update notebook " + notebookMeta.getIdentityString());

        pushNoteBook(notebookMeta, mSyncSessionId, true);
    }

    /**
     * Pushes an already uploaded notebook. Name conflicts are allowed to trigger
     * handleDuplicatedNoteBookPushRequest.
     */
    private void updateOnlineNoteBookMeta(NoteBook notebookMeta) throws Exception {
        mLogRecorder.opLogPrint("-->[2server]update notebook " + notebookMeta.getIdentityString());
        pushNoteBook(notebookMeta, mSyncSessionId, true);
    }

    /**
     * Uploads a note's dirty resources one by one, then commits the note itself. It returns
     * RESULT_SUCCEED, RESULT_FAILED or RESULT_NEED_RETRY. A version conflict becomes
     * ProcessNeedRestartException, and a missing resource file becomes ResourceMissingException.
     * contentUpdateTime is the file's modification time before any upload and is used to detect
     * edits made during the push.
     */
    private TASK_RESULT pushNote(NoteMeta noteMeta, List<BaseResourceMeta> dirtyResources, boolean metaOnly)
            throws Exception {
        String contentPath = mDataSource.getNoteCache(noteMeta.getDomain()).getAbsolutePath(noteMeta.genRelativePath());
        long contentUpdateTime = FileUtils.getFileModifiedTime(contentPath);
        boolean resourcesUploaded = true;
        Iterator<BaseResourceMeta> iterator = null;
        if (dirtyResources != null) {
            resourcesUploaded = false;
            iterator = dirtyResources.iterator();
        }
        // Each pass either uploads the next resource or, once the iterator is exhausted (or
        // dirtyResources was null), commits the note and returns. The loop therefore always ends
        // in a return or a throw.
        while (true) {
            if (resourcesUploaded) {
                if(isCancelled()){
                    throw new TaskCancelException();
                }
                boolean postPushNosSuccuessed = false ;
                // check again whether the note was modified locally meanwhile.
                NoteMeta checkMeta = mDataSource.getNoteMetaById(noteMeta.getNoteId());
                // A newer local meta is adopted only for a meta-only push, or when the content
                // file's modification time still matches the one taken at the start. If the
                // content itself changed meanwhile, the caller is told to retry so the fresh
                // content is uploaded.
                if (checkMeta != null && checkMeta.getModifyTime() > noteMeta.getModifyTime()) {
                    contentPath = mDataSource.getNoteCache(checkMeta.getDomain()).getAbsolutePath(checkMeta.genRelativePath());
                    if(metaOnly || FileUtils.getFileModifiedTime(contentPath) == contentUpdateTime){
                        noteMeta = checkMeta;
                    } else {
                        return TASK_RESULT.RESULT_NEED_RETRY;
                    }
                }
                MultipartUploadListener dataUploadListener = new MultipartUploadListener() {
                    @Override
                    public void onUploaded(long uploaded) {
                        innerPublishProgress(uploaded);
                    }
                };

                // The chunked nosUploadNote path is used only for content pushes of
                // non-DOMAIN_NOTE entries whose file exceeds NOS_CONSTS.MIN_SIZE, and only when
                // the application enables it. Everything else goes through commitNote.
                if (!metaOnly && mYNote.isNOSEnabled()
                        && noteMeta.getDomain() != NoteMeta.DOMAIN_NOTE
                        && FileUtils.getFileSize(contentPath) > Consts.NOS_CONSTS.MIN_SIZE) {
                    postPushNosSuccuessed = nosUploadNote(noteMeta, contentPath, dataUploadListener);
                }

                TASK_RESULT result = TASK_RESULT.RESULT_SUCCEED;
                try {
                    // After a successful chunked upload, only the metadata commit remains. If that
                    // upload failed or was not attempted, commitNote uploads the data itself.
                    if (postPushNosSuccuessed) {
                        result = commitNoteAfterNosUpload(noteMeta, mSyncSessionId);
                    } else{
                        result = commitNote(noteMeta, mSyncSessionId, metaOnly, dataUploadListener);
                    }
                } catch (Exception e) {
                    if(e instanceof ServerException) {
                        ServerException se = (ServerException)e;
                        switch(se.getErrorCode()) {
                            // A version conflict is not retried here. The exception propagates to
                            // doSync, which restarts from STEP_CHECK_REMOTE_VERSION. Every other
                            // exception is logged (foreground only) and turned into RESULT_FAILED.
                            case ServerException.ERROR_CODE.VERSION_CONFLICT:
                                throw new ProcessNeedRestartException();

                            default:
                                break;
                        }
                    }
                    if (!bRunInBackGround) {
                        printExceptionStack(e);
                        mLogRecorder.operationReport();
                    }
                    result = TASK_RESULT.RESULT_FAILED;
                }

                if (result == TASK_RESULT.RESULT_SUCCEED) {
                    // A successful commit adds the note's full length to the progress, matching
                    // what calculatePushSize reserved for it.
                    publishProgress(noteMeta.getLength());
                } else if (result == TASK_RESULT.RESULT_FAILED && dirtyResources != null) {
                    // 上传文档失败时，所有资源应该置为脏
                    for (BaseResourceMeta meta : dirtyResources) {
                        mDataSource.insertOrUpdateResourceMeta(meta);
                    }
                }

                return result;
            } else {
                if (!iterator.hasNext()) {
                    resourcesUploaded = true;
                } else {
                    // push a copy of the resource meta
                    BaseResourceMeta ometa = iterator.next();
                    // The copy is what gets pushed, so the original metas stay untouched and can
                    // be written back as dirty by the failure branch above.
                    BaseResourceMeta meta = ometa.copy();
                    try {
                        final String resourceId = meta.getResourceId();
                        final long resourceLength = meta.getLength();
                        MultipartUploadListener listener = new MultipartUploadListener() {
                                private long mUpLoadedSize = 0;
                                @Override
                                public void onUploaded(long uploaded) {
                                    innerPublishProgress(uploaded);
                                    mUpLoadedSize += uploaded;
                                    // Per-resource percentage for the UI, computed from this
                                    // listener's own running total and capped at 100. Example: 768
                                    // of 1024 bytes gives 75. The same bytes are also added to the
                                    // overall progress.
                                    int progress = (int) (mUpLoadedSize * 100 / resourceLength);
                                    if (progress > 100) {
                                        progress = 100;
                                    }
                                    mTaskManager.onPushResourceProgressUpdate(resourceId, progress);
                                }
                        };
                        boolean result = false;

                        if (meta.getType() == ResourceConsts.TYPE_TODO) {
                            result = mTaskManager.pushTodo(meta, mSyncSessionId, listener);
                        } else if (meta.getType() == ResourceConsts.TYPE_HANDWRITE) {
                            String path = mDataSource.getCharacterPackPath(meta.getPackageId());
                            File file = new File(path);
                            if (file.exists()) {
                                result = mTaskManager.pushHandwriteResource(meta, path, listener);
                            } else {
                                result = mTaskManager.pushResource(meta, mSyncSessionId, listener);
                            }
                        } else {
                            result = mTaskManager.pushResource(meta, mSyncSessionId, listener);
                            if(isCancelled()) {
                                throw new TaskCancelException();
                            }
                        }

                        // The first resource that fails ends the whole note push with
                        // RESULT_FAILED. The note is not committed and the remaining resources are
                        // not tried.
                        if (!result) {
                            return TASK_RESULT.RESULT_FAILED;
                        }
                    } catch (FileNotFoundException e) {
                        throw new ResourceMissingException(noteMeta.getTitle(), e);
                    } catch (RuntimeException e) {
                        Throwable throwable=e.getCause();
                        if(throwable!=null&&throwable instanceof TaskCancelException){
                            throw new TaskCancelException();
                        }
                        throw e;
                    } catch (Exception e) {
                        if(e instanceof ServerException) {
                            ServerException se = (ServerException)e;
                            switch(se.getErrorCode()) {
                                case ServerException.ERROR_CODE.VERSION_CONFLICT:
                                    throw new ProcessNeedRestartException();

                                default:
                                    break;
                            }
                        }

                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Uploads the content file in chunks under a target id built from the note id and its
     * notebook. On success the returned upload context is stored as the note's transmit id, both
     * in the meta and in the database, for the following commit. The return value is the task's
     * success flag.
     */
    private boolean nosUploadNote(NoteMeta meta, String filePath, final MultipartUploadListener listener) throws Exception{
        final String noteId = meta.getNoteId();
        Context c = YNoteApplication.getInstance().getApplicationContext();
        String targetId = NosUploadMeta.generateNoteTargetId(noteId, meta.getNoteBook());
        NosUploadFileTask nosUploadFileTask = new NosUploadFileTask(c, targetId, meta.getVersion(),
                meta.getTitle(), filePath, "NOTE", new NosUploadFileTask.NosUploadListener() {
            @Override
            public void onUploadContextCreate(Object arg, String oldUploadContext, String newUploadContext) {
            }

            @Override
            public void onProcess(Object arg, long current, long total) {
                // Chunk progress reaches the shared progress bar only through the caller's
                // listener, which may be null.
                if (listener != null) {
                    listener.onUploaded(current);
                }
            }

            @Override
            public void onSuccess(String upload_context) {
                meta.setTransmitId(upload_context);
                mDataSource.setNoteMetaTransmitId(noteId,upload_context);
            }
            @Override
            public void onFailure(CallRet callRet) {

            }
        });
        nosUploadFileTask.syncExecute();
        return nosUploadFileTask.isSucceed();
    }

    /**
     * Commits the metadata of a note whose data was already uploaded, against the current local
     * root version. The persist callback runs updateNoteMetaAfterPushSuccess in content mode, so
     * the note's content version is updated too.
     */
    private TASK_RESULT commitNoteAfterNosUpload(final NoteMeta noteMeta, String sessionId) throws Exception{
        int localRootVersion = mDataSource.getLocalRootVersion();
        PushYDocTask putNoteTask = new PushYDocTask(noteMeta,localRootVersion,sessionId,
                new PushYDocTask.IPersistStateAfterPushYDoc() {
            @Override
            public void persist(YDocEntryMeta meta) {
                updateNoteMetaAfterPushSuccess(noteMeta, meta, false);
            }
        });
        putNoteTask.syncExecute();
        TASK_RESULT result = checkPutNoteResult(putNoteTask, noteMeta);
        return result;
    }

    /**
     * Builds the push for a DOMAIN_NOTE content upload. It makes sure the note has a transmit id
     * first, generating one locally and saving it to the database so later attempts on this note
     * reuse the same id.
     */
    private PushYDocTask createUploadYDocNoteWithDataTask(final NoteMeta noteMeta,
                                                          String sessionId, int localRootVersion){
        String transmitId = noteMeta.getTransmitId();
        if(TextUtils.isEmpty(transmitId)) {
            // new transmit id
            transmitId = IdUtils.genTransimitId();
            noteMeta.setTransmitId(transmitId);
            mDataSource.setNoteMetaTransmitId(noteMeta.getNoteId(), transmitId);
        }

        PushYDocTask  putNoteTask = new PushYDocTask(noteMeta, localRootVersion, sessionId,
                null,false,new PushYDocTask.IPersistStateAfterPushYDoc() {
            @Override
            public void persist(YDocEntryMeta meta) {
                updateNoteMetaAfterPushSuccess(noteMeta, meta, false);
            }
        });

        return putNoteTask;
    }

    /**
     * Acts only on a ServerException with TRANSMISSION_NOT_EXIST. It clears the stale transmit id
     * in memory and in the database, then asks for a new one sized for fileSize. It returns true
     * only when a non-empty new id was obtained and stored; the caller then uploads from byte 0.
     */
    private boolean checkAndhandleIfTransmissionNotExist(NoteMeta noteMeta,long fileSize,Exception e){
        boolean retry = false;
        if(e!=null & e instanceof ServerException){
          ServerException se = (ServerException) e;
          int errorcode = se.getErrorCode();
          if(errorcode == ServerException.ERROR_CODE.TRANSMISSION_NOT_EXIST){
              noteMeta.setTransmitId("");
              mDataSource.setNoteMetaTransmitId(noteMeta.getNoteId(), "");
              GetYDocUploadTransmitTask getTransimitTask = new GetYDocUploadTransmitTask(fileSize);
              String transmitId = getTransimitTask.syncExecute();
              if(getTransimitTask.isSucceed() && !TextUtils.isEmpty(transmitId)) {
                  noteMeta.setTransmitId(transmitId);
                  mDataSource.setNoteMetaTransmitId(noteMeta.getNoteId(), transmitId);
                  retry = true;
              }
          }
        }
        return retry;
    }

    /**
     * Uploads the file data for a non-DOMAIN_NOTE entry and returns the metadata push to run next.
     * It returns null when no transmit id could be obtained or the data upload failed, which
     * commitNote reports as RESULT_FAILED. An existing transmit id resumes the upload from the
     * offset reported by GetYDocUploadRangeTask.
     */
    private PushYDocTask createUploadYDocFileWithDataTask(final NoteMeta noteMeta,
                                                          String localPath, long fileSize,
                                                          String sessionId, int localRootVersion, MultipartUploadListener listener){
        String transmitId = noteMeta.getTransmitId();
        PushYDocTask updateMetaTask = null;
        YDocUploadDataTask uploadDataTask = null;

        if (noteMeta.getEntryType() == NoteMeta.EntryType.NOTE_SHORTHAND) {
            // Shorthand entries rewrite their local file first, so the size sent with the new
            // transmit request is the rewritten one.
            fileSize = ASRUtils.updateShorthandFile(noteMeta, localPath);
        }
        // No transmit id yet: request one for this size and upload from the start. If the request
        // fails, uploadDataTask stays null.
        if(TextUtils.isEmpty(transmitId)) {
            GetYDocUploadTransmitTask getTransimitTask;
            getTransimitTask = new GetYDocUploadTransmitTask(fileSize);
            transmitId = getTransimitTask.syncExecute();
            if(getTransimitTask.isSucceed() && !TextUtils.isEmpty(transmitId)) {
                noteMeta.setTransmitId(transmitId);
                mDataSource.setNoteMetaTransmitId(noteMeta.getNoteId(), transmitId);
                uploadDataTask = new YDocUploadDataTask(localPath, transmitId, listener);
            }
        } else {
            GetYDocUploadRangeTask getRangeTask = new GetYDocUploadRangeTask(transmitId);
            getRangeTask.syncExecute();
            if(getRangeTask.isSucceed()){
                long startPoint = getRangeTask.getRange();
                uploadDataTask = new YDocUploadDataTask(localPath, transmitId,startPoint, listener);
            } else{
                // The range query failed. Only a vanished transmission is recovered, by restarting
                // the upload with a fresh id; any other error leaves uploadDataTask null.
                boolean handledIfTransmissionNotExist = checkAndhandleIfTransmissionNotExist(noteMeta, fileSize, getRangeTask.getException());
                if(handledIfTransmissionNotExist){
                    transmitId = noteMeta.getTransmitId();
                    uploadDataTask = new YDocUploadDataTask(localPath,transmitId,listener);
                }
            }
        }

        if(uploadDataTask!=null){
            uploadDataTask.syncExecute();
            if(uploadDataTask.isSucceed()){
                updateMetaTask = new PushYDocTask(noteMeta,localRootVersion,sessionId, new PushYDocTask.IPersistStateAfterPushYDoc() {
                    @Override
                    public void persist(YDocEntryMeta meta) {
                        updateNoteMetaAfterPushSuccess(noteMeta,meta,false);
                    }
                });
            }
        }
        return updateMetaTask;
    }

    /**
     * Chooses between a content push and a metadata-only push, runs it, and maps the outcome
     * through checkPutNoteResult. A content push silently becomes metadata-only when the note or
     * its local file is missing, with fileSize left at 0.
     */
    private TASK_RESULT commitNote(final NoteMeta noteMeta, String sessionId, boolean metaOnly, MultipartUploadListener listener) throws Exception {
        Note note = mDataSource.getNote(noteMeta);

        long fileSize = 0;
        String fileLocalPath = null;
        TASK_RESULT result = TASK_RESULT.RESULT_FAILED;
        int localRootVersion = mDataSource.getLocalRootVersion();
        PushYDocTask putNoteTask = null;

        if (!metaOnly) {
            if(note!=null) {
                fileLocalPath = note.getAbslutePath();
                File file = new File(fileLocalPath);
                metaOnly =  !file.exists();
                fileSize = metaOnly ? 0 : file.length();
            } else {
                metaOnly = true;
            }
        }

        if(!metaOnly) {
            // DOMAIN_NOTE content goes up with the metadata push itself. Other domains upload
            // their file separately first through createUploadYDocFileWithDataTask.
            if(noteMeta.getDomain()==NoteMeta.DOMAIN_NOTE) {
                putNoteTask = createUploadYDocNoteWithDataTask(noteMeta, sessionId, localRootVersion);
            } else {
                putNoteTask = createUploadYDocFileWithDataTask(noteMeta, fileLocalPath, fileSize, sessionId, localRootVersion, listener);
            }
        } else {    //update Meta only
            // The metadata-only push passes true to persist, so updateNoteMetaAfterPushSuccess
            // leaves the stored content version untouched.
            putNoteTask = new PushYDocTask(noteMeta,localRootVersion, sessionId,null,true,new PushYDocTask.IPersistStateAfterPushYDoc() {
                @Override
                public void persist(YDocEntryMeta meta) {
                    updateNoteMetaAfterPushSuccess(noteMeta,meta,true);
                }
            });
        }

        if(putNoteTask!=null){
            putNoteTask.syncExecute();
            result = checkPutNoteResult(putNoteTask, noteMeta);
        }

        return result;
    }

    /**
     * Writes the server's version, checksum and parent into the freshest local row, falling back
     * to the pushed meta when the row is gone. Dirty is cleared unconditionally, but metaDirty is
     * set when the local row was modified after the pushed copy.
     */
    private void updateNoteMetaAfterPushSuccess(NoteMeta noteMeta, YDocEntryMeta meta, boolean updateMetaOnly){
        String noteId = noteMeta.getNoteId();
        NoteMeta localMeta = mDataSource.getNoteMetaById(noteId);
        if(localMeta == null){
            localMeta = noteMeta;
        }

        localMeta.setVersion(meta.getVersion());
        localMeta.setDirty(false);
        localMeta.setChecksum(meta.getCheckSum());
        // Example: the pushed copy has modifyTime 100 and the row now has 120. metaDirty becomes
        // true, so getMetaDirtyNoteMetas returns it in a later pass.
        if(localMeta.getModifyTime()>noteMeta.getModifyTime()){ //this is the new metadata and the content is the old one.
            localMeta.setMetaDirty(true);
        }else{
            localMeta.setMetaDirty(false);
        }

        localMeta.setServerNoteBook(meta.getParentId());

        // The content version is bumped only when the row was saved and content was actually
        // pushed.
        if(mDataSource.insertOrUpdateNoteMeta(localMeta)){
            if(!updateMetaOnly) {
                mDataSource.updateNoteContentVersion(noteId, localMeta.getVersion());
            }
        }
        mLogRecorder.rmNoteType(noteId);
    }

    /**
     * Maps a finished PushYDocTask to a TASK_RESULT. RESOURCE_NOT_EXIST marks all the note's
     * resources dirty, and PARENT_NOT_EXIST moves the note into the mobile default folder; both
     * ask for a retry. DUPLICATE_FILE_NAME retries only when the server sent an adviceName.
     * VERSION_CONFLICT restarts the process. Any other exception is rethrown, and a failure
     * without an exception is RESULT_FAILED.
     */
    private TASK_RESULT checkPutNoteResult(PushYDocTask putNoteTask, NoteMeta noteMeta) throws Exception{
        TASK_RESULT result = TASK_RESULT.RESULT_SUCCEED;
        if(!putNoteTask.isSucceed()) {
            result = TASK_RESULT.RESULT_FAILED;
            Exception e = putNoteTask.getException();
            if(e!=null && e instanceof ServerException) {
                int seCode = ((ServerException)e).getErrorCode();
                Note note = null;
                switch(seCode) {
                    case ServerException.ERROR_CODE.RESOURCE_NOT_EXIST:
                        mDataSource.markAllNoteResourcesDirtyByNoteId(noteMeta.getNoteId());
                        result = TASK_RESULT.RESULT_NEED_RETRY;
                        break;

                    case ServerException.ERROR_CODE.PARENT_NOT_EXIST:
                        note = mDataSource.getNote(noteMeta);
                        if(note!=null) {
                            // When the full note is available, it is saved with its new notebook
                            // through insertOrUpdateNote, and a failure there is only printed.
                            // Otherwise only the meta is re-parented.
                            note.setNoteBookId(mYNote.getMobileDefaultFolderId());
                            try {
                                mDataSource.insertOrUpdateNote(note);
                            }catch(Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            noteMeta.setNoteBook(mYNote.getMobileDefaultFolderId());
                            mDataSource.insertOrUpdateNoteMeta(noteMeta);
                        }
                        result = TASK_RESULT.RESULT_NEED_RETRY;
                        break;

                    case ServerException.ERROR_CODE.DUPLICATE_FILE_NAME:
                        try {
                            // The error info is parsed as JSON for adviceName. Without one, or on
                            // a parse error, the result stays RESULT_FAILED.
                            JSONObject json = new JSONObject(((ServerException) e).getErrorInfo());
                            String adviceName = json.optString("adviceName");
                            if (!TextUtils.isEmpty(adviceName)) {
                                noteMeta.setTitle(adviceName);
                                mDataSource.insertOrUpdateNoteMeta(noteMeta);
                                result = TASK_RESULT.RESULT_NEED_RETRY;
                            }
                        } catch (JSONException je) {
                            L.e(this, "Could not parse the errorInfo to json. " + je.toString());
                        }
                        break;

                    case ServerException.ERROR_CODE.VERSION_CONFLICT:
                        throw new ProcessNeedRestartException();

                    default:
                        throw e;
                }
            } else if(e != null){
                throw e;
            }
        }
        return result;
    }

    /**
     * Pushes one notebook against the current local root version. On success the persist callback
     * deletes a deleted notebook locally, or clears its dirty flag and copies the server's parent,
     * version and modify time. tryToSolveNameConflict chooses how a duplicate-name error is
     * handled.
     */
    private void pushNoteBook(NoteBook noteBook, String sessionId, boolean tryToSolveNameConflict) throws Exception {
        int localRootVersion = mDataSource.getLocalRootVersion();
        PushYDocTask updateNoteBook = new PushYDocTask(noteBook,localRootVersion,sessionId,
                new PushYDocTask.IPersistStateAfterPushYDoc() {
            @Override
            public void persist(YDocEntryMeta meta) {
                if(noteBook.isDeleted()){
                    mDataSource.deleteNoteBookMeta(noteBook);
                }else{
                    noteBook.setDirty(false);
                    noteBook.setParentID(meta.getParentId());
                    noteBook.setServerParentID(meta.getParentId());
                    noteBook.setVersion(meta.getVersion());
                    noteBook.setModifyTime(meta.getModifyTime());
                    mDataSource.insertOrUpdateNoteBookMeta(noteBook);
                }
            }
        });

        updateNoteBook.syncExecute();

        if (!updateNoteBook.isSucceed()) {
            Exception e = updateNoteBook.getException();
            if (e != null) {
                if(e instanceof ServerException) {
                    ServerException se = (ServerException)e;
                    switch(se.getErrorCode()) {
                        case ServerException.ERROR_CODE.DUPLICATE_FILE_NAME:
                            try {
                                JSONObject json = new JSONObject(((ServerException) e).getErrorInfo());
                                String adviceName = json.optString("adviceName");
                                // With conflict solving on, the conflicting entry id goes to
                                // handleDuplicatedNoteBookPushRequest. With it off, the notebook
                                // is renamed to adviceName and pushed once more with solving still
                                // off. If adviceName is empty, the error is dropped without a
                                // rethrow.
                                if (tryToSolveNameConflict) {
                                    String duplicateEntryId = json.optString("duplicateFileId");
                                    handleDuplicatedNoteBookPushRequest(noteBook, adviceName, duplicateEntryId, sessionId);
                                } else if (!TextUtils.isEmpty(adviceName)) {
                                    noteBook.setTitle(adviceName);
                                    mDataSource.insertOrUpdateNoteBookMetaWithAdviseName(noteBook);
                                    pushNoteBook(noteBook, sessionId, false);
                                }
                            } catch (JSONException je) {
                                L.e(this, "Could not parse the errorInfo to json. " + je.toString());
                                throw e;
                            }

                            break;

                        case ServerException.ERROR_CODE.VERSION_CONFLICT:
                            throw new ProcessNeedRestartException();

                        default:
                            // For a deleted notebook, any other server error is settled by
                            // deleting it locally. For a live notebook, the error is rethrown.
                            if (noteBook.isDeleted()) {
                                mDataSource.deleteNoteBookMeta(noteBook);
                                break;
                            }
                            throw e;
                    }
                }else{
                    throw e;
                }
            }
        }
    }

    /**
     * Resolves a name clash with the entry causedId. If that entry is a local directory that is
     * dirty or moved, it and its dirty or moved ancestors are pushed first and the title is kept,
     * since their pending changes may clear the clash. Otherwise the notebook takes adviceName.
     * Either way it is pushed again with conflict solving on.
     */
    private void handleDuplicatedNoteBookPushRequest(NoteBook noteBook, String adviceName,
                                                     String causedId, String sessionId) throws Exception {
        YDocEntryMeta dupEntry = mDataSource.getYDocEntryById(causedId);
        if(dupEntry!=null && dupEntry.isDirectory()) {
            NoteBook dupNoteBook = mDataSource.getNoteBookById(causedId);
            LinkedList<NoteBook> toPushFirstNoteBookList = new LinkedList<NoteBook>();
            if (dupNoteBook.isDirty() || dupNoteBook.isMoved()) {
                String noteBookId = noteBook.getNoteBookId();
                toPushFirstNoteBookList.addFirst(dupNoteBook);
                //find path.
                String parentNbOfDupEntry = dupNoteBook.getParentID();
                String rootPID = YdocUtils.getRootDirID();
                //here we should add all parents of the dup entry that needs to push (or moved )first to the list.
                while(!rootPID.equals(parentNbOfDupEntry)){
                    NoteBook pNoteBook = mDataSource.getNoteBookById(parentNbOfDupEntry);
                    if(pNoteBook!=null){
                        parentNbOfDupEntry = pNoteBook.getParentID();
                        if(noteBookId.equals(parentNbOfDupEntry)){
                            break;
                        }else if(pNoteBook.isDirty() || pNoteBook.isMoved()) {
                            toPushFirstNoteBookList.addFirst(pNoteBook);
                        }
                    } else {
                        break;
                    }
                }
            }

            if(toPushFirstNoteBookList.size() > 0){//just push these dirty entries first. No need to change the name.
                for(NoteBook toPushNb: toPushFirstNoteBookList){
                    pushNoteBook(toPushNb,sessionId,false);
                }
                // Clearing adviceName keeps the original title for the retry below.
                adviceName = null;
            }
        }

        if (!TextUtils.isEmpty(adviceName)) {
            noteBook.setTitle(adviceName);
            mDataSource.insertOrUpdateNoteBookMetaWithAdviseName(noteBook);
        }

        // The retry keeps conflict solving on, so another duplicate error comes back through this
        // method again.
        pushNoteBook(noteBook, sessionId, true);
    }

    /**
     * Pushes only a note's new location (metadata only). On success the persist callback stores
     * the server version and server notebook. If the server no longer has the note
     * (RESOURCE_NOT_EXIST or INVALID_OPERATION), it is deleted locally and counted as success.
     */
    private TASK_RESULT moveNote(NoteMeta noteMeta, String sessionId) throws Exception {
        int localRootVersion = mDataSource.getLocalRootVersion();
        PushYDocTask moveNoteTask = new PushYDocTask(noteMeta,localRootVersion,sessionId,null,true,new PushYDocTask.IPersistStateAfterPushYDoc() {
            @Override
            public void persist(YDocEntryMeta remoteMeta) {
                noteMeta.setVersion(remoteMeta.getVersion());
                noteMeta.setServerNoteBook(remoteMeta.getParentId());
                mDataSource.insertOrUpdateNoteMeta(noteMeta);
            }
        });
        moveNoteTask.syncExecute();
        boolean succeed = moveNoteTask.isSucceed();

        if (!succeed) {
            mLogRecorder.opLogPrint("move note " + noteMeta.getNoteId() + "failed!");
            Exception e = moveNoteTask.getException();
            if (e != null) {
                if(e instanceof ServerException) {
                    ServerException se = (ServerException)e;
                    switch(se.getErrorCode()) {
                        case ServerException.ERROR_CODE.RESOURCE_NOT_EXIST:
                            mDataSource.deleteNote(noteMeta);
                            return TASK_RESULT.RESULT_SUCCEED;

                        case ServerException.ERROR_CODE.INVALID_OPERATION:
                            // server does not have the note, so delete it locally.
                            mDataSource.deleteNote(noteMeta);
                            return TASK_RESULT.RESULT_SUCCEED;

                        case ServerException.ERROR_CODE.VERSION_CONFLICT:
                            throw new ProcessNeedRestartException();

                        case ServerException.ERROR_CODE.DUPLICATE_FILE_NAME:
                            try {
                                JSONObject json = new JSONObject(((ServerException) e).getErrorInfo());
                                String adviceName = json.optString("adviceName");
                                // A duplicate name with adviceName renames the note and asks for a
                                // retry. Without one it falls through to the throw below, as do
                                // the other codes.
                                if (!TextUtils.isEmpty(adviceName)) {
                                    noteMeta.setTitle(adviceName);
                                    mDataSource.insertOrUpdateNoteMeta(noteMeta);
                                    return TASK_RESULT.RESULT_NEED_RETRY;
                                }
                            } catch (JSONException je) {
                                L.e(this, "Could not parse the errorInfo to json. " + je.toString());
                            }
                            break;

                        default:
                            break;
                    }
                }
                throw e;
            }
        }

        return succeed ? TASK_RESULT.RESULT_SUCCEED : TASK_RESULT.RESULT_FAILED;
    }

    /**
     * Deletes the note on the server. The persist callback removes the local row on success, and
     * RESOURCE_NOT_EXIST also removes it, since the server no longer has it. VERSION_CONFLICT
     * restarts the process; any other error is thrown.
     */
    private void delNote(final NoteMeta meta, String sessionId) throws Exception {
        int localRootVersion = mDataSource.getLocalRootVersion();
        PushYDocTask deleteFileTask = new PushYDocTask(meta,localRootVersion,sessionId,null,true,new PushYDocTask.IPersistStateAfterPushYDoc() {
            @Override
            public void persist(YDocEntryMeta entryMeta) {
                mDataSource.deleteNoteById(meta.getNoteId(), meta.getDomain());
            }
        });
        deleteFileTask.syncExecute();
        if(!deleteFileTask.isSucceed()) {
            Exception e = deleteFileTask.getException();
            if (e != null) {
                if(e instanceof ServerException) {
                    ServerException se = (ServerException)e;
                    switch(se.getErrorCode()) {
                        case ServerException.ERROR_CODE.RESOURCE_NOT_EXIST:
                            mDataSource.deleteNoteById(meta.getNoteId(), meta.getDomain());
                            break;
                        case ServerException.ERROR_CODE.VERSION_CONFLICT:
                            throw new ProcessNeedRestartException();

                        default:
                            throw e;
                    }
                } else{
                    throw e;
                }
            }
        }
    }

    /**
     * Adds this batch to the progress budget: 1000 units per deletion, and for other notes their
     * length plus 1000 more when moved. Example: one deleted note and one moved note of length
     * 4000 add 1000 + 5000 = 6000.
     */
    private void calculatePushSize(List<NoteMeta> noteMetas) {
        for(NoteMeta noteMeta : noteMetas) {
            if(noteMeta.isDeleted()) {
                totalSize += FIXED_REQUEST_SIZE;
            } else {
                totalSize += noteMeta.getLength();

                if (noteMeta.isMoved()) {
                    totalSize += FIXED_REQUEST_SIZE;
                }
            }
        }
    }

    /**
     * The cancellation-aware variant used between sync steps: it throws TaskCancelException before
     * adding any progress.
     */
    public void publishProgress(long newUploadedSize) throws TaskCancelException {
        if (isCancelled()) {
            throw new TaskCancelException();
        }

        innerPublishProgress(newUploadedSize);
    }

    /**
     * Adds units and publishes without checking cancellation. The upload listeners call this
     * variant from their onUploaded callbacks.
     */
    private void innerPublishProgress(long newUploadedSize) {
        uploadedSize += newUploadedSize;
        progress.setProgress(getProgress());
        super.publishProgress(progress);
    }

    /**
     * Integer percentage of uploadedSize over totalSize, held at 99 so only finishPublish shows
     * 100. Example: 9950 of 10000 gives 99, and 12000 of 10000 is also shown as 99.
     */
    public int getProgress() {
        int ret = (int) (uploadedSize * 100L / totalSize);
        if (ret >= 100) {
            ret = 99;
        }

        return ret;
    }

    /**
     * Forces 100% regardless of the counters; called at the end of doSync and after a cancelled
     * run.
     */
    public void finishPublish() {
        progress.setProgress(100);
        super.publishProgress(progress);
    }

    @Override
    protected void onProgressUpdate(ProgressData... newProgress) {
        if (!bRunInBackGround) {
            if (!isCancelled()) {
                mTaskManager.updateResult(SYNC_PROGRESS, newProgress[0], true);
            }
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        super.onCancelled(result);
        if (mContentChanged)
            mYNote.setLastSyncDataChanged(true);

        if (!bRunInBackGround) {
            mTaskManager.updateResult(SYNC_FINISH, EmptyInstance.EMPTY_DATA, false);
        } else {
            mTaskManager.updateResult(SYNC_FINISH, null, false);
        }
    }

    // 将缓存笔记的工作放到后台异步运行
    @Override
    protected void onPostExecute(final Boolean result) {
        // A null result leaves the execute result untouched. False marks the execution as failed,
        // and true clears the application's last-sync-changed flag.
        if (result != null && !result) {
            setExecuteResult(false);
        }
        if (result != null && result) {
            mYNote.setLastSyncDataChanged(false);
        }

        super.onPostExecute(result);

        new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // cacheNoteIfNeed is where SYNC_FINISH is normally reported, so it runs even for a
                // null result, which is treated as false.
                cacheNoteIfNeed(result != null ? result : false);
                return null;
            }
        }.execute();
    }

    @Override
    protected void onSucceed(Boolean result) {
        if (!bRunInBackGround) {
            mLogRecorder.addSyncTimes();
            mLogRecorder.addSycSucTimes();
            mLogReporter.addLog(LogType.ACTION, "NoteSyc");
            mLogReporter.addLog(LogType.ACTION, "NoteSycSuc");
        }

        if (!bRunInBackGround) {
            mTaskManager.updateResult(hasResourcesMissing ? SYNC_NORMAL_PART_RESOURCE_MISSING : SYNC_NORMAL, null, result);
        }

        hasResourcesMissing = false;
        if (bRunInBackGround) {
            if (mBackgroundSyncListener != null) {
                mBackgroundSyncListener.onSyncSucceed();
            }
        }
    }

    /**
     * Decides whether to download offline notebooks and reports SYNC_FINISH. finishSyncTask is
     * called right away in every case except one: offline notes are due and the offline controller
     * returned a non-empty list. The headline-cache list is always prepared, and both lists are
     * downloaded together by one NoteDownloader.
     */
    private void cacheNoteIfNeed(Boolean result) {
        List<NoteDownloader.NoteWrapper> offlineList = null;
        List<NoteDownloader.NoteWrapper> cacheHeadlineList = null;
        if (!mPullOfflineNoteBooks) {
            finishSyncTask(result);
        } else if (mYNote.isDownNoteBookOnlyUnderWifi()
                && !mYNote.isWifiAvailable()) {
            finishSyncTask(result);
        } else if (mYNote.checkNeedToDownloadOfflineNotes()) {
            // The list is refreshed and the offline download controller is reset before its cache
            // list is built.
            mTaskManager.updateResult(SYNC_REFRESH_LIST, null, result);
            DownloadNoteControllerFactory.resetDownloadOfflineNoteController(mTaskManager,
                    mDataSource, bRunInBackGround, mTaskFinishListener);
            try {
                offlineList = DownloadNoteControllerFactory.getController(NoteDownloader.KEYFROM.KEYFROM_OFFLINE).createCacheNoteList();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (offlineList == null || offlineList.size() == 0) {
                finishSyncTask(result);
            }
        } else {
            finishSyncTask(result);
        }
        // This part runs whatever branch was taken above, so headline notes are cached even when
        // offline download was skipped.
        DownloadNoteControllerFactory.resetCacheHeadlineTopNoteController(mTaskManager,
                mDataSource, true, mTaskFinishListener);
        try {
            cacheHeadlineList = DownloadNoteControllerFactory.getController(NoteDownloader.KEYFROM.KEYFROM_HEADLINE_CACHE).createCacheNoteList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<NoteDownloader.NoteWrapper> cacheList = mergeCacheNoteLists(offlineList, cacheHeadlineList);
        if (cacheList != null && cacheList.size() > 0) {
            noteDownloader = new NoteDownloader(cacheList);
            try {
                noteDownloader.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Foreground runs send EMPTY_DATA with SYNC_FINISH, and background runs send null. The finish
     * listener is notified either way.
     */
    private void finishSyncTask(Boolean result) {
        if (!bRunInBackGround) {
            mTaskManager.updateResult(SYNC_FINISH, EmptyInstance.EMPTY_DATA, result);
        } else {
            mTaskManager.updateResult(SYNC_FINISH, null, result);
        }
        if (mTaskFinishListener != null) {
            mTaskFinishListener.onTaskFinished();
        }
    }

    @Override
    protected void onFailed(Exception e) {
        boolean ignored = (e instanceof IYoudaoIgnoredException);
        if (!ignored) {
            if (!bRunInBackGround) {
                mLogRecorder.addSyncTimes();
                mLogReporter.addLog(LogType.ACTION, "NoteSyc");
            }
        }

        if (!bRunInBackGround) {
            L.e(this, "Failed to sync", e);
            if (!ignored) {
                printExceptionStack(e);
            }
            mLogRecorder.operationReport();
            mTaskManager.updateResult(SYNC_NORMAL, new RemoteErrorData(e), false);
            mTaskManager.updateResult(SYNC_FINISH, new RemoteErrorData(e), false);
        } else {
            mTaskManager.updateResult(SYNC_FINISH, null, false);
        }
        if (mTaskFinishListener != null) {
            mTaskFinishListener.onTaskFinished();
        }

        hasResourcesMissing = false;
        if (bRunInBackGround) {
            if (mBackgroundSyncListener != null) {
                mBackgroundSyncListener.onSyncFailed();
            }
        }
    }

    /**
     * Writes the stack trace of ex and of each cause down the chain into the operation log. Any
     * failure while doing so is only printed.
     */
    private void printExceptionStack(Throwable ex) {
        if (ex != null) {
            try {
                Writer writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                ex.printStackTrace(printWriter);
                Throwable cause = ex.getCause();
                while (cause != null) {
                    cause.printStackTrace(printWriter);
                    cause = cause.getCause();
                }
                printWriter.close();
                String errorLogString = writer.toString();
                mLogRecorder.opLogPrint("-------->exception!!!");
                mLogRecorder.opLogPrint("\n" + errorLogString + "\n\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public boolean isRunInBackGround() {
        return bRunInBackGround;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setOnTaskFinishListener(TaskFinishListener l) {
        mTaskFinishListener = l;
    }

    public void setOnBackgroundSyncListener(BackgroundSyncListener listener) {
        mBackgroundSyncListener = listener;
    }

    public static interface TaskFinishListener {
        public void onTaskFinished();
    }

    public static interface BackgroundSyncListener {
        public void onSyncSucceed();

        public void onSyncFailed();
    }

    public static interface SyncListener {
        public void onSyncStart(boolean runInBackground);

        public void onSyncEnd();
    }

    @Override
    protected Boolean syncExecute() {
        Boolean ret = doInBackground();
        onPostExecute(ret);
        return ret;
    }

    public Status getTaskStatus(){
        // Once a NoteDownloader exists, the task's status is the downloader's, because the sync
        // itself has ended and the download is the work still running.
        return noteDownloader != null ? noteDownloader.getStatus() : getStatus();
    }

    /**
     * If the offline controller and a downloader both exist, only the downloader is cancelled, and
     * failure to cancel it returns false. Otherwise any downloader is cancelled and the sync task
     * itself is cancelled. That counts as failure only when cancel fails and the task has not
     * finished.
     */
    protected boolean cancelTask(boolean needInterupt) {
        boolean result = true;
        if (DownloadNoteControllerFactory.getController(NoteDownloader.KEYFROM.KEYFROM_OFFLINE) != null
                && noteDownloader != null) {
            if (noteDownloader.cancelTask(needInterupt, true)) {
                noteDownloader = null;
            } else {
                result = false;
            }
        } else {
            if (noteDownloader != null && noteDownloader.cancelTask(needInterupt, true)) {
                noteDownloader = null;
            }
            if (!cancel(needInterupt) && getStatus() != Status.FINISHED) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Holding the static lock means a second Syncer waits here until the first one's run is
        // over.
        synchronized (innerLock) {
            doInBackgroundOver = false;
            // A downloader left from an earlier run of this instance is cancelled first, so its
            // work does not overlap the new sync.
            if (noteDownloader != null && noteDownloader.cancelTask(true, false)) {
                noteDownloader = null;
            }
            Boolean result = super.doInBackground(params);
            // A cancelled run still ends with the bar at 100%.
            if (isCancelled()) {
                mLogRecorder.opLogPrint("---------------sync cancelled-----------------");
                finishPublish();
            }
            doInBackgroundOver = true;
            return result;
        }
    }

    public static boolean isPreThreadOver() {
        return doInBackgroundOver;
    }

    /**
     * Reports the offline download's progress while its controller exists, and this sync's
     * progress otherwise.
     */
    public int getTaskProgress() {
        DownloadOfflineNoteController downloadOfflineNoteController =
                (DownloadOfflineNoteController) DownloadNoteControllerFactory.getController(NoteDownloader.KEYFROM.KEYFROM_OFFLINE);
        return downloadOfflineNoteController != null ? downloadOfflineNoteController.getProgress() : getProgress();
    }

    public String getBarText() {
        DownloadOfflineNoteController downloadOfflineNoteController =
                (DownloadOfflineNoteController) DownloadNoteControllerFactory.getController(NoteDownloader.KEYFROM.KEYFROM_OFFLINE);
        return downloadOfflineNoteController != null ? downloadOfflineNoteController.getBarText() : mSyncingString;
    }

    /**
     * Grows the budget when a pull finds more batches, keeping the shown percentage and adding
     * `progress` units of headroom. Example: total 10000, uploaded 4000, progress 3000 gives sub
     * 6000 and inc 2000. Uploaded becomes 6000 and total 15000, still 40%, with 9000 units left.
     */
    private void extendTotalSize(int progress) {
        int sub = totalSize - uploadedSize;
        if (sub > 0) {
            int inc = (int) ((long) uploadedSize * progress / sub);
            uploadedSize += inc;
            totalSize += inc + progress;
        }
    }

    /**
     * @return If sync successfully.
     * @throws Exception
     */
    private boolean syncTag(UserMeta remoteUserMeta) throws Exception {
        // Tags sync when the local tag version from Configs (default -1 when unset) is behind the
        // remote one, or when local tags are dirty. A failed tag sync returns false, which makes
        // doSync stop.
        boolean result = false;
        boolean succeed = true;
        int localTagVersion = Configs.getInstance().getInt(
                "local_tag_version", -1);
        boolean localTagDirty = Configs.getInstance().getBoolean(
                "dirty_tag", false);
        int remoteTagVersion = remoteUserMeta.getTagVersion();
        mLogRecorder.opLogPrint("#Remote tag version is " + remoteTagVersion);
        mLogRecorder.opLogPrint("#Local tag version is " + localTagVersion);
        mLogRecorder.opLogPrint("#Local tag set is dirty ? " + localTagDirty);
        if (localTagVersion < remoteTagVersion || localTagDirty) {
            succeed &= mTaskManager.syncTagSet(mDataSource, true);
            mLogRecorder.opLogPrint("#Sync tag set succeed ? " + succeed);
            if (!succeed)
                return result;
            localTagVersion = Configs.getInstance().getInt(
                    "local_tag_version", -1);
            // If the tag sync left the local tag version above the remote root version, both the
            // root and tag versions in the in-memory remote meta are raised to it. Example: root
            // 40 and local tag 42 become 42 and 42.
            if (localTagVersion > remoteUserMeta.getRootVersion()) {
                remoteUserMeta.setRootVersion(localTagVersion);
                remoteUserMeta.setTagVersion(localTagVersion);
            }
            mContentChanged = true;
        }
        result = succeed;
        return result;
    }

    /**
     * Pulls first, then pushes in a fixed order: new notebooks, app-key refresh, password cleanup,
     * dirty notes, meta-dirty notes, and then deleted, updated and still-new notebooks. Only
     * updateAppKey and pushDirtyNotes feed the returned flag. mContentChanged records whether
     * anything was pulled or pushed.
     */
    private boolean syncNotes(UserMeta remoteUserMeta) throws Exception {
        boolean succeed = true;

        mContentChanged |= tryPullNotes(remoteUserMeta, new NoteResolver.ProgressListener() {
            private int mOriginSize = 0;

            @Override
            public void updateProgress(int finishdSize, int totalSize) throws TaskCancelException {
                // Converts a pull's finished/total fraction into units of LARGE_BLOCK_HANDLE_SIZE,
                // publishing only whole positive steps. Example: 50 of 100 items with mOriginSize
                // 0 publishes 1500 and remembers 50.
                int progress = (finishdSize - mOriginSize) * LARGE_BLOCK_HANDLE_SIZE / totalSize;
                if (progress > 0) {
                    publishProgress(progress);
                    mOriginSize = finishdSize;
                }
            }

            @Override
            public void extendFixTotalSize() {
                extendTotalSize(LARGE_BLOCK_HANDLE_SIZE);
                mOriginSize = 0;
            }
        });

        // Dirty notebooks are listed by level before notes are pushed, so only the new ones go up
        // now.
        List<NoteBook> notebookMetas = mDataSource.listDirtyNoteBookOrderByLevel();
        if (!isCancelled()) {
            mContentChanged |= !notebookMetas.isEmpty();
            pushNotebookBeforePushNote(notebookMetas);
        }

        List<NoteMeta> dirtyNoteMetas = mDataSource.getDirtyAndMovedNoteMetas();
        List<NoteMeta> metaDirtyNoteMetas = mDataSource.getMetaDirtyNoteMetas();
        // The app-key refresh needs a request, so it runs only when some note will be pushed.
        if (!isCancelled() && (!dirtyNoteMetas.isEmpty() || !metaDirtyNoteMetas.isEmpty())) {
            succeed &= updateAppKey();
        }

        // When the remote user meta has no password, locally stored note passwords are removed
        // before notes are pushed.
        if(!isCancelled() && TextUtils.isEmpty(remoteUserMeta.getPassword())) {
            mTaskManager.removeMetasPassword();
        }

        if (!isCancelled() && !dirtyNoteMetas.isEmpty()) {
            succeed &= pushDirtyNotes(dirtyNoteMetas);
            mContentChanged = true;
        }

        if (!isCancelled() && !metaDirtyNoteMetas.isEmpty()) {
            pushMetaDirtyNoteMetas(metaDirtyNoteMetas);
            mContentChanged = true;
        }

        // The list is taken again after the note pushes, because those pushes and the earlier
        // notebook pushes can change which notebooks are dirty.
        notebookMetas = mDataSource.listDirtyNoteBookOrderByLevel();
        if (!isCancelled()) {
            pushNoteBookAfterPushNote(notebookMetas);
            mContentChanged |= !notebookMetas.isEmpty();
        }

        if (mContentChanged) {
            mYNote.setLastSyncDataChanged(true);
        }

        return succeed;
    }

    /**
     * Pulls shared notes when the server's share sync time is newer, then pushes any of the user's
     * shared notes that are dirty. The push result is not used, and content changes only come from
     * the pull.
     */
    private void syncSharedNotes(UserMeta remoteUserMeta) throws Exception {
        mContentChanged |= tryPullShareNotes(remoteUserMeta, new NoteResolver.ProgressListener() {
            private int mOriginSize = 0;

            @Override
            public void updateProgress(int finishdSize, int totalSize) throws TaskCancelException {
                // Same conversion as in syncNotes: a partial batch publishes
                // LARGE_BLOCK_HANDLE_SIZE scaled by the finished fraction since the last publish.
                int progress = (finishdSize - mOriginSize) * LARGE_BLOCK_HANDLE_SIZE / totalSize;
                if(progress > 0) {
                    publishProgress(progress);
                    mOriginSize = finishdSize;
                }
            }

            @Override
            public void extendFixTotalSize() {
                extendTotalSize(LARGE_BLOCK_HANDLE_SIZE);
                mOriginSize = 0;
            }
        });

        List<NoteMeta> dirtyNoteMetas = mDataSource.getDirtyMySharedNoteMetas();

        if (!isCancelled() && !dirtyNoteMetas.isEmpty()) {
            pushDirtyMySharedNotes(dirtyNoteMetas);
        }
    }

    /**
     * After any change in this run or the last one, it re-pulls the user meta and notes, refreshes
     * package info and resources, and pulls the user meta again. It succeeds only if that last
     * check finds nothing more to pull. The newest meta is then saved with a fresh last-sync time.
     * With no changes, the first remote meta is saved instead.
     */
    private boolean pullAgainAfterSyncProcess(UserMeta remoteUserMeta) throws Exception {
        boolean succeed = true;

        if (mContentChanged || mYNote.lastSyncDataChanged()) {
            mLogRecorder.opLogPrint("#pull user meta again after any push or update to server");
            UserMeta newUserMeta = pullUserMeta();
            tryPullNotes(newUserMeta, null);
            publishProgress(FIXED_REQUEST_SIZE);
            updatePackageInfo();
            mTaskManager.updateResouces(new NoteResolver.ProgressListener() {
                private int mOriginSize = 0;

                @Override
                public void updateProgress(int finishdSize, int totalSize) throws TaskCancelException {
                    // A zero total is skipped here, so an empty resource pass publishes nothing.
                    if(totalSize > 0) {
                        int progress = (finishdSize - mOriginSize) * LARGE_BLOCK_HANDLE_SIZE / totalSize;
                        if (progress > 0) {
                            publishProgress(progress);
                            mOriginSize = finishdSize;
                        }
                    }
                }

                @Override
                public void extendFixTotalSize() {
                    extendTotalSize(LARGE_BLOCK_HANDLE_SIZE);
                    mOriginSize = 0;
                }
            });
            mLogRecorder.opLogPrint("#pull user meta again to check sync status!");
            UserMeta newestUserMeta = pullUserMeta();
            // tryPullNotes returns true when the server is still ahead, meaning something changed
            // during the sync, so that case turns the result into failure.
            succeed &= !tryPullNotes(newestUserMeta, null);
            updateUserInfo(newestUserMeta);
        } else {
            updateUserInfo(remoteUserMeta);
        }
        return succeed;
    }

    /**
     * Drives the whole sync through the step machine and returns its result. A failed recovery,
     * access-table pull or tag sync returns false straight away. Leaving the loop because of
     * cancellation throws TaskCancelException. On success the note-type records in the log are
     * cleared.
     */
    private boolean doSync() throws Exception {
        boolean result = false;
        boolean succeed = true;
        mSyncSessionId = IdUtils.genSyncSessionId();
        mLogRecorder.opLogPrint("");
        mLogRecorder.opLogPrint("--------------sync begin------------------");
        if (!bRunInBackGround) {
            mTaskManager.updateResult(SYNC_START, EmptyInstance.EMPTY_DATA, true);
        }
        // The first fixed unit covers the start of the sync, before any request.
        publishProgress(FIXED_REQUEST_SIZE);

        // refresh GroupUserMeta
        GroupUserMeta groupUserMeta = mDataSource.getGroupUserMetaById(mYNote.getUserId_2());
        if (groupUserMeta != null) {
            mTaskManager.refreshGroupUserMeta(groupUserMeta, true);
        }

        int step = STEP_RECOVER_DATA_TO_SERVER;
        UserMeta remoteUserMeta = null;
        // The step switch runs only while not cancelled, and each case moves to the next state or
        // returns. The STEP_DONE check after the switch ends the loop.
        while (!isCancelled()) {
            switch (step) {
                case STEP_RECOVER_DATA_TO_SERVER:
                    if (recoverAllDataToServerIfNeed()) {
                        step = STEP_PULL_ACCESS_OPERATION_TABLE;
                    } else {
                        return result;
                    }
                    break;
                case STEP_PULL_ACCESS_OPERATION_TABLE:
                    if (pullGroupAccessOperationTable()) {
                        step = STEP_CHECK_REMOTE_VERSION;
                    } else {
                        return result;
                    }
                    break;
                case STEP_CHECK_REMOTE_VERSION:
                    mLogRecorder.opLogPrint("#First get remote user meta");
                    remoteUserMeta = pullUserMeta();

                    // Check if need recover data to server
                    if (mYNote.needPrepareRecoverDataToServer()) {
                        mDataSource.createRecoverDatas();
                        mYNote.updateNeedPrepareRecoverDataToServerState(false);

                        step = STEP_RECOVER_DATA_TO_SERVER;
                        break;
                    }

                    int localRootVersion = mDataSource.getLocalRootVersion();
                    // A cached local root version above the server's is reset to the server's
                    // value inside a transaction. Otherwise tryPullNotes, which pulls only when
                    // the remote version is higher, would not pull.
                    if (localRootVersion > remoteUserMeta.getRootVersion()) {
                        L.e(this, "Cached localRootVersion is wrong");
                        mDataSource.beginTransaction();
                        try {
                            NoteBook root = mDataSource.getRootMeta();
                            if (root != null) {
                                root.setVersion(remoteUserMeta.getRootVersion());
                                mDataSource.updateRootNoteBookMeta(root);
                            }
                            mDataSource.setTransactionSuccessful();
                        } finally {
                            mDataSource.endTransaction();
                        }

                    }
                    step = STEP_SYNC_TAG;
                    break;
                case STEP_SYNC_TAG:
                    if (mSyncMyNotes) {
                        succeed = syncTag(remoteUserMeta);
                        if (!succeed) {
                            return result;
                        }
                        publishProgress(FIXED_REQUEST_SIZE);
                    }
                    step = STEP_SYNC_NOTES;
                    break;
                case STEP_SYNC_NOTES:
                    try {
                        if (mSyncMyNotes) {
                            succeed &= syncNotes(remoteUserMeta);
                        }
                        step = STEP_SYNC_SHARE_NOTES;
                    } catch (ProcessNeedRestartException e) {
                        mLogRecorder.opLogPrint("#ProcessNeedRestart");
                        step = STEP_CHECK_REMOTE_VERSION;
                        succeed = true;
                    }
                    break;
                case STEP_SYNC_SHARE_NOTES:
                    if (mSyncMyShareNotes) {
                        syncSharedNotes(remoteUserMeta);
                    }
                    step = STEP_DONE;
                    break;
            }

            // The follow-up pull runs only for own-note syncs. A cancellation noticed after it
            // still fails the run, even though the bar was set to 100%.
            if (step == STEP_DONE) {
                // The follow-up pull runs only when own notes were synced.
                if(mSyncMyNotes) {
                    succeed &= pullAgainAfterSyncProcess(remoteUserMeta);
                }
                finishPublish();

                if (isCancelled()) {
                    throw new TaskCancelException();
                }

                if (succeed) {
                    mLogRecorder.clearNoteType();
                    mLogRecorder.opLogPrint("#sync success");
                }else{
                    mLogRecorder.opLogPrint("#sync failed");
                }
                mLogRecorder.opLogPrint("---------------sync end-----------------");
                result = succeed;
                return result;
            }
        }
        // Reached only when isCancelled ended the while loop.
        throw new TaskCancelException();
    }

    /**
     * Uploads every pending recovery record and reports whether none remain. With no records or a
     * null cursor it returns true without requests. After processing, the records are counted
     * again, and any that are left make the result false, which ends doSync with false.
     */
    private boolean recoverAllDataToServerIfNeed() throws Exception {
        // Recover local data if need
        Cursor recoverDataCursor = mDataSource.listAllRecoverData();
        boolean needRecover = false;
        if (recoverDataCursor != null) {
            try {
                List<RecoverData> recoverDataList = null;
                if (recoverDataCursor.getCount() > 0) {
                    needRecover = true;

                    if (recoverDataCursor.moveToFirst()) {
                        recoverDataList = new ArrayList<RecoverData>();
                        do {
                            // Every row is read into memory before any upload, so the cursor is
                            // not held across network calls; it is closed in the finally block.
                            recoverDataList.add(RecoverData.fromCursor(recoverDataCursor));
                        } while (recoverDataCursor.moveToNext());
                    }

                    int toRecoverDataSize = recoverDataList.size();

                    if (toRecoverDataSize > 0) {
                        mLogRecorder.opLogPrint("#Need recover data to server!!! count: " + toRecoverDataSize);
                        for (RecoverData recoverData : recoverDataList) {
                            recoverSingleDataToServer(recoverData);
                        }
                    }
                }
            } finally {
                recoverDataCursor.close();
            }
        }

        boolean result = true;
        if (needRecover) {
            recoverDataCursor = mDataSource.listAllRecoverData();
            if (recoverDataCursor != null) {
                try {
                    int remainingCount = recoverDataCursor.getCount();
                    if (remainingCount == 0) {
                        mLogRecorder.opLogPrint("#Recover all available cached data.");
                    } else {
                        mLogRecorder.opLogPrint("#Still has data to recover, count: " + remainingCount);
                        result = false;
                    }
                } finally {
                    recoverDataCursor.close();
                }
            }
        }
        return result;
    }

    private boolean recoverNoteResources(NoteMeta meta) throws Exception {
        Cursor resourceCursor = mDataSource.getAllPersonalDownloadedNoteResourcesByNoteId(meta.getNoteId());
        boolean result = true;
        if (resourceCursor != null) {
            try {
                if (resourceCursor.moveToFirst()) {
                    do {
                        BaseResourceMeta resourceMeta = ResourceUtils.fromCursor(resourceCursor);
                        int resourceMetaType = resourceMeta.getType();
                        if (resourceMetaType != ResourceConsts.TYPE_TODO && resourceMetaType != ResourceConsts.TYPE_HANDWRITE) {
                            if (mDataSource.existResource(resourceMeta)) {
                                String resourceId = resourceMeta.getResourceId();
                                String resourceName = resourceMeta.getFileName();
                                AbstractResource resource = mDataSource.getResource(resourceMeta);
                                RecoverResourceTask recoverResourceTask = new RecoverResourceTask(resource, null);
                                recoverResourceTask.syncExecute();
                                boolean resourceResult = checkRecoverTaskResult(recoverResourceTask, resourceId, resourceName);
                                if(!resourceResult) {
                                    Exception exception = recoverResourceTask.getException();
                                    if(exception != null && exception instanceof ServerException) {
                                        recoverResourceTask = new RecoverResourceTask(resource, null);
                                        recoverResourceTask.syncExecute();
                                        checkRecoverTaskResult(recoverResourceTask, resourceId, resourceName);
                                        resourceResult = true;
                                    }
                                }
                                result &= resourceResult;
                            }
                        }
                    } while (resourceCursor.moveToNext());
                }
            } finally {
                resourceCursor.close();
            }
        }
        return result;
    }

    /**
     * Handles one recovery record. The record is dropped when the note is gone, its content file
     * is gone, or it has already failed twice (retryTime of 2 or more). A successful recovery or a
     * non-retryable failure also drops it. Only server and IO errors other than
     * FileNotFoundException increase the retry count, so a record is attempted at most twice.
     */
    private void recoverSingleDataToServer(RecoverData data) throws Exception {
        NoteMeta meta = mDataSource.getNoteMetaById(data.ID);
        if (meta == null || data.retryTime >= 2) { // Note has been deleted or retry too many times
            mDataSource.deleteRecoverDataById(data.ID);
        } else {
            if (!FileUtils.exist(mDataSource.getNoteCache(meta.getDomain()).getAbsolutePath(meta.genRelativePath()))) {
                mDataSource.deleteRecoverDataById(data.ID);
            } else {
                String noteId = meta.getNoteId();
                String title = meta.getTitle();
                boolean canContinue = true;
                int noteDomain = meta.getDomain();
                if (noteDomain == NoteMeta.DOMAIN_NOTE) {
                    canContinue = recoverNoteResources(meta);
                }

                if (canContinue) {
                    IRecoverTask recoverTask;
                    // DOMAIN_NOTE entries are recovered as notes after their resources. Every
                    // other domain is recovered as a file.
                    if (noteDomain == NoteMeta.DOMAIN_NOTE) { // note
                        recoverTask = new RecoverNoteTask(meta, null);
                    } else { // ink ...file
                        recoverTask = new RecoverFileTask(meta, null);
                    }

                    recoverTask.syncRun();
                    if (checkRecoverTaskResult((BaseHttpRequest) recoverTask, noteId, title)) {
                        mDataSource.deleteRecoverDataById(data.ID);
                    } else {
                        Exception exception = recoverTask.getRecoverException();
                        // A failure with no exception, or with one that is neither a server nor an
                        // IO error, drops the record. FileNotFoundException is an IOException, so
                        // it needs its own check to be dropped instead of retried.
                        if (exception == null
                                || !(exception instanceof ServerException || exception instanceof IOException)) {
                            mDataSource.deleteRecoverDataById(data.ID);
                        } else if (exception instanceof FileNotFoundException) {
                            mDataSource.deleteRecoverDataById(data.ID);
                        } else {
                            data.retryTime++;
                            mDataSource.insertOrUpdateRecoverData(data.ID, data.retryTime);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the task's success flag and logs each failure with the entry id and title. Network
     * loss is rethrown, and a socket timeout is rethrown as NetworkNotAvaliableException with the
     * request URL, so those errors end the sync instead of being counted against the record.
     */
    private boolean checkRecoverTaskResult(BaseHttpRequest<Boolean> recoverTask, String id, String title) throws Exception {

        boolean recoverSuccess = recoverTask.isSucceed();
        if (!recoverSuccess) {
            Exception exception = recoverTask.getException();
            String exceptionMsg = "";
            if (exception != null) {
                exceptionMsg = exception.getMessage();
                if (exceptionMsg == null) {
                    exceptionMsg = "unknown reason";
                }
                if (exception instanceof NetworkNotAvaliableException) {
                    throw exception;
                }

                if (exception instanceof SocketTimeoutException) {
                    throw new NetworkNotAvaliableException(exception.getMessage(), recoverTask.getRequestUrl());
                }
            }

            String errorMsg = String.format(sRecoverFailMsgFormat, id, title, exceptionMsg);
            mLogRecorder.opLogPrint(errorMsg);
        }

        return recoverSuccess;
    }



    /**
     * Pulls entries from the server when its root version is above the starting version, and
     * returns whether it pulled. The start is the local root version, lowered to the forced pull
     * version when that is set (not -1) and smaller. Example: local 120 and forced 100 pull from
     * 100. The forced version is cleared after a pull.
     */
    private boolean tryPullNotes(UserMeta remoteUserMeta, NoteResolver.ProgressListener listener) throws Exception {
        int forcePullVersion = mYNote.getForcePullVersion();
        int toPullVersionBegin = mDataSource.getLocalRootVersion();
        if (forcePullVersion != -1 && forcePullVersion < toPullVersionBegin) {
            toPullVersionBegin = forcePullVersion;
        }

        boolean result = false;
        int remoteRootVersion = remoteUserMeta.getRootVersion();
        mLogRecorder.opLogPrint("#Remote root version is " + remoteRootVersion);
        mLogRecorder.opLogPrint("#Local root version is " + toPullVersionBegin);

        if (remoteRootVersion > toPullVersionBegin) {
            mLogRecorder.opLogPrint("#pull notes from server to local!");
            mTaskManager.pullYDocs(toPullVersionBegin, getListAllMetasVistor(remoteUserMeta, listener));
            mYNote.clearForcePullVersion();
            result = true;
        }

        return result;
    }

    /**
     * Pulls shared docs when the server's share sync time is newer than the time stored for this
     * user, passing the stored time as the starting point. Returns whether a pull happened.
     */
    private boolean tryPullShareNotes(UserMeta remoteUserMeta, NoteResolver.ProgressListener listener) throws Exception {
        String userId = mYNote.getUserId_2();
        long localShareSyncTime = mDataSource.getSharedDocLastSyncTime(userId);

        boolean result = false;
        if(remoteUserMeta.getShareDataSyncTime() > localShareSyncTime) {
            mTaskManager.pullShareDocs(userId, localShareSyncTime);
            result = true;
        }
        return result;
    }

    /**
     * Visitor for TaskManager.pullYDocs that merges each batch through one NoteResolver and
     * remembers the latest root seen. Cancellation is checked before every batch.
     */
    private TaskManager.ListAllMetasVistor getListAllMetasVistor(final UserMeta userMeta,
                                                                 final NoteResolver.ProgressListener listener) {
        return new TaskManager.ListAllMetasVistor() {
            NoteBook mNewRoot;
            NoteResolver mResolver = new NoteResolver(listener);
            boolean resolveResult = true;

            @Override
            public void visitNoteBookCollection(SyncData bookC)
                    throws TaskCancelException {
                if (isCancelled()) {
                    throw new TaskCancelException();
                }

                if (bookC.getRoot() != null)
                    mNewRoot = bookC.getRoot();
                resolveResult &= mResolver.mergeNoteBooks(userMeta, bookC);
            }

            @Override
            public void visitNoteCollection(SyncData noteC)
                    throws TaskCancelException {
                if (isCancelled()) {
                    throw new TaskCancelException();
                }

                resolveResult &= mResolver.mergeNotes(noteC);
            }

            @Override
            public void visitFinished() {
                // The new root meta is saved only if every merge in the pull succeeded and some
                // batch carried a root.
                if (resolveResult && mNewRoot != null) {
                    mDataSource.updateRootNoteBookMeta(mNewRoot);
                }
            }
        };
    }

    /**
     * Fetches the remote user meta or throws the task's exception. When a forced server folder
     * version increase is pending, the request is built with true, and the pending flag is cleared
     * only after that request succeeds.
     */
    private UserMeta pullUserMeta() throws Exception {
        GetUserMetaTask getUserMeta;

        if (DataUpgradeUtils.needForceIncreaseServerFolderVersion()) {
            getUserMeta = new GetUserMetaTask(true) {
                @Override
                protected void onSucceed(UserMeta result) {
                    super.onSucceed(result);
                    DataUpgradeUtils.setForceIncreaseServerFolderVersion(false);
                }
            };
        } else {
            getUserMeta = new GetUserMetaTask();
        }

        UserMeta remoteUserMeta = getUserMeta.syncExecute();

        if(!getUserMeta.isSucceed()) {
            throw getUserMeta.getException();
        }

        return remoteUserMeta;
    }

    private void pushNotebookBeforePushNote(List<NoteBook> notebookMetas) throws Exception {
        // 1.push new notebook in topdown fashion to avoid conflict
        for (NoteBook notebookMeta : notebookMetas) {
            if (isCancelled()) {
                throw new TaskCancelException();
            }

            // Only notebooks not yet on the server (version below 0) and not deleted are pushed at
            // this stage. Deleted and existing ones wait for pushNoteBookAfterPushNote.
            if (!notebookMeta.isDeleted() && notebookMeta.getVersion() < 0) {
                updateNewAddedNoteBookMeta(notebookMeta);
            }
        }
    }

    private void pushNoteBookAfterPushNote(List<NoteBook> notebookMetas) throws Exception {
        // 2.push deleted notebook. both new and old.
        for (NoteBook notebookMeta : notebookMetas) {
            if (isCancelled()) {
                throw new TaskCancelException();
            }

            // A deleted notebook that never reached the server (version below 0) is only removed
            // locally. One the server knows is pushed as a deletion.
            if (notebookMeta.isDeleted()) {
                if (notebookMeta.getVersion() < 0) {
                    mDataSource.deleteNoteBookMeta(notebookMeta);
                } else {
                    mLogRecorder.opLogPrint("-->[2server]del notebook " + notebookMeta.getIdentityString());
                    pushNoteBook(notebookMeta, mSyncSessionId, true);
                }
            }
        }

        // 3.push old notebook
        for (NoteBook notebookMeta : notebookMetas) {
            if (isCancelled()) {
                throw new TaskCancelException();
            }

            // Existing, non-deleted notebooks have their changes pushed after the deletions.
            if (notebookMeta.getVersion() >= 0
                    && !notebookMeta.isDeleted()) {
                updateOnlineNoteBookMeta(notebookMeta);
            }
        }

        // 4.push new notebook
        for (NoteBook notebookMeta : notebookMetas) {
            if (isCancelled()) {
                throw new TaskCancelException();
            }

            // New notebooks still in the list, for example ones created while notes were being
            // pushed, go up last.
            if (!notebookMeta.isDeleted() && notebookMeta.getVersion() < 0) {
                updateNewAddedNoteBookMeta(notebookMeta);
            }
        }
    }

    /**
     * Pushes deletions first, then moves and content in size order. The returned flag is false if
     * any push failed. ResourceMissingException skips a note and sets hasResourcesMissing, while
     * other exceptions, including ProcessNeedRestartException, escape to doSync.
     */
    private boolean pushDirtyNotes(List<NoteMeta> dirtyNoteMetas) throws Exception {
        boolean succeed = true;

        calculatePushSize(dirtyNoteMetas);
        publishProgress(FIXED_REQUEST_SIZE);

        sort(dirtyNoteMetas);
        L.d(this, "Total size is " + totalSize);
        L.d(this, "Total dirty notes are " + dirtyNoteMetas.size());
        // delete the notes marked as deleted
        for (Iterator<NoteMeta> iter = dirtyNoteMetas.iterator(); iter.hasNext();) {
            if (isCancelled()) {
                throw new TaskCancelException();
            }

            NoteMeta noteMeta = iter.next();
            if (noteMeta.isDeleted()) {
                L.d(this, "Try to delete note " + noteMeta.getTitle());
                // A note with a server version is deleted remotely. A never-uploaded one is only
                // removed locally. Either way it leaves the list, so the push loop below never
                // sees it.
                if (noteMeta.getVersion() > 0) {
                    mLogRecorder.opLogPrint("-->[2server]delete note " + noteMeta.getIdentityString());
                    delNote(noteMeta, mSyncSessionId);
                } else {
                    mLogRecorder.opLogPrint("-->[2localDB]delete note " + noteMeta.getIdentityString());
                    mDataSource.deleteNoteById(noteMeta.getNoteId(), noteMeta.getDomain());
                }
                iter.remove();
                publishProgress(FIXED_REQUEST_SIZE);
            }
        }

        // and push the left dirty notes

        int position = 0, retryTime = MAX_RETRY_TIME, count = dirtyNoteMetas.size();
        // position only advances on a final outcome or when the retry budget is spent.
        // RESULT_NEED_RETRY keeps position and retries the same note right away.
        while (position < count) {
            if (isCancelled()) {
                throw new TaskCancelException();
            }

            NoteMeta noteMeta = dirtyNoteMetas.get(position);
            // Each note is read again from the database, so edits or deletions made since the list
            // was built are taken into account.
            noteMeta = mDataSource.getNoteMetaById(noteMeta.getNoteId());
            if (noteMeta == null || !noteMeta.needSync()) {
                position++;
                retryTime = MAX_RETRY_TIME;
                continue;
            }

            // A note whose content is clean but whose location changed, and which exists on the
            // server, only needs the move request. Otherwise a full push is used.
            if (!noteMeta.isDirty() && noteMeta.isMoved() && noteMeta.getVersion() > 0) {
                L.d(this, "Try to move note " + noteMeta.getTitle());
                mLogRecorder.opLogPrint("-->[2server]move note " + noteMeta.getIdentityString());

                TASK_RESULT result = moveNote(noteMeta, mSyncSessionId);
                if (result != TASK_RESULT.RESULT_NEED_RETRY) {
                    succeed &= result == TASK_RESULT.RESULT_SUCCEED;
                    position++;
                    retryTime = MAX_RETRY_TIME;

                    publishProgress(FIXED_REQUEST_SIZE);
                    mHandler.sendEmptyMessage(MESSAGE_NOTE_UPLOADED);
                } else {
                    L.d(this, "dirty note to retry later: " + noteMeta.getNoteId());
                    if (retryTime > 0) {
                        retryTime--;
                    } else {
                        position++;
                        retryTime = MAX_RETRY_TIME;
                    }
                }
                continue;
            }

            // A note that is neither dirty nor moved has nothing left to push.
            if (!noteMeta.isDirty() && !noteMeta.isMoved()) {
                position++;
                retryTime = MAX_RETRY_TIME;
                continue;
            }

            String title = noteMeta.getTitle();
            L.d(this, "Try to push note " + title);
            mLogRecorder.opLogPrint("-->[2server]push dirty note " + noteMeta.getIdentityString() + ", title: " + title);

            try {
                // Dirty resources are fetched per note just before its push, so pushNote uploads
                // them ahead of the note.
                List<BaseResourceMeta> dirtyResourceMetas = mDataSource.getDirtyResourcesOf(noteMeta, false);

                TASK_RESULT result = pushNote(noteMeta, dirtyResourceMetas, false);
                if (result != TASK_RESULT.RESULT_NEED_RETRY) {
                    if(result != TASK_RESULT.RESULT_SUCCEED){
                        succeed = false;
                        mLogRecorder.opLogPrint("-->[2server]Failed to push dirty note " + noteMeta.getIdentityString());
                    }

                    position++;
                    retryTime = MAX_RETRY_TIME;
                    // Both success and failure post the refresh message, so the list reflects each
                    // note as it is processed.
                    mHandler.sendEmptyMessage(MESSAGE_NOTE_UPLOADED);
                } else {
                    L.d(this, "dirty note to retry later: " + noteMeta.getNoteId());
                    mLogRecorder.opLogPrint("-->[2server]dirty note to retry later: " + noteMeta.getIdentityString());
                    if (retryTime > 0) {
                        retryTime--;
                        continue;
                    } else {
                        position++;
                        retryTime = MAX_RETRY_TIME;
                    }
                }
            } catch (ResourceMissingException e) {
                hasResourcesMissing = true;

                position++;
                retryTime = MAX_RETRY_TIME;
            }
        }

        return succeed;
    }

    /**
     * Pushes only the metadata of notes whose meta changed. Notes that became dirty again are
     * skipped, because a content push also carries their meta. The retry and missing-resource
     * rules match pushDirtyNotes.
     */
    private boolean pushMetaDirtyNoteMetas(List<NoteMeta> metaDirtyNoteMetas) throws Exception {
        boolean succeed = true;
        int position = 0;
        int retryTime = MAX_RETRY_TIME;
        int count = metaDirtyNoteMetas.size();

        while (position < count) {
            if (isCancelled()) {
                throw new TaskCancelException();
            }
            NoteMeta nm = metaDirtyNoteMetas.get(position);
            nm = mDataSource.getNoteMetaById(nm.getNoteId());
            // Note has been deleted or updated
            if (nm == null || !nm.needSync() || nm.isDirty()) {
                position++;
                retryTime = MAX_RETRY_TIME;
                continue;
            }

            mLogRecorder.opLogPrint("-->[2server]push meta dirty note " + nm.getIdentityString());
            try {
                Consts.TASK_RESULT result = pushNote(nm, null, true);
                if(result != TASK_RESULT.RESULT_NEED_RETRY){
                    succeed &= result == TASK_RESULT.RESULT_SUCCEED;
                    position++;
                    retryTime = MAX_RETRY_TIME;
                }else{
                    L.d(this, "dirty note to retry later: " + nm.getNoteId());
                    if (retryTime > 0) {
                        retryTime--;
                        continue;
                    } else {
                        position++;
                        retryTime = MAX_RETRY_TIME;
                    }
                }
            }catch (ResourceMissingException e){
                hasResourcesMissing = true;
                position++;
                retryTime = MAX_RETRY_TIME;
            }
        }

        return succeed;
    }

    /**
     * Pushes the user's dirty shared notes through pushMySharedNote, with the same budgeting, size
     * ordering and retry rules as pushDirtyNotes. There is no separate delete or move pass.
     */
    private boolean pushDirtyMySharedNotes(List<NoteMeta> dirtyNoteMetas) throws Exception {
        boolean succeed = true;

        calculatePushSize(dirtyNoteMetas);
        publishProgress(FIXED_REQUEST_SIZE);

        sort(dirtyNoteMetas);
        L.d(this, "Total size is " + totalSize);
        L.d(this, "Total dirty notes are " + dirtyNoteMetas.size());
        // push the dirty shared notes
        int position = 0, retryTime = MAX_RETRY_TIME, count = dirtyNoteMetas.size();
        while (position < count) {
            if (isCancelled()) {
                throw new TaskCancelException();
            }

            NoteMeta noteMeta = dirtyNoteMetas.get(position);
            noteMeta = mDataSource.getNoteMetaById(noteMeta.getNoteId());
            if (noteMeta == null || !noteMeta.isDirty()) {
                position++;
                retryTime = MAX_RETRY_TIME;
                continue;
            }

            L.d(this, "Try to push note " + noteMeta.getTitle());
            mLogRecorder.opLogPrint("-->[2server]push myshared dirty note " + noteMeta.getIdentityString());

            try {
                List<BaseResourceMeta> dirtyResourceMetas = mDataSource.getDirtyResourcesOf(noteMeta, false);

                TASK_RESULT result = pushMySharedNote(noteMeta, dirtyResourceMetas);
                if (result != TASK_RESULT.RESULT_NEED_RETRY) {
                    succeed &= result == TASK_RESULT.RESULT_SUCCEED;
                    position++;
                    retryTime = MAX_RETRY_TIME;

                    mHandler.sendEmptyMessage(MESSAGE_NOTE_UPLOADED);
                } else {
                    L.d(this, "dirty myshared note to retry later: " + noteMeta.getNoteId());
                    if (retryTime > 0) {
                        retryTime--;
                        continue;
                    } else {
                        position++;
                        retryTime = MAX_RETRY_TIME;
                    }
                }
            } catch (ResourceMissingException e) {
                hasResourcesMissing = true;

                position++;
                retryTime = MAX_RETRY_TIME;
            }
        }

        return succeed;
    }

    /**
     * Shared-note counterpart of pushNote. Dirty resources are uploaded with the note's shared key
     * and id, and then the note is pushed with PushMySharedTask. Any exception from that push is
     * logged and becomes RESULT_FAILED instead of propagating.
     */
    private TASK_RESULT pushMySharedNote(NoteMeta noteMeta, List<BaseResourceMeta> dirtyResources)
            throws Exception {
        String contentPath = mDataSource.getNoteCache(noteMeta.getDomain()).getAbsolutePath(noteMeta.genRelativePath());
        long contentUpdateTime = FileUtils.getFileModifiedTime(contentPath);
        boolean resourcesUploaded = true ;
        Iterator<BaseResourceMeta> iterator = null;
        if (dirtyResources != null) {
            resourcesUploaded = false;
            iterator = dirtyResources.iterator();
        }

        String sharedKey = noteMeta.getSharedKey();
        String noteId = noteMeta.getNoteId();
        while (true) {
            if (resourcesUploaded) {
                if (isCancelled()) {
                    throw new TaskCancelException();
                }

                // check again whether the note was modified locally meanwhile.
                NoteMeta checkMeta = mDataSource.getNoteMetaById(noteMeta.getNoteId());
                if (checkMeta != null && checkMeta.getModifyTime()>noteMeta.getModifyTime()) {
                    NoteCache noteCache = mDataSource.getNoteCache(checkMeta.getDomain());
                    contentPath = noteCache.getAbsolutePath(checkMeta.genRelativePath());
                    // Unlike pushNote there is no meta-only mode, so a newer local meta is adopted
                    // only when the content file is unchanged.
                    if(FileUtils.getFileModifiedTime(contentPath) == contentUpdateTime){
                        noteMeta = checkMeta;
                    }else{
                        return TASK_RESULT.RESULT_NEED_RETRY;
                    }
                }
                MultipartUploadListener dataUploadListener = new MultipartUploadListener(
                ) {

                    @Override
                    public void onUploaded(long uploaded) {
                        innerPublishProgress(uploaded);
                    }
                };

                TASK_RESULT result = TASK_RESULT.RESULT_SUCCEED;
                try {
                    PushMySharedTask pushTask = new PushMySharedTask(noteMeta, dataUploadListener);
                    YDocEntryMeta pushedMeta = pushTask.syncExecute();

                    if (pushTask.isSucceed()) {
                        // The server's returned entry replaces the local meta, keeping only the
                        // local favorite flag from the pushed copy.
                        NoteMeta newMeta = pushedMeta.toNoteMeta();
                        newMeta.setIsFavorite(noteMeta.getIsFavorite());
                        mDataSource.insertOrUpdateNoteMeta(newMeta);
                    } else {
                        result = TASK_RESULT.RESULT_FAILED;
                    }
                } catch (Exception e) {
                    if (!bRunInBackGround) {
                        printExceptionStack(e);
                        mLogRecorder.operationReport();
                    }
                    result = TASK_RESULT.RESULT_FAILED;
                }

                if (result == TASK_RESULT.RESULT_SUCCEED) {
                    publishProgress(noteMeta.getLength());
                } else if (result == TASK_RESULT.RESULT_FAILED && dirtyResources != null) {
                    // 上传文档失败时，所有资源应该置为脏
                    for (BaseResourceMeta meta : dirtyResources) {
                        mDataSource.insertOrUpdateResourceMeta(meta);
                    }
                }

                return result;
            } else {
                if (!iterator.hasNext()) {
                    resourcesUploaded = true;
                } else {
                    // push a copy of the resource meta
                    BaseResourceMeta ometa = iterator.next();
                    BaseResourceMeta meta = ometa.copy();
                    try {
                        final String resourceId = meta.getResourceId();
                        final long resourceLength = meta.getLength();
                        MultipartUploadListener listener = new MultipartUploadListener() {
                            private long mUpLoadedSize = 0;
                            @Override
                            public void onUploaded(long uploaded) {
                                innerPublishProgress(uploaded);
                                mUpLoadedSize += uploaded;
                                int progress = (int) (mUpLoadedSize * 100 / resourceLength);
                                if (progress > 100) {
                                    progress = 100;
                                }
                                mTaskManager.onPushResourceProgressUpdate(resourceId, progress);
                            }
                        };
                        boolean result = false;

                        // A failed resource push ends the note push without pushing it.
                        // Cancellation is checked only after a successful resource push.
                        result = mTaskManager.pushMySharedResource(meta, sharedKey, noteId, listener);
                        if (result) {
                            if (isCancelled()) {
                                throw new TaskCancelException();
                            }
                        } else {
                            return TASK_RESULT.RESULT_FAILED;
                        }
                    } catch (RuntimeException e) {
                        Throwable throwable=e.getCause();
                        if(throwable!=null&&throwable instanceof TaskCancelException){
                            throw new TaskCancelException();
                        }
                        throw e;
                    } catch (Exception e) {
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * A null task result counts as failure, which stops doSync before the user meta is fetched.
     */
    private boolean pullGroupAccessOperationTable() {
        Boolean result = new PullAccessOperationTableTask().syncExecute();
        return result != null ? result : false;
    }

    /**
     * Sorts in place with SYNC_COMP, so the caller's list itself is reordered.
     */
    private void sort(List<NoteMeta> list) {
        Collections.sort(list, SYNC_COMP);
    }

    /**
     * Combines the offline and headline cache lists. Offline entries come first, and headline
     * entries whose note id is already in the offline list are dropped. With no offline entries, a
     * non-null headline list is copied even if empty. Null is returned only when neither list has
     * anything to use.
     */
    private List<NoteDownloader.NoteWrapper> mergeCacheNoteLists(List<NoteDownloader.NoteWrapper> offlineList,
                                                                 List<NoteDownloader.NoteWrapper> cacheHeadlineList) {
        List<NoteDownloader.NoteWrapper> downloadList;

        if (offlineList != null && !offlineList.isEmpty()) {
            if (cacheHeadlineList != null && !cacheHeadlineList.isEmpty()) {
                downloadList = new ArrayList<NoteDownloader.NoteWrapper>();

                Set<String> offlineIdSet = new HashSet<String>();
                for (NoteDownloader.NoteWrapper wrapper : offlineList) {
                    offlineIdSet.add(wrapper.noteMeta.getNoteId());
                    downloadList.add(wrapper);
                }

                for (NoteDownloader.NoteWrapper wrapper : cacheHeadlineList) {
                    if (!offlineIdSet.contains(wrapper.noteMeta.getNoteId())) {
                        downloadList.add(wrapper);
                    }
                }
            } else {
                downloadList = new ArrayList<NoteDownloader.NoteWrapper>(offlineList);
            }
        } else if (cacheHeadlineList != null) {
            downloadList = new ArrayList<NoteDownloader.NoteWrapper>(cacheHeadlineList);
        } else {
            downloadList = null;
        }

        return downloadList;
    }

    /**
     * Created by the no-argument Handler constructor as part of object construction, so messages
     * are handled on the thread that built this Syncer. List refreshes sent from the background
     * sync run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_NOTE_UPLOADED:
                    mTaskManager.updateResult(SYNC_REFRESH_LIST, null, true);
                    break;
            }
        }
    };

    /**
     * Set when a pull or push in this run changed data. It decides whether
     * pullAgainAfterSyncProcess re-pulls, and onCancelled uses it to mark the last sync as
     * data-changed.
     */
    private boolean mContentChanged = false;
}
