/*
 * Lists the device images or videos of one media album in a multiple-choice grid, and loads them
 * off the main thread. The static factory builds the adapter from an Image list, a required
 * IGetView that renders each cell and an optional checker that marks selected cells. The adapter
 * itself only reports counts and items, and forwards rendering and checking to those two.
 * ImageListLoader queries MediaStore for one album bucket, newest first, drops rows whose file is
 * missing or of the wrong kind, and caches the result so it can be delivered again across start
 * and stop. Each Image carries its content URI, file path, row id and the requested type.
 */
package com.youdao.note.data.adapter;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.youdao.note.ui.MultipleChoiceGridView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.io.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no views of its own: cell rendering goes through mGetView and check marking through
 * mCheckItemView, and createImageListAdapter sets both before the grid asks for views.
 */
public class ImageListAdapter extends MultipleChoiceGridView.MultipleChoiceAdapter {
    private IGetView mGetView;
    private MultipleChoiceGridView.ICheckItemView mCheckItemView;
    private List<Image> mImageList;

    /**
     * Private so that instances come from createImageListAdapter, which rejects a null IGetView up
     * front.
     */
    private ImageListAdapter() {
    }

    public void setGetView(IGetView getView) {
        if (getView == null) {
            throw new IllegalStateException("Must set a valid IGetView for AlbumAdapter");
        }
        mGetView = getView;
    }

    public void setCheckItemView(MultipleChoiceGridView.ICheckItemView civ) {
        mCheckItemView = civ;
    }

    public void setImageList(List<Image> list) {
        mImageList = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid can be attached before any images arrive.
        return mImageList == null ? 0
            : mImageList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when no list is set; otherwise an out-of-range position throws from
        // List.get.
        return mImageList == null ? null
            : mImageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Fails loudly rather than returning a null view, which the grid could not display.
        if (mGetView == null) {
            throw new IllegalStateException("Must set a valid IGetView for " + getClass().getName());
        }
        return mGetView.getView(position, convertView, parent);
    }

    @Override
    public void checkItemView(View view, boolean checked) {
        // Checking is optional: without a checker, a selection change leaves the cell unchanged.
        if (mCheckItemView != null) {
            mCheckItemView.checkItemView(view, checked);
        }
    }

    public static ImageListAdapter createImageListAdapter(List<Image> list, IGetView getView,
            MultipleChoiceGridView.ICheckItemView civ) {
        if (getView == null) {
            throw new IllegalStateException("Must set a valid IGetView for AlbumAdapter");
        }
        ImageListAdapter ap = new ImageListAdapter();
        ap.setImageList(list);
        ap.setGetView(getView);
        ap.setCheckItemView(civ);
        return ap;
    }

    /**
     * The type chooses images or videos; loadAlbum shows how each value is handled.
     */
    public static ImageListLoader createImageListLoader(Context context, AlbumListAdapter.Album album, int type) {
        return new ImageListLoader(context, album, type);
    }

    /**
     * Loader lifecycle: onStartLoading delivers the cached mImageList at once and reloads only
     * when content changed or nothing is cached, while onStopLoading and onReset cancel a running
     * load.
     */
    public static class ImageListLoader extends AsyncTaskLoader<List<Image>> {
        private static final String IMAGE_WHERE_CLAUSE = "(mime_type like 'image/%')";
        private static final String IMAGE_WHERE_CLAUSE_WITH_BUCKET_ID = "(mime_type like 'image/%') AND bucket_id = ?";
        private static final String VIDEO_WHERE_CLAUSE = "(mime_type like 'video/%')";
        private static final String VIDEO_WHERE_CLAUSE_WITH_BUCKET_ID = "(mime_type like 'video/%') AND bucket_id = ?";
        /**
         * Column order must match INDEX_DATA_PATH (0) and INDEX_ID (1).
         */
        static final String[] IMAGE_PROJECTION = new String[]{
                MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_ADDED
        };
        /**
         * Uses the same column order as IMAGE_PROJECTION, so the shared indices also work for
         * video rows.
         */
        static final String[] VIDEO_PROJECTION = new String[]{
                MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATE_ADDED
        };



        private static final int INDEX_DATA_PATH = 0;
        private static final int INDEX_ID = 1;

        private Context mContext;
        private AlbumListAdapter.Album mAlbum;
        private List<Image> mImageList;
        /**
         * Compared against AlbumListAdapter.AlbumListLoader.IMAGE and VIDEO in loadAlbum.
         */
        private int type = 0;

        public ImageListLoader(Context context, AlbumListAdapter.Album album, int type) {
            super(context);
            mContext = context;
            mAlbum = album;
            this.type = type;
        }

        @Override
        public List<Image> loadInBackground() {
            // Runs on the loader's worker thread; the result also lands in the cache through
            // deliverResult.
            mImageList = loadAlbum(mContext.getContentResolver(), mAlbum,type);
            return mImageList;
        }

        @Override
        public void deliverResult(List<Image> ap) {
            mImageList = ap;
            // Caches even while stopped, so the next onStartLoading can hand the list over without
            // running a new query.
            if (isStarted()) {
                super.deliverResult(ap);
            }
        }

        @Override
        protected void onStartLoading() {
            if (mImageList != null) {
                deliverResult(mImageList);
            }
            // takeContentChanged also clears the changed flag, so one content change causes one
            // reload.
            if (takeContentChanged() || mImageList == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Cancels any query still running after the base reset.
            onStopLoading();
        }

        /**
         * Builds the Image list for one album bucket. The query defaults to images, and only the
         * VIDEO type switches the URI, selection, projection and sort order to their video
         * versions. For a type other than IMAGE or VIDEO, the image query is used and only the
         * existence check filters rows.
         */
        public static List<Image> loadAlbum(ContentResolver resolver, AlbumListAdapter.Album album,int type) {

            List<Image> list = new ArrayList<Image>();
            Cursor cursor = null;
            Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String selection = IMAGE_WHERE_CLAUSE_WITH_BUCKET_ID;
            String[] projection = IMAGE_PROJECTION;
            String sortOrder = MediaStore.Images.Media.DATE_ADDED + " desc";

            //判断要查询的是图片还是视频
            if(type == AlbumListAdapter.AlbumListLoader.VIDEO) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                selection = VIDEO_WHERE_CLAUSE_WITH_BUCKET_ID;
                projection = VIDEO_PROJECTION;
                sortOrder = MediaStore.Video.Media.DATE_ADDED + " desc";
            }
            // The bucket id is the only selection argument and is bound to the '?' in the WHERE
            // clause; rows come back newest first by DATE_ADDED.
            cursor = MediaStore.Images.Media.query(resolver, contentUri, projection, selection,
                    new String[] {album.getBuckedtId() }, sortOrder);
            // A null cursor makes moveToNext throw inside this try, so the error is logged and an
            // empty list returned; any other failure keeps the rows already read.
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(INDEX_DATA_PATH);
                    // A MediaStore row can point at a file that no longer exists, so each path is
                    // checked before use.
                    if (!FileUtils.exist(path)) {
                        continue;
                    }
                    if(type == AlbumListAdapter.AlbumListLoader.IMAGE) {
                        if(!FileUtils.isImage(path)) {
                            continue;
                        }
                    } else if(type == AlbumListAdapter.AlbumListLoader.VIDEO) {
                        if(!FileUtils.isVideoFile(path)) {
                            continue;
                        }
                    }

                    long id = cursor.getLong(INDEX_ID);
                    // The row id is appended to the content URI as its last segment; for example,
                    // id 42 gives the content URI followed by /42.
                    Uri uri = Uri.parse(contentUri + "/" + id);
                    Image i = new Image(uri, cursor.getString(INDEX_DATA_PATH), id);
                    // The type is stored on each Image so that consumers can tell videos from
                    // images after loading.
                    i.setType(type);
                    list.add(i);
                }
            } catch (Exception e) {
                L.e("ImageListLoader", "List album failed", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return list;
        }
    }

    /**
     * Value object for one media row; mType stays 0 until setType is called.
     */
    public static class Image {
        public static final String KEEP_ORIGINAL = "keepOriginal";
        public static final String sImageListKey = "com.youdao.note.key.ImageList";

        Uri mUri;
        String mPath;
        long mId;
        int mType;

        public Image(Uri uri, String path, long id) {
            mUri = uri;
            mPath = path;
            mId = id;
        }

        public Uri getUri() {
            return mUri;
        }

        public String getPath() {
            return mPath;
        }

        public long getId() {
            return mId;
        }

        public void setType(int type) {
            this.mType = type;
        }

        public int getType() {
            return this.mType;
        }
    }

}
