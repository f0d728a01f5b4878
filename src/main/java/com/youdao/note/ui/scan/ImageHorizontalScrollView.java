/*
 * Shows scan images as a horizontal strip of thumbnails that the user can tap. The images come
 * from a list that reloadImageDatas replaces and addImage extends, and the inner adapter reads
 * that same list, so both calls must be followed by the notify they already perform. Each cell is
 * 80dp wide, fills the strip's height and gets a 10dp gap on its right. A tap passes the whole
 * list and the cell's position to the registered listener.
 */
package com.youdao.note.ui.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.youdao.note.scan.ScanImageResDataForDisplay;
import com.youdao.note.scan.ScanTextUtils;
import com.youdao.note.utils.ScreenUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class ImageHorizontalScrollView extends RecyclerView {
    private static final int IMAGE_SIZE = 150;
    /**
     * Stays null until reloadImageDatas is given a non-null list or addImage is given a non-null
     * item. The adapter counts a null list as zero items, and getImageDatas returns this same list
     * object, or null.
     */
    private ArrayList<ScanImageResDataForDisplay> mImageDatas;
    private MyAdapter mAdapter;
    private ImageScrollViewActionListener mListener;

    public interface ImageScrollViewActionListener {
        void onClick(ArrayList<ScanImageResDataForDisplay> datas, int position);
    }

    public ImageHorizontalScrollView(Context context) {
        this(context, null);
    }

    public ImageHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void setActionListener(ImageScrollViewActionListener listener) {
        this.mListener = listener;
    }

    public ArrayList<ScanImageResDataForDisplay> getImageDatas() {
        return mImageDatas;
    }

    /**
     * Delegates to the adapter, so this returns 0 while no data has been set.
     */
    public int getItemCount() {
        return mAdapter.getItemCount();
    }

    /**
     * Only the two-argument constructor calls this, and the one-argument constructor chains to it,
     * so every instance gets the horizontal layout, the decoration and the adapter.
     */
    private void initView() {
        setHorizontalScrollBarEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(linearLayoutManager);
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                // Every item, including the last one, gets a right offset of 10dp converted to
                // pixels. No left offset is set, so the first cell starts flush with the strip's
                // edge.
                int right = ScreenUtils.dip2px(getContext(), 10);
                outRect.right = right;
            }
        });
        mAdapter = new MyAdapter();
        setAdapter(mAdapter);
    }

    /**
     * Copies the elements into the view's own list, so later changes to the passed list do not
     * reach the strip. A null argument keeps the current contents, but the adapter is still
     * notified.
     */
    public void reloadImageDatas(List<ScanImageResDataForDisplay> datas) {
        if (datas != null) {
            if (mImageDatas == null) {
                mImageDatas = new ArrayList<ScanImageResDataForDisplay>();
            }
            mImageDatas.clear();

            for (ScanImageResDataForDisplay data : datas) {
                mImageDatas.add(data);
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * A null item is ignored and nothing is notified. A non-null item is appended and every cell
     * is rebound, not just the new one.
     */
    public void addImage(ScanImageResDataForDisplay data) {
        if (data != null) {
            if (mImageDatas == null) {
                mImageDatas = new ArrayList<ScanImageResDataForDisplay>();
            }
            mImageDatas.add(data);
            mAdapter.notifyDataSetChanged();
        }
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        @Override
        public int getItemCount() {
            return mImageDatas != null ? mImageDatas.size() : 0;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            if (viewHolder instanceof ViewHolder) {
                viewHolder.setImage(position);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Each cell is created as a bare ImageView that is 80dp wide, has MATCH_PARENT height
            // and uses CENTER_CROP, so the bitmap decoded in setImage is cropped to fill the cell.
            ImageView imageView = new ImageView(getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ScreenUtils.dip2px(getContext(), 80),
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return new ViewHolder(imageView);
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView mImageView;

            public ViewHolder(ImageView view) {
                super(view);
                mImageView = view;
            }

            public void setImage(final int position) {
                // The image is decoded with bounds of IMAGE_SIZE by IMAGE_SIZE (150 by 150). If
                // the file is missing, the exception is logged, the cell is cleared and the click
                // handler is still attached.
                ScanImageResDataForDisplay imageData = mImageDatas.get(position);
                try {
                    Bitmap bitmap = ScanTextUtils.getBitmapFromPath(getContext(),
                            imageData.getRenderPath(), IMAGE_SIZE, IMAGE_SIZE);
                    mImageView.setImageBitmap(bitmap);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    mImageView.setImageDrawable(null);
                }

                // The listener field is read when the tap happens, so a listener set after binding
                // still receives clicks. The position is the one captured at bind time, and the
                // list passed is the live mImageDatas.
                mImageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.onClick(mImageDatas, position);
                        }
                    }
                });
            }
        }
    }
}
