/*
 * Shows a note's snippet image and downloads it when the local file is missing. loadSnippet
 * resolves the Snippet for a note, cancels any download still running and hands the path to the
 * AsyncImageView loading machinery. That machinery calls doInBackground, which either decodes the
 * existing file through the superclass or fetches it with GetSnippetTask and decodes the result.
 * setBitmap then shows the image only if it still belongs to the current snippet.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.Snippet;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.network.GetSnippetTask;
import com.youdao.note.utils.image.ImageUtils;

import java.io.FileNotFoundException;

public class SnippetView extends AsyncImageView {
    private Snippet mSnippet;
    private NoteMeta mNoteMeta;
    private YNoteApplication mYNote = YNoteApplication.getInstance();
    private DataSource dataSource = mYNote.getDataSource();
    /**
     * Set by doInBackground and cancelled by loadSnippet, which may run on different threads, so
     * the field is volatile so each thread sees the other's write.
     */
    private volatile GetSnippetTask mTask = null;
    public SnippetView(Context context) {
        super(context);
    }
    
    public SnippetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadSnippet(NoteMeta noteMeta) {
        setVisibility(VISIBLE);
        mNoteMeta = noteMeta;
        mSnippet = dataSource.getSnippet(noteMeta);
        // A download started for an earlier note is cancelled before the new load begins.
        if (mTask != null) {
            mTask.cancel();
        }
        // Handwritten snippets pass different arguments to innerLoad than other snippets do.
        if (noteMeta.isSnippetHandwrite()) {
            innerLoad(mSnippet.getAbslutePath(), 400, 200);
        } else {
            innerLoad(mSnippet.getAbslutePath(), 20000, 100);
        }
    }

    @Override
    public void doInBackground() {
        // Reads mSnippet once so that a concurrent loadSnippet cannot swap the snippet partway
        // through this method.
        Snippet snippet = mSnippet;
        String localPath = snippet.getAbslutePath();
        if (snippet.exist()) {
            super.doInBackground();
        } else {
            GetSnippetTask task;
            // A handwritten snippet with a URL is fetched at a fixed size: the URL gets
            // "&w=280&h=140" appended. Any other snippet uses the task's default request.
            if (mNoteMeta != null && mNoteMeta.isSnippetHandwrite() && !TextUtils.isEmpty(mNoteMeta.getHandwriteSnippetUrl())) {
                task = new GetSnippetTask(snippet, String.format("%s&w=%d&h=%d", mNoteMeta.getHandwriteSnippetUrl(), 280, 140));
            } else {
                task = new GetSnippetTask(snippet);
            }
            mTask = task;
            // The download blocks this background thread until it ends. If it fails, nothing is
            // set and the view keeps its previous image.
            task.syncExecute();
            if (task.isSucceed()) {
                try {
                    Bitmap bm = ImageUtils.getBitmapFromUri(localPath, true);
                    setBitmap(bm, localPath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    @Override
    protected void setBitmap(Bitmap bm, String id) {
        // Rejects a result whose path no longer matches the current snippet, for example when the
        // view was rebound to another note during the download, and shows the default bitmap
        // instead.
        if (mSnippet != null && TextUtils.equals(mSnippet.getAbslutePath(), id)) {
            super.setBitmap(bm, id);
        } else {
            super.setBitmap(ImageUtils.getDefaultBitmap(), null);
        }
    }

    @Override
    protected void showBitmap(Bitmap bitmap) {
        // Null or already recycled bitmaps are ignored, so the view keeps whatever it was showing.
        if (bitmap != null && !bitmap.isRecycled()) {
            setImageBitmap(bitmap);
        }
    }
}
