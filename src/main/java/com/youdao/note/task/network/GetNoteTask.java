/*
 * Downloads one note at a given version. Body notes are read into memory and converted to the
 * local editor format, while other entries are streamed to a temporary file and renamed onto the
 * note's path. createRequestObject picks the own-note or shared-entry endpoint before any field is
 * set. handleResponse can then store the note through the data source and reports progress through
 * publishProgressWrap. For file downloads, calcNextProgress limits how often that progress is
 * published.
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

public class GetNoteTask extends FormPostHttpRequest<Note> {
    public GetNoteTask(NoteMeta noteMeta) {
        // Uses the meta's own version and stores the result locally.
        this(noteMeta, -1, true);
    }

    public GetNoteTask(NoteMeta noteMeta, int version, boolean needStoreToLocalCache) {
        // A version of -1 means the meta's current version. The request is built statically
        // because it must exist before the super call returns.
        super(createRequestObject(noteMeta, version == -1 ? noteMeta.getVersion() : version));
        mNoteMeta = noteMeta;
        mNeedStoreToLocalCache = needStoreToLocalCache;
    }

    /**
     * An empty owner id selects the personal sync download keyed by fileId. Otherwise the shared
     * download is keyed by entryId. convert is true only for DOMAIN_NOTE, and the editor type is
     * mapped to its format type.
     */
    private static NetRequestObject createRequestObject(NoteMeta noteMeta, int version) {
        NetRequestObject reqObj = new NetRequestObject();
        if (TextUtils.isEmpty(noteMeta.getOwnerId())) {
            reqObj.url = NetworkUtils.getYNoteAPI("personal/sync", "download", null);
            reqObj.requestArgs = new Object[]{
                NAME_ID, noteMeta.getNoteId(),
                NAME_VERSION, version,
                NAME_CONVERT, noteMeta.getDomain() != NoteMeta.DOMAIN_NOTE ? false : true,
                NAME_EDITOR_TYPE, EditorUtils.getEditorFormatType(noteMeta.getEditorType())
            };
        } else {
            reqObj.url = NetworkUtils.getYNoteAPI("personal/myshare", "download", null);
            reqObj.requestArgs = new Object[]{
                NAME_SHARE_ENTRY_ID, noteMeta.getNoteId(),
                NAME_VERSION, version,
                NAME_CONVERT, noteMeta.getDomain() != NoteMeta.DOMAIN_NOTE ? false : true,
                NAME_EDITOR_TYPE, EditorUtils.getEditorFormatType(noteMeta.getEditorType())
            };
        }

        return reqObj;
    }

    @Override
    protected Note handleResponse(Response response) throws Exception {
        Note note = new Note(mNoteMeta, null);
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        // Body notes take the in-memory path, and every other entry is written to disk.
        if (note.isNote()) {
            InputStream in = getResponseAsInputStream(response);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Each non-empty chunk is published as its raw byte count, not as a percentage.
            byte[] buf = new byte[DEFAULT_CONTENT_LENGTH];
            try {
                while (true) {
                    int readCount = in.read(buf);
                    if (-1 == readCount)
                        break;
                    baos.write(buf, 0, readCount);
                    if (readCount > 0)
                        publishProgressWrap(readCount);
                }
            } finally {
                // The stream is closed even when a read throws.
                in.close();
            }
            byte[] data = baos.toByteArray();
            String origin = new String(data, "utf-8");
            L.d(this, "Got response " + origin);
            // Storing happens inside this try, so a failure in conversion or storage leaves the
            // raw response as the body and nothing more is stored.
            try {
                String local = EditorUtils.convertToLocal(mNoteMeta.getNoteId(), origin);
                note.setBody(local);
                if (mNeedStoreToLocalCache) {
                    ds.insertOrUpdateNote(note);
                    ds.adjustNoteBookCount(note.getNoteBook());
                }
            } catch (Exception e) {
                L.e(this, "Failed to convert html to local version.", e);
                note.setBody(origin);
            }
        } else {
            String path = note.getAbslutePath();
            // The temporary name adds the current milliseconds and .tmp to the target path, so an
            // existing file at the path is replaced only after a full download.
            outFile = new File(path + System.currentTimeMillis() + ".tmp");
            if (outFile.exists() == false)
                FileUtils.createNewFile(outFile);

            ResponseBody responseBody = response.body();
            // A negative (unknown) length falls back to 1024 bytes. Percentages are then estimates
            // that stop at 100.
            mLength = responseBody.contentLength();
            // A negative (unknown) length falls back to 1024 bytes. Percentages are then estimates
            // that stop at 100.
            if (mLength < 0)
                mLength = DEFAULT_CONTENT_LENGTH;
            FileOutputStream out = new FileOutputStream(outFile, true);
            boolean completed = false;
            InputStream in = responseBody.byteStream();
            try {
                byte[] bytes = new byte[128];
                int readCount;
                while ((readCount = in.read(bytes)) != -1) {
                    out.write(bytes, 0, readCount);
                    // Cancelling returns null, and the finally block then deletes the partial
                    // temporary file because completed is still false.
                    if (isCancelled())
                        return null;
                    calcNextProgress(readCount);
                }
                completed = true;
            } finally {
                out.close();
                in.close();
                // Runs on cancellation or on any read or write exception, so no partial file is
                // left behind.
                if (!completed)
                    outFile.delete();
            }

            File file = new File(path);
            // Moves the finished download onto the note's real path before the note is stored.
            outFile.renameTo(file);
            if (mNeedStoreToLocalCache) {
                ds.insertOrUpdateNote(note);
            }
            // Shorthand entries are parsed from the saved file after the download.
            if (mNoteMeta.getEntryType() == NoteMeta.EntryType.NOTE_SHORTHAND) {
                ASRUtils.parseShorthandFile(ds, mNoteMeta);
            }
        }

        return note;
    }

    /**
     * Content length of the current file download, or the 1024 fallback, and -1 before any file
     * download.
     */
    protected long getFileLength() {
        return mLength; // contentLength
    }

    /**
     * Single funnel for progress values, so subclasses can change how both byte counts and
     * percentages are reported.
     */
    protected void publishProgressWrap(int progress) {
        publishProgress(progress);
    }

    /**
     * Percent is bytes written times 100 over mLength, capped at 100. With mLength 10000 and 600
     * bytes written, that gives 6. It is published after a rise of 5 points with at least a second
     * since the last update, or whenever it reaches 100.
     */
    protected void calcNextProgress(int readCount) {
        mNextProgress = (int) Math.min(100, outFile.length() * 100 / mLength);
        if ((mNextProgress >= mLastProgress + PROGRES_UPSATE_THREAD && System.currentTimeMillis() >= mLastUpdateTime + UPDATE_TIME_THREAD) || mNextProgress >= 100) {
            publishProgressWrap(mNextProgress);
            mLastProgress = mNextProgress;
            mLastUpdateTime = System.currentTimeMillis();
        }
    }

    private NoteMeta mNoteMeta = null;
    private File outFile = null;
    private boolean mNeedStoreToLocalCache = true;
    private long mLength = -1; // content length
    protected int mNextProgress;
    /**
     * Starting at -5 and -1000 ms makes the first chunk always qualify: 0 is at least -5 plus 5,
     * and the clock is at least -1000 plus 1000.
     */
    protected int mLastProgress = 0 - PROGRES_UPSATE_THREAD;
    private long mLastUpdateTime = 0 - UPDATE_TIME_THREAD;

    private static final String NAME_ID = "fileId";
    private static final String NAME_CONVERT = "convert";
    private static final String NAME_VERSION = "version";
    private static final String NAME_EDITOR_TYPE = "editorType";
    private static final String NAME_SHARE_ENTRY_ID = "entryId";
    /**
     * A percentage step and a minimum interval in milliseconds, and both must be met before an
     * intermediate update is published.
     */
    private static final int PROGRES_UPSATE_THREAD = 5; // 5%
    private static final long UPDATE_TIME_THREAD = 1000; // 1s
    /**
     * Serves as both the in-memory read buffer size and the fallback content length.
     */
    private static final int DEFAULT_CONTENT_LENGTH = 1024;
}
