/*
 * Picks recent notes to cache for the headline list and tracks their download progress.
 * createCacheNoteList first checks login and network rules. getCacheNotesList then fetches a cache
 * setting over Wi-Fi and reads up to 100 latest entries through an encryption-filter cursor. It
 * keeps notes that pass isCanBeCached until the configured count is reached. The list is stored in
 * mCacheMetaList. The downloader then calls onPreDownloadNote and onFinishOneNote for each note,
 * and the callback that empties the list ends progress publishing and calls onPostExecute with the
 * combined success flag.
 */
package com.youdao.note.task;

import android.database.Cursor;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.CacheNoteSetting;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.exceptions.UnloginException;
import com.youdao.note.loader.YDocEntryHeadlineListLoader;
import com.youdao.note.task.network.GetCacheNoteSettingTask;
import com.youdao.note.utils.io.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class CacheHeadlineTopNoteController extends BaseDownloadNoteController
        implements NoteDownloader.DownloadNoteListener {

    /**
     * Caps how many database rows are scanned, however large the configured cache count is.
     */
    private static final int LIMIT_DB_QUERY = 100;
    /**
     * Used when the server setting reports a total of zero notes.
     */
    private static final int DEFAULT_CACHE_COUNT = 20;

    public CacheHeadlineTopNoteController(TaskManager taskManager, DataSource dataSource, boolean runInBackground) {
        super(taskManager, dataSource, runInBackground);
    }

    /**
     * Returns null when no setting was fetched, the cursor is null or the cursor has no rows.
     * Otherwise it returns a list that may be shorter than the target or even empty. Example: with
     * totalNotes 0 the target is 20, so scanning stops after 20 accepted notes or at the end of
     * the at most 100 rows.
     */
    private List<NoteDownloader.NoteWrapper> getCacheNotesList() {
        List<NoteDownloader.NoteWrapper> noteMetas = null;
        Cursor cursor = null;

        final DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        final CacheNoteSetting cacheNoteSetting = getCacheNotesSetting();
        if (cacheNoteSetting != null) {
            int cacheCount = DEFAULT_CACHE_COUNT;
            if (cacheNoteSetting.getTotalNotes() != 0) {
                cacheCount = cacheNoteSetting.getTotalNotes();
            }

            // Without a setting this query never runs, so nothing is cached off Wi-Fi.
            cursor = getNotEncryptedHeadlineLimitedNoteCursor();
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        noteMetas = new ArrayList<>();

                        int count = 0;
                        do {
                            YDocEntryMeta yDocEntryMeta = YDocEntryMeta.fromCursor(cursor);
                            if (yDocEntryMeta != null) {
                                // The lookup may yield null, and isCanBeCached rejects that case.
                                NoteMeta noteMeta = dataSource.getNoteMetaById(yDocEntryMeta.getEntryId());
                                if (isCanBeCached(noteMeta)) {
                                    NoteDownloader.NoteWrapper noteWrapper = new NoteDownloader.NoteWrapper();
                                    noteWrapper.keyfrom = NoteDownloader.KEYFROM.KEYFROM_HEADLINE_CACHE;
                                    noteWrapper.noteMeta = noteMeta;
                                    noteMetas.add(noteWrapper);
                                    // Only accepted notes count toward the target, so skipped rows
                                    // do not shorten the list.
                                    count++;
                                }
                            }
                        } while (count < cacheCount && cursor.moveToNext());
                    }
                } catch (Exception e) {
                    // An exception while reading still returns the notes gathered so far.
                    e.printStackTrace();
                } finally {
                    // Closing in finally releases the cursor even when reading fails.
                    cursor.close();
                }
            }
        }

        return noteMetas;
    }

    private CacheNoteSetting getCacheNotesSetting() {
        CacheNoteSetting cacheNoteSetting = null;
        // The setting is requested synchronously and only on Wi-Fi; otherwise null is returned.
        if (mYNote.isWifiAvailable()) {
            GetCacheNoteSettingTask task = new GetCacheNoteSettingTask(true, 0, false);
            cacheNoteSetting = task.syncExecute();
        }

        return cacheNoteSetting;
    }

    private Cursor getNotEncryptedHeadlineLimitedNoteCursor() {
        // The latest entries are wrapped in the headline loader's EncryptFilterCursor, which reads
        // through the same data source.
        Cursor cursor = mDataSource.getYDocLastestEntry(LIMIT_DB_QUERY);
        YDocEntryHeadlineListLoader.EncryptFilterCursor encryptFilterCursor =
                new YDocEntryHeadlineListLoader.EncryptFilterCursor(mDataSource, cursor);
        return encryptFilterCursor;
    }

    /**
     * Accepts plain notes and table notes. File-directory entries are accepted only when the title
     * is a Markdown file name or the entry type is shorthand.
     */
    private boolean isCanBeCached(NoteMeta noteMeta) {
        return noteMeta != null &&
                (noteMeta.getDomain() == NoteMeta.DOMAIN_NOTE || noteMeta.getDomain() == NoteMeta.DOMAIN_TABLE ||
                        (noteMeta.getDomain() == NoteMeta.DOMAIN_FILE_DIR && (FileUtils.isMarkDownFile(noteMeta.getTitle())
                                || noteMeta.getEntryType() == NoteMeta.EntryType.NOTE_SHORTHAND)));
    }

    @Override
    protected int getCacheType() {
        return SYNC_CACHE_HEADLINE_TOP_NOTES;
    }

    @Override
    public void onPreDownloadNote(NoteDownloader.NoteWrapper noteWrapper) {
        // A new note restarts the per-note counter and reports its fixed conversion share up
        // front.
        resetTmpSize();
        publishNewDownloadedSize(SINGLE_NOTE_CONVERT_TIME);
    }

    @Override
    public void onFinishOneNote(NoteDownloader.NoteWrapper noteWrapper, boolean isSucceed) {
        // Callbacks that arrive before a list was built are ignored.
        if (mCacheMetaList == null) return;

        // The AND keeps the flag false once any note fails.
        mIsSucceed &= isSucceed;
        NoteMeta noteMeta = noteWrapper.noteMeta;
        // Only notes still pending count, so a repeated callback for the same wrapper adds no
        // progress.
        if (mCacheMetaList.contains(noteWrapper)) {
            mCacheMetaList.remove(noteWrapper);

            // The note's full share is its length plus the conversion share. getTmpSize() is
            // subtracted so that only the rest is published, and a non-positive rest publishes
            // nothing.
            long curProcess = noteMeta.getLength() + SINGLE_NOTE_CONVERT_TIME;
            curProcess -= getTmpSize();
            if (curProcess > 0) {
                publishNewDownloadedSize(curProcess);
            }

            // Removing the last pending note finishes the whole run.
            if (mCacheMetaList.isEmpty()) {
                finishPublish();
                onPostExecute(mIsSucceed);
            }
        }
    }

    @Override
    public void onCancelled(boolean isSucceed) {
        // The cancel flag is set before the base class handles cancellation.
        mIsCancelled = true;
        super.onCancelled(isSucceed);
    }

    @Override
    public List<NoteDownloader.NoteWrapper> createCacheNoteList() throws Exception {
        if (!mYNote.isLogin()) {
            throw new UnloginException();
        }
        // Proceeds when the network is up or the run is in the foreground, unless a background run
        // has Wi-Fi-only sync set and no Wi-Fi. Example: a background run on mobile data with
        // Wi-Fi-only set returns null.
        if((mYNote.isNetworkAvailable() || !bRunInBackground) && !(mYNote.syncOnlyUnderWifi() && !mYNote.isWifiAvailable() &&
                bRunInBackground))
        {
            mCacheMetaList = getCacheNotesList();
            if (mCacheMetaList != null && mCacheMetaList.size() > 0) {
                // Progress is set up only when there is at least one note.
                initProcessStatus();
            }
            return mCacheMetaList;
        }
        return null;
    }
}
