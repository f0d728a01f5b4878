/*
 * Collects the notes of notebooks marked for offline use and tracks their download notebook by
 * notebook. createCacheNoteList applies login and network rules. It then keeps only top-level
 * offline notebooks and sizes the total progress from the notes that need pulling. It walks each
 * notebook and its sub-notebooks, adding eligible notes to mCacheMetaList and recording their ids
 * per notebook in mNoteBookRecordMap. As onFinishOneNote reports each note, a notebook whose ids
 * all finish without failure is marked all-downloaded. When the map empties, progress ends and, on
 * full success, the root version is stored.
 */
package com.youdao.note.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.youdao.corp.R;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.exceptions.UnloginException;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.note.YdocUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DownloadOfflineNoteController extends BaseDownloadNoteController
        implements NoteDownloader.DownloadNoteListener {
    private String mDownloadString = "";

    /**
     * Name of the preferences file whose boolean entries, keyed by note id, mark notes to skip
     * when true.
     */
    private static String IGNORE_DOWNLOAD_NOTEID_LIST = "ignoreDownloadNoteList";
    private SharedPreferences mIgnoreNoteIdPref = null;
    private int mSuccessCount = 0; //用以记录成功下载的笔记本数
    /**
     * Maps a notebook id to the ids of its notes that are still waiting for a finish callback.
     */
    private Map<String, Set<String>> mNoteBookRecordMap = new HashMap<>();
    /**
     * Notebooks with at least one failed note; these are never marked all-downloaded.
     */
    private Set<String> mFailedNoteBookIds = new HashSet<>();

    public DownloadOfflineNoteController(TaskManager taskManager, DataSource dataSource, boolean runInBackground) {
        super(taskManager, dataSource, runInBackground);
        mDownloadString = mYNote.getResources().getString(
                R.string.offline_notebook_downloading);
        mIgnoreNoteIdPref = mYNote.getSharedPreferences(IGNORE_DOWNLOAD_NOTEID_LIST, Context.MODE_PRIVATE);

    }

    /**
     * Only notebooks needing download are walked; their sub-notebooks are visited recursively with
     * broadcasting off.
     */
    private void getOfflineNoteMetasByNoteBook(NoteBook noteBook, boolean sendLocalBro) {
        if (noteBook.needtoDownload()) {
            String noteBookId = noteBook.getNoteBookId();
            Cursor cursor = mDataSource.listNoteByNotebook(noteBookId);
            CursorHelper helper = new CursorHelper(cursor);
            NoteMeta noteMeta;
            boolean isCancelled = false;
            Set<String> idSet = new HashSet<>();
            try {
                while (helper.moveToNext()) {
                    // Cancellation is checked per row. A cancel clears mTaskSucceed and skips both
                    // the record and the sub-notebooks.
                    if (!isCancelled()) {
                        noteMeta = NoteMeta.fromCursorHelper(helper);
                        // Notes with version 0 or below, or flagged in the ignore preferences, are
                        // skipped, as in initProcessStatus.
                        boolean isNoteIgnore = mIgnoreNoteIdPref.getBoolean(noteMeta.getNoteId(), false);
                        if (noteMeta.getVersion() > 0&&!isNoteIgnore) {
                            NoteDownloader.NoteWrapper noteWrapper = new NoteDownloader.NoteWrapper();
                            noteWrapper.keyfrom = NoteDownloader.KEYFROM.KEYFROM_OFFLINE;
                            noteWrapper.noteMeta = noteMeta;
                            mCacheMetaList.add(noteWrapper);
                            //用以记录每个笔记本是否有笔记下载错误 用以更新笔记本的状态
                            idSet.add(noteMeta.getNoteId());
                        }
                    } else { //取消
                        mTaskSucceed = false;
                        isCancelled = true;
                        break;
                    }
                }
            } catch (Exception e) {
                // A read failure is logged, and the notes gathered before it are still recorded.
                onFailedException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (!isCancelled) {
                // A notebook with no eligible notes gets no record, so it is never marked
                // all-downloaded.
                if (!idSet.isEmpty()) {
                    mNoteBookRecordMap.put(noteBookId, idSet);
                }
                List<NoteBook> subNoteBooks = mDataSource.getNoteBooksByParentID(noteBookId);
                if (subNoteBooks != null && subNoteBooks.size() > 0) {
                    for (NoteBook subnoteBook : subNoteBooks) {
                        getOfflineNoteMetasByNoteBook(subnoteBook, false);
                    }
                }
                if (sendLocalBro) {
                    mYNote.sendLocalBroadcast("com.youdao.note.action.OFFLINE_NOTEBOOK_STATUS");
                }
            }
        }
    }

    private void getOfflineNoteBooksOrderByLevel() {
        List<NoteBook> offlineNoteBooks = mDataSource.listOfflineNoteBookOrderByLevel();

        List<NoteBook> noteBooks = new ArrayList<>();
        if (offlineNoteBooks.size() > 0) {
            for (NoteBook nb : offlineNoteBooks) {
                // Notebooks under an offline ancestor are dropped because the recursion from that
                // ancestor already covers them.
                if (!YdocUtils.checkHasOfflineParent(mDataSource, nb)) {
                    noteBooks.add(nb);
                }
            }
        }

        final int count = noteBooks.size();
        // With no top-level offline notebooks the task counts as succeeded and no list is rebuilt.
        if (count < 1) {
            mTaskSucceed = true;
            return;
        }

        initProcessStatus(noteBooks);

        // The list and the per-notebook records are reset before each walk, so earlier runs leave
        // no ids behind.
        mCacheMetaList = new ArrayList<>();
        mNoteBookRecordMap.clear();
        mFailedNoteBookIds.clear();
        for (int i = 0; i < count; i++) {
            // Every notebook but the last broadcasts after its walk. Example: with 3 notebooks the
            // flags are true, true, false.
            getOfflineNoteMetasByNoteBook(noteBooks.get(i), (i + 1) < count);
        }
        mYNote.getLogRecorder().setOfflineNoteBookNum(noteBooks.size());
    }

    /**
     * Sums length plus the conversion share only for notes that need pulling. A note needs pulling
     * when it has no local copy, or when its clean local copy is older than the note's version.
     * Dirty local copies add nothing.
     */
    private void initProcessStatus(List<NoteBook> noteBooks) {
        mTotalSize = 0;
        mDownloadSize = 0;
        for (NoteBook noteBook : noteBooks) {
            if (noteBook.needtoDownload()) {
                Cursor cursor = mDataSource.listNoteByNotebook(noteBook.getNoteBookId());
                CursorHelper helper = new CursorHelper(cursor);
                try {
                    while (helper.moveToNext()) {
                        NoteMeta noteMeta = NoteMeta.fromCursorHelper(helper);
                        boolean isNoteIgnore = mIgnoreNoteIdPref.getBoolean(noteMeta.getNoteId(), false);
                        if (noteMeta.getVersion() > 0 && !isNoteIgnore) {
                            Note cachedNote = mDataSource.getNote(noteMeta);
                            boolean needToPull = false;
                            if (cachedNote == null) {
                                needToPull = true;
                            } else if (!cachedNote.isDirty()) {
                                int contentVersion = mDataSource.getNoteContentVersion(noteMeta.getNoteId());
                                if (noteMeta.getVersion() > contentVersion) {
                                    needToPull = true;
                                }
                            }

                            if (needToPull) {
                                mTotalSize += noteMeta.getLength();
                                mTotalSize += SINGLE_NOTE_CONVERT_TIME;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }
        mProgressData.setBarText(mDownloadString);
        if (mTotalSize > 0) {
            publishNewDownloadedSize(0);
        } else {
            // When nothing needs pulling the total is set to 1, so it stays positive and no zero
            // progress is published.
            mTotalSize = 1;
        }
        mYNote.sendLocalBroadcast("com.youdao.note.action.OFFLINE_NOTEBOOK_STATUS");
    }

    public String getBarText() {
        return mDownloadString;
    }

    /**
     * Missing-resource server errors are ignored. For other errors the stack trace of the
     * exception and of each cause goes to the op log, and failures while logging are swallowed.
     */
    public void onFailedException(Exception exception) {
        try {
            if (exception instanceof ServerException) {
                ServerException serverException = (ServerException) exception;
                if (serverException.getErrorCode() == ServerException.ERROR_CODE.RESOURCE_NOT_EXIST) {
                    return;
                }
            }
            if (exception != null) {
                Writer writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                Throwable throwable = exception;
                while (throwable != null) {
                    throwable.printStackTrace(printWriter);
                    throwable = throwable.getCause();
                }
                printWriter.close();
                String errorLogString = writer.toString();
                mYNote.getLogRecorder().opLogPrint(errorLogString);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getCacheType() {
        return SYNC_DOWN_OFFLINE_NOTEBOOKS;
    }

    @Override
    public void onPreDownloadNote(NoteDownloader.NoteWrapper noteWrapper) {
        resetTmpSize();
        // Each note starts by reporting its fixed conversion share after the per-note counter is
        // reset.
        publishNewDownloadedSize(SINGLE_NOTE_CONVERT_TIME);
    }

    @Override
    public void onFinishOneNote(NoteDownloader.NoteWrapper noteWrapper, boolean isSucceed) {
        // The AND keeps the overall result false once any note fails.
        mIsSucceed &= isSucceed;
        NoteMeta noteMeta = noteWrapper.noteMeta;
        String noteBookId=noteMeta.getNoteBook();
        Set<String> idSet = mNoteBookRecordMap.get(noteBookId);
        // Notes outside the record only add progress. The last note of a notebook removes its
        // record and, unless one of its notes failed, marks it all-downloaded.
        if (idSet != null && idSet.contains(noteMeta.getNoteId())) {
            if (!isSucceed) {
                mFailedNoteBookIds.add(noteBookId);
            }
            idSet.remove(noteMeta.getNoteId());
            if (idSet.isEmpty()) {
                if (!mFailedNoteBookIds.contains(noteBookId)) {
                    ++mSuccessCount;
                    NoteBook noteBook=mDataSource.getNoteBookById(noteBookId);
                    // The notebook is looked up again and saved with its all-downloaded flag set.
                    noteBook.setNotesAllDownloaded(true);
                    mDataSource.insertOrUpdateNoteBookMeta(noteBook);
                }
                mNoteBookRecordMap.remove(noteBookId);
            }
        }

        // Progress is published for every finished note, tracked or not. Only the part of its
        // share not already reported through getTmpSize() is added.
        long curProcess = noteMeta.getLength() + SINGLE_NOTE_CONVERT_TIME;
        curProcess -= getTmpSize();
        if (curProcess > 0) {
            publishNewDownloadedSize(curProcess);
        }

        // The run ends when no notebook has pending ids. Example: with records of 3 and 2 ids, the
        // end comes on the fifth tracked callback.
        if (mNoteBookRecordMap.isEmpty()) {
            finishPublish();
            onPostExecute(mIsSucceed);
            // The root version is stored only when every note succeeded and a root meta exists.
            if (mIsSucceed && mDataSource.getRootMeta() != null) {
                final int version = mDataSource.getRootMeta().getVersion();
                mYNote.setSuccDownloadNotesRootVersion(version);
                mYNote.getLogRecorder().setOfflineNoteBookSuccessNum(mSuccessCount);
            }
        }

    }

    @Override
    public void onCancelled(boolean isSucceed) {
        mIsCancelled = true;
        super.onCancelled(isSucceed);
    }

    @Override
    public List<NoteDownloader.NoteWrapper> createCacheNoteList() throws Exception {
        if (!mYNote.isLogin()) {
            throw new UnloginException();
        }
        // Same gate as the headline controller. A background run with Wi-Fi-only sync set and no
        // Wi-Fi returns null.
        if((mYNote.isNetworkAvailable() || !bRunInBackground) && !(mYNote.syncOnlyUnderWifi() && !mYNote.isWifiAvailable() &&
                bRunInBackground))
        {
            getOfflineNoteBooksOrderByLevel();
            return mCacheMetaList;
        }
        return null;
    }

}
