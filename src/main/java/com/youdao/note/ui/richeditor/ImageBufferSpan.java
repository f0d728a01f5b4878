/*
 * Holds one image source and loads its drawable on an AsyncTask, then caches the drawable and a
 * BoundImageSpan built from it. A generation counter is bumped by recycleDrawable and
 * changeSource. A load that began before either call therefore drops its result instead of storing
 * a stale drawable. Callers must call recycleDrawable themselves to free the bitmap, and the
 * shared default and empty bitmaps are left unrecycled.
 */
package com.youdao.note.ui.richeditor;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.youdao.note.utils.image.ImageUtils;

/**
 *  Image对应的SpanText
 */
public class ImageBufferSpan {

    /**
     * 需要异步获取Drawable，Loading状态存储
     */
    private boolean isLoading = false;

    /**
     * 图片源
     */
    private String source;

    /**
     * 图片对应的Drawable，注意复用
     */
    private Drawable mDrawable;

    /**
     * Drawable对应的ImageSpan，已处理过BoundImageSpan标签
     * 注意复用
     */
    private BoundImageSpan mImageSpan;

    /**
     * Incremented whenever the drawable is recycled or the source changes
     */
    private int mGeneration = 0;

    public ImageBufferSpan(String source){
        this.source = source;
    }

    public interface ImageLoadedListener{
        void onImageLoadComplete(ImageBufferSpan imageBufferSpan);
    }

    public String getSource() {
        return source;
    }

    /**
     * 注意必须主动调用
     */
    public synchronized void recycleDrawable(){
        // Bumping the generation first invalidates any running load. Clearing isLoading lets the
        // next loadDrawable start a fresh task.
        mGeneration++;
        isLoading = false;
        if(mDrawable != null){
            Bitmap bitmap = ((BitmapDrawable) mDrawable).getBitmap();
            if(bitmap != null && !bitmap.isRecycled() && !ImageUtils.isDefaultBitmap(bitmap) && !ImageUtils.isEmptyBitmap(bitmap)){
                bitmap.recycle();
            }
            mDrawable.setCallback(null);
        }
        mDrawable = null;
        mImageSpan = null;
    }

    public synchronized void loadDrawable(ImageLoadedListener imageLoadedListener){

        if(mDrawable == null){
            // While a load is running, later calls return without starting a task, and their
            // listener is not called; only listeners passed to the running task are notified.
            if(isLoading) return;
            isLoading = true;
            new DrawableLoadTask().execute(imageLoadedListener);
        }else{
            // With a cached drawable, the listener runs at once on the calling thread.
            if(imageLoadedListener != null){
                imageLoadedListener.onImageLoadComplete(this);
            }
        }
    }

    public synchronized void changeSource(String source){
        recycleDrawable();
        this.source = source;
    }

    private class DrawableLoadTask extends AsyncTask<ImageLoadedListener, Integer, Drawable> {

        private ImageLoadedListener[] mImageLoadedListeners;

        @Override
        protected Drawable doInBackground(ImageLoadedListener... params) {
            mImageLoadedListeners = params;
            final String loadSource;
            final int generation;
            // Source and generation are read together under the lock, so the check after loading
            // compares against the state the load began with.
            synchronized (ImageBufferSpan.this) {
                loadSource = source;
                generation = mGeneration;
            }
            Drawable drawable = Html.getDrawable(loadSource);
            synchronized (ImageBufferSpan.this) {
                // Example: a recycle during decoding raises mGeneration from 0 to 1. This load,
                // started at 0, then leaves mDrawable and isLoading alone and returns whatever
                // mDrawable holds, often null.
                if(generation == mGeneration){
                    mDrawable = drawable;
                    isLoading = false;
                }
                return mDrawable;
            }
        }

        @Override
        protected void onPostExecute(Drawable result) {
            // Listeners run on the main thread even when the load was discarded, so getImageSpan
            // can still return null inside the callback.
            if(mImageLoadedListeners != null){
                for (ImageLoadedListener imageLoadedListener : mImageLoadedListeners) {
                    imageLoadedListener.onImageLoadComplete(ImageBufferSpan.this);
                }
            }
            super.onPostExecute(result);
        }
    }

    public BoundImageSpan getImageSpan(){
        // mDrawable可能调用recycleDrawable方法置空
        if( mImageSpan == null && mDrawable != null){
            mImageSpan = new BoundImageSpan(mDrawable, source);
        }
        return mImageSpan;
    }
}
