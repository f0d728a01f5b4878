package com.youdao.note.task;
import android.os.Handler;
import android.text.TextUtils;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.delegate.SyncbarDelegate;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.ShareData;
import com.youdao.note.data.SyncData;
import com.youdao.note.data.Tag;
import com.youdao.note.data.UserMeta;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.data.group.P2PChatMsg;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.datasource.Configs;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.exceptions.TaskCancelException;
import com.youdao.note.service.TodoService;
import com.youdao.note.task.network.GetGroupTask;
import com.youdao.note.task.network.GetTagTask;
import com.youdao.note.task.network.GetUserMetaTask;
import com.youdao.note.task.network.SetTagTask;
import com.youdao.note.task.network.base.BaseHttpRequest;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.task.network.shared.PullMyShareTask;
import com.youdao.note.task.network.ydoc.PullYDocTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;
import com.youdao.note.utils.note.ResourceUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskManager implements Consts.DATA_TYPE, Consts.APIS, Consts.NOS_CONSTS {
    private List<DataUpdateListener> listeners = new LinkedList<DataUpdateListener>();
    private DataSource mDataSource = null;
    private YNoteApplication yNote = null;
    private RequestManager mManager = null;
    /**
     * Version gap at which updateResouces switches from one request to paged requests.
     */
    private static int LIMIT_NOTE_RESOURCE_NUM = 300;

    public interface ListAllMetasVistor {
        void visitNoteBookCollection(SyncData data) throws TaskCancelException;
        void visitNoteCollection(SyncData data) throws TaskCancelException;
        void visitFinished();
    }

    public interface DataUpdateListener {
        void onUpdate(int type, BaseData data, boolean succeed);
    }

    public void unregistDataListener(DataUpdateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void updateResult(final int dataType, final BaseData data,
                             boolean succeed, boolean async) {
        if (!async) {
            updateResult(dataType, data, succeed);
        } else {
            updateResultFromThread(dataType, data, succeed);
        }
    }

    public void updateResult(int dataType, BaseData data, boolean succeed) {
        synchronized (listeners) {
            for(DataUpdateListener listener : listeners) {
                // data type 2 is only delivered to the sync bar
                if (2 == dataType) {
                    if (listener instanceof SyncbarDelegate) {
                        listener.onUpdate(dataType, data, succeed);
                    }
                } else {
                    listener.onUpdate(dataType, data, succeed);
                }
            }
        }
    }

    public void updateResultFromThread(final int dataType,
                                       final BaseData data,
                                       final boolean succeed) {
        // Posting to the main looper makes listeners run on the UI thread whatever thread called
        // this.
        Handler handler = new Handler(YNoteApplication.getInstance().getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                updateResult(dataType, data, succeed);
            }
        });
    }

    /**
     * An async request always reports true at once; its result is not known yet, and
     * RequestManager keeps the running request.
     */
    public <T> boolean executeTask(boolean async, BaseHttpRequest<T> httpRequest) {
        boolean succeed = true;
        if (!async) {
            httpRequest.syncExecute();
            succeed = httpRequest.isSucceed();
        } else {
            httpRequest.execute();
            mManager.manageTask(httpRequest);
        }

        return succeed;
    }

    /**
     * Same contract as the request overload: only a synchronous run reports the real result.
     */
    public <T> boolean executeTask(boolean async, LocalTask<?, T> task) {
        boolean succeed = true;
        if (!async) {
            task.syncExecute();
            succeed = task.isSucceed();
        } else {
            task.execute();
            mManager.manageTask(task);
        }

        return succeed;
    }

    public <T extends IManageableTask> void stopTask(Class<T> clazz) {
        mManager.stopTask(clazz);
    }

    public void checkSurveyUpdate() {
        // 86400000 ms is 24 hours, so the survey URL is fetched at most once a day.
        if (yNote.getSurveyUpdateTime() < System.currentTimeMillis() - 86400000L) {
            GetSurveyUrlTask task = new GetSurveyUrlTask();
            task.execute();
        }
    }

    public boolean syncTagSet(DataSource dataSource, boolean force) throws Exception {
        updateNoteTagIfNeed(null);

        boolean needSync = force;
        if (!force) {
            GetUserMetaTask getUserMetaTask = new GetUserMetaTask();
            UserMeta userMeta = getUserMetaTask.syncExecute();
            if (getUserMetaTask.isSucceed()) {
                // The local version defaults to -1 when it was never stored, so any server tag
                // version of 0 or more triggers a sync.
                needSync |= (userMeta.getTagVersion() > Configs.getInstance().getInt("local_tag_version", -1));
            } else {
                throw getUserMetaTask.getException();
            }
        }

        if (needSync) {
            GetTagTask task = new GetTagTask();
            List<Tag> serverTags = task.syncExecute();

            if (task.isSucceed()) {
                Tag.TagAccessor ta = mDataSource.getTagAccessor();

                Tag.TagResolver tr = new Tag.TagResolver(ta);
                tr.resolve(serverTags);

                List<Tag> localTags = ta.getTags();
                // With no local tags nothing is pushed, and the stored tag version stays as it
                // was.
                if (localTags.size() > 0) {
                    SetTagTask setTask = new SetTagTask(localTags);
                    int version = setTask.syncExecute();

                    if (setTask.isSucceed()) {
                        // Tags are marked synced and the returned version is stored only after the
                        // push succeeded.
                        ta.updateAllTagsSynced();
                        // write the local pref
                        Configs.getInstance()
                                .set("local_tag_version", version)
                                .set("dirty_tag", false);
                    } else {
                        throw setTask.getException();
                    }
                }
            } else {
                throw task.getException();
            }
        }
        return true;
    }

    private void updateNoteTagIfNeed(SyncData syncData) throws Exception {
        if (syncData != null) {
            Tag.TagAccessor ta = mDataSource.getTagAccessor();
            mDataSource.beginTransaction();
            try {
                for (NoteMeta meta : syncData.getUpdatedDocs()) {
                    if (!meta.isDeleted()) {
                        ta.updateNoteTags(meta.getNoteId(), meta.getTags());
                    }
                }
                mDataSource.setTransactionSuccessful();
            } finally {
                mDataSource.endTransaction();
            }
        }
    }

    public void updateResouces(final NoteResolver.ProgressListener listener){
        NoteBook localRoot = mDataSource.getRootMeta();
        // Without a local root the version is -1.
        final int noteVersion = (localRoot == null) ? -1 : localRoot.getVersion();
        final int baseVersion = yNote.getListResourceVersion();
        if (noteVersion != baseVersion) {
            String type = String.format("%s,%s,%s,%s,%s,%s,%s", "attachment", "todo", "other",
                    "image", "record", "handwrite", "scan");
            // small version gaps are pulled at once, large ones page by page
            if (noteVersion - baseVersion < LIMIT_NOTE_RESOURCE_NUM) {
                pullResourcesByVersion(type, baseVersion, noteVersion, listener);
            } else {
                pullResourceByPage(type, baseVersion, noteVersion, listener);
            }
        }
    }

    private void pullResourceByPage(String type, final int baseVersion, int noteVersion, final NoteResolver.ProgressListener listener) {
        final ResoucePageVisitor rpv = new ResoucePageVisitor();
        rpv.baseVersion = baseVersion;
        rpv.totalSize = noteVersion - baseVersion;
        do {
            Object[] extraArgs;
            if (rpv.lastPageVersion >= 0){
                extraArgs = new Object[]{"type", type, "lastPageVersion", rpv.lastPageVersion};
            } else {
                // The first request has no cursor yet (lastPageVersion is still -1), so
                // Integer.MAX_VALUE is sent to start from the top.
                extraArgs = new Object[]{"type", type, "lastPageVersion", Integer.MAX_VALUE};
            }
            FormPostHttpRequest<Boolean> pullMetasTask = new FormPostHttpRequest<Boolean>(NetworkUtils.getYNoteMAPI("resource", "listrawresbypages", null), extraArgs) {
                @Override
                protected Boolean handleResponse(String response) throws Exception {
                    return handleResourceJson(response, listener, rpv);
                }
                @Override
                protected void onFailed(Exception e) {
                    super.onFailed(e);
                    rpv.isFinished = true;
                    rpv.isSucceed = false;
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    rpv.isFinished = true;
                    rpv.isSucceed = false;
                }
            };
            executeTask(false, pullMetasTask);
            // A failed or cancelled request returns without storing noteVersion, so the next call
            // starts again from the same baseVersion.
            if (!pullMetasTask.isSucceed()) {
                return;
            }
            // A page ends the paged pull when it reached a note at or below baseVersion, came back
            // empty, or left the cursor at 0. In those cases noteVersion is stored as the new
            // list-resource version.
            if (rpv.isSucceed || rpv.lastPageVersion == 0){
                yNote.setListResourceVersion(noteVersion);
                return;
            }
        } while (!rpv.isFinished);
    }

    private void pullResourcesByVersion(String type, int baseVersion, final int noteVersion, final NoteResolver.ProgressListener listener) {
        FormPostHttpRequest<Boolean> pullMetasTask = new FormPostHttpRequest<Boolean>(NetworkUtils.getYNoteMAPI("resource", "listrawres", null), new Object[]{"type", type, "bv", baseVersion}) {
            @Override
            protected Boolean handleResponse(String response) throws Exception {
                boolean result = handleResourceJson(response, listener, null);
                if (result) {
                    // The version is stored inside handleResponse, and only when every entry was
                    // handled without a non-JSON exception.
                    yNote.setListResourceVersion(noteVersion);
                }
                return result;
            }
        };
        executeTask(false, pullMetasTask);
    }

    private boolean handleResourceJson(String response, final NoteResolver.ProgressListener listener, ResoucePageVisitor rpv) throws Exception {
        JSONArray ja = new JSONArray(response);
        final int joCount = ja.length();
        // In paged mode an empty page means nothing is left, which counts as success. In
        // single-request mode an empty array falls through and returns true.
        if (joCount == 0 && rpv != null) {
            rpv.isFinished = true;
            rpv.isSucceed = true;
        } else {
            boolean needUpdate = false;
            String noteId = null;
            Map<String, BaseResourceMeta> resourceMap = new HashMap<String, BaseResourceMeta>();
            List<BaseResourceMeta> needPulledTodos = new ArrayList<BaseResourceMeta>();
            try {
                // The total is extended before the per-entry progress below is reported.
                listener.extendFixTotalSize();
                mDataSource.beginTransaction();
                try {
                    for (int i = 0; i < joCount; ++i) {
                        // Progress is reported 1-based, e.g. 1 of 5 up to 5 of 5.
                        listener.updateProgress(i + 1, joCount);
                        JSONObject jo = ja.getJSONObject(i);
                        try {
                            boolean isNote = jo.getBoolean("isnote");
                            if (isNote) {
                                noteId = extractNoteId(jo.getString("p"));
                                int nv = jo.getInt("nv");
                                // Paging stops at the first note with nv <= baseVersion. This
                                // relies on notes arriving in descending nv order, so the rest of
                                // the page is already known locally. The transaction is still
                                // committed for the entries handled before the break.
                                if (rpv != null && nv <= rpv.baseVersion) {
                                    rpv.isFinished = true;
                                    rpv.isSucceed = true;
                                    break;
                                } else {
                                    if (rpv != null) {
                                        // The last note seen becomes the cursor for the next page
                                        // request.
                                        rpv.lastPageVersion = nv;
                                    }
                                    // Resources of the previous note that were not removed from
                                    // the map did not appear in the response, so they are deleted
                                    // before the next note starts.
                                    if (resourceMap.size() > 0) {
                                        Collection<BaseResourceMeta> resources = resourceMap.values();
                                        for (BaseResourceMeta meta : resources) {
                                            meta.remove(mDataSource);
                                        }
                                        resourceMap.clear();
                                    }
                                    NoteMeta noteMeta = mDataSource.getNoteMetaById(noteId);
                                    // Resources are only rewritten for notes that exist locally,
                                    // are not dirty and whose server nv is at least the local
                                    // version. For any other note, needUpdate stays false and its
                                    // resource entries are skipped.
                                    if (noteMeta != null && !noteMeta.isDirty() && nv >= noteMeta.getVersion()) {
                                        needUpdate = true;
                                    } else {
                                        needUpdate = false;
                                    }
                                    if (needUpdate) {
                                        ArrayList<BaseResourceMeta> existMetas = mDataSource.getResourceMetasByNoteId(noteId);
                                        for (BaseResourceMeta meta : existMetas) {
                                            resourceMap.put(meta.getResourceId(), meta);
                                        }
                                    }
                                }
                            } else {
                                // Resource entries belong to the most recent note entry before
                                // them; noteId and needUpdate carry over from it.
                                if (needUpdate) {
                                    BaseResourceMeta resMeta = mDataSource.getResourceMeta(jo.getString("rid"), noteId);
                                    int resType = ResourceConsts.sTypeConverterMap.get(jo.getInt("rt"));
                                    if (resMeta == null) {
                                        resMeta = ResourceUtils.newResourceMeta(resType);
                                    }
                                    resMeta.setDirty(false);
                                    resMeta.setNoteId(noteId);
                                    int version = jo.getInt("v");
                                    if (version > resMeta.getVersion()) {
                                        resMeta.setVersion(version);
                                        resMeta.setDownloaded(false);
                                        if (resType == 6) {
                                            needPulledTodos.add(resMeta);
                                        }
                                    }
                                    resMeta.setFileName(jo.getString("rn"));
                                    resMeta.setLength(jo.getInt("sz"));
                                    resMeta.setResourceId(jo.getString("rid"));
                                    // The server time is in seconds and is stored in milliseconds,
                                    // e.g. 1000 becomes 1000000.
                                    resMeta.setModifyTime(jo.getLong("mt") * 1000);
                                    // For converted types 0, 10 and 2 the server url is stored as
                                    // src; every other type stores it as url.
                                    if (resType != 0 && resType != 10 && resType != 2) {
                                        resMeta.setUrl(jo.getString("url"));
                                    } else {
                                        resMeta.setSrc(jo.getString("url"));
                                    }
                                    // A resource present in the response is taken out of the map
                                    // so the cleanup below keeps it.
                                    resourceMap.remove(resMeta.getResourceId());
                                    mDataSource.insertOrUpdateResourceMeta(resMeta);
                                }
                            }
                        } catch (JSONException ex) {
                            // A malformed entry is logged and skipped; the remaining entries in
                            // the array are still processed.
                            L.e(this, "failed convert json to meta : ", ex);
                        }
                    }
                    // After the last note, only leftover resources longer than 8 * 1024 = 8192
                    // bytes are removed.
                    if (resourceMap.size() > 0) {
                        Collection<BaseResourceMeta> resources = resourceMap.values();
                        for (BaseResourceMeta meta : resources) {
                            if (meta.getLength() > 8 * 1024) {
                                meta.remove(mDataSource);
                            }
                        }
                    }
                    mDataSource.setTransactionSuccessful();
                } finally {
                    mDataSource.endTransaction();
                }
                resourceMap.clear();
                pullTodo(needPulledTodos);
                return true;
            } catch (Exception e) {
                if (rpv != null) {
                    rpv.isFinished = true;
                    rpv.isSucceed = false;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the part after the last slash, e.g. "a/b/xyz" gives "xyz". A null or empty path, or
     * one without a slash, gives "".
     */
    private String extractNoteId(String path){
        if (!TextUtils.isEmpty(path)){
            int i = path.lastIndexOf("/");
            if (i >= 0) {
                return path.substring(i + 1);
            }
        }
        return "";
    }

    private void pullTodo(final List<BaseResourceMeta> todos) {
        IPullListener<List<TodoResource>> listener = new IPullListener<List<TodoResource>>() {

            @Override
            public void onSucceed(List<TodoResource> data) {
                mDataSource.beginTransaction();
                try {
                    for(TodoResource todo : data) {
                        todo.persist(mDataSource);
                    }
                    mDataSource.setTransactionSuccessful();
                } finally {
                    mDataSource.endTransaction();
                }
                // Alarms are reinitialized both after a successful pull and after a failure.
                TodoService.initAlarms(yNote);
            }

            @Override
            public void onProgress(List<TodoResource> data, int progress) {
            }

            @Override
            public void onFailed(List<TodoResource> data, Exception e) {
                TodoService.initAlarms(yNote); //刷新
            }
        };
        PullTodoTaskManager.getTaskManager(mDataSource).pull(todos, false, listener);
    }

    public void pullYDocs(int curVersion, ListAllMetasVistor visitor) throws Exception {
        PullYDocTask pullTask;
        String lastDocId = null;
        NoteBook root = null;
        do {
            // The first pass (type 1) pages through notebooks until no next id is returned.
            pullTask = new PullYDocTask(lastDocId, curVersion, 1000L, 1);
            SyncData dirData = pullTask.syncExecute();
            if (pullTask.isSucceed() && dirData != null) {
                visitor.visitNoteBookCollection(dirData);
                lastDocId = dirData.getLastDocIdIfHasNext();

                if (dirData.getRoot() != null) {
                    root = dirData.getRoot();
                }
            } else {
                lastDocId = null;
                // A failed page clears lastDocId so the loop ends; checkTaskResult then handles
                // the failure.
                checkTaskResult(false, pullTask);
            }
        } while (!TextUtils.isEmpty(lastDocId));

        // Notes are only pulled in the second pass (type 2) when the first pass returned a root.
        if (root != null) {
            lastDocId = null;
            do {
                pullTask = new PullYDocTask(lastDocId, curVersion, 1000L, 2);
                SyncData syncData = pullTask.syncExecute();
                if (pullTask.isSucceed() && syncData != null) {
                    visitor.visitNoteCollection(syncData);
                    lastDocId = syncData.getLastDocIdIfHasNext();
                } else {
                    lastDocId = null;
                    checkTaskResult(false, pullTask);
                }
            } while (!TextUtils.isEmpty(lastDocId));
        }

        // visitFinished is reached only when neither pass threw.
        visitor.visitFinished();
    }

    public void pullShareDocs(String userId, long lastSyncShareTime) throws Exception {
        PullMyShareTask pullTask;
        boolean hasNext;
        List<NoteMeta> toDeleteMetaList = new ArrayList<NoteMeta>();
        do {
            pullTask = new PullMyShareTask(lastSyncShareTime, 1000);
            ShareData shareData = pullTask.syncExecute();

            if (pullTask.isSucceed() && shareData != null) {
                List<NoteMeta> notesList = shareData.getUpdatedDocs();
                List<NoteMeta> partlyToDeleteMetaList = new ArrayList<NoteMeta>();
                mDataSource.beginTransaction();
                try {
                    for (NoteMeta meta : notesList) {
                        long metaLastUpdateTime = meta.getModifyTime();
                        // The sync time advances to the newest modify time seen, even for notes
                        // the check below skips.
                        if (lastSyncShareTime < metaLastUpdateTime) {
                            lastSyncShareTime = metaLastUpdateTime;
                        }

                        NoteMeta localMeta = mDataSource.getNoteMetaById(meta.getNoteId());
                        switch (meta.getSharedState()) {
                            case 0: {
                                if (localMeta != null && localMeta.isDirty() && meta.isCollabEnabled() && !meta.isDeleted()) {
                                    continue;//不覆盖本地有修改的笔记
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        if (localMeta != null) {
                            // The favorite flag is taken from the local copy so this write does
                            // not replace it.
                            meta.setIsFavorite(localMeta.getIsFavorite());
                        }
                        mDataSource.insertOrUpdateNoteMeta(meta);
                        if (meta.isDeleted()) {
                            partlyToDeleteMetaList.add(meta);
                        }
                    }
                    hasNext = shareData.hasNext();
                    // Each page commits in its own transaction together with its advanced sync
                    // time.
                    mDataSource.updateSharedDocLastSyncTime(userId, lastSyncShareTime);
                    mDataSource.setTransactionSuccessful();
                    // Deleted notes are collected only once the page is marked successful, and are
                    // removed after all pages are pulled.
                    if (partlyToDeleteMetaList.size() > 0) {
                        toDeleteMetaList.addAll(partlyToDeleteMetaList);
                    }
                } finally {
                    mDataSource.endTransaction();
                }
            } else {
                hasNext = false;
                checkTaskResult(false, pullTask);
            }
        } while (hasNext);
        // Deleting outside the page loop keeps the deletions out of the per-page transactions.
        if (toDeleteMetaList.size() > 0) {
            for(NoteMeta meta : toDeleteMetaList) {
                mDataSource.deleteNote(meta);
            }
        }
    }

    public void persistGroupChatMsg(final GroupChatMsg msg, boolean notify) {
        mDataSource.insertOrUpdateGroupChatMsg(msg);
        if (notify) {
            updateResult(39, msg, true);
        }
        // The group update time is refreshed whether or not listeners are notified.
        changeGroupUpdateTime(msg);
    }

    public void persistP2PChatMsg(P2PChatMsg msg, boolean notify) {
        mDataSource.insertOrUpdateP2PChatMsg(msg, notify);
        if (notify) {
            updateResult(90, msg, true);
        }
    }

    public void changeGroupUpdateTime(final GroupChatMsg msg) {
        long groupId = msg.getGroupID();
        final Group lg = mDataSource.getGroupById(groupId);
        if (lg != null) {
            // The group update time only moves forward, never back to an older message time.
            if (msg.getMsgTime() > lg.getUpdateTime()) {
                lg.setUpdateTime(msg.getMsgTime());
            }
            mDataSource.insertOrUpdateGroup(lg);
        } else {
            // An unknown group is fetched synchronously.
            GetGroupTask task = new GetGroupTask(groupId) {
                @Override
                protected void onSucceed(Group result) {
                    // The local group is read again because it may have been stored between the
                    // first lookup and the fetch.
                    Group lg = mDataSource.getGroupById(result.getGroupID());
                    if (lg != null) {
                        if (msg.getMsgTime() > lg.getUpdateTime()) {
                            lg.setUpdateTime(msg.getMsgTime());
                        }
                        mDataSource.insertOrUpdateGroup(lg);
                    } else {
                        if (msg.getMsgTime() > result.getUpdateTime()) {
                            result.setUpdateTime(msg.getMsgTime());
                        }
                        mDataSource.insertOrUpdateGroup(result);
                    }
                }
            };
            executeTask(false, task);
        }
    }

    /**
     * Synchronized so that concurrent calls to this method do not interleave the unread increment
     * with the group write.
     */
    public synchronized void updateGroupUnReadMsg(final GroupChatMsg msg, final boolean async) {
        long groupID = msg.getGroupID();
        final boolean isUnRead = mDataSource.isUnReadMsgInGroup(msg);
        final Group group;
        if (isUnRead) {
            group = mDataSource.increaseUnReadMsg(groupID);
        } else {
            group = mDataSource.getGroupById(groupID);
        }
        if (group == null) {
            GetGroupTask task = new GetGroupTask(groupID) {
                @Override
                protected void onSucceed(Group result) {
                    Group lg = mDataSource.getGroupById(result.getGroupID());
                    // Keeps the later of the local and server update times.
                    if (lg != null && lg.getUpdateTime() > result.getUpdateTime()) {
                        result.setUpdateTime(lg.getUpdateTime());
                    }
                    if (isUnRead) {
                        // The group was not found locally, so the unread count starts at 1 for
                        // this message.
                        result.setUnReadMsg(1L);
                    }
                    if (lg != null) {
                        // The org-expired flag is local state and is carried over to the fetched
                        // group.
                        result.setOrgExpired(lg.isOrgExpired());
                    }
                    mDataSource.insertOrUpdateGroup(result);
                    updateResult(59, result, true, async);
                }
            };
            executeTask(false, task);
        } else {
            if (msg.getMsgTime() > group.getUpdateTime()) {
                group.setUpdateTime(msg.getMsgTime());
            }
            mDataSource.insertOrUpdateGroup(group);
            updateResult(59, group, true, async);
        }
    }

    /**
     * Paging state shared between pullResourceByPage and handleResourceJson. A lastPageVersion of
     * -1 means no page has been read yet.
     */
    private class ResoucePageVisitor {
        boolean isFinished = false;
        boolean isSucceed = false;
        int lastPageVersion = -1;
        int baseVersion = 0;
        int totalSize = 0;
        int finishedSize = 0;

    }
}
