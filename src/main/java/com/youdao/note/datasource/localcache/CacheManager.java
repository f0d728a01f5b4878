/*
 * Keeps each kind of locally cached item under a row-count or byte limit. The three-argument
 * touchCacheItem records an item in the cache table and then runs the check for its type. Each
 * check reads the current total from the database and, when the total is above the limit, starts a
 * daemon cleaner thread for that type unless one is already alive. Each cleaner walks its type's
 * cache rows from a cursor and removes the cached content and the cache row of entries that are
 * not dirty. It re-reads the total before each row and stops once the total is within the limit or
 * the rows run out. All checks share one lock object that guards the cleaner thread fields, and
 * isCleaning reports whether any cleaner is still running.
 */
package com.youdao.note.datasource.localcache;

import android.database.Cursor;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.Snippet;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.group.P2PChatMsg;
import com.youdao.note.data.organization.Organization;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.datasource.database.DataSchema;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UnitUtils;
import com.youdao.note.utils.io.FileUtils;

import java.util.List;

/**
 * Each instance owns its own cleaner fields and lock, so the rule of one running cleaner per type
 * holds only within a single CacheManager instance.
 */
public class CacheManager {

    /**
     * This limit counts rows, not bytes: 501 cached notes trigger a NotesCleaner and 500 do not,
     * because the check uses a strict greater-than.
     */
    public static final int MAX_CACHE_NOTES_NUMBER = 500;

    /**
     * This is a row-count limit for group notes, with the same strict comparison, so a pass starts
     * at 501.
     */
    public static final int MAX_CACHE_GROUP_NOTES_NUMBER = 500;

    /**
     * The limit is 200 * 1024 * 1024 = 209,715,200 bytes, computed in int and widened to long. The
     * field is not final, so a changed value is used by the next check and by a running cleaner's
     * loop condition.
     */
    public static long MAX_CACHE_RESOURCE_SIZE = 200 * 1024 * 1024;

    /**
     * The limit is 2000 * 1024 * 1024 = 2,097,152,000 bytes, which is still below the int maximum
     * of 2,147,483,647, so the int multiplication stays exact.
     */
    public static long MAX_CACHE_GROUP_FILE_SIZE = 2000 * 1024 * 1024;

    /**
     * The limit is 1000 * 1024 * 1024 = 1,048,576,000 bytes, compared against the group chat
     * message file total.
     */
    public static long MAX_CACHE_GROUP_CHAT_MSG_FILE_SIZE = 1000 * 1024 * 1024;

    /**
     * This uses the same 1,048,576,000-byte figure, applied to peer-to-peer chat message files.
     */
    public static long MAX_CACHE_P2P_CHAT_MSG_FILE_SIZE = 1000 * 1024 * 1024;

    /**
     * The limit is 209,715,200 bytes, compared against the cached user info total.
     */
    public static long MAX_CACHE_USER_INFO_SIZE = 200 * 1024 * 1024;

    public static long MAX_CACHE_GROUP_INFO_SIZE = 200 * 1024 * 1024;

    public static long MAX_CACHE_ORG_INFO_SIZE = 200 * 1024 * 1024;

    /**
     * The data source is resolved once, when the manager is constructed, from the application
     * singleton. Every check and cleaner reaches the database and the file caches through it.
     */
    private DataSource dataSource = YNoteApplication.getInstance().getDataSource();

    /**
     * Each cleaner field keeps the last thread started for its type and stays non-null after that
     * thread ends, so the checks test isAlive and not just null.
     */
    private NotesCleaner mNotesCleaner = null;

    private ResourcesCleaner mResourcesCleaner = null;

    private GroupNotesCleaner mGroupNotesCleaner = null;

    private GroupFileCleaner mGroupFileCleaner = null;

    private GroupChatMsgCacheCleaner mGroupChatMsgCleaner = null;

    private P2PChatMsgCacheCleaner mP2PChatMsgCleaner = null;

    private UserInfoCacheCleaner mUserInfoCacheCleaner = null;

    private GroupInfoCacheCleaner mGroupInfoCacheCleaner = null;

    private OrgInfoCacheCleaner mOrgInfoCacheCleaner = null;

    /**
     * This is a single monitor shared by all nine check methods, which makes the test-and-start of
     * a cleaner thread atomic on this instance.
     */
    private Object lock = new Object();

    /**
     * Records or refreshes the cache row with its size, then runs the limit check for that type on
     * the caller's thread. Each call therefore costs one total query, while only the deletion work
     * goes to a background thread. Types with no branch below are recorded but never checked.
     */
    public void touchCacheItem(String id, int type, long size) {
        dataSource.getDb().touchCacheItem(id, type, size);
        // Cache types: 1 notes, 2 resources, 4 group notes, 5 group files, 6 group chat msgs,
        // 7 user info, 8 group info, 9 p2p chat msgs, 10 org info
        if (type == DataSchema.CACHE_TABLE.TYPE_NOTE) {
            checkNotesCount();
        } else if (type == DataSchema.CACHE_TABLE.TYPE_RESOURCE) {
            checkResourcesSize();
        } else if (type == DataSchema.CACHE_TABLE.TYPE_GROUP_FILE) {
            checkGroupFileSize();
        } else if (type == DataSchema.CACHE_TABLE.TYPE_GROUP_NOTE) {
            checkGroupNotesCount();
        } else if (type == DataSchema.CACHE_TABLE.TYPE_GROUP_CHAT_MSG) {
            checkGroupChatMsgFileSize();
        } else if (type == DataSchema.CACHE_TABLE.TYPE_P2P_CHAT_MSG) {
            checkP2PChatMsgFileSize();
        } else if (type == DataSchema.CACHE_TABLE.TYPE_USER_INFO) {
            checkUserInfoSize();
        } else if (type == DataSchema.CACHE_TABLE.TYPE_GROUP_INFO) {
            checkGroupInfoSize();
        } else if (type == DataSchema.CACHE_TABLE.TYPE_ORG_INFO) {
            checkOrgInfoSize();
        }
    }

    /**
     * Records the item without a size and without any limit check, so this overload never starts a
     * cleaner.
     */
    public void touchCacheItem(String id, int type) {
        dataSource.getDb().touchCacheItem(id, type);
    }

    /**
     * The total is read outside the lock, so two callers may both see it over the limit. The
     * null-or-dead test inside the lock lets only the first of them start a thread. Example: a
     * total of 210,000,000 is greater than 209,715,200, so a ResourcesCleaner starts if none is
     * alive.
     */
    private void checkResourcesSize() {
        long totalSize = dataSource.getDb().getCachedResourceSize();
        L.d(this, "Total cached resources size is " + UnitUtils.getSizeInMegaByte(totalSize) + " M");
        if (totalSize > MAX_CACHE_RESOURCE_SIZE) {
            synchronized (lock) {
                // A Thread that has finished cannot be started again, so a new object is created
                // for every pass.
                if (mResourcesCleaner == null || !mResourcesCleaner.isAlive()) {
                    mResourcesCleaner = new ResourcesCleaner();
                    // Daemon threads do not keep the VM running, so an unfinished pass is dropped
                    // when the process exits.
                    mResourcesCleaner.setDaemon(true);
                    mResourcesCleaner.start();
                }
            }
        }
    }

    /**
     * Follows the same pattern as checkResourcesSize but compares a row count against
     * MAX_CACHE_NOTES_NUMBER.
     */
    private void checkNotesCount() {
        int noteCount = dataSource.getDb().getCachedNoteCount();
        L.d(this, "Total cached notes size is " + noteCount);
        if (noteCount > MAX_CACHE_NOTES_NUMBER) {
            synchronized (lock) {
                if (mNotesCleaner == null || !mNotesCleaner.isAlive()) {
                    mNotesCleaner = new NotesCleaner();
                    mNotesCleaner.setDaemon(true);
                    mNotesCleaner.start();
                }
            }
        }
    }

    /**
     * Compares the group file byte total with 2,097,152,000 and starts GroupFileCleaner only if no
     * earlier one is alive.
     */
    private void checkGroupFileSize() {
        long totalSize = dataSource.getDb().getCachedGroupFileSize();
        L.d(this, "Total cached group file size is " + UnitUtils.getSizeInMegaByte(totalSize) + " M");
        if (totalSize > MAX_CACHE_GROUP_FILE_SIZE) {
            synchronized (lock) {
                if (mGroupFileCleaner == null || !mGroupFileCleaner.isAlive()) {
                    mGroupFileCleaner = new GroupFileCleaner();
                    mGroupFileCleaner.setDaemon(true);
                    mGroupFileCleaner.start();
                }
            }
        }
    }

    /**
     * Compares the group chat message file total with 1,048,576,000 bytes.
     */
    private void checkGroupChatMsgFileSize() {
        long totalSize = dataSource.getDb().getCachedGroupChatMsgFileSize();
        L.d(this, "Total cached group chat msg file size is " + UnitUtils.getSizeInMegaByte(totalSize) + " M");
        if (totalSize > MAX_CACHE_GROUP_CHAT_MSG_FILE_SIZE) {
            synchronized (lock) {
                if (mGroupChatMsgCleaner == null || !mGroupChatMsgCleaner.isAlive()) {
                    mGroupChatMsgCleaner = new GroupChatMsgCacheCleaner();
                    mGroupChatMsgCleaner.setDaemon(true);
                    mGroupChatMsgCleaner.start();
                }
            }
        }
    }

    /**
     * Compares the peer-to-peer chat message file total with 1,048,576,000 bytes.
     */
    private void checkP2PChatMsgFileSize() {
        long totalSize = dataSource.getDb().getCachedP2PChatMsgFileSize();
        L.d(this, "Total cached p2p chat msg file size is " + UnitUtils.getSizeInMegaByte(totalSize) + " M");
        if (totalSize > MAX_CACHE_P2P_CHAT_MSG_FILE_SIZE) {
            synchronized (lock) {
                if (mP2PChatMsgCleaner == null || !mP2PChatMsgCleaner.isAlive()) {
                    mP2PChatMsgCleaner = new P2PChatMsgCacheCleaner();
                    mP2PChatMsgCleaner.setDaemon(true);
                    mP2PChatMsgCleaner.start();
                }
            }
        }
    }

    /**
     * Compares the cached user info total with 209,715,200 bytes.
     */
    private void checkUserInfoSize() {
        long totalSize = dataSource.getDb().getCachedUserInfoSize();
        L.d(this, "Total cached user info size is " + UnitUtils.getSizeInMegaByte(totalSize) + " M");
        if (totalSize > MAX_CACHE_USER_INFO_SIZE) {
            synchronized (lock) {
                if (mUserInfoCacheCleaner == null || !mUserInfoCacheCleaner.isAlive()) {
                    mUserInfoCacheCleaner = new UserInfoCacheCleaner();
                    mUserInfoCacheCleaner.setDaemon(true);
                    mUserInfoCacheCleaner.start();
                }
            }
        }
    }

    /**
     * Compares the cached group info total with 209,715,200 bytes.
     */
    private void checkGroupInfoSize() {
        long totalSize = dataSource.getDb().getCachedGroupInfoSize();
        L.d(this, "Total cached group info size is " + UnitUtils.getSizeInMegaByte(totalSize) + " M");
        if (totalSize > MAX_CACHE_GROUP_INFO_SIZE) {
            synchronized (lock) {
                if (mGroupInfoCacheCleaner == null || !mGroupInfoCacheCleaner.isAlive()) {
                    mGroupInfoCacheCleaner = new GroupInfoCacheCleaner();
                    mGroupInfoCacheCleaner.setDaemon(true);
                    mGroupInfoCacheCleaner.start();
                }
            }
        }
    }

    /**
     * Compares the cached organization info total with 209,715,200 bytes.
     */
    private void checkOrgInfoSize() {
        long totalSize = dataSource.getDb().getCachedOrgInfoSize();
        L.d(this, "Total cached org info size is " + UnitUtils.getSizeInMegaByte(totalSize) + " M");
        if (totalSize > MAX_CACHE_ORG_INFO_SIZE) {
            synchronized (lock) {
                if (mOrgInfoCacheCleaner == null || !mOrgInfoCacheCleaner.isAlive()) {
                    mOrgInfoCacheCleaner = new OrgInfoCacheCleaner();
                    mOrgInfoCacheCleaner.setDaemon(true);
                    mOrgInfoCacheCleaner.start();
                }
            }
        }
    }

    /**
     * Compares the group note row count with 500, in the same way as checkNotesCount.
     */
    private void checkGroupNotesCount() {
        int noteCount = dataSource.getDb().getCachedGroupNoteCount();
        L.d(this, "Total cached group notes size is " + noteCount);
        if (noteCount > MAX_CACHE_GROUP_NOTES_NUMBER) {
            synchronized (lock) {
                if (mGroupNotesCleaner == null || !mGroupNotesCleaner.isAlive()) {
                    mGroupNotesCleaner = new GroupNotesCleaner();
                    mGroupNotesCleaner.setDaemon(true);
                    mGroupNotesCleaner.start();
                }
            }
        }
    }

    /**
     * Removes whole cached notes. For each non-dirty note it deletes the cached files of the
     * note's resources, the note body in its domain's note cache, the snippet if one exists, and
     * finally the cache row.
     */
    private class NotesCleaner extends Thread {

        @Override
        public void run() {
            L.d(CacheManager.this, "Start to clean notes.");
            Cursor cursor = dataSource.getDb().getCacheItem(DataSchema.CACHE_TABLE.TYPE_NOTE);
            try {
                CursorHelper cursorHelper = new CursorHelper(cursor);
                // The count is re-queried before every row, so the pass stops as soon as the count
                // is back at the limit. It also stops when the cursor runs out, even while still
                // over the limit, if the remaining notes were dirty.
                while (dataSource.getDb().getCachedNoteCount() > MAX_CACHE_NOTES_NUMBER
                        && cursorHelper.moveToNext()) {
                    String id = cursorHelper.getString("_id");
                    NoteMeta noteMeta = dataSource.getDb().getNoteMetaById(id);
                    // Dirty notes are skipped and their cache rows stay, so they are met again on
                    // a later pass.
                    if (!noteMeta.isDirty()) {
                        List<BaseResourceMeta> resourceMetaList =
                                dataSource.getDb().getResourcesByNoteId(id);
                        for (BaseResourceMeta baseResourceMeta : resourceMetaList) {
                            dataSource.deleteCacheResource(baseResourceMeta);
                        }
                        // The note cache is picked by the note's domain, so notes from different
                        // domains are deleted from different caches.
                        dataSource.getNoteCache(noteMeta.getDomain()).deleteNote(noteMeta);
                        Snippet snippet = dataSource.getSnippet(noteMeta);
                        if (snippet != null) {
                            dataSource.deleteSnippet(snippet.getRelativePath());
                        }
                        // The cache row is removed last, after the content. An exception in an
                        // earlier step leaves the row for a later pass.
                        dataSource.getDb().deleteCacheItem(id);

                        L.d(CacheManager.this, "Clean one note " + id);
                    }
                }
            } catch (Exception e) {
                // Any exception ends the whole pass. The next over-limit touch starts a fresh
                // thread, because this one is then dead.
                L.e(CacheManager.this, "Failed to clean cache notes.", e);
            } finally {
                // The cursor is closed on every path, including after an exception.
                cursor.close();
            }
        }
    }

    /**
     * Evicts cached group notes by row count. Each cache _id holds a note id together with a
     * version.
     */
    private class GroupNotesCleaner extends Thread{

        @Override
        public void run() {
            L.d(CacheManager.this, "Start to clean Group notes.");
            Cursor cursor = dataSource.getDb().getCacheItem(DataSchema.CACHE_TABLE.TYPE_GROUP_NOTE);
            try{
                CursorHelper cursorHelper = new CursorHelper(cursor);
                String noteId = "";
                int noteVersion = -1;
                while (dataSource.getDb().getCachedGroupNoteCount() > MAX_CACHE_GROUP_NOTES_NUMBER
                        && cursorHelper.moveToNext()){
                    String noteIdWithVersion = cursorHelper.getString("_id");
                    // result[0] is the note id and result[1] the version text. A version that is
                    // not an integer skips the row and keeps its cache row.
                    String[] result = GroupNoteMeta.parseNoteIdWithVersionStr(noteIdWithVersion);
                    if (result != null){
                        noteId = result[0];
                        noteVersion = -1;
                        try{
                            noteVersion = Integer.valueOf(result[1]);
                        } catch (NumberFormatException e){
                            continue;
                        }
                    }
                    // The meta is fetched by both id and version, so each version is its own
                    // cached entry.
                    GroupNoteMeta noteMeta = dataSource.getDb().getGroupNoteMetaById(noteId, noteVersion);
                    if (!noteMeta.isDirty()){
                        // Resources are fetched by note id alone, without the version.
                        List<BaseResourceMeta> resourceMetaList = dataSource.getDb()
                                .getResourcesByNoteId(noteId);
                        for (BaseResourceMeta baseResourceMeta : resourceMetaList) {
                            dataSource.deleteCacheResource(baseResourceMeta);
                        }
                        dataSource.getGroupNoteCache().deleteNote(noteMeta);
                        // The row is deleted by the full id-with-version string read from the
                        // cursor, not by the bare note id.
                        dataSource.getDb().deleteCacheItem(noteIdWithVersion);
                        L.d(CacheManager.this, "Clean one group note " + noteId);
                    }
                }
            } catch (Exception e){
                L.e(CacheManager.this, "Failed to clean cache group notes.", e);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Evicts cached resource files until the byte total is within MAX_CACHE_RESOURCE_SIZE.
     */
    public class ResourcesCleaner extends Thread {

        @Override
        public void run() {
            L.d(CacheManager.this, "Start to clearn resources");
            Cursor cursor = dataSource.getDb().getCacheItem(DataSchema.CACHE_TABLE.TYPE_RESOURCE);
            try {
                CursorHelper cursorHelper = new CursorHelper(cursor);
                while (dataSource.getDb().getCachedResourceSize() > MAX_CACHE_RESOURCE_SIZE
                        && cursorHelper.moveToNext()) {
                    String id = cursorHelper.getString("_id");
                    List<BaseResourceMeta> resourceMetas = dataSource.getDb().getResourceById(id);
                    // An id with no resource rows (the resource was deleted) is skipped.
                    if (resourceMetas.size() == 0) {
                        continue;
                    }
                    // One resource id can map to several meta rows, and if any of them is dirty
                    // the whole id is kept.
                    boolean isDirty = false;
                    for (BaseResourceMeta baseResourceMeta : resourceMetas) {
                        if (baseResourceMeta.isDirty()) {
                            isDirty = true;
                            break;
                        }
                    }
                    if (!isDirty) {
                        // Only the first meta is passed to deleteCacheResource, and then the id's
                        // cache row is removed.
                        BaseResourceMeta baseResourceMeta = resourceMetas.get(0);
                        dataSource.deleteCacheResource(baseResourceMeta);
                        dataSource.getDb().deleteCacheItem(id);
                        L.d(CacheManager.this, "Clean one resource " + id);
                    }
                }
            } catch (Exception e) {
                L.e(CacheManager.this, "Failed to clean resources.", e);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Evicts cached group files by byte total. The cache _id holds a file id together with a
     * version.
     */
    public class GroupFileCleaner extends Thread {

        @Override
        public void run() {
            L.d(CacheManager.this, "Start to clearn group files");
            Cursor cursor = dataSource.getDb().getCacheItem(DataSchema.CACHE_TABLE.TYPE_GROUP_FILE);
            try {
                CursorHelper cursorHelper = new CursorHelper(cursor);
                long fileId = -1;
                int fileVersion = -1;
                while (dataSource.getDb().getCachedGroupFileSize() > MAX_CACHE_GROUP_FILE_SIZE
                        && cursorHelper.moveToNext()) {
                    String fileIdWithVersion = cursorHelper.getString("_id");
                    // result[0] must parse as a long and result[1] as an int. If either fails,
                    // both values are reset to -1 and the row is skipped.
                    String[] result = GroupFileMeta.parseFileIdWithVersionStr(fileIdWithVersion);
                    if (result != null){
                        try{
                            fileId = Long.valueOf(result[0]);
                            fileVersion = Integer.valueOf(result[1]);
                        } catch (NumberFormatException e){
                            fileId = -1;
                            fileVersion = -1;
                            continue;
                        }
                    }
                    GroupFileMeta fileMeta = dataSource.getDb().getGroupFileMetaById(fileId, fileVersion);
                    // A file that has no meta row is skipped and keeps its cache row.
                    if (fileMeta != null){
                        if (!fileMeta.isDirty()){
                            // The file is removed through the group file cache by the relative
                            // path built from its meta.
                            dataSource.getGroupFileCache().deleteCacheItem(fileMeta.genRelativePath());
                            dataSource.getDb().deleteCacheItem(fileIdWithVersion);
                            L.d(CacheManager.this, "Clean one group file " + fileId);
                        }
                    }
                }
            } catch (Exception e) {
                L.e(CacheManager.this, "Failed to clean group files.", e);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Evicts cached organization photos. Each cache _id is a numeric organization id.
     */
    public class OrgInfoCacheCleaner extends Thread {

        @Override
        public void run() {
            L.d(CacheManager.this, "Start to clearn org info files");
            Cursor cursor = dataSource.getDb().getCacheItem(DataSchema.CACHE_TABLE.TYPE_ORG_INFO);
            try {
                CursorHelper cursorHelper = new CursorHelper(cursor);
                while (dataSource.getDb().getCachedOrgInfoSize() > MAX_CACHE_ORG_INFO_SIZE
                        && cursorHelper.moveToNext()) {
                    // A non-numeric _id throws NumberFormatException, which nothing in the loop
                    // catches, so the outer handler ends the whole pass.
                    long orgId = Long.valueOf(cursorHelper.getString("_id"));
                    Organization org = dataSource.getOrgById(orgId);
                    // An organization that can no longer be found keeps its cache row, and the log
                    // line below runs either way.
                    if (org != null) {
                        dataSource.getOrgInfoCache().deleteCacheItem(org.genPhotoRelativePath());
                        // The row is deleted by the parsed id turned back into text, for example
                        // "42" becomes 42 and then "42" again.
                        dataSource.getDb().deleteCacheItem(String.valueOf(orgId));
                    }
                    L.d(CacheManager.this, "Clean one org info file " + orgId);
                }
            } catch (Exception e) {
                L.e(CacheManager.this, "Failed to clean org info files.", e);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Evicts cached group photos keyed by a numeric group id, following the same steps and the
     * same parse behaviour as OrgInfoCacheCleaner.
     */
    public class GroupInfoCacheCleaner extends Thread {

        @Override
        public void run() {
            L.d(CacheManager.this, "Start to clearn group info files");
            Cursor cursor = dataSource.getDb().getCacheItem(DataSchema.CACHE_TABLE.TYPE_GROUP_INFO);
            try {
                CursorHelper cursorHelper = new CursorHelper(cursor);
                while (dataSource.getDb().getCachedGroupInfoSize() > MAX_CACHE_GROUP_INFO_SIZE
                        && cursorHelper.moveToNext()) {
                    // A non-numeric _id ends the pass through the outer catch.
                    long groupId = Long.valueOf(cursorHelper.getString("_id"));
                    Group group = dataSource.getGroupById(groupId);
                    if (group != null) {
                        dataSource.getGroupInfoCache().deleteCacheItem(group.genPhotoRelativePath());
                        dataSource.getDb().deleteCacheItem(String.valueOf(groupId));
                    }
                    L.d(CacheManager.this, "Clean one group info file " + groupId);
                }
            } catch (Exception e) {
                L.e(CacheManager.this, "Failed to clean group info files.", e);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Evicts cached user info files. The _id is used unchanged as the user id, so there is no
     * parse step that could fail.
     */
    public class UserInfoCacheCleaner extends Thread {

        @Override
        public void run() {
            L.d(CacheManager.this, "Start to clearn user info files");
            Cursor cursor = dataSource.getDb().getCacheItem(DataSchema.CACHE_TABLE.TYPE_USER_INFO);
            try {
                CursorHelper cursorHelper = new CursorHelper(cursor);
                while (dataSource.getDb().getCachedUserInfoSize() > MAX_CACHE_USER_INFO_SIZE
                        && cursorHelper.moveToNext()) {
                    String userId = cursorHelper.getString("_id");
                    GroupUserMeta userMeta = dataSource.getGroupUserMetaById(userId);
                    // A user with no meta keeps its cache row.
                    if (userMeta != null) {
                        dataSource.getUserInfoCache().deleteCacheItem(userMeta.genRelativePath());
                        dataSource.getDb().deleteCacheItem(userId);
                    }
                    L.d(CacheManager.this, "Clean one user info file " + userId);
                }
            } catch (Exception e) {
                L.e(CacheManager.this, "Failed to clean user info files.", e);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Evicts group chat message files. Each cache _id holds a file id, a message id and a group
     * id.
     */
    public class GroupChatMsgCacheCleaner extends Thread {

        @Override
        public void run() {
            L.d(CacheManager.this, "Start to clearn group chat msg files");
            Cursor cursor = dataSource.getDb().getCacheItem(DataSchema.CACHE_TABLE.TYPE_GROUP_CHAT_MSG);
            try {
                CursorHelper cursorHelper = new CursorHelper(cursor);
                String fileId = "";
                long msgId = -1;
                long groupId = -1;
                while (dataSource.getDb().getCachedGroupChatMsgFileSize() > MAX_CACHE_GROUP_CHAT_MSG_FILE_SIZE
                        && cursorHelper.moveToNext()) {
                    String fileIdWithMsgId = cursorHelper.getString("_id");
                    // result[1] and result[2] must parse as longs. If either fails, all three
                    // values are reset and the row is skipped.
                    String result[] = GroupChatMsg.parseFileIdWithMsgId(fileIdWithMsgId);
                    if (result != null){
                        try{
                            fileId = result[0];
                            msgId = Long.valueOf(result[1]);
                            groupId = Long.valueOf(result[2]);
                        } catch (NumberFormatException e){
                            fileId = "";
                            msgId = -1;
                            groupId = -1;
                            continue;
                        }
                    }
                    // The message is looked up by group id and message id, and fileId is used only
                    // in the log line.
                    GroupChatMsg msg = dataSource.getGroupChatMsgById(groupId, msgId);
                    if (!msg.isDirty()) {
                        // type 5: group note message
                        if (msg.getType() == GroupChatMsg.TYPE_GROUPNOTE){
                            FileUtils.deleteFile(GroupChatMsg.GroupNoteMsg.getFile(msg.getMsg()));
                            dataSource.getDb().deleteCacheItem(fileIdWithMsgId);
                        } else {
                            FileUtils.deleteFile(GroupChatMsg.CachedFileMsg.getFile(msg));
                            dataSource.getDb().deleteCacheItem(fileIdWithMsgId);
                        }
                        L.d(CacheManager.this, "Clean one group chat msg file " + fileId);
                    }
                }
            } catch (Exception e) {
                L.e(CacheManager.this, "Failed to clean group chat msg files.", e);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Evicts peer-to-peer chat message files. Each cache _id holds a file id, a message id and the
     * other user's id.
     */
    public class P2PChatMsgCacheCleaner extends Thread {

        @Override
        public void run() {
            L.d(CacheManager.this, "Start to clearn p2p chat msg files");
            Cursor cursor = dataSource.getDb().getCacheItem(DataSchema.CACHE_TABLE.TYPE_P2P_CHAT_MSG);
            try {
                CursorHelper cursorHelper = new CursorHelper(cursor);
                String fileId = "";
                long msgId = -1;
                String userId = null;
                while (dataSource.getDb().getCachedP2PChatMsgFileSize() > MAX_CACHE_P2P_CHAT_MSG_FILE_SIZE
                        && cursorHelper.moveToNext()) {
                    String fileIdWithMsgId = cursorHelper.getString("_id");
                    // Only result[1] is parsed as a number, so only the message id can cause the
                    // row to be skipped.
                    String result[] = P2PChatMsg.parseFileIdWithMsgId(fileIdWithMsgId);
                    if (result != null) {
                        try {
                            fileId = result[0];
                            msgId = Long.valueOf(result[1]);
                            userId = result[2];
                        } catch (NumberFormatException e) {
                            fileId = "";
                            msgId = -1;
                            userId = null;
                            continue;
                        }
                    }
                    // The message is looked up by user id and message id.
                    P2PChatMsg msg = dataSource.getP2PChatMsgById(userId, msgId);
                    if (!msg.isDirty()) {
                        // Deletes the file at the message's cached path, then its cache row.
                        FileUtils.deleteFile(P2PChatMsg.CachedFileMsg.getFile(msg));
                        dataSource.getDb().deleteCacheItem(fileIdWithMsgId);
                        L.d(CacheManager.this, "Clean one p2p chat msg file " + fileId);
                    }
                }
            } catch (Exception e) {
                L.e(CacheManager.this, "Failed to clean p2p chat msg files.", e);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Returns true while any of the nine cleaner threads is running, and a type that was never
     * started has a null field and counts as idle. The fields are read without taking the lock.
     */
    public boolean isCleaning() {
        return (mNotesCleaner != null && mNotesCleaner.isAlive())
                || (mResourcesCleaner != null && mResourcesCleaner.isAlive())
                || (mGroupFileCleaner != null && mGroupFileCleaner.isAlive())
                || (mGroupNotesCleaner != null && mGroupNotesCleaner.isAlive())
                || (mGroupChatMsgCleaner != null && mGroupChatMsgCleaner.isAlive())
                || (mP2PChatMsgCleaner != null && mP2PChatMsgCleaner.isAlive())
                || (mUserInfoCacheCleaner != null && mUserInfoCacheCleaner.isAlive())
                || (mGroupInfoCacheCleaner != null && mGroupInfoCacheCleaner.isAlive())
                || (mOrgInfoCacheCleaner != null && mOrgInfoCacheCleaner.isAlive());
    }

}
