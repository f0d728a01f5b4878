/*
 * Groups device media into albums, one per MediaStore bucket, and shows them in a list. The nested
 * loader queries the external images or videos table on a background thread, keeps files that
 * exist and match the requested kind, and counts them per bucket. The adapter holds the resulting
 * list and hands each row's view creation to a caller-supplied IGetView. Album is the serializable
 * row value.
 */
package com.youdao.note.data.adapter;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.youdao.note.utils.L;
import com.youdao.note.utils.io.FileUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumListAdapter extends BaseAdapter {

    private List<Album> mAlbumList;
    private IGetView mGetView;

    /**
     * Private, so instances come from createAlbumListAdapter, which requires an IGetView.
     */
    private AlbumListAdapter() {
        super();
    }

    /**
     * A null view provider is rejected here rather than at draw time.
     */
    public void setGetView(IGetView getView) {
        if (getView == null) {
            throw new IllegalStateException("Must set a valid IGetView for " + getClass().getName());
        }
        mGetView = getView;
    }

    public void setAlbumList(List<Album> list) {
        mAlbumList = list;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list.
        return mAlbumList == null ? 0 : mAlbumList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAlbumList == null ? null : mAlbumList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Row rendering is fully delegated; the adapter owns no layout of its own.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mGetView == null) {
            throw new IllegalStateException("Must set a valid IGetView for " + getClass().getName());
        }
        return mGetView.getView(position, convertView, parent);
    }

    /**
     * The list may be null (the adapter shows empty), but getView may not be null.
     */
    public static AlbumListAdapter createAlbumListAdapter(List<Album> list, IGetView getView) {
        if (getView == null) {
            throw new IllegalStateException("Must set a valid IGetView for " + "AlbumListAdapter");
        }

        AlbumListAdapter ap = new AlbumListAdapter();
        ap.setAlbumList(list);
        ap.setGetView(getView);
        return ap;
    }

    public static AlbumListLoader createAlbumListLoader(Context context, int type) {
        return new AlbumListLoader(context, type);
    }

    /**
     * type selects IMAGE (0) or VIDEO (1). Any other value queries images but then applies neither
     * file-kind filter.
     */
    public static class AlbumListLoader extends AsyncTaskLoader<List<Album>> {

        private static final String IMAGE_WHERE_CLAUSE = "(mime_type like 'image/%')";
        private static final String VIDEO_WHERE_CLAUSE = "(mime_type like 'video/%')";
        private List<Album> mAlbumList;
        private Context mContext;

        public final static int IMAGE = 0;
        public final static int VIDEO = 1;

        private int type = 0;

        public AlbumListLoader(Context context, int type) {
            super(context);
            mContext = context;
            this.type = type;
        }

        @Override
        public List<Album> loadInBackground() {
            mAlbumList = getAlbums(mContext.getContentResolver(), type);
            return mAlbumList;
        }

        /**
         * Keeps the last result so onStartLoading can hand it back again; it reaches the listener
         * only while the loader is started.
         */
        @Override
        public void deliverResult(List<Album> ap) {
            mAlbumList = ap;
            if (isStarted()) {
                super.deliverResult(ap);
            }
        }

        /**
         * Delivers a kept result at once, and reloads only when content has changed or nothing has
         * been loaded yet.
         */
        @Override
        protected void onStartLoading() {
            if (mAlbumList != null) {
                deliverResult(mAlbumList);
            }

            if (takeContentChanged() || mAlbumList == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        /**
         * After the base reset, any running load is cancelled through onStopLoading.
         */
        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
        }

        /**
         * Column order in both projections must match the INDEX_ constants below.
         */
        static final String[] IMAGE_PROJECTION = new String[] { Images.Media.DATA, Images.Media.BUCKET_ID,
            Images.Media.BUCKET_DISPLAY_NAME, Images.Media._ID };

        static final String[] VIDEO_PROJECTION = new String[] { Video.Media.DATA, Video.Media.BUCKET_ID,
            Video.Media.BUCKET_DISPLAY_NAME, Video.Media._ID };

        private static final int INDEX_DATA_PATH = 0;
        private static final int INDEX_BUCKET_ID = 1;
        private static final int INDEX_BUCKET_DISPLAY_NAME = 2;
        private static final int INDEX_ID = 3;

        /**
         * Rows arrive newest first by date added, so the first row seen for a bucket supplies its
         * sample id and path. Later rows in the same bucket only raise the count. Example: three
         * matching files in bucket B give one Album with count 3 and the newest file as its
         * sample. Errors are logged, and the albums built so far are returned.
         */
        public static List<Album> getAlbums(ContentResolver resolver, int type) {
            Map<String, Album> albums = new HashMap<String, Album>();
            String where = IMAGE_WHERE_CLAUSE;
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] PROJECTION = IMAGE_PROJECTION;
            String sortOrder = Images.Media.DATE_ADDED + " desc";

            if (type == VIDEO) { // 获取视频文件
                where = VIDEO_WHERE_CLAUSE;
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                PROJECTION = VIDEO_PROJECTION;
                sortOrder = Video.Media.DATE_ADDED + " desc";
            }
            // The uri argument picks the table, so this images helper also serves the video query.
            // A null cursor makes moveToNext throw inside the try; that is caught, giving an empty
            // result.
            Cursor c = MediaStore.Images.Media.query(resolver, uri, PROJECTION, where, null, sortOrder);

            try {
                while (c.moveToNext()) {
                    String path = c.getString(INDEX_DATA_PATH);
                    // Skips rows whose files are no longer on disk.
                    if (!FileUtils.exist(path)) {
                        continue;
                    }
                    if (type == IMAGE && !FileUtils.isImage(path)) {// 非图片
                        continue;
                    }
                    if (type == VIDEO && !FileUtils.isVideoFile(path)) {// 非视频
                        continue;
                    }
                    String bi = c.getString(INDEX_BUCKET_ID);
                    // The first row of a bucket creates the album with a count of 1.
                    if (!albums.containsKey(bi)) {
                        String bn = c.getString(INDEX_BUCKET_DISPLAY_NAME);
                        Album ab = new Album(bi, bn, 1);
                        ab.setType(type);
                        ab.setSampleId(c.getLong(INDEX_ID));
                        ab.setmSamplePath(c.getString(INDEX_DATA_PATH));
                        albums.put(bi, ab);
                    } else {
                        Album album = albums.get(bi);
                        if (album != null) {
                            album.setImageCount(album.getImageCount() + 1);
                        }
                    }

                }
            } catch (Exception e) {
                L.e("AlbumListLoader", "Search albums failed", e);
            } finally {
                // The cursor is closed on both the normal path and the error path.
                if (c != null) {
                    c.close();
                }
            }
            // Result order follows HashMap iteration, not date.
            return new ArrayList<Album>(albums.values());
        }
    }

    /**
     * Bucket-level summary: id, display name, number of matching files, and the id and path of one
     * sample file. type stays IMAGE until the loader sets it.
     */
    public static class Album implements Serializable {
        private static final long serialVersionUID = 4746128899391274263L;

        String mBuckedtId;
        String mBuckedtName;
        int mImageCount;
        long mSampleId;
        String mSamplePath;
        public static final String sAlubmKey = "com.youdao.note.key.album";
        private int type = AlbumListLoader.IMAGE;

        public Album(String buckedtId, String buckedtName, int imageCount) {
            super();
            mBuckedtId = buckedtId;
            mBuckedtName = buckedtName;
            mImageCount = imageCount;
        }

        public void setImageCount(int count) {
            mImageCount = count;
        }

        public String getBuckedtId() {
            return mBuckedtId;
        }

        public String getBuckedtName() {
            return mBuckedtName;
        }

        public int getImageCount() {
            return mImageCount;
        }

        public void setSampleId(long sampleId) {
            mSampleId = sampleId;
        }

        public long getSampleId() {
            return mSampleId;
        }

        public void setmSamplePath(String mSamplePath) {
            this.mSamplePath = mSamplePath;
        }

        public String getSamplePath() {
            return mSamplePath;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}
