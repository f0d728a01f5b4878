/*
 * Merges the server's sync results for notebooks and notes into the local database and settles
 * conflicts with local edits. mergeNoteBooks saves the user meta and revives the default notebook,
 * applies server deletions, then applies updates. A deletion moves locally changed children into a
 * rebuilt notebook tree tracked in mCachedNoteBookMapForRebuild, which is never cleared here.
 * Updates that match a same-titled local notebook are queued in mCachedNoteBookMapForMerge and
 * their notes moved once all updates are written. mergeNotes deletes then updates notes, or
 * bulk-inserts them when the local root has never synced, and finishOne reports progress to a
 * listener that can cancel.
 */
package com.youdao.note.task;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.SyncData;
import com.youdao.note.data.Tag;
import com.youdao.note.data.UserMeta;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.resource.AbstractResource;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.IResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.exceptions.NoteBookNotExistException;
import com.youdao.note.exceptions.TaskCancelException;
import com.youdao.note.utils.IdUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.editor.EditorUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.note.YdocUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 同步时合并服务器端的笔记与目录，所有的冲突等问题都在此类内处理
 *
 */
public class NoteResolver {
    /** 用于自动生成标题名称以防冲突 */
    private static final String SYNC_CONFLICT_NAME_POSTFIX = "%s(%s)%s";
    /** 数据操作对象 */
    private DataSource mDataSource = null;
    /** LOG  */
    private LogRecorder mLogRecorder = null;
    /** 总的变动数量 */
    private int mTotalSize = 0;
    /** 已经处理的数目 */
    private int mFinishedSize = 0;
    /** 监听器　*/
    private ProgressListener mListener;
    
    /** 如果有本地有多个未同步的新增目录树出来时，必须根据目录树创建新的目录树  Map<原有的ID, 新的NoteBook> **/
    private HashMap<String, NoteBook> mCachedNoteBookMapForRebuild= new HashMap<String, NoteBook>();
    /** 同名需要合并的目录 */
    private HashMap<String, NoteBook> mCachedNoteBookMapForMerge= new HashMap<String, NoteBook>();
    
    /**
     * The data source and log recorder come from the application singleton; the listener may be
     * null, and every use of it checks for that first.
     */
    public NoteResolver(ProgressListener listener) {
        mDataSource = YNoteApplication.getInstance().getDataSource();
        mListener = listener;
        mLogRecorder = YNoteApplication.getInstance().getLogRecorder();
    }

    /**
     * 更新删除的目录 及　新增修改的目录
     * @param userMeta
     * @param syncData
     * @return
     * @throws TaskCancelException
     */
    synchronized public boolean mergeNoteBooks(UserMeta userMeta, SyncData syncData) throws TaskCancelException {
        // An empty sync returns success before the user meta is written or the progress counters
        // change.
        if(syncData.size() == 0) { 
            return true; 
        }
        
        List<NoteBook> deletedNoteBooks = syncData.getDeletedDirs();
        List<NoteBook> otherNoteBoooks = syncData.getUpdatedDirs();
        
        // Both phases share one total, so 3 deleted plus 5 updated notebooks gives 8 and progress
        // runs 1/8 to 8/8 across them. The finished count is reset only when there is work to
        // count.
        mTotalSize = (deletedNoteBooks.size() + otherNoteBoooks.size());
        if(mTotalSize > 0) { 
            if(mListener != null) mListener.extendFixTotalSize();
            mFinishedSize =  0;
        }
        
        // The user id is the key under which the server's user meta is stored before the default
        // notebook is looked up.
        String userId = YNoteApplication.getInstance().getUserId_2();
        if ( ! updateDefaultNoteBook(userId, userMeta)) {
            return false;
        }
        // 分别处理目录
        // 先做删除
        if ( ! deleteNoteBooks(deletedNoteBooks)) { return false; }
        
        // 再做更新
        if ( ! updateNoteBooks(otherNoteBoooks)) { return false; }
        
        return true;
    }
    
    synchronized public boolean mergeNotes(SyncData syncData) throws TaskCancelException {
        if (syncData.size() == 0) {
            return true;
        }
        
        List<NoteMeta> deletedNoteMetas = syncData.getDeletedDocs();
        List<NoteMeta> otherNotes = syncData.getUpdatedDocs();
        
        // Same counting as for notebooks: deleted plus updated notes, with the finished count
        // reset only when the total is above zero.
        mTotalSize = (deletedNoteMetas.size() + otherNotes.size());
        if(mTotalSize > 0) { 
            if(mListener != null) mListener.extendFixTotalSize();
            mFinishedSize =  0;
        }
        // A missing root, or a root with a negative version, means nothing has been synced
        // locally, so there is no local state to reconcile.
        NoteBook localRoot = mDataSource.getRootMeta();
        // 本地根目录不存在或未同步过时，直接批量插入
        if(localRoot == null || localRoot.getVersion() < 0) {
            // In this case the deleted list is ignored and no conflict checks run; every updated
            // note is written in one transaction.
            return bundleInsertNotes(otherNotes);
        }
        // A failed delete stops the merge before any update is applied, and a failed update leaves
        // later notes unprocessed.
        if ( ! deleteNotes(deletedNoteMetas)) { return false; }
        if ( ! updateNotes(otherNotes)) { return false; }
        
        return true;
    }

    /**
     * Recalculates the stored note count of each listed notebook, skipping those marked deleted,
     * whose counts are left unchanged.
     */
    public void checkUpdatedNoteBookCounts(List<NoteBook> noteBooks){
        for (NoteBook noteBook : noteBooks) {
            // 删除的目录不调整数量
            if (!noteBook.isDeleted()){
                mDataSource.adjustNoteBookCount(noteBook.getNoteBookId());
            }
        }
    }
    
    /**
     * 在一个事务中批量插入笔记
     * @param noteMetas
     * @return
     */
    public boolean bundleInsertNotes(List<NoteMeta> noteMetas){
        SQLiteDatabase db = mDataSource.getDb().getReadableDatabase();
        // All inserts share one transaction, so a single failed insert rolls back every note
        // written in this batch.
        db.beginTransaction();
        try {
            for(NoteMeta noteMeta : noteMetas){
                if(mDataSource.insertOrUpdateNoteMeta(noteMeta)) {
                    // Progress advances per inserted note even though the batch may still roll
                    // back later.
                    finishOne();
                } else {
                    // Returning here skips setTransactionSuccessful, so the finally block's
                    // endTransaction discards the inserts.
                    return false;
                }
            }
            // Marked successful only after every note was inserted; endTransaction in finally then
            // commits.
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            // A TaskCancelException thrown through finishOne is caught here too, so cancelling
            // turns into a false result with a rollback.
            return false;
        } finally{
            db.endTransaction();
        }
    }

    /**
     * 更新本地新的默认笔记本
     * 
     * @param userId
     * @param userMeta
     * @return 是否更新成功
     */
    private boolean updateDefaultNoteBook(String userId, UserMeta userMeta) {
        // The user meta is written first because the default notebook id is read from it on the
        // next line.
        mDataSource.insertOrUpdateUserMeta(userId, userMeta);
        NoteBook noteBook = mDataSource.getNoteBookById(userMeta.getDefaultNoteBook());
        // A default notebook that is marked deleted locally is revived and saved, since the server
        // still names it as the default. Every path of this method returns true.
        if(noteBook != null && noteBook.isDeleted()){
        	noteBook.setDeleted(false);
			mDataSource.insertOrUpdateNoteBookMetaWithAdviseName(noteBook);
		}
        return true;
    }

    /**
     * 更新本地笔记信息
     * 
     * @param noteMetas
     * @return 是否更新成功
     */
    private boolean updateNotes(List<NoteMeta> noteMetas) throws TaskCancelException {
        // Each server note is compared with the local row, deleted rows included, so a pending
        // local deletion can be detected.
        for (NoteMeta noteMeta : noteMetas) {
            L.d(this, "Update note " + noteMeta.getTitle());
            mLogRecorder.syncUpdateNote(noteMeta);
            String noteId = noteMeta.getNoteId();
            int newNoteVersion = noteMeta.getVersion();
            NoteMeta localNoteMeta = mDataSource.getNoteMetaByIdIncludesDeleted(noteMeta.getNoteId());
            // 只处理本地没有的，或服务器版本较新且本地没有待同步删除的笔记
            if (localNoteMeta == null || (newNoteVersion > localNoteMeta.getVersion()
                    && !(localNoteMeta.isDeleted() && localNoteMeta.needSync()))) {
                // Runs before the title and notebook checks below, because mergeMeta may copy the
                // local title, notebook and tags into noteMeta, and a conflicting local edit may
                // be saved as a separate copy.
                checkConfilct(noteMeta, localNoteMeta);
                if (localNoteMeta != null) {
                    // The favourite flag is kept from the local row; the server meta's own value
                    // is replaced.
                    noteMeta.setIsFavorite(localNoteMeta.getIsFavorite());
                    mLogRecorder.opLogPrint("-->update note " + noteMeta.getIdentityString() + " from version "
                                            + localNoteMeta.getVersion() + " to " + newNoteVersion);
                } else {
                    mLogRecorder.opLogPrint("-->add note " + noteMeta.getIdentityString());
                }
                // A non-empty result means the title clashes inside the target notebook. The
                // suggestion then gets a timestamp, e.g. "Plan.txt" becomes "Plan(<time>).txt",
                // and metaDirty makes the new title go back to the server.
                String adviseName = YDocEntryMeta.dealDuplicateTitle(noteId, noteMeta.getTitle(), noteMeta.getNoteBook(), mDataSource, false);
                if(!TextUtils.isEmpty(adviseName)) {
                    adviseName = getAdviseNameForSyncConflict(adviseName, false);
                    noteMeta.setTitle(adviseName);
                    noteMeta.setMetaDirty(true);
                }
                NoteBook noteBook = mDataSource.getNoteBookById(noteMeta.getNoteBook());
                // A note whose target notebook is locally marked deleted is itself marked deleted
                // and dirty, so the deletion is pushed on the next upload.
                if ( noteBook != null && noteBook.isDeleted() ) {
                    noteMeta.setDeleted( true );
                    noteMeta.setDirty( true );
                }
                if ( ! mDataSource.insertOrUpdateNoteMeta(noteMeta)) {
                    return false;
                }
                if (localNoteMeta != null) {
                    // Receives the new meta together with the previous notebook id, so counts can
                    // be adjusted for the notebook the note came from.
                    mDataSource.adjustNotebookCount(noteMeta, localNoteMeta.getNoteBook());
                    // 本地内容与服务器一致时，直接更新内容版本
                    if (mDataSource.getNoteContentVersion(noteId) == localNoteMeta.getVersion()) {
                        if (TextUtils.equals(localNoteMeta.getChecksum(), noteMeta.getChecksum())) {
                            mDataSource.updateNoteContentVersion( noteId, newNoteVersion);
                        }
                    }
                }
                // Progress only advances for notes that were actually written; skipped notes are
                // not counted.
                finishOne();
            }
        }
        return true;
    }

    /**
     * 更新本地目录信息
     * 
     * @param noteBooks
     * @return 是否更新成功
     */
    private boolean updateNoteBooks(List<NoteBook> noteBooks) throws TaskCancelException {
        for (NoteBook noteBook : noteBooks) {
            mLogRecorder.syncUpdateNoteBook(noteBook);
            // A failed write stops the whole notebook update, and any queued same-name merges are
            // not carried out.
            if ( ! resolveNoteBook(noteBook)) {
                return false;
            }
            
            finishOne();
        }
        // 处理需要移动笔记的笔记
        if (mCachedNoteBookMapForMerge.size() > 0) {
            // Runs only after every server notebook has been written, so each merge target exists
            // when moveChildrenBetweenNoteBook looks it up.
            Set<String> toMergedNbIds = mCachedNoteBookMapForMerge.keySet();
            for (String nbId : toMergedNbIds) {
                // The key is the id of the local same-titled notebook, re-read from the database;
                // the value is the server notebook that receives its children.
                NoteBook localNoteBook = mDataSource.getNoteBookById(nbId);
                mergeSameNameNoteBook(localNoteBook, mCachedNoteBookMapForMerge.get(nbId));
            }
            // Cleared so that a later call doesn't repeat these merges.
            mCachedNoteBookMapForMerge.clear();
        }
        
        return true;
    }
    
    /**
     * 处理冲突的笔记，如果本地有编辑过的，合并元数据或为本地内容建副本
     * @param remoteNote
     * @param originNote
     */
    private void checkConfilct( NoteMeta remoteNote, NoteMeta originNote) {
        // A note with no local row is new, so there is nothing to reconcile.
        if (originNote == null) {
            return;
        }
        // With content neither dirty nor moved, only metadata can differ. Local metadata edits win
        // and metaDirty makes them upload again.
        if ( ! originNote.isDirty() && ! originNote.isMoved()) {
        	if(originNote.isMetaDirty() ) {
        		mergeMeta(originNote, remoteNote);
        		remoteNote.setMetaDirty(true);
            } else {
                L.d(this, "not fount conflict note " + remoteNote.getTitle());
            }
        } else {
            // 如果ContentVersion值为-1, 而本地文件存在，不建副本，直接设置为dirty
            int contentVersion = mDataSource.getNoteContentVersion(originNote.getNoteId());
            if (contentVersion < 0
                    && FileUtils.exist(mDataSource.getNoteCache(originNote.getDomain()).getAbsolutePath(originNote.genRelativePath()))) {
                remoteNote.setDirty(true);
            } else  if (! originNote.isDirty() && TextUtils.equals(originNote.getChecksum(), remoteNote.getChecksum()) && !remoteNote.isDeleted()) { 
            	// 纯元数据编辑及移动
                mergeMeta(originNote, remoteNote);
                remoteNote.setMetaDirty( true );
                mDataSource.touchNote( remoteNote );
            } else { // 本地有冲突的笔记
                // Here both sides changed content. The server version replaces the original note,
                // and the local content survives as a new note.
                mLogRecorder.opLogPrint("-->found conflict note " + originNote.getIdentityString());
                if ( ! FileUtils.exist(mDataSource.getNoteCache(originNote.getDomain()).getAbsolutePath(originNote.genRelativePath()))) {
                    // 本地没有内容文件，无需建副本
                    return;
                }
                L.d(this, "fount conflict note " + originNote.getTitle());
                
                // Plain notes are copied through the editor helper. Other domains get a file-level
                // clone, and shorthand notes also get their resource rows copied to the clone.
                if (originNote.getDomain() == NoteMeta.DOMAIN_NOTE) { // 普通笔记
                    EditorUtils.createCopyNote(mDataSource, originNote.getNoteId());
                } else {
                    NoteMeta newNoteMeta = cloneYDocFileMeta(originNote.getNoteId());
                    if (newNoteMeta != null && originNote.getEntryType() == NoteMeta.EntryType.NOTE_SHORTHAND) {
                        copyResourceMeta(originNote.getNoteId(), newNoteMeta.getNoteId());
                    }
                }
            }
        }
    }

    private void copyResourceMeta(String oldNoteId, String newNoteId) {
        List<BaseResourceMeta> metas = mDataSource.getResourceMetasByNoteId(oldNoteId);
        for (BaseResourceMeta meta : metas) {
            if (meta.getType() != ResourceConsts.TYPE_TODO) {
                // The resource is fetched while the meta still carries the old note id; only then
                // is the meta pointed at the new id.
                AbstractResource<? extends IResourceMeta> resource = mDataSource.getResource(meta);
                meta.setNoteId(newNoteId);
                mDataSource.insertOrUpdateResource(resource);
            }
        }
    }
    
    private NoteMeta cloneYDocFileMeta(String noteId) {
        // Reads the local, non-deleted row; without one there is nothing to clone and null is
        // returned.
        NoteMeta nm = mDataSource.getNoteMetaById(noteId);
        if(nm == null) {
            return null;
        }

        // The old path is taken before the id changes, because the path is derived from the meta.
        String oldPath = mDataSource.getNoteCache(nm.getDomain()).getAbsolutePath(nm.genRelativePath());
        String newNoteId = IdUtils.genNoteId();
        // The new id makes this row a separate note; the dirty flag queues it for upload, and its
        // server notebook is set to its current notebook.
        nm.setNoteId(newNoteId);
        nm.setServerNoteBook(nm.getNoteBook());
        nm.setDirty(true);

        String newPath = mDataSource.getNoteCache(nm.getDomain()).getAbsolutePath(nm.genRelativePath());
        try {
            // The meta is inserted only after the file copy succeeds. On IOException nothing is
            // saved and null is returned, so no shorthand resources are copied.
            FileUtils.copyFile(oldPath, newPath);
            mDataSource.insertOrUpdateNoteMeta(nm);
        } catch (IOException e) {
            return null;
        }
        
        return nm;
    }
    
    /**
     * merge 本地有编辑的标题，时间，目录移动
     * @param localNoteMeta
     * @param remoteMeta
     */
    private void mergeMeta(NoteMeta localNoteMeta, NoteMeta remoteMeta) {
    	// The local title wins only when it is non-empty; the modify time and notebook always come
    	// from the local row.
    	if(!TextUtils.isEmpty(localNoteMeta.getTitle())) {
			remoteMeta.setTitle(localNoteMeta.getTitle());
		}
		remoteMeta.setModifyTime(localNoteMeta.getModifyTime());
		remoteMeta.setNoteBook(localNoteMeta.getNoteBook());
		Tag.TagAccessor ta = mDataSource.getTagAccessor();
		List<Tag> ts = ta.getTagsByNoteId( localNoteMeta.getNoteId() );
		// Tags are unioned: local {a,b} with server {b,c} gives {a,b,c}, in HashSet order. With no
		// local tags the server tags are left as they are; with no server tags the local list is
		// used.
		if ( ! ts.isEmpty()) {
		    String[] lts = new String[ts.size()];
		    for( int i = 0; i < ts.size(); ++i) {
		        lts[i] = ts.get(i).getId();
		    }
		    String[] sts = remoteMeta.getTags();
		    if (sts == null || sts.length < 1) {
		        remoteMeta.setTags(lts);
		    } else {
		        Set<String> tags = new HashSet<String>();
		        for (String tag : lts) {
		            tags.add(tag);
		        }
		        for (String tag : sts) {
		            tags.add(tag);
		        }
		        String[] array = new String[tags.size()];
		        tags.toArray(array);
		        remoteMeta.setTags(array);
		    }
        }
		
		// If the server version is newer, the note is encrypted when either side is, and the local
		// background is kept. Otherwise only the local encryption flag counts.
		if (localNoteMeta.getVersion() < remoteMeta.getVersion()) {
		    remoteMeta.setEncrypted( localNoteMeta.isEncrypted() || remoteMeta.isEncrypted() );
		    remoteMeta.setBackgroundId(localNoteMeta.getBackgroundId());
		} else {
            remoteMeta.setEncrypted( localNoteMeta.isEncrypted() );
		}
    }
    
    /**
     * 父目录已删除时，把服务器给过来的目录标记为删除
     * @param noteBook
     * @return
     */
    private NoteBook checkParentNoteBook(NoteBook noteBook) {
        // A server notebook whose local parent is marked deleted is marked deleted as well. The
        // same instance is returned to the caller.
        NoteBook parentNoteBook = mDataSource.getNoteBookById(noteBook.getParentID());
        if(parentNoteBook != null && parentNoteBook.isDeleted()){
            mDataSource.markDeleteNotebook(noteBook);
        }
        return noteBook;
    }
    /**
     * 查看目录移动后是否形成了循环　
     * @param localNoteBook
     * @param noteBook 服务器端返回的目录树
     */
    private void checkCycle(NoteBook localNoteBook, NoteBook noteBook) {
        // Walks up the local ancestors of the server-given parent. A cycle exists if the walk
        // comes back to this notebook's own id.
        String parentID = noteBook.getParentID();
        String currentID = noteBook.getNoteBookId();
        boolean hasCycle = false, hasMovedNode = false;
        NoteBook parentNB = null;
        
        // A notebook with no parent id has no ancestors to walk, so no cycle check is made.
        if (TextUtils.isEmpty(parentID)) {
            return;
        }
        
        do {
            parentNB = mDataSource.getNoteBookById(parentID);
            if (parentNB != null) {
                parentID = parentNB.getParentID();
                // Records whether any ancestor visited has a local move pending; this decides
                // which side gives way.
                hasMovedNode = hasMovedNode || parentNB.isMoved();
                if (currentID.equals(parentID)) {
                    hasCycle = true; break;
                }
            }
        } while(parentNB != null && !TextUtils.isEmpty(parentID));
        
        if (hasCycle) {
            // With no local moves, parentNB is the ancestor whose parent is this notebook. It is
            // moved to the root and marked dirty to break the cycle. Example: the server puts A
            // under B while locally B sits under A, so B goes to the root.
            if (!hasMovedNode) {
                parentNB.setParentID(YdocUtils.getRootDirID());
                parentNB.setServerParentID(parentNB.getParentID());
                parentNB.setDirty(true);
                mDataSource.insertOrUpdateNoteBookMetaWithAdviseName(parentNB);
            } else {
                // A locally moved ancestor means the local tree wins, so the server's move of this
                // notebook is dropped.
                noteBook.setParentID(localNoteBook.getParentID());// 恢复本地的父目录
            }
        }
    }
    
    /**
     * 自动给冲名的标题添上时间记录
     * @param adviseName
     * @param isDir
     * @return
     */
    private String getAdviseNameForSyncConflict(String adviseName, boolean isDir) {
        String nameStr = adviseName;
        String typeStr = "";
        // Only file names are split at the last dot, and only when the dot isn't first.
        // "report.pdf" becomes "report(<time>).pdf", while ".hidden" and the folder "v1.2" get the
        // time appended at the end.
        if(!isDir) {
            int lastDotPos = adviseName.lastIndexOf(".");
            if(lastDotPos > 0) {
                nameStr = adviseName.substring(0, lastDotPos);
                typeStr = adviseName.substring(lastDotPos);
            }
        }
        return String.format(SYNC_CONFLICT_NAME_POSTFIX, nameStr, StringUtils.getHMSTime(), typeStr);
    }
    
    /**
     * 根据服务器端的笔记本信息关联一个最合适的本地笔记本
     * @param noteBook
     * @return 是否继续处理
     */
    private boolean resolveNoteBook( NoteBook noteBook ){
    	
        String nbId = noteBook.getNoteBookId();
        
        // 与需要合并的相同目录冲突，以服务器为准
        if( mCachedNoteBookMapForMerge.containsKey(nbId)) {
            mCachedNoteBookMapForMerge.remove(nbId);
        }

        NoteBook localNoteBook = mDataSource.getNoteBookById(nbId);
        boolean noHistoryAndHasDifferentFolderWithSameNameLocally=false;
        if (localNoteBook == null) {
            // 检查父目录
            noteBook = checkParentNoteBook(noteBook);
            // 本地没有该目录时，查找同一父目录下同名的本地目录
            localNoteBook = mDataSource.getNoteBookByTitle(noteBook.getParentID(), noteBook.getTitle());
            if (localNoteBook == null) {
                // 自动添加冲突标识　
                String adviseName = YDocEntryMeta.dealDuplicateTitle(nbId, noteBook.getTitle(), noteBook.getParentID(), mDataSource, true);
                if(!TextUtils.isEmpty(adviseName)) {
                    adviseName = getAdviseNameForSyncConflict(adviseName, true);
                    // The timestamped name is checked again; if that also clashes, the second
                    // suggestion is used.
                    String finalAdviseName = YDocEntryMeta.dealDuplicateTitle(nbId, adviseName, noteBook.getParentID(), mDataSource, true);
                    if(!TextUtils.isEmpty(finalAdviseName)) {
                        adviseName = finalAdviseName;
                    }
                    noteBook.setTitle(adviseName);
                    noteBook.setDirty(true);
                }
            } else {
               // A same-titled local notebook with a different id is taken as the same folder. The
               // server one inherits its offline flag and encryption, and once written it is
               // queued so the local folder's children move into it.
               noHistoryAndHasDifferentFolderWithSameNameLocally=true;
               noteBook.setOffline(localNoteBook.isOffline());
               boolean isEncrypted = localNoteBook.isEncrypted();
               if( isEncrypted != noteBook.isEncrypted() ) {
                   noteBook.setEncrypted(isEncrypted); 
                   // An encryption mismatch marks the server notebook dirty so the local
                   // encryption state is uploaded.
                   noteBook.setDirty(true);
               }
            }
        } else {
            //如果本地已经是删除状态，则直接忽略本地的处理
            if(localNoteBook.isDeleted()){
                // A local deletion pending sync wins. Nothing is written, but true lets the loop
                // continue and count this item.
                return true;
            }
            
            // 移动与修改有次序问题，移动后到新目录后，再改标题
            if (localNoteBook.isMoved()) {
                // A local move wins, so the server notebook takes the local parent before its
                // title is handled.
                String currentLocalParentId = localNoteBook.getParentID();
                if (currentLocalParentId != null && !currentLocalParentId.equals(noteBook.getParentID())) {
                	noteBook.setParentID(currentLocalParentId);
                }
            } else {
                // Without a local move, the server parent is accepted, but checkCycle may
                // re-parent an ancestor or restore the local parent.
                checkCycle(localNoteBook, noteBook); // 检测是否有环
            }
            //如果本地存在，则需要传递这些属性
            noteBook.setOffline( localNoteBook.isOffline() );
            noteBook.setDeleted( localNoteBook.isDeleted() );
            
            //本地版本修改过，则直接覆盖服务器
            if (localNoteBook.isDirty()) {
                // 加密问题
                boolean isEncrypted;
                // Same rule as mergeMeta: if the server is newer, the notebook is encrypted when
                // either side is; otherwise the local flag is used. Local v3 unencrypted with
                // server v4 encrypted stays encrypted.
                if ( localNoteBook.getVersion() < noteBook.getVersion() ) 
			        isEncrypted = localNoteBook.isEncrypted() || noteBook.isEncrypted();
                else 
                    isEncrypted = localNoteBook.isEncrypted();
                    
                if( isEncrypted != noteBook.isEncrypted() ) {
                    noteBook.setEncrypted(isEncrypted); 
                }
                // 使用本地的标题
                noteBook.setTitle(localNoteBook.getTitle());
                noteBook.setDirty(true);
            } else {
                // 自动添加冲突标识　
                String adviseName = YDocEntryMeta.dealDuplicateTitle(nbId, noteBook.getTitle(), noteBook.getParentID(), mDataSource, true);
                if(!TextUtils.isEmpty(adviseName)) {
                    adviseName = getAdviseNameForSyncConflict(adviseName, true);
                    String finalAdviseName = YDocEntryMeta.dealDuplicateTitle(nbId, adviseName, noteBook.getParentID(), mDataSource, true);
                    if(!TextUtils.isEmpty(finalAdviseName)) {
                        adviseName = finalAdviseName;
                    }
                    noteBook.setTitle(adviseName);
                    noteBook.setDirty(true);
                }
            }
            
        }

        if ( mDataSource.insertOrUpdateNoteBookMeta(noteBook)) {
            // The merge is queued only after the server notebook was written, so
            // moveChildrenBetweenNoteBook can find its target.
            if(noHistoryAndHasDifferentFolderWithSameNameLocally){
                mLogRecorder.opLogPrint("-->NoteBook conflict! Try to move notes from "
                        + localNoteBook.getIdentityString() + " to " + noteBook.getIdentityString());
                mCachedNoteBookMapForMerge.put(localNoteBook.getNoteBookId(), noteBook);
                
            }
        } else {
            return false;
        }
        
        return true;
    }
    
    /**
     * 删除多余的目录
     * @param deleteNoteBooks
     * @return 删除是否成功
     */
    private boolean deleteNoteBooks(List<NoteBook> deleteNoteBooks)  throws TaskCancelException {
        // A server deletion is applied only when the local notebook has no pending edit or move;
        // otherwise the local folder stays. Progress counts every entry, even one missing locally.
        for (NoteBook noteBook : deleteNoteBooks) {
            mLogRecorder.syncDelNoteBook(noteBook);
            NoteBook localNoteBook = mDataSource.getNoteBookById(noteBook.getNoteBookId());
            if ( localNoteBook != null ) {
                boolean confirmDelete = true;
                if (localNoteBook.isDirty() || localNoteBook.isMoved() ) {
                    confirmDelete = false;
                }
                if (confirmDelete) {
                    migrateDirtyChildrenAndDeleteNoteBook( localNoteBook );
                }
            }
            
            finishOne();
        }
        return true;
    }
    
    /**
     * 合并相同，标题大小写不敏感的文件夹
     * @param sourceNoteBook 原有的文件夹
     * @param targetNoteBook 进行新增或者更新的文件夹
     * @return 成功或者失败
     */
    public boolean mergeSameNameNoteBook(NoteBook sourceNoteBook,  NoteBook targetNoteBook) {
        try {
            // Children move first; the source is removed only if every move succeeded.
            if(!moveChildrenBetweenNoteBook(sourceNoteBook.getNoteBookId(), targetNoteBook.getNoteBookId())) {
                return false;
            }
            mLogRecorder.opLogPrint("-->Delete note book " + sourceNoteBook.getIdentityString());
            // A notebook that was synced (version zero or more) is marked deleted so the deletion
            // reaches the server. A never-synced one (version below zero) is simply removed.
            if( sourceNoteBook.getVersion() >= 0 ) {
                mDataSource.markDeleteNotebook(sourceNoteBook);
            } else {
                mDataSource.deleteNoteBookMeta( sourceNoteBook );
            }
        } catch (NoteBookNotExistException e) {
            // Raised when the target notebook is missing; the error is logged and the method still
            // reports success.
            L.e(this, "Shouldn't got exception here.", e);
        }
        
        return true;
    }
    
    /**
     * 移动特定文件夹下的笔记，包括子文件夹
     * @param noteBookIdFrom  原有的文件夹
     * @param noteBookIdTo 进行新增或者更新的文件夹
     * @return
     * @throws NoteBookNotExistException
     */
    private boolean moveChildrenBetweenNoteBook(String noteBookIdFrom, String noteBookIdTo) throws NoteBookNotExistException {
        // The target must exist before anything moves, otherwise NoteBookNotExistException is
        // thrown.
        NoteBook toNoteBook = mDataSource.getNoteBookById(noteBookIdTo);
        if(toNoteBook == null) {
            throw new NoteBookNotExistException(noteBookIdTo + " not exist");
        }
        Cursor cursor = mDataSource.listNoteByNotebook(noteBookIdFrom);
        boolean result = true;
        // All note and sub-notebook moves share one transaction, which commits only when every
        // step succeeded.
        mDataSource.beginTransaction();
        try {
            while (cursor.moveToNext()) {
                NoteMeta noteMeta = NoteMeta.fromCursor(cursor);
                // 版本为0的笔记同时更新服务器端目录
                if (noteMeta.getVersion() == 0) {
                    noteMeta.setServerNoteBook(noteBookIdTo);
                }
                
                // The old path is taken before the notebook changes, since the path is derived
                // from the meta and may change with it.
                String oldPath = mDataSource.getNoteCache(noteMeta.getDomain()).getAbsolutePath(noteMeta.genRelativePath());
                // 修改笔记所属目录为新目录
                noteMeta.setNoteBook(noteBookIdTo);
                String newPath = mDataSource.getNoteCache(noteMeta.getDomain()).getAbsolutePath(noteMeta.genRelativePath());
                // metaDirty queues the notebook change for upload.
                noteMeta.setMetaDirty(true);
                
                // A clash with a title already in the target gets a timestamped title.
                String adviseName = YDocEntryMeta.dealDuplicateTitle(noteMeta.getNoteId(), noteMeta.getTitle(), noteMeta.getNoteBook(),
                        mDataSource, false);
                if (!TextUtils.isEmpty(adviseName)) {
                    adviseName = getAdviseNameForSyncConflict(adviseName, false);
                    noteMeta.setTitle(adviseName);
                }
                
                mLogRecorder.dataMoveNote(noteMeta);
                if (mDataSource.insertOrUpdateNoteMeta(noteMeta)) {
                    // The file is moved only after the meta is saved, and only when it exists and
                    // its path actually changes.
                    if ( ! FileUtils.exist(oldPath) || oldPath.equals(newPath)) {
                        // ignore
                    } else {
                        result &= FileUtils.moveFile(oldPath, newPath);
                    }
                } else {
                    result = false;
                }

                // The first failure ends the loop; the transaction then stays unmarked and is
                // rolled back.
                if ( ! result) {
                    break;
                }
            }
            
            if(result){
                List<NoteBook> subNoteBookList = mDataSource.getNoteBooksByParentID(noteBookIdFrom);
                if(subNoteBookList!=null&&subNoteBookList.size()>0) {
                    for(NoteBook subNoteBook : subNoteBookList) {
                        boolean isDirty = subNoteBook.isDirty();
                        // Sub-notebooks are re-parented with a timestamped title on a clash,
                        // checked twice the same way as in resolveNoteBook.
                        subNoteBook.setParentID(noteBookIdTo);
                        // 防止标题变重
                        String adviseName = YDocEntryMeta.dealDuplicateTitle(subNoteBook.getNoteBookId(), subNoteBook.getTitle(), subNoteBook.getParentID(), mDataSource, true);
                        if(!TextUtils.isEmpty(adviseName)) {
                            adviseName = getAdviseNameForSyncConflict(adviseName, true);
                            String finalAdviseName = YDocEntryMeta.dealDuplicateTitle(subNoteBook.getNoteBookId(), adviseName, subNoteBook.getParentID(), mDataSource, true);
                            if(!TextUtils.isEmpty(finalAdviseName)) {
                                adviseName = finalAdviseName;
                            }
                            subNoteBook.setTitle(adviseName);
                        }
                        
                        result &= mDataSource.insertOrUpdateNoteBookMetaWithAdviseName(subNoteBook);
                        // Saving with an advised name may change the dirty flag; the original flag
                        // is restored and saved again, so re-parenting alone doesn't mark a clean
                        // folder dirty.
                        if(subNoteBook.isDirty() != isDirty) {
                            subNoteBook.setDirty(isDirty);// 这里恢复dirty状态
                            mDataSource.insertOrUpdateNoteBookMeta(subNoteBook);
                        }
                        
                        if(!result){
                            break;
                        }
                    }
                }
            }
            // Counts for both notebooks are recalculated inside the transaction, so they are
            // discarded along with everything else on failure.
            mDataSource.adjustNoteBookCount(noteBookIdFrom);
            mDataSource.adjustNoteBookCount(noteBookIdTo);
            if (result) {
                mDataSource.setTransactionSuccessful();
            }
            return result;
        } finally {
            // The cursor is closed and the transaction ended on every path, including the
            // NoteBookNotExistException-free failures and runtime errors.
            cursor.close();
            mDataSource.endTransaction();
        }
    }
    
    /**
     * 确认要删除时，把有编辑的笔记及目录移动到新建目录上
     * @param toDelNoteBook
     */
    private void migrateDirtyChildrenAndDeleteNoteBook(NoteBook toDelNoteBook) {
        // The new id is generated up front but only becomes a real notebook if some child actually
        // needs it.
        String newNoteBookId = IdUtils.genNotebookId();
        mDataSource.beginTransaction();
        boolean result = true, needRebuildNoteBook = false;
        String toDelNoteBookId = toDelNoteBook.getNoteBookId();
        try {
            // 把笔记移动到新的目录
            List<NoteMeta> noteMetas = mDataSource.listNotesByNotebookAsList(toDelNoteBookId);
            if (noteMetas != null && noteMetas.size() > 0) {
                for (NoteMeta meta : noteMetas) {
                    // Only live notes with pending changes are rescued; other notes are left to
                    // the deletion.
                    if (!meta.isDeleted() && meta.needSync()) {
                        String oldPath = mDataSource
                                .getNoteCache(meta.getDomain()).getAbsolutePath(meta.genRelativePath());
                        if (! FileUtils.exist(oldPath) ) {  // 没有内容文件，已移动的直接标记删除
                            if (meta.isMoved()) {
                                meta.setDeleted(true);
                                meta.setDirty(true);
                                result &= mDataSource.insertOrUpdateNoteMeta(meta);
                            } 
                        } else {
                            // A note with local content is moved to the new notebook id, with its
                            // file following the changed path.
                            needRebuildNoteBook = true;
                            meta.setNoteBook(newNoteBookId);
                            String newPath = mDataSource.getNoteCache(meta.getDomain()).getAbsolutePath(meta.genRelativePath());
                            if (mDataSource.insertOrUpdateNoteMeta(meta) ) {
                                if (!oldPath.equals(newPath)) {
                                    result &= FileUtils.moveFile(oldPath, newPath);
                                }
                            } else {
                                result = false;
                            }
                            
                            if (!result) {
                                break;
                            }
                        }
                    }
                }
            }
            
            // 更改脏目录与已移动的目录的parent
            if (result) {
                // Sub-notebooks with pending edits or moves keep their place under the new
                // notebook instead of being deleted.
                List<NoteBook> subNoteBooks = mDataSource.getDirtyAndMovedNoteBooksByParentID(toDelNoteBookId);
                if (subNoteBooks != null && subNoteBooks.size() > 0) {
                    for(NoteBook subNoteBook : subNoteBooks) {
                        if ( subNoteBook.isDeleted() ) {
                            continue;
                        } 
                        if ( subNoteBook.isDirty() || subNoteBook.isMoved() ) {
                            needRebuildNoteBook = true;
                            subNoteBook.setParentID(newNoteBookId);
                            result &= mDataSource.insertOrUpdateNoteBookMeta(subNoteBook);
                            if (!result) {
                                break;
                            }
                        }
                    }
                }
            }
            
            if (result) {
                // The row is removed; the in-memory object is then marked deleted and cached under
                // its id. This lets rebuildNoteBookTree see it as a deleted parent even though the
                // row is gone.
                if (mDataSource.deleteNoteBookMeta(toDelNoteBook)) {
                    toDelNoteBook.setDeleted(true);
                    mCachedNoteBookMapForRebuild.put(toDelNoteBookId, toDelNoteBook);
                    
                    // 重建
                    if (needRebuildNoteBook) {
                        // The new tree gets a copy of this notebook under the id its children now
                        // point to, plus copies of any deleted ancestors.
                        rebuildNoteBookTree( toDelNoteBook, newNoteBookId);
                    }
                } else {
                    result = false;
                }
            } 
            
            if (result) {
                mDataSource.setTransactionSuccessful();
            }
        } finally {
            mDataSource.endTransaction();
        }
    }
    
    /**
     * 拷贝目录信息，使用新的ID，version为-1
     * @param noteBook
     * @return
     */
    private NoteBook copyToNewNoteBook(NoteBook noteBook) {
        // The new notebook keeps title, parent, domain, encryption and offline flags, but gets a
        // new id. Its modify time is set to its own create time, and version -1 marks it as never
        // synced.
        NoteBook newBook = new NoteBook();
        newBook.setModifyTime(newBook.getCreateTime());
        newBook.setDomain(noteBook.getDomain());
        newBook.setEncrypted(noteBook.isEncrypted());
        newBook.setNoteBookId(IdUtils.genNotebookId());
        newBook.setOffline(noteBook.isOffline());
        newBook.setParentID(noteBook.getParentID());
        newBook.setTitle(noteBook.getTitle());
        newBook.setVersion(-1);
        return newBook;
    }
    
    /**
     * 整颗树重建
     * @param oriNoteBook
     * @param newFirstID
     * @return
     */
    public boolean rebuildNoteBookTree( NoteBook oriNoteBook, String newFirstID) {
        // Climbs from the deleted notebook toward the root, copying each deleted ancestor, until
        // it reaches a live parent or finds none.
        boolean result = true, needRebuild = true;
        mDataSource.beginTransaction();
        // 第一个parentID先不设置, 下个循环内使用
        NoteBook noteBook = copyToNewNoteBook(oriNoteBook), parentNoteBook;
        // The first copy takes the id the migrated children already use.
        noteBook.setNoteBookId(newFirstID);
        String parentId, key = oriNoteBook.getNoteBookId();
        
        try {
            while(result && needRebuild) {
                parentId = noteBook.getParentID(); 
                parentNoteBook = mDataSource.getNoteBookById(parentId);
                // 数据库中没有时，从重建缓存中获取
                if (parentNoteBook == null) {
                    // Ancestors deleted earlier in this sync exist only in the rebuild cache.
                    parentNoteBook = mCachedNoteBookMapForRebuild.get(parentId);
                }
                if (parentNoteBook != null) {
                    // A deleted parent, or one freshly deleted here, is copied with a new id and
                    // the climb goes on. A live parent, including a copy cached by an earlier
                    // rebuild, stops it, so copies are reused and not duplicated.
                    if (parentNoteBook.isDeleted()) { // 已经删除或是刚删除的
                        parentNoteBook = copyToNewNoteBook(parentNoteBook);
                    } else {
                        needRebuild = false;
                    }
                    // The child is linked to the parent's new or existing id before it is saved.
                    noteBook.setParentID(parentNoteBook.getNoteBookId());
                } else {
                    needRebuild = false;
                }
                // 当前目录先入库, 上一个含有parentID
                result &= mDataSource.insertOrUpdateNoteBookMeta(noteBook);
                if (result) {
                    // The copy is cached under the original id it replaces; key then moves to the
                    // original parent id for the next level. Example: C under deleted B under live
                    // A gives C' under B' under A, with C mapped to C' and B to B'.
                    mCachedNoteBookMapForRebuild.put(key, noteBook);
                    key = parentId;
                }
                noteBook = parentNoteBook;
            }
            if (result) {
                mDataSource.setTransactionSuccessful();
            }
        } finally {
            mDataSource.endTransaction();
        }
        
        return result;
    }
    
    /**
     * 删除本地内容
     * @param noteMetas
     * @return 删除是否成功
     */
    private boolean deleteNotes(List<NoteMeta> noteMetas) throws TaskCancelException {
        for (NoteMeta noteMeta : noteMetas) {
            mLogRecorder.syncDelNote(noteMeta);
            NoteMeta localNoteMeta = mDataSource.getNoteMetaById(noteMeta.getNoteId());
            // A local note with pending changes and a content file is kept; the loop moves on
            // without deleting it and without counting progress.
            if (localNoteMeta != null && localNoteMeta.needSync()) { // skip merged note
                String filePath = mDataSource.getNoteCache(localNoteMeta.getDomain()).getAbsolutePath(localNoteMeta.genRelativePath());
                if ( FileUtils.exist(filePath) ) {
                    continue;
                }
            }
            // All other notes are deleted locally, and a failed delete aborts the remaining
            // deletions.
            if (mDataSource.deleteNote(noteMeta)) {
                finishOne();
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * 每次处理后
     * @throws TaskCancelException
     */
    private void finishOne() throws TaskCancelException {
        // The count rises before the listener is told. A TaskCancelException from the listener
        // propagates through the calling loop and ends the merge.
        ++mFinishedSize;
        if(mListener != null) { mListener.updateProgress(mFinishedSize, mTotalSize); }
    }

    /**
     * 监听器
     *
     */
    public interface ProgressListener {
        /**
         * 增加处理的总数
         */
        public void extendFixTotalSize();
        
        /**
         * 更新处理进度
         * @param finishedSize
         * @param totalSize
         * @throws TaskCancelException
         */
        public void updateProgress(int finishedSize, int totalSize) throws TaskCancelException;
    }
}
