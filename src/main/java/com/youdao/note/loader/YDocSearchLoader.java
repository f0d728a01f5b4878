/*
 * Searches document entries by keyword within one folder or one special list, and merges server
 * hits and local database hits into one sorted result. loadInBackground first maps the placeholder
 * ids to real folders. It then fills the shared resultMap from the remote search, keeping a hit
 * only if the local row still agrees with it. After that it adds local matches not already
 * present; that local part walks the folder tree breadth-first in batches. The merged list is
 * sorted by the chosen mode and, except for the shared list, split into all entries and those not
 * under an encrypted folder.
 */
package com.youdao.note.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.YDocSearchResult;
import com.youdao.note.data.YdocSearchInfo;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.network.ydoc.YDocSearchTask;
import com.youdao.note.ui.config.YDocGlobalListConfig;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.YNoteListComparators;
import com.youdao.note.utils.note.YdocUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class YDocSearchLoader extends AsyncTaskLoader<YDocSearchResult> {
    /**
     * Upper limit of ids passed to the database in one query, used both for the remote id lookup
     * and for each round of the folder walk.
     */
    private static final int BATCH_SIZE = 40;
    private YNoteApplication mYnote = YNoteApplication.getInstance();
    private final String fKeyword;
    /**
     * Working scope; reset from fOriginalParentId at the start of every load, then possibly
     * replaced by a real folder id.
     */
    private String fParentId;
    private final String fOriginalParentId;
    private final boolean fIsOffline;
    private final YDocGlobalListConfig.SortMode mSortMode;
    private final DataSource fDataSource;
    /**
     * Entry id to entry, so an id reached by both searches appears once; remote entries go in
     * first and local ones only fill gaps. It lives only for the duration of one load.
     */
    private Map<String, YDocEntryMeta> resultMap;

    public YDocSearchLoader(Context context, String parentId, String keyword,
                            boolean fromOffline, YDocGlobalListConfig.SortMode sortMode) {
        super(context);
        fParentId = parentId;
        fOriginalParentId = parentId;
        fKeyword = keyword;
        fIsOffline = fromOffline;
        mSortMode = sortMode;
        fDataSource = mYnote.getDataSource();
    }

    @Override
    public YDocSearchResult loadInBackground() {
        resultMap = new HashMap<>();
        // Restoring the constructor's id matters because a previous load may have swapped in a
        // real folder id.
        fParentId = fOriginalParentId;
        // When true, the local step also appends the user's shared entries that match the keyword.
        boolean fromHeadLine = false;
        if ("dummy_headline_id".equals(fParentId)) { // 如果从首页进入搜索
            fParentId = YdocUtils.getRootDirID(); // 则查找[我的目录]下的内容
            fromHeadLine = true;
        }
        // The collection placeholder is replaced by the application's external folder id, so both
        // searches run against that folder.
        if ("dummy_collection_id".equals(fParentId)) {
            fParentId = mYnote.getExternalFolderId();
        }
        // Favorite and shared lists are searched locally only; other scopes also query the server
        // when not offline and the network is available.
        if (!"dummy_favorite_id".equals(fParentId)
                && !"dummy_my_shared_id".equals(fParentId)) {
            if (!fIsOffline && mYnote.isNetworkAvailable()) {
                processRemoteList();
            }
        }
        processLocalList(fromHeadLine);

        // The map holds one entry per id in no useful order; ordering comes only from the
        // comparator below.
        final List<YDocEntryMeta> resultList = new ArrayList<>(resultMap.values());
        resultMap = null;
        Comparator<YDocEntryMeta> comparator;
        switch (mSortMode) {
            case SORT_BY_TITLE:
                comparator = new YNoteListComparators.TitleEntryComparator();
                break;
            case SORT_BY_CREATE_TIME:
                comparator = new YNoteListComparators.CreateTimeEntryComparator();
                break;
            // Any sort mode other than title or create time falls back to the common comparator.
            default:
                comparator = new YNoteListComparators.CommonEntryComparator();

        }
        Collections.sort(resultList, comparator);
        // The shared list skips encryptFilter, so the same list is passed as both the full and the
        // visible list.
        if ("dummy_my_shared_id".equals(fParentId)) {
            return new YDocSearchResult(resultList, resultList);
        } else {
            return encryptFilter(resultList);
        }
    }

    /**
     * Drops encrypted entries and, for the user's own entries, climbs the parent chain until an
     * empty id or the search root, hiding the entry if any ancestor is encrypted. Example: entry A
     * in folder F under root R with F encrypted; the climb reaches F, sees the flag and hides A.
     * An ancestor missing from the database ends the climb and keeps the entry.
     */
    private YDocSearchResult encryptFilter(List<YDocEntryMeta> totalList) {
        List<YDocEntryMeta> visibleList = new ArrayList<>();
        Map<String, YDocEntryMeta> map = new HashMap<>();
        String rootId;
        // Placeholder scopes have no real folder, so the climb stops at the root directory
        // instead.
        if (fParentId.startsWith("dummy_")) {
            rootId = YdocUtils.getRootDirID();
        } else {
            rootId = fParentId;
        }
        for (YDocEntryMeta curMeta : totalList) {
            if (curMeta.isEncrypted()) {
                continue;
            }
            String parentId = curMeta.getParentId();
            boolean add = true;
            // Entries not flagged as the user's data skip the climb and are kept unless encrypted
            // themselves.
            if (curMeta.isMyData()) {
                while (!TextUtils.isEmpty(parentId) && !parentId.equals(rootId)) {
                    YDocEntryMeta meta = map.get(parentId);
                    if (meta == null) {
                        // Lookups are stored in map so entries sharing ancestors reuse the same
                        // result.
                        meta = fDataSource.getYDocEntryById(parentId);
                        map.put(parentId, meta);
                    }
                    if (meta == null) {
                        break;
                    }
                    if (meta.isEncrypted()) {
                        add = false;
                        break;
                    }
                    parentId = meta.getParentId();

                }
            }
            if (add) {
                visibleList.add(curMeta);
            }
        }

        return new YDocSearchResult(totalList, visibleList);
    }

    /**
     * 获得远程的所有搜索结果，分批查询本地数据库，对已删除记录进行剔除
     */
    private void processRemoteList() {
        List<YdocSearchInfo> remoteList = getRemoteSearchResult();
        if (remoteList == null || remoteList.size() == 0) {
            return;
        }
        // Reused for every full batch; only a final partial batch gets an exactly sized array, so
        // no ids from the previous batch are left in it.
        String[] batchArray = new String[BATCH_SIZE];
        int remoteSize = remoteList.size();
        // Ceiling division: 95 remote hits give (95 + 39) / 40 = 3 batches covering 0–39, 40–79
        // and 80–94, the last in a new array of length 15.
        int batchCount = (remoteSize + BATCH_SIZE - 1) / BATCH_SIZE;
        int start = 0;
        int end = 0;
        for (int time = 0; time < batchCount; time++) {
            String[] idSet = batchArray;
            start = end;
            end += BATCH_SIZE;
            if (end > remoteSize) {
                end = remoteSize;
                idSet = new String[end - start];
            }
            for (int i = start; i < end; i++) {
                idSet[i - start] = remoteList.get(i).entryId;
            }
            // Only remote ids that also exist in the local database become results; other remote
            // hits are left out.
            final List<YDocEntryMeta> matchList = YDocEntryMeta.fillListFromCursor(
                    fDataSource.getYDocEntryByIdSet(idSet), new ArrayList<YDocEntryMeta>());
            for (YDocEntryMeta entryMeta : matchList) {
                resultMap.put(entryMeta.getEntryId(), entryMeta);
            }

            // 从结果集中剔除本地已更新的实体
            for (int i = start; i < end; i++) {
                YdocSearchInfo remoteInfo = remoteList.get(i);
                YDocEntryMeta resultMate = resultMap.get(remoteInfo.entryId);
                // Removes the entry when its local parent differs from the server's, or, for a
                // folder, when its local name differs; processLocalList can still add it back if
                // it matches the local search.
                if (resultMate != null
                        && (!remoteInfo.parentId.equals(resultMate.getParentId())
                        || (remoteInfo.isDir && !remoteInfo.name.equals(resultMate.getName()))))
                    resultMap.remove(remoteInfo.entryId);
            }
        }
    }

    /**
     * 获得本地的所有搜索结果
     */
    private void processLocalList(boolean fromHeadLine) {
        // In the home page scope the shared entries are appended, and if the local search gave
        // null the shared list is used alone.
        List<YDocEntryMeta> localList = getLocalSearchResult();
        if (fromHeadLine) {
            List<YDocEntryMeta> localSharedList = getLocalSharedResult();
            if (localList != null)
                localList.addAll(localSharedList);
            else
                localList = localSharedList;
        }
        for (YDocEntryMeta localMeta : localList)
        {
            final String entryId = localMeta.getEntryId();
            // Remote entries take priority over local ones with the same id because they were
            // inserted first.
            if (!resultMap.containsKey(entryId))
                resultMap.put(entryId, localMeta);
        }
    }

    private List<YdocSearchInfo> getRemoteSearchResult() {
        String parentId = fParentId;
        // The root folder and placeholder scopes send a null parent id to the search task instead
        // of a folder id.
        if (fParentId.equals(YdocUtils.getRootDirID()) || fParentId.startsWith("dummy_")) {
            parentId = null;
        }
        return new YDocSearchTask(fKeyword, parentId).syncExecute();
    }

    private List<YDocEntryMeta> getLocalSharedResult() {
        return YDocEntryMeta.fillListFromCursor(
                fDataSource.getMySharedEntries(fKeyword), new ArrayList<YDocEntryMeta>());
    }

    /**
     * Favorite and shared scopes use dedicated keyword queries; any other scope walks the folder
     * tree starting at fParentId.
     */
    private List<YDocEntryMeta> getLocalSearchResult() {
        if ("dummy_favorite_id".equals(fParentId)) {
            return YDocEntryMeta.fillListFromCursor(fDataSource.getYDocSearchFavoriteEntries(fKeyword),
                    new ArrayList<YDocEntryMeta>());
        } else if ("dummy_my_shared_id".equals(fParentId)) {
            return getLocalSharedResult();
        } else {
            return new LocalRecursiveBatchSearcher().doSearch();
        }
    }

    @Override
    protected void onStartLoading() {
        // Every start forces a fresh load; no earlier result is reused.
        forceLoad();
    }

    /**
     * Breadth-first walk: each round takes up to BATCH_SIZE folder ids from the queue, collects
     * keyword matches whose parent is one of them, then queues their subfolders. With 50 ids
     * queued, one round handles 40, and the other 10 wait with the children queued in that round.
     */
    private class LocalRecursiveBatchSearcher {
        private Queue<String> mQueue;
        private List<YDocEntryMeta> mResultList;
        private String[] mSearchUnitSet;

        public List<YDocEntryMeta> doSearch() {
            prepare();
            String parentId = fParentId;
            mQueue.add(parentId);
            while (!mQueue.isEmpty()) {
                int count = 0;
                while (!mQueue.isEmpty() && count < BATCH_SIZE) {
                    mSearchUnitSet[count++] = mQueue.remove();
                }
                String[] validSet = mSearchUnitSet;
                // A partial round uses an exact-length copy, so ids left in the array from an
                // earlier round are not searched again.
                if (count != BATCH_SIZE) {
                    validSet = Arrays.copyOfRange(mSearchUnitSet, 0, count);
                }
                searchInUnitSet(validSet);
                floodingChildren(validSet);
            }
            List<YDocEntryMeta> result = mResultList;
            // The result is taken before clean() clears the fields.
            clean();
            return result;
        }

        private void prepare() {
            mQueue = new LinkedList<>();
            mResultList = new ArrayList<>();
            mSearchUnitSet = new String[BATCH_SIZE];
        }

        private void clean() {
            mQueue = null;
            mResultList = null;
            mSearchUnitSet = null;
        }

        /**
         * 对于ID集合快速进行搜索
         *
         * @param idSet 作为父节点的ID集合
         */
        private void searchInUnitSet(String[] idSet) {
            // Appends matches straight into mResultList, which collects hits from every round.
            YDocEntryMeta.fillListFromCursor(
                    fDataSource.getYDocSearchEntriesByParentId(fKeyword, idSet), mResultList);
        }

        /**
         * 广度遍历 idSet 中作为父节点的子节点，若是文件夹则放入队列
         *
         * @param idSet 作为父节点的ID集合
         */
        private void floodingChildren(String[] idSet) {
            // Only folder rows are queued, so files never become parents; the finally block closes
            // the cursor even if reading fails.
            Cursor cursor = fDataSource.getYdocFolderEntriesByParentId(idSet);
            try {
                CursorHelper helper = new CursorHelper(cursor);
                while (helper.moveToNext()) {
                    mQueue.add(helper.getString("_id"));
                }
            } finally {
                cursor.close();
            }
        }
    }
}
