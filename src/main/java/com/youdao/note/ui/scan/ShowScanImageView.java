/*
 * Shows scan images in a grid of 150dp square cells. For each position the view decodes the first
 * local file that exists, checking the thumbnail, then the big thumbnail, then the original
 * resource. If none of them exists, it asks PullThumbnailTaskManager to fetch the thumbnail. Each
 * cell is tagged with its resource id, so that when a pull succeeds, onSucceed can find the
 * matching cell and decode the thumbnail into it. The pull listener is registered only while the
 * view is attached to a window, and item clicks pass the list and the position to the listener.
 */
package com.youdao.note.ui.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Thumbnail;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.data.resource.ScanImageResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.scan.ScanImageResData;
import com.youdao.note.task.IPullListener;
import com.youdao.note.task.PullThumbnailTaskManager;
import com.youdao.note.utils.ScreenUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class ShowScanImageView extends GridView implements IPullListener<Thumbnail> {
    /**
     * Both bounds passed to ImageUtils.getBitmapFromUri when decoding a cell image.
     */
    private static final int MAX_THUM_SIZE = 300;
    /**
     * Both fields are set when the view is constructed, from the application instance, so that
     * instance must already exist before any ShowScanImageView is created.
     */
    private DataSource mDataSource = YNoteApplication.getInstance().getDataSource();
    private PullThumbnailTaskManager mPullThumbnailTaskManager = PullThumbnailTaskManager.getInstance(mDataSource);
    /**
     * Held by reference as given to setScanImageResDatas. Changes the caller makes to this list
     * show up only after updateView notifies the adapter.
     */
    private ArrayList<ScanImageResData> mScanImageResDatas;
    private ShowScanImageAdapter mAdapter;
    private ScanImagePreviewActionListener mListener;

    public interface ScanImagePreviewActionListener {
        void onClickItem(ArrayList<ScanImageResData> datas, int position);
    }

    public ShowScanImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mAdapter = new ShowScanImageAdapter();
        setAdapter(mAdapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (mListener != null) {
                    // The position is the grid adapter position, which here is also the index into
                    // mScanImageResDatas.
                    mListener.onClickItem(mScanImageResDatas, position);
                }
            }
        });
    }

    public ShowScanImageView(Context context) {
        this(context, null);
    }

    public ShowScanImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering here means every attached instance hears every finished pull. onSucceed
        // filters them by view tag.
        mPullThumbnailTaskManager.addPullListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the listener before detaching so that a pull finishing later no longer reaches
        // this view.
        mPullThumbnailTaskManager.removePullListener(this);
        super.onDetachedFromWindow();
    }

    public void setListener(ScanImagePreviewActionListener listener) {
        this.mListener = listener;
    }

    public void setScanImageResDatas(ArrayList<ScanImageResData> datas) {
        this.mScanImageResDatas = datas;
        updateView();
    }

    public void updateView() {
        mAdapter.notifyDataSetChanged();
    }

    private class ShowScanImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mScanImageResDatas != null ? mScanImageResDatas.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return mScanImageResDatas.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are simply positions, so an item's id changes when the list is reordered.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new cell is built on every call, so each binding starts from the gray background
            // with no earlier bitmap.
            ImageView imageView = new ImageView(getContext());
            imageView.setBackgroundColor(getResources().getColor(R.color.gray));
            imageView.setLayoutParams(new AbsListView.LayoutParams(ScreenUtils.dip2px(getContext(), 150), ScreenUtils.dip2px(getContext(), 150)));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            setDataInView(imageView, i);
            return imageView;
        }
    }

    /**
     * Checks the paths in order of preference and stops at the first one that exists. Only when
     * all three are missing does it start a download, and in that case the cell shows its gray
     * background until onSucceed fills it.
     */
    private void setDataInView(ImageView imageView, int position) {
        ScanImageResourceMeta resourceMeta = mScanImageResDatas.get(position).getRenderImageResourceMeta();

        String file_path = mDataSource.getThumbnailPath(resourceMeta);
        if (FileUtils.exist(file_path)) {
            showScanData(imageView, file_path);
        } else {
            file_path = mDataSource.getBigResourceThumbnailPath(resourceMeta);
            if (FileUtils.exist(file_path)) {
                showScanData(imageView, file_path);
            } else {
                file_path = mDataSource.getResourcePath(resourceMeta);
                if (FileUtils.exist(file_path)) {
                    showScanData(imageView, file_path);
                } else {
                    downloadScanImage(resourceMeta);
                }
            }
        }

        // The tag is set in every branch, including the download branch, because onSucceed finds
        // the cell through this resource id.
        imageView.setTag(resourceMeta.getResourceId());
    }

    private void showScanData(ImageView imageView, String filePath) {
        try {
            Bitmap bitmap = ImageUtils.getBitmapFromUri(filePath, MAX_THUM_SIZE, MAX_THUM_SIZE, true);
            imageView.setImageBitmap(bitmap);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void downloadScanImage(ScanImageResourceMeta resourceMeta) {
        // Nothing is drawn here. The cell is filled later only if onSucceed finds it by its tag.
        mPullThumbnailTaskManager.pull(resourceMeta, null, resourceMeta.getResourceId(), hashCode());
    }

    @Override
    public void onSucceed(Thumbnail thumbnail) {
        AbstractImageResourceMeta metaData = thumbnail.getImageMeta();
        // Returns null when no cell in this grid currently carries the resource id, for example
        // when the thumbnail belongs to another view's pull. In that case the result is ignored.
        ImageView imageView = (ImageView) findViewWithTag(metaData.getResourceId());
        if (imageView != null) {
            // Always decodes from the thumbnail path, not from the big thumbnail or the resource
            // paths that setDataInView may fall back to.
            String file_path = mDataSource.getThumbnailPath(metaData);
            showScanData(imageView, file_path);
        }
    }

    @Override
    public void onFailed(Thumbnail data, Exception e) {

    }

    @Override
    public void onProgress(Thumbnail data, int progress) {

    }
}
