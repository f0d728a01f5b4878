/*
 * Uploads locally modified group notes and their resources to the server, through one shared
 * instance. pushGroupNotes throttles calls and starts a background AsyncTask, which walks the
 * group's dirty note metas and calls pushGroupNote for each. pushGroupNote uploads each dirty
 * resource first, then creates or updates the note itself. A resource goes through NOS when that
 * is enabled and the file is large enough, otherwise by a fresh or resumed transmit-id upload, and
 * its meta is registered afterwards. The network tasks run synchronously on the calling thread,
 * and their callbacks rewrite the DataSource records. Listeners and the TaskManager hear when each
 * note starts and finishes.
 */
package com.youdao.note.task.group;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.netease.cloud.nos.android.core.CallRet;
import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NosUploadMeta;
import com.youdao.note.data.group.GroupNote;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.data.group.GroupResourceUploadResult;
import com.youdao.note.data.group.PushGroupNoteResult;
import com.youdao.note.data.resource.AbstractResource;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.IResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.task.TaskManager;
import com.youdao.note.task.network.ContinueUploadLargeGroupNoteResourceTask;
import com.youdao.note.task.network.CreateGroupNoteResourceMetaTask;
import com.youdao.note.task.network.CreateGroupNoteTask;
import com.youdao.note.task.network.GetGroupNoteResourceTransmitIdTask;
import com.youdao.note.task.network.GetUploadedGroupNoteResourceRangeTask;
import com.youdao.note.task.network.UpdateGroupNoteTask;
import com.youdao.note.task.network.UploadGroupNoteResourceTask;
import com.youdao.note.task.network.UploadLargeGroupNoteResourceTask;
import com.youdao.note.task.network.largeresource.NosUploadFileTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.L;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.mime.MultipartUploadListener;
import org.json.JSONObject;

public class GroupNoteSyncManager implements Consts.NOS_CONSTS {

    /**
     * Created eagerly when the class loads, so YNoteApplication must already be set up by then.
     * The Handler is bound to the looper of that loading thread.
     */
    private static GroupNoteSyncManager INSTANCE = new GroupNoteSyncManager();

    /**
     * Group 2 captures the digit-only last path segment before "?method=get-resource";
     * uploadResourceMeta stores it as the resource version.
     */
    private final static Pattern RESOURCE_PATTERN_HTTPS = Pattern
            .compile("https://([^/]+/)*(\\d+)\\?method=get-resource");
    private final static Pattern RESOURCE_PATTERN_HTTP = Pattern
            .compile("http://([^/]+/)*(\\d+)\\?method=get-resource");

    private DataSource mDataSource;
    private TaskManager mTaskManager;

    /**
     * Minimum gap in milliseconds between two push runs that pushGroupNotes will start.
     */
    private static long CHECK_SYNC_INTERVAL = 3000L;

    /**
     * True from the start of a push run until the AsyncTask finishes or is cancelled; it blocks
     * overlapping runs.
     */
    private boolean mPushing;

    private Handler mHandler;

    /**
     * The uploading callback gets the local note id. The finished callback gets the old local id
     * plus the server's meta, or null when the push failed.
     */
    public interface GroupNoteUploadListener {
        void onGroupNoteUploading(String groupNoteId);
        void onGroupNoteUploadFinished(String oldId, GroupNoteMeta groupNoteMeta);
    }

    /**
     * Id of the note being uploaded now, or null between notes.
     */
    private String mCurUploadId;

    /**
     * Guarded by its own lock. Callbacks iterate over a snapshot from copyUploadListeners, so a
     * listener may register or unregister while being notified.
     */
    private LinkedList<GroupNoteUploadListener> mUploadListeners;

    /**
     * Start time of the last push run that was let through; compared against CHECK_SYNC_INTERVAL.
     */
    private long mLastSyncTime;
    
    private LogRecorder mLogRecorder;

    private GroupNoteSyncManager() {
        mDataSource = YNoteApplication.getInstance().getDataSource();
        mTaskManager = YNoteApplication.getInstance().getTaskManager();
        mPushing = false;
        mHandler = new Handler();
        mCurUploadId = null;
        mUploadListeners = new LinkedList<GroupNoteUploadListener>();
        mLastSyncTime = 0;
        mLogRecorder = YNoteApplication.getInstance().getLogRecorder();
    }

    public static GroupNoteSyncManager getInstance() {
        return INSTANCE;
    }

    /**
     * Adding the same listener twice has no effect.
     */
    public void registerUploadGroupNoteListener(GroupNoteUploadListener listener) {
        synchronized (mUploadListeners) {
            if (!mUploadListeners.contains(listener)) {
                mUploadListeners.add(listener);
            }
        }
    }

    public void unRegisterUploadGroupNoteListener(GroupNoteUploadListener listener) {
        synchronized (mUploadListeners) {
            if (mUploadListeners.contains(listener)) {
                mUploadListeners.remove(listener);
            }
        }
    }

    private List<GroupNoteUploadListener> copyUploadListeners() {
        synchronized (mUploadListeners) {
            return new LinkedList<GroupNoteUploadListener>(mUploadListeners);
        }
    }

    public String getCurUploadNoteId() {
        return mCurUploadId;
    }
    
    public synchronized void pullGroupNoteMetas(final long groupId) {
        
    }

    /**
     * Returns at once when the last run started less than 3000 ms ago, the network is down, or a
     * run is still going. Example: last run at t=10000 and a call at t=12500 gives 2500 < 3000, so
     * the call is ignored. mLastSyncTime is updated only for runs that actually start.
     */
    public synchronized void pushGroupNotes(final long groupId) {
        long curTime = System.currentTimeMillis();
        if (curTime - mLastSyncTime < CHECK_SYNC_INTERVAL || !YNoteApplication.getInstance().isNetworkAvailable() || mPushing) {
            return;
        }
        mPushing = true;
        mLastSyncTime = curTime;
        startPushGroupNote(groupId);
    }
    
    /**
     * The background step returns false when the cursor is empty or an exception stops the walk. A
     * null cursor leaves the result true. The outcome of each single pushGroupNote call does not
     * change the result. onPostExecute runs on the main thread; it clears mPushing and notifies
     * GROUP_NOTE_UPDATE only on true.
     */
    private void startPushGroupNote(final long groupId) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... uselessOnes) {
                Cursor cursor = mDataSource.getAllDirtyGroupNoteMetasCursorByGroupId(groupId);
                boolean result = true;
                if (cursor != null) {
                    try {
                        if (cursor.getCount() < 1) {
                            result = false;
                        } else {
                            CursorHelper cursorHelper = new CursorHelper(cursor);
                            while (cursorHelper.moveToNext()) {
                                GroupNoteMeta meta = GroupNoteMeta.fromCursorHelper(cursorHelper);
                                // Blocks until this note and all its resources have been tried, so
                                // notes are pushed one after another.
                                pushGroupNote(meta);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = false;
                    } finally {
                        cursor.close();
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                mPushing = false;
                if (result) {
                    mTaskManager.updateResult(Consts.DATA_TYPE.GROUP_NOTE_UPDATE, null, true);
                }
            }

            // A cancelled run also releases mPushing and still sends the update notice, so the UI
            // is refreshed either way.
            @Override
            protected void onCancelled(Boolean result) {
                super.onCancelled(result);
                mPushing = false;
                mTaskManager.updateResult(Consts.DATA_TYPE.GROUP_NOTE_UPDATE, null, true);
            }
        };
        task.execute();    
    }

    /**
     * Runs synchronously and must be called off the main thread. Uploads work on copies of the
     * dirty resource metas, because a successful upload writes its meta back as clean. If the note
     * update then fails or anything throws, the untouched originals are written back, so the
     * resources stay dirty for the next run. Whether each resource upload succeeded is not checked
     * before the note is updated.
     */
    public PushGroupNoteResult pushGroupNote(final GroupNoteMeta meta) {
        PushGroupNoteResult result = new PushGroupNoteResult();
        List<BaseResourceMeta> dirtyResourceMetas = null;
        try {

            onGroupNoteUploading(meta.getNoteId());
            dirtyResourceMetas = mDataSource.getDirtyResourcesOf(meta.getNoteId(), true);
            for (BaseResourceMeta oMeta : dirtyResourceMetas) {
                final BaseResourceMeta resourceMeta = oMeta.copy();
                final AbstractResource<? extends IResourceMeta> resource = mDataSource.getResource(resourceMeta);
                if (resource != null) {
                    pushGroupNoteResource(resourceMeta, meta.getGroupId(),
                            analysisResourceTypeForUploading(resourceMeta), new MultipartUploadListener() {
                                @Override
                                public void onUploaded(long bytes) {

                                }
                            });
                }
            }
            result = updateGroupNote(meta);
        } catch (Exception e) {
            e.printStackTrace();
            result.setIsSuccess(false);
        }
        if (!result.isSuccess() && dirtyResourceMetas != null) {
            for (BaseResourceMeta dirtyMeta : dirtyResourceMetas) {
                mDataSource.insertOrUpdateResourceMeta(dirtyMeta);
            }
        }
        return result;
    }
    
    /**
     * Image resources map to the server's image type; every other local type is sent as an
     * attachment.
     */
    private int analysisResourceTypeForUploading(BaseResourceMeta meta) {
        int resourceType;
        switch (meta.getType()) {
        case ResourceConsts.TYPE_IMAGE:
            resourceType = ResourceConsts.SERVER_TYPE_IMAGE;
            break;
        default:
            resourceType = ResourceConsts.SERVER_TYPE_ATTACHMENT;
            break;
        }
        return resourceType;
    }

    @Deprecated
    private void pushNoteResource(long groupId, final GroupNoteMeta meta,
            final AbstractResource<? extends IResourceMeta> resource, final BaseResourceMeta resourceMeta, int type) {
        UploadGroupNoteResourceTask task = new UploadGroupNoteResourceTask(groupId, resource, type, null) {
            @Override
            public void onSucceed(GroupResourceUploadResult uploadResult) {
                if (uploadResult != null) {
                    resourceMeta.setUrl(uploadResult.resourceUrl);
                    resourceMeta.setLength(uploadResult.resourceSize);
                    if (!TextUtils.isEmpty(uploadResult.iconUrl)) {
                        resourceMeta.setSrc(uploadResult.iconUrl);
                    }
                    try {
                        Matcher matcher_https = RESOURCE_PATTERN_HTTPS.matcher(uploadResult.resourceUrl);
                        if (matcher_https.find()) {
                            int tot = matcher_https.groupCount();
                            resourceMeta.setVersion(Integer.parseInt(matcher_https.group(tot)));
                            L.e(this, "xxxxxxxx" + matcher_https.group(tot));
                        } else {
                            Matcher matcher_http = RESOURCE_PATTERN_HTTP.matcher(uploadResult.resourceUrl);
                            if (matcher_http.find()) {
                                int tot = matcher_http.groupCount();
                                resourceMeta.setVersion(Integer.parseInt(matcher_http.group(tot)));
                                L.e(this, "xxxxxxxx" + matcher_http.group(tot));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                resourceMeta.setDirty(false);
                resourceMeta.setDownloaded(true);
                mDataSource.insertOrUpdateResourceMeta(resourceMeta);
            }
        };
        task.syncExecute();
        onGroupNoteUploading(meta.getNoteId());
    }

    private PushGroupNoteResult updateGroupNote(final GroupNoteMeta meta) {
        return updateGroupNote(meta, false);
    }

    /**
     * The update path is taken when the version is negative, or when the note is a draft whose
     * file id is not the negated draft id. Either case is skipped when forceCreate is set;
     * everything else is created. Example: version -1 without forcing gives an update, while
     * version 3 on a non-draft gives a create. Failure callbacks may retry by recursing into this
     * method, and a retry's result replaces the task's own result.
     */
    private PushGroupNoteResult updateGroupNote(final GroupNoteMeta meta, final boolean forceCreate) {
        final GroupNote note = mDataSource.getGroupNote(meta);
        PushGroupNoteResult result;
        // A meta without a stored note body cannot be sent, so it is reported as finished with
        // null and the result is a failure.
        if (note != null) {
            onGroupNoteUploading(meta.getNoteId());
            if ((meta.getVersion() < 0 || meta.isDraft() && meta.getFileID() != -meta.getDraftId())&&!forceCreate) {
                UpdateGroupNoteTask updateTask = new UpdateGroupNoteTask(note) {
                    @Override
                    protected void onFailed(Exception e) {
                        super.onFailed(e);
                        PushGroupNoteResult pushGroupNoteResult = getPushGroupNoteResult();
                        pushGroupNoteResult.setIsSuccess(false);
                        if (e instanceof ServerException) {
                            ServerException se = (ServerException) e;

                            pushGroupNoteResult.setError(se.getErrorCode(), se.getErrorInfo());
                            setPushGroupNoteResult(pushGroupNoteResult);
                            // The server no longer has the entry, so the same meta is pushed again
                            // as a forced create.
                            if (se.getErrorCode() == ServerException.ERROR_CODE.FILE_ENTRY_NOT_EXIST) {
                                setPushGroupNoteResult(updateGroupNote(meta, true));
                                return;
                            } else if (se.getErrorCode() == ServerException.ERROR_CODE.DUPLICATE_FILE_NAME && se.getErrorInfo() != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(se.getErrorInfo());
                                    String newName = jsonObject.optString("adviceName");
                                    if (!TextUtils.isEmpty(newName)) {
                                        if (newName.endsWith(".note")) {
                                            newName = newName.substring(0, newName.length() - 5);
                                        }
                                        meta.setTitle(newName);
                                        setPushGroupNoteResult(updateGroupNote(meta, forceCreate));
                                        return;
                                    }

                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }
                            }
                        }
                        // Reached for every failure that did not start a retry, so listeners
                        // always hear the end.
                        onGroupNoteUploadFinished(meta, null);
                    }

                    @Override
                    protected void onSucceed(GroupNoteMeta result) {
                        if (result != null) {
                            mLogRecorder.umengEventLog(YNoteApplication.getInstance(), "EditNote");
                            // The stored body is read before deleteGroupNoteMeta runs, since it
                            // has to be carried into the new note built from the server result.
                            GroupNote note = mDataSource.getGroupNote(meta);

                            mDataSource.deleteGroupNoteMeta(meta);
                            // The server's fields are copied into the local meta object; listeners
                            // then get its note id as the old id.
                            meta.setVersion(result.getVersion());
                            meta.setModifyTime(result.getModifyTime());
                            meta.setCreateTime(result.getCreateTime());
                            meta.setLastUpdateTime(result.getLastUpdateTime());
                            meta.setCommentNum(result.getCommentNum());
                            meta.setDirty(false);
                            boolean updateGroupNoteSuccess = false;
                            if (note != null) {
                                GroupNote newNote = new GroupNote(result, null);
                                newNote.setBody(note.getBody());
                                try {
                                    mDataSource.insertOrUpdateGroupNote(newNote);
                                    updateGroupNoteSuccess = true;
                                } catch (IOException e) {
                                    L.e(this, e.toString());
                                }
                            }
                            // When no local note was found or writing it failed, at least the
                            // server's meta is saved.
                            if (!updateGroupNoteSuccess) {
                                mDataSource.insertOrUpdateGroupNoteMeta(result);
                            }
                            onGroupNoteUploadFinished(meta, result);
                        }
                    }
                };
                updateTask.syncExecute();
                result = updateTask.getPushGroupNoteResult();
            } else {

                CreateGroupNoteTask createTask = new CreateGroupNoteTask(note) {
                    @Override
                    protected void onFailed(Exception e) {
                        super.onFailed(e);
                        PushGroupNoteResult pushGroupNoteResult = getPushGroupNoteResult();
                        pushGroupNoteResult.setIsSuccess(false);
                        if (e instanceof ServerException) {
                            ServerException se = (ServerException) e;
                            pushGroupNoteResult.setError(se.getErrorCode(), se.getErrorInfo());
                            setPushGroupNoteResult(pushGroupNoteResult);
                            // A missing entry while creating is taken as a vanished parent folder.
                            // The note is moved to parent 0 and a forced create is tried again. If
                            // the parent is already 0, no retry is made and the failure is
                            // reported.
                            if (se.getErrorCode() == ServerException.ERROR_CODE.FILE_ENTRY_NOT_EXIST) {
                                long oldParentId = meta.getParentID();
                                if (oldParentId != 0) {
                                    meta.setParentID(0L);
                                    setPushGroupNoteResult(updateGroupNote(meta, true));
                                    return;
                                }

                            } else if (se.getErrorCode() == ServerException.ERROR_CODE.DUPLICATE_FILE_NAME && se.getErrorInfo() != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(se.getErrorInfo());
                                    String newName = jsonObject.optString("adviceName");
                                    if (!TextUtils.isEmpty(newName)) {
                                        if (newName.endsWith(".note")) {
                                            newName = newName.substring(0, newName.length() - 5);
                                        }
                                        meta.setTitle(newName);
                                        setPushGroupNoteResult(updateGroupNote(meta, forceCreate));
                                        return;
                                    }

                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }

                            }

                        }
                        onGroupNoteUploadFinished(meta, null);
                    }

                    @Override
                    protected void onSucceed(GroupNoteMeta result) {
                        if (result != null) {
                            mLogRecorder.umengEventLog(YNoteApplication.getInstance(), "AddNote");
                            mDataSource.deleteGroupNoteMeta(meta);
                            mDataSource.insertOrUpdateGroupNoteMeta(result);
                            onGroupNoteUploadFinished(meta, result);

                            // After a forced create the server gave a new meta, so the old local
                            // note is removed by its old id and version.
                            if (forceCreate) {
                                mDataSource.deleteGroupNoteById(meta.getNoteId(), meta.getVersion());
                            }
                        }
                    }
                };

                createTask.syncExecute();
                result = createTask.getPushGroupNoteResult();
            }
        } else {
            onGroupNoteUploadFinished(meta, null);
            result = new PushGroupNoteResult();
            result.setIsSuccess(false);
        }
        return result;
    }

    /**
     * Sets mCurUploadId before notifying, so getCurUploadNoteId reports this note while the
     * listeners run.
     */
    private void onGroupNoteUploading(final String newId) {
        mCurUploadId = newId;
        for (GroupNoteUploadListener listener : copyUploadListeners()) {
            listener.onGroupNoteUploading(newId);
        }
    }

    /**
     * The TaskManager notice is posted to the singleton's Handler thread. Listeners are called
     * directly on the current, usually background, thread. oldMeta must not be null, since its
     * note id is always read.
     */
    private void onGroupNoteUploadFinished(final GroupNoteMeta oldMeta, final GroupNoteMeta meta) {
        mCurUploadId = null;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mTaskManager.updateResult(Consts.DATA_TYPE.GROUP_NOTE_META, meta, true);
            }
        });
        for (GroupNoteUploadListener listener : copyUploadListeners()) {
            listener.onGroupNoteUploadFinished(oldMeta.getNoteId(), meta);
        }
    }

    /**
     * The target id is built from the resource id and the note id. On success the transmit id from
     * NOS is saved into the meta. The resource meta is then registered with the server, and the
     * result of that registration is what this method returns. A failed NOS upload returns false
     * without registering.
     */
    private boolean nosUploadResource(final BaseResourceMeta meta, long groupId, int type) throws Exception {
        String filePath = mDataSource.getResourcePath(meta);
        Context c = YNoteApplication.getInstance().getApplicationContext();
        NosUploadFileTask nosUploadResourceFileTast = new NosUploadFileTask(c, NosUploadMeta.generateTargetId(
                meta.getResourceId(), meta.getNoteId()), 0, meta.getFileName(), filePath,
                groupId, "GNOTE", new NosUploadFileTask.NosUploadListener() {

                    @Override
                    public void onUploadContextCreate(Object fileParam, String oldUploadContext, String newUploadContext) {

                    }

                    @Override
                    public void onProcess(Object fileParam, long uploadedBytes, long totalBytes) {

                    }

                    @Override
                    public void onSuccess(String transmitId) {
                        meta.setTransmitId(transmitId);

                        mDataSource.insertOrUpdateResourceMeta(meta);

                    }

                    @Override
                    public void onFailure(CallRet callRet) {

                    }
                });
        nosUploadResourceFileTast.syncExecute();
        if (nosUploadResourceFileTast.isSucceed()) {
            return uploadResourceMeta(meta, groupId, type);
        } else {
            return false;
        }
    }

    /**
     * With NOS enabled, only resources longer than MIN_SIZE are tried through NOS, and a NOS
     * success ends the upload there. Otherwise, and whenever NOS fails, a meta without a transmit
     * id starts a fresh upload and one with a stored id tries to resume.
     */
    private boolean pushGroupNoteResource(BaseResourceMeta meta, long groupId, int type,
            MultipartUploadListener listener) throws Exception {
        if (YNoteApplication.getInstance().isNOSEnabled()) {
            boolean resourceUploadEnd = false;
            AbstractResource<? extends IResourceMeta> resource = mDataSource.getResource(meta);
            if (resource != null && resource.getLength() > MIN_SIZE) {
                resourceUploadEnd = nosUploadResource(meta, groupId, type);
            }
            return resourceUploadEnd
                    || (TextUtils.isEmpty(meta.getTransmitId()) ? uploadResource(meta, groupId, type, listener) : continueUploadResource(meta, groupId, type, listener));
        }
        return TextUtils.isEmpty(meta.getTransmitId()) ? uploadResource(meta, groupId, type, listener) : continueUploadResource(meta, groupId, type, listener);
    }

    /**
     * Returns false without any network call when the local file is missing or no transmit id is
     * issued. The transmit id is stored before the bytes are sent, so an interrupted upload can
     * later be resumed through continueUploadResource. The resource meta is registered only after
     * all bytes are sent.
     */
    private boolean uploadResource(BaseResourceMeta meta, long groupId, int type, MultipartUploadListener listener) throws Exception {
        boolean succeed = false;
        AbstractResource<? extends IResourceMeta> resource = mDataSource.getResource(meta);
        if (!FileUtils.exist(resource.getAbslutePath())) {
            return false;
        }
        File file = new File(resource.getAbslutePath());
        GetGroupNoteResourceTransmitIdTask getTransmitIdTask = new GetGroupNoteResourceTransmitIdTask(groupId, file.length());
        String transmitId = getTransmitIdTask.syncExecute();
        if (!TextUtils.isEmpty(transmitId)) {
            meta.setTransmitId(transmitId);
            mDataSource.insertOrUpdateResourceMeta(meta);
            UploadLargeGroupNoteResourceTask uploadTask = new UploadLargeGroupNoteResourceTask(resource, groupId,
                    transmitId, listener);
            uploadTask.syncExecute();
            succeed = uploadTask.isSucceed();
            if (succeed) {
                succeed = uploadResourceMeta(meta, groupId, type);
            }
        }

        return succeed;
    }

    private boolean continueUploadResource(BaseResourceMeta meta, long groupId, int type, MultipartUploadListener listener) throws Exception {
        boolean succeed = false;
        AbstractResource<? extends IResourceMeta> resource = mDataSource.getResource(meta);
        final StringBuilder range = new StringBuilder();
        String transmitId = meta.getTransmitId();
        // The server answers with a "low-high" range of bytes already received. A
        // TRANSMISSION_NOT_EXIST error is turned into "0-0", which leads to a fresh upload. Any
        // other failure leaves the range empty.
        GetUploadedGroupNoteResourceRangeTask getTask = new GetUploadedGroupNoteResourceRangeTask(groupId, transmitId) {
            @Override
            public void onSucceed(String result) {
                range.append(result);
            }

            @Override
            public void onFailed(Exception e) {
                if (e instanceof ServerException) {
                    ServerException serverException = (ServerException) e;
                    if (serverException.getErrorCode() == ServerException.ERROR_CODE.TRANSMISSION_NOT_EXIST) {
                        range.append("0-0");
                    }
                }
            }
        };
        getTask.syncExecute();
        // An empty range splits into one element, so start stays 0. A non-numeric upper bound
        // makes Long.valueOf throw, and the exception goes up to pushGroupNote.
        String[] bounds = range.toString().split("-");
        long start = 0;
        if (bounds.length > 1) {
            start = Long.valueOf(bounds[1]);
        }
        if (start > 0) {
            File file = new File(resource.getAbslutePath());
            // Example: range "0-4095" on a 4096-byte file gives start 4095 == 4096 - 1. All bytes
            // count as sent, so only the meta is registered. A smaller upper bound resumes the
            // upload from start instead.
            if (start == file.length() - 1) {
                listener.onUploaded(file.length());
                succeed = uploadResourceMeta(meta, groupId, type);
            } else {
                listener.onUploaded(start);
                ContinueUploadLargeGroupNoteResourceTask uploadTask = new ContinueUploadLargeGroupNoteResourceTask(
                        resource, groupId, listener, start);
                uploadTask.syncExecute();
                succeed = uploadTask.isSucceed();
                if (succeed) {
                    succeed = uploadResourceMeta(meta, groupId, type);
                }
            }
        } else {
            succeed = uploadResource(meta, groupId, type, listener);
        }

        return succeed;
    }

    /**
     * The returned value is only whether the task succeeded. A server result copies url, size and,
     * when present, the icon url into the meta.
     */
    private boolean uploadResourceMeta(final BaseResourceMeta resourceMeta, long groupId, int type) throws Exception {
        CreateGroupNoteResourceMetaTask uploadResourceMetaTask = new CreateGroupNoteResourceMetaTask(resourceMeta,
                groupId, type) {
            @Override
            public void onSucceed(GroupResourceUploadResult uploadResult) {
                if (uploadResult != null) {
                    resourceMeta.setUrl(uploadResult.resourceUrl);
                    resourceMeta.setLength(uploadResult.resourceSize);
                    if (!TextUtils.isEmpty(uploadResult.iconUrl)) {
                        resourceMeta.setSrc(uploadResult.iconUrl);
                    }
                    try {
                        Matcher matcher_https = RESOURCE_PATTERN_HTTPS.matcher(uploadResult.resourceUrl);
                        if (matcher_https.find()) {
                            int tot = matcher_https.groupCount();
                            resourceMeta.setVersion(Integer.parseInt(matcher_https.group(tot)));
                            L.e(this, "xxxxxxxx" + matcher_https.group(tot));
                        } else {
                            Matcher matcher_http = RESOURCE_PATTERN_HTTP.matcher(uploadResult.resourceUrl);
                            if (matcher_http.find()) {
                                int tot = matcher_http.groupCount();
                                resourceMeta.setVersion(Integer.parseInt(matcher_http.group(tot)));
                                L.e(this, "xxxxxxxx" + matcher_http.group(tot));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs even when the server result is null, so the resource is saved as clean and
                // downloaded after any successful call.
                resourceMeta.setDirty(false);
                resourceMeta.setDownloaded(true);
                mDataSource.insertOrUpdateResourceMeta(resourceMeta);
            }

            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
            }
        };
        uploadResourceMetaTask.syncExecute();
        return uploadResourceMetaTask.isSucceed();
    }

}
