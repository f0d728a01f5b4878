/*
 * Uploads group files as a process-wide singleton, keyed by group ID, file ID and version. While
 * an upload runs, its key sits in runningMap and the pool holds a reference for its meta. A single
 * file runs as an async task. A batch first registers a timestamp batch ID with the server, then
 * runs every task serially on one new thread. Each PushGroupFileTask tries a NOS upload for large
 * files when enabled, then falls back to resuming a known transmission or starting a fresh
 * location/content/meta sequence. Its callbacks record progress, notify a snapshot of registered
 * listeners, and release the map entry and pool reference so the same version can be uploaded
 * again.
 */
package com.youdao.note.task.group;

import android.content.Context;
import android.text.TextUtils;

import com.netease.cloud.nos.android.core.CallRet;
import com.youdao.corp.R;
import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NosUploadMeta;
import com.youdao.note.data.group.GroupFile;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.exceptions.TaskCancelException;
import com.youdao.note.task.AsyncTaskWithExecuteResult;
import com.youdao.note.task.IManageableTask;
import com.youdao.note.task.network.CreateGroupFileMetaTask;
import com.youdao.note.task.network.GetGroupFileLocationTask;
import com.youdao.note.task.network.GetUploadedGroupFileRangeTask;
import com.youdao.note.task.network.StartBatchUploadGroupFileTask;
import com.youdao.note.task.network.UploadGroupFileRangeTask;
import com.youdao.note.task.network.UploadGroupFileTask;
import com.youdao.note.task.network.base.BaseHttpRequest;
import com.youdao.note.task.network.largeresource.NosUploadFileTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.entity.mime.MultipartUploadListener;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadGroupFileTaskManager implements Consts.NOS_CONSTS{

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile UploadGroupFileTaskManager sTaskManager;

    private DataSource mDataSource;

    private LogRecorder mLogRecorder;

    private GroupFileOpPool mPool;

    private YNoteApplication mApp;

    private Map<String, TaskWrapper> runningMap;

    private LinkedList<PushGroupFileListener> uploadListenerList;

    /**
     * Marks an upload that belongs to no batch. Real batch IDs come from currentTimeMillis, so
     * they never collide with -1.
     */
    private static long BATCH_ID_DEFAULT = -1;

    public static UploadGroupFileTaskManager getInstance() {
        if(sTaskManager == null) {
            synchronized (UploadGroupFileTaskManager.class) {
                if(sTaskManager == null) {
                    sTaskManager = new UploadGroupFileTaskManager();
                }
            }
        }
        return sTaskManager;
    }

    private UploadGroupFileTaskManager() {
        mDataSource = YNoteApplication.getInstance().getDataSource();
        runningMap = new ConcurrentHashMap<String, TaskWrapper>();
        uploadListenerList = new LinkedList<PushGroupFileListener>();
        mPool = new GroupFileOpPool();
        mApp = YNoteApplication.getInstance();
        mLogRecorder = mApp.getLogRecorder();
        sTaskManager = this;
    }

    public void registerListener(PushGroupFileListener listener) {
        if(listener != null) {
            synchronized (uploadListenerList) {
                uploadListenerList.add(listener);
            }
        }
    }

    public void unRegisterListener(PushGroupFileListener listener) {
        if(listener != null) {
            synchronized (uploadListenerList) {
                uploadListenerList.remove(listener);
            }
        }
    }

    /**
     * Listeners are called on a copy, so they can register or unregister during a callback without
     * breaking iteration, and the list lock is not held while listener code runs.
     */
    private List<PushGroupFileListener> copyListeners() {
        synchronized (uploadListenerList) {
            return new LinkedList<PushGroupFileListener>(uploadListenerList);
        }
    }

    /**
     * Shows a toast and returns when offline; an empty or null list is a no-op. One meta goes
     * through the single-file path. Two or more first start a server-side batch, synchronously,
     * using the group ID of the first meta. If starting the batch fails, nothing is uploaded, and
     * a toast appears only when the failure is a ServerException.
     */
    public synchronized void upload(List<GroupFileMeta> metaList) throws ServerException {
        if(!mApp.isNetworkAvailable()) {
            UIUtilities.showToast(mApp, R.string.network_error);
            return;
        }
        if (metaList == null || metaList.size() <= 0) {
            return;
        }

        boolean isBatch = metaList.size() > 1;
        if (isBatch) {
            long batchId = System.currentTimeMillis();
            StartBatchUploadGroupFileTask startTask = new StartBatchUploadGroupFileTask(metaList.get(0).getGroupID(), batchId, metaList.size());
            startTask.syncExecute();
            if (startTask.isSucceed()) {
                uploadFiles(metaList, batchId);
            } else {
                Exception e = startTask.getException();
                if (e instanceof ServerException) {
                    UIUtilities.showToast(mApp, R.string.can_not_upload);
                }
            }
        } else {
            upload(metaList.get(0));
        }
    }

    /**
     * Metas whose key is already running are skipped. If the pool refuses a reference for any
     * meta, every entry added earlier in this call is removed from runningMap and the pool, that
     * meta's local file is deleted, and FILE_ENTRY_NOT_EXIST is thrown, so no task of the batch
     * starts.
     */
    private synchronized void uploadFiles(List<GroupFileMeta> metaList, long batchId) throws ServerException {
        final LinkedList<TaskWrapper> taskList = new LinkedList<TaskWrapper>();
        for(GroupFileMeta gm : metaList) {
            String key = generateUploadKey(gm);
            if(!runningMap.containsKey(key)) {
                TaskWrapper wrapper = new TaskWrapper();
                wrapper.task = createUploadTask(gm, key, batchId);
                runningMap.put(key, wrapper);

                // The map entry is added before the pool reference, so on refusal it must be
                // removed again before throwing.
                boolean addRef = mPool.addRef(gm);
                if(!addRef) {
                    runningMap.remove(key);
                    for(TaskWrapper tw : taskList) {
                        runningMap.remove(generateUploadKey(tw.task.uploadMeta));
                        mPool.removeRef(tw.task.uploadMeta);
                    }
                    mPool.removeRef(gm);
                    mDataSource.deleteGroupFile(gm);
                    ServerException se = new ServerException(ServerException.ERROR_CODE.FILE_ENTRY_NOT_EXIST);
                    throw se;
                }

                taskList.add(wrapper);
            }
        }

        int taskCount = taskList.size();
        if(taskCount > 0) {
            // One plain thread runs the tasks one after another through syncExecute. The batch
            // therefore uploads serially, and each task's completion handling runs on this thread.
            new Thread() {
                public void run() {
                    for(TaskWrapper tw : taskList) {
                        tw.task.syncExecute();
                    }
                }
            }.start();
        }
    }

    /**
     * Offline shows a toast and does nothing. A key that is already running is ignored, so a
     * second request for the same file version is dropped silently. Otherwise the task is started
     * asynchronously with execute.
     */
    public synchronized void upload(final GroupFileMeta meta) throws ServerException {
        if(!mApp.isNetworkAvailable()){
            UIUtilities.showToast(mApp, R.string.network_error);
            return;
        }
        String key = generateUploadKey(meta);
        if(!runningMap.containsKey(key)) {
            TaskWrapper wrapper = new TaskWrapper();
            wrapper.task = createUploadTask(meta, key, BATCH_ID_DEFAULT);
            runningMap.put(key, wrapper);

            boolean addRef = mPool.addRef(meta);
            if(!addRef) {
                runningMap.remove(key);
                mPool.removeRef(meta);
                mDataSource.deleteGroupFile(meta);
                ServerException se = new ServerException(ServerException.ERROR_CODE.FILE_ENTRY_NOT_EXIST);
                throw se;
            }

            wrapper.task.execute(meta);
        }
    }

    /**
     * The anonymous subclass ties a task's lifecycle to the manager. Every terminal callback
     * (success, failure, cancel) notifies listeners and then removes the runningMap entry and the
     * pool reference. Without that, the key would stay blocked and later uploads of this version
     * would be ignored.
     */
    private PushGroupFileTask createUploadTask(final GroupFileMeta meta, final String key, long batchId) {
        PushGroupFileTask task = new PushGroupFileTask(meta, batchId) {
            @Override
            protected void onProgressUpdate(Long... values) {
                // Stores the cumulative size so getUploadedSize can answer without listening to
                // callbacks.
                TaskWrapper running = runningMap.get(key);
                if(running != null)
                    running.uploadSize = values[0];
                for(PushGroupFileListener listener : copyListeners()) {
                    listener.onPushGroupFileProgressUpdate(meta.getFileID(), meta.getVersion(), values[0]);
                }
            }

            @Override
            protected void onSucceed(Boolean result) {
                super.onSucceed(result);
                // A null or false result counts as a failure and is reported with a null
                // exception.
                if (result != null && result) {
                    mLogRecorder.umengEventLog(mApp, "AddFile");
                    for(PushGroupFileListener listener : copyListeners()) {
                        listener.onPushGroupFileSucceed(meta.getFileID(), meta.getVersion());
                    }
                } else {
                    for(PushGroupFileListener listener : copyListeners()) {
                        listener.onPushGroupFileFailed(meta.getFileID(), meta.getVersion(), null);
                    }
                }
                runningMap.remove(key);
                mPool.removeRef(meta);
            }

            @Override
            protected void onFailed(Exception exception) {
                super.onFailed(exception);
                // TaskCancelException is thrown from innerRun when a cancel is noticed between
                // steps. It is reported to listeners as a cancel, not as a failure.
                if(exception instanceof TaskCancelException) {
                    for(PushGroupFileListener listener : copyListeners()) {
                        listener.onPushGroupFileCancel(meta.getFileID(), meta.getVersion());
                    }
                }
                else {
                    ServerException se = null;
                    if(exception instanceof ServerException) {
                        se = (ServerException)exception;
                    }
                    for(PushGroupFileListener listener : copyListeners()) {
                        listener.onPushGroupFileFailed(meta.getFileID(), meta.getVersion(), se);
                    }
                }
                runningMap.remove(key);
                mPool.removeRef(meta);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                for(PushGroupFileListener listener : copyListeners()) {
                    listener.onPushGroupFileCancel(meta.getFileID(), meta.getVersion());
                }
                runningMap.remove(key);
                mPool.removeRef(meta);
            }
        };
        return task;
    }

    /**
     * Does nothing when the meta is not running. Listeners hear about the cancel through the
     * task's own callbacks.
     */
    public synchronized void cancel(GroupFileMeta meta) {
        String key = generateUploadKey(meta);
        TaskWrapper wrapper = runningMap.get(key);
        if(wrapper != null) {
            wrapper.task.cancel();
        }
    }

    /**
     * For group ID G, file ID 42 and version 3, the key is "G_42_3". Different versions of the
     * same file therefore upload independently.
     */
    private String generateUploadKey(GroupFileMeta meta) {
        return meta.getGroupID()+"_"+meta.getFileID() + "_" + meta.getVersion();
    }

    /**
     * Answers from the pool reference rather than from runningMap.
     */
    public boolean isUploading(GroupFileMeta meta) {
        return mPool.hasRef(meta);
    }

    /**
     * Returns 0 when no upload with this key is running.
     */
    public long getUploadedSize(GroupFileMeta meta) {
        String key = generateUploadKey(meta);
        TaskWrapper wrapper = runningMap.get(key);
        return wrapper != null ? wrapper.uploadSize : 0;
    }

    public interface PushGroupFileListener {
        public void onPushGroupFileSucceed(long fileId, int version);

        public void onPushGroupFileProgressUpdate(long fileId, int version, long uploadedSize);

        public void onPushGroupFileFailed(long fileId, int version, ServerException ex);

        public void onPushGroupFileCancel(long fileId, int version);
    }

    /**
     * uploadSize holds the last cumulative progress value reported for the task.
     */
    private class TaskWrapper {
        PushGroupFileTask task;
        long uploadSize;
    }

    /**
     * Runs one file upload as a chain of blocking sub-requests. Between steps it checks
     * isCancelled and throws TaskCancelException. mCurrentTask holds the sub-request in flight so
     * cancel() can stop it mid-transfer.
     */
    private class PushGroupFileTask extends AsyncTaskWithExecuteResult<GroupFileMeta, Long, Boolean> implements Consts.DATA_TYPE {

        /**
         * Running total that publishProgress adds each reported value to.
         */
        private long uploadedSize = 0;
        private GroupFileMeta uploadMeta;
        private IManageableTask mCurrentTask;
        private long batchId;

        public PushGroupFileTask(GroupFileMeta meta, long batchId) {
            uploadMeta = meta;
            this.batchId = batchId;
        }

        @Override
        protected Boolean innerRun(GroupFileMeta... params) throws Exception {
            // The execute argument is ignored; the meta given to the constructor is always used.
            return pushGroupFile(uploadMeta, false);
        }

        @Override
        protected Boolean syncExecute() {
            Boolean ret = doInBackground();
            onPostExecute(ret);
            return ret;
        }

        /**
         * Fresh upload: asks for an upload location sized to the file, takes the last path segment
         * of the location as the transmit ID, and saves it on the meta and in the database so a
         * later attempt can resume through continueUploadGroupFile. It then sends the content and
         * finally creates the server meta. checkTaskResult rethrows any sub-request failure, so
         * the isSucceed branches are taken only on success.
         */
        private boolean uploadGroupFile(GroupFileMeta groupFileMeta, boolean overwrite) throws Exception {
            boolean uploaded = false;
            if (isCancelled()) {
                throw new TaskCancelException();
            }
            GetGroupFileLocationTask getLocationTask = new GetGroupFileLocationTask(groupFileMeta.getGroupID(), groupFileMeta.getLength());
            mCurrentTask = getLocationTask;
            String location = getLocationTask.syncExecute();
            mCurrentTask = null;
            checkTaskResult(false, getLocationTask);

            if (getLocationTask.isSucceed()) {
                if (isCancelled()) {
                    throw new TaskCancelException();
                }
                // For a location of the form "x/y/T", the transmit ID is "T".
                String[] parts = location.toString().split("/");
                String transmitId = parts[parts.length - 1];
                groupFileMeta.setTransmitId(transmitId);
                mDataSource.insertOrUpdateGroupFileMeta(groupFileMeta);

                // The group file is read after the meta update so it carries the new transmit ID.
                final GroupFile groupFile = mDataSource.getGroupFile(groupFileMeta);
                final UploadGroupFileTask uploadGroupFileTask = new UploadGroupFileTask(groupFile, transmitId, new MultipartUploadListener() {
                    @Override
                    public void onUploaded(long size) {
                        publishProgress(size);
                    }
                });
                mCurrentTask = uploadGroupFileTask;
                uploadGroupFileTask.syncExecute();
                mCurrentTask = null;
                checkTaskResult(false, uploadGroupFileTask);

                if (uploadGroupFileTask.isSucceed()) {
                    if (isCancelled()) {
                        throw new TaskCancelException();
                    }
                    uploaded = uploadGroupFileMeta(groupFileMeta, overwrite);
                }
            }
            return uploaded;
        }

        /**
         * Asks the server which byte range of the transmission is already stored. A range such as
         * "0-999" gives breakpoint 999. A TRANSMISSION_NOT_EXIST failure records "0-0". Any other
         * failure leaves the text empty, which splits into one element. Both of those cases give
         * breakpoint 0 and fall back to a fresh upload.
         */
        private boolean continueUploadGroupFile(final GroupFileMeta meta, boolean overwrite) throws Exception {
            if (isCancelled()) {
                throw new TaskCancelException();
            }
            final GroupFile groupFile = mDataSource.getGroupFile(meta);
            final StringBuilder range = new StringBuilder();
            GetUploadedGroupFileRangeTask getUploadedRangeTask = new GetUploadedGroupFileRangeTask(meta.getGroupID(), meta.getTransmitId()) {
                @Override
                public void onSucceed(String rag) {
                    range.append(rag);
                }
                @Override
                public void onFailed(Exception ex) {
                    super.onFailed(ex);
                    if(ex instanceof ServerException) {
                        ServerException se = (ServerException)ex;
                        if(se.getErrorCode() == ServerException.ERROR_CODE.TRANSMISSION_NOT_EXIST) {
                            range.append("0-0");
                        }
                    }
                }
            };
            mCurrentTask = getUploadedRangeTask;
            getUploadedRangeTask.syncExecute();
            mCurrentTask = null;

            String[] ranges = range.toString().split("-");
            long breakpoint = ranges.length > 1 ? Long.valueOf(ranges[1]) : 0;
            boolean uploadGroupFileMeta;
            if (breakpoint > 0) {
                File file = new File(groupFile.getAbslutePath());
                // Double check
                if (breakpoint == file.length() - 1) {
                    publishProgress(file.length());
                    uploadGroupFileMeta = uploadGroupFileMeta(meta, overwrite);
                } else {
                    // Progress starts at the breakpoint. The range upload's reported sizes are
                    // then added on top, because publishProgress accumulates.
                    publishProgress(breakpoint);
                    if (isCancelled()) {
                        throw new TaskCancelException();
                    }
                    UploadGroupFileRangeTask uploadRangeTask = new UploadGroupFileRangeTask(groupFile,
                            new MultipartUploadListener() {
                                @Override
                                public void onUploaded(long size) {
                                    publishProgress(size);
                                }
                            }, breakpoint);
                    mCurrentTask = uploadRangeTask;
                    uploadRangeTask.syncExecute();
                    mCurrentTask = null;
                    checkTaskResult(false, uploadRangeTask);
                    if (uploadRangeTask.isSucceed()) {
                        if (isCancelled()) {
                            throw new TaskCancelException();
                        }
                        uploadGroupFileMeta = uploadGroupFileMeta(meta, overwrite);
                    } else {
                        uploadGroupFileMeta = false;
                    }
                }
            } else {
                uploadGroupFileMeta = uploadGroupFile(meta, overwrite);
            }
            return uploadGroupFileMeta;
        }

        /**
         * Creates the file meta on the server, passing the batch ID when the upload belongs to a
         * batch. On success, the server's returned meta replaces the local one. A cached temp file
         * is copied to the new meta's path and marked downloaded; a copy failure is only logged.
         * The old local record is then deleted and the new one stored.
         */
        private boolean uploadGroupFileMeta(GroupFileMeta meta, boolean overwrite) throws Exception {
            if (isCancelled()) {
                throw new TaskCancelException();
            }
            CreateGroupFileMetaTask uploadGroupFileMetaTask;
            if (batchId != BATCH_ID_DEFAULT) {
                uploadGroupFileMetaTask = new CreateGroupFileMetaTask(meta, overwrite, true, batchId);
            } else {
                uploadGroupFileMetaTask = new CreateGroupFileMetaTask(meta, overwrite, true);
            }
            mCurrentTask = uploadGroupFileMetaTask;
            GroupFileMeta groupFileMeta = uploadGroupFileMetaTask.syncExecute();
            mCurrentTask = null;

            if(uploadGroupFileMetaTask.isSucceed()){
                String relativeTempPath = meta.genRelativePath();
                groupFileMeta.setDirty(false);
                if (mDataSource.getGroupFileCache().exist(relativeTempPath)) {
                    try {
                        FileUtils.copyFile(mDataSource.getGroupFileCache().getAbsolutePath(relativeTempPath),
                                mDataSource.getGroupFileCache().getAbsolutePath(groupFileMeta.genRelativePath()));
                        groupFileMeta.setDownloaded(true);
                    } catch (IOException e) {
                        L.e(this, "copy temp to target path failed, " + e.toString());
                    }
                }
                mDataSource.deleteGroupFile(meta);
                mDataSource.insertOrUpdateGroupFileMeta(groupFileMeta);
            } else {
                Exception e = uploadGroupFileMetaTask.getException();
                if (e instanceof ServerException) {
                    ServerException serverException = (ServerException) e;
                    int errCode = serverException.getErrorCode();
                    // 20108 repeats the meta creation with the server's adviceName and overwrite
                    // false. A retry that completes decides the return value; otherwise it
                    // reflects the first request.
                    if (errCode == ServerException.ERROR_CODE.DUPLICATE_FILE_NAME) {
                        // retry once with the file name suggested by the server
                        try {
                            // A missing or empty adviceName, a parse error, or a failed retry all
                            // fall through to returning false.
                            JSONObject errorInfoObject = new JSONObject(serverException.getErrorInfo());
                            String adviceName = errorInfoObject.optString("adviceName");
                            if (!TextUtils.isEmpty(adviceName)) {
                                meta.setFileName(adviceName);
                                try{
                                    return uploadGroupFileMeta(meta, false);
                                } catch (Exception ex) {
                                    L.e(this, "try to upload with adviceName, failed. " +ex.toString());
                                }
                            }
                        } catch (JSONException je) {
                            L.e(this, "Could not parse the errorInfo to json. " + je.toString());
                        }
                    } else if(errCode == ServerException.ERROR_CODE.FILE_ENTRY_NOT_EXIST) {
                        // The local record is deleted before rethrowing, since the server reports
                        // that the entry no longer exists.
                        mDataSource.deleteGroupFile(meta);
                        throw serverException;
                    } else {
                        throw serverException;
                    }
                }
            }

            // Non-ServerException failures end up here and return false.
            return uploadGroupFileMetaTask.isSucceed();
        }

        /**
         * Uploads the cached file through the NOS client. onSuccess stores the returned key as the
         * meta's transmit ID, and the server meta is created afterwards. An unsuccessful NOS
         * upload returns false so pushGroupFile can fall back to the regular path.
         */
        private boolean nosUploadGroupFile(final GroupFileMeta meta, boolean overwrite) throws Exception {
            if (isCancelled()) {
                throw new TaskCancelException();
            }

            Context context = YNoteApplication.getInstance().getApplicationContext();
            String filePath = mDataSource.getGroupFileCache().getAbsolutePath(meta.genRelativePath());
            NosUploadFileTask nosUploadGroupFileTast = new NosUploadFileTask(context, NosUploadMeta.generateTargetId(
                    meta.getFileID(), meta.getGroupID()), meta.getVersion(), meta.getFileName(), filePath,
                    meta.getGroupID(), "GROUP", new NosUploadFileTask.NosUploadListener() {
                @Override
                public void onUploadContextCreate(Object object, String uploadContext, String context) {
                }

                @Override
                public void onProcess(Object object, long current, long total) {
                    publishProgress(current);
                }

                @Override
                public void onSuccess(String urlKey) {
                    meta.setTransmitId(urlKey);
                }

                @Override
                public void onFailure(CallRet ret) {
                }
            });
            mCurrentTask = nosUploadGroupFileTast;
            nosUploadGroupFileTast.syncExecute();
            mCurrentTask = null;

            boolean uploadGroupFileMeta;
            if (nosUploadGroupFileTast.isSucceed()) {
                if (isCancelled()) {
                    throw new TaskCancelException();
                }
                uploadGroupFileMeta = uploadGroupFileMeta(meta, overwrite);
            } else {
                uploadGroupFileMeta = false;
            }
            return uploadGroupFileMeta;
        }

        /**
         * NOS is tried only when it is enabled and the local file is longer than MIN_SIZE. If NOS
         * is skipped or returns false, an empty transmit ID means a fresh upload and a set one
         * means resuming. An exception thrown inside the NOS path propagates instead of falling
         * back.
         */
        public boolean pushGroupFile(final GroupFileMeta meta, boolean overwrite) throws Exception {
            if (isCancelled()) {
                throw new TaskCancelException();
            }
            boolean result = false;
            if (mApp.isNOSEnabled()) {
                GroupFile groupFile = mDataSource.getGroupFile(meta);
                if (groupFile != null && groupFile.getLength() > MIN_SIZE) {
                    result = nosUploadGroupFile(meta, overwrite);
                }
            }

            boolean uploaded;
            if (!result) {
                if (isCancelled()) {
                    throw new TaskCancelException();
                }
                if (TextUtils.isEmpty(meta.getTransmitId())) {
                    uploaded = uploadGroupFile(meta, overwrite);
                } else {
                    uploaded = continueUploadGroupFile(meta, overwrite);
                }
            } else {
                uploaded = true;
            }
            return uploaded;
        }

        /**
         * Each reported value is added to the total. For example, reports of 100 then 200 publish
         * 100 and then 300. Reports after a cancel are dropped.
         */
        private void publishProgress(long newUploadedSize) {
            if(!isCancelled()) {
                uploadedSize = uploadedSize + newUploadedSize;
                super.publishProgress(uploadedSize);
            }
        }

        /**
         * With async true this never throws. Every caller here passes false, so a failed
         * sub-request surfaces as its exception.
         */
        private void checkTaskResult(boolean async,BaseHttpRequest task) throws Exception {
            if (!task.isSucceed() && !async) {
                throw task.getException();
            }
        }

        @Override
        protected void onFailed(Exception exception) {
            exception.printStackTrace();
            mCurrentTask = null;
        }

        @Override
        protected void onSucceed(Boolean result) {
            mCurrentTask = null;
        }

        @Override
        protected void onCancelled() {
            mCurrentTask = null;
        }

        /**
         * Stops the in-flight sub-request first so its blocking syncExecute returns, then cancels
         * this task. mCurrentTask is read once into a local because it is cleared after each step.
         */
        public void cancel() {
            IManageableTask currentTask = mCurrentTask;
            if (currentTask != null) {
                currentTask.stop(true);
            }
            cancel(true);
        }
    }

}
