/*
 * Downloads a note entry for offline use and stores it locally. The constructor picks the personal
 * or shared endpoint from the meta's owner id. handleResponse then takes one of two paths. Notes
 * are read fully into memory, converted to the local editor form and saved to the DataSource.
 * Other entries are streamed into a temporary file that is moved onto the data path once complete.
 * On the file path, calcNextProgress throttles published progress using the step and time fields.
 */
package com.youdao.note.task.network;

import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.audio.ASRUtils;
import com.youdao.note.utils.editor.EditorUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class CacheNoteTask extends FormPostHttpRequest<Note> {

    /**
     * Read buffer size on the note path, and the fallback divisor when the server reports no
     * length.
     */
    private static final int DEFAULT_CONTENT_LENGTH = 1024;

    /**
     * A new percentage is published only when it has risen at least 5 points and at least 1000 ms
     * have passed since the last publish, unless it has reached 100.
     */
    private static final int PROGRESS_UPDATE_THREAD = 5;
    private static final long UPDATE_TIME_THREAD = 1000;

    private static final String NAME_FILE_ID = "fileId";
    private static final String NAME_VERSION = "version";
    private static final String NAME_CONVERT = "convert";
    private static final String NAME_EDITOR_TYPE = "editorType";
    private static final String NAME_SHARE_ENTRY_ID = "entryId";
    private static final String NAME_SHARE_KEY = "shareKey";

    private NoteMeta mNoteMeta = null;

    private File mOutFile = null;

    /**
     * Both start one threshold below zero, so the first computed progress, even 0, passes both
     * checks. Progress 0 is at least -5+5, and the current time is at least -1000+1000.
     */
    private long mLastUpdateTime = -UPDATE_TIME_THREAD;
    protected int mLastProgress = -PROGRESS_UPDATE_THREAD;
    protected int mNextProgress;

    /**
     * Stays -1 until the file path reads the content length.
     */
    private long mLength = -1;

    public CacheNoteTask(NoteMeta meta, int version) {
        // A version of -1 means the meta's own version. convert is true only when the domain is
        // DOMAIN_NOTE.
        super(createRequestObject(
                meta,
                version == -1 ? meta.getVersion() : version,
                meta.getDomain() == NoteMeta.DOMAIN_NOTE));
        mNoteMeta = meta;
    }

    public CacheNoteTask(NoteMeta meta) {
        this(meta, -1);
    }

    private static NetRequestObject createRequestObject(NoteMeta noteMeta, int version, boolean convert) {
        NetRequestObject object = new NetRequestObject();
        // 区分个人笔记与分享笔记请求
        if (TextUtils.isEmpty(noteMeta.getOwnerId())) {
            object.url = NetworkUtils.getYNoteAPI("personal/sync", "offlineSync", null);
            object.requestArgs = new Object[] {
                    NAME_FILE_ID, noteMeta.getNoteId(),
                    NAME_VERSION, version,
                    NAME_CONVERT, convert,
                    NAME_EDITOR_TYPE, noteMeta.getEditorType()};
        } else {
            object.url = NetworkUtils.getYNoteAPI("personal/myshare", "offlineDownload", null);
            object.requestArgs = new Object[] {
                    NAME_SHARE_ENTRY_ID, noteMeta.getNoteId(),
                    NAME_VERSION, version,
                    NAME_CONVERT, convert,
                    NAME_SHARE_KEY, noteMeta.getSharedKey(),
                    NAME_EDITOR_TYPE, noteMeta.getEditorType()};
        }

        return object;
    }

    @Override
    protected Note handleResponse(Response response) throws Exception {
        // The Note starts with a null body; only the note path fills it.
        Note ret = new Note(mNoteMeta, null);
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        // 处理note的情况
        if (ret.isNote()) {
            InputStream is = getResponseAsInputStream(response);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] content = new byte[DEFAULT_CONTENT_LENGTH];
            try {
                while (true) {
                    int count = is.read(content);
                    if (-1 == count) {
                        break;
                    }
                    os.write(content, 0, count);
                    // On this path each read's raw byte count is published, not a percentage.
                    if (count > 0) {
                        publishProgress(count);
                    }
                }
            } catch (Exception e) {
                is.close();
                throw e;
            }
            byte[] body = os.toByteArray();
            String bodyString = new String(body, "utf-8");
            L.d(this, "Got cache note response " + bodyString);
            // If conversion or either DataSource call throws, the body is reset to the raw text.
            // The Note is still returned, and the error is only logged.
            try {
                ret.setBody(EditorUtils.convertToLocal(mNoteMeta.getNoteId(), bodyString));
                dataSource.insertOrUpdateNote(ret);
                dataSource.adjustNoteBookCount(ret.getNoteBook());
            } catch (Exception e) {
                L.e(this, "Failed to convert html to local version.", e);
                ret.setBody(bodyString);
            } finally {
                is.close();
                os.close();
            }
            return ret;
        }

        // 处理非note的情况
        String dataPath = ret.getAbslutePath();
        // The current-time suffix gives a temporary name beside the target path, so a partial
        // download never overwrites the existing data file.
        mOutFile = new File(dataPath + System.currentTimeMillis() + ".tmp");
        if (!mOutFile.exists()) {
            FileUtils.createNewFile(mOutFile);
        }
        ResponseBody mResponseEntity = response.body();
        mLength = mResponseEntity.contentLength();
        if (mLength < 0) {
            // With no length from the server, 1024 becomes the divisor, so for larger bodies the
            // computed percentage stops at 100.
            mLength = DEFAULT_CONTENT_LENGTH;
        }

        // Opened in append mode; the fresh name means it normally starts empty.
        FileOutputStream fos = new FileOutputStream(mOutFile, true);
        boolean completed = false;
        InputStream is = mResponseEntity.byteStream();

        try {
            // A 128-byte buffer, so progress is recalculated after each read of at most 128 bytes.
            byte[] content = new byte[1024 / 8];
            while (true) {
                int count = is.read(content);
                if (-1 == count) {
                    break;
                }
                fos.write(content, 0, count);
                // A cancel returns null with completed still false, so the finally block deletes
                // the partial file.
                if (isCancelled()) {
                    return null;
                }
                calcNextProgress(count);
            }
            completed = true;
        } finally {
            fos.close();
            is.close();
            // An exception or a cancel leaves completed false. The partial temporary file is then
            // deleted and the data file at dataPath is left as it was.
            if (!completed) {
                mOutFile.delete();
            }
        }
        
        File currentFile = new File(dataPath);
        // The temporary file reaches the data path only after the loop finishes without exception
        // or cancel.
        mOutFile.renameTo(currentFile);

        dataSource.insertOrUpdateNote(ret);
        // Shorthand entries also have their downloaded file parsed once the note row is saved.
        if (mNoteMeta.getEntryType() == NoteMeta.EntryType.NOTE_SHORTHAND) {
            ASRUtils.parseShorthandFile(dataSource, mNoteMeta);
        }

        return ret;
    }

    protected long getFileLength() {
        return mLength;
    }

    protected void calcNextProgress(int downloaded) {
        // Percentage from the bytes already on disk. For example, 3000 of 12000 bytes gives 25,
        // and min caps the value at 100 when the file grows past mLength.
        mNextProgress = (int) Math.min(100, mOutFile.length() * 100 / mLength);
        // Example: after publishing 25, a value of 28 is held back. A value of 30 is published
        // only if a second has passed. A value of 100 is published at once.
        if ((mNextProgress >= mLastProgress + PROGRESS_UPDATE_THREAD
                && System.currentTimeMillis() >= mLastUpdateTime + UPDATE_TIME_THREAD) || mNextProgress >= 100) {
            publishProgress(mNextProgress);
            mLastProgress = mNextProgress;
            mLastUpdateTime = System.currentTimeMillis();
        }
    }
}
