/*
 * Shows an image loaded from a file path or from a thumbnail found by id, kind and type. It first
 * tries a direct call to ImageUtils with a final argument of false. If that gives no bitmap, it
 * shows the default bitmap and queues itself with LoadTaskManager as an IAsyncLoadTask. The
 * background pass repeats the call with true, stores the result in the bitmap field, and
 * onPostExecute shows it. Priority is the time, in milliseconds, of the last path request.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.youdao.note.ui.imageloader.IAsyncLoadTask;
import com.youdao.note.ui.imageloader.LoadTaskManager;
import com.youdao.note.utils.L;
import com.youdao.note.utils.image.ImageUtils;

import java.io.FileNotFoundException;

public class AsyncImageView extends ImageView implements IAsyncLoadTask {

	public static final int DEFAULT_WIDTH = 100;
	public static final int DEFAULT_HEIGHT = 100;

	private static final int LOAD_MODE_PATH = 0;
	private static final int LOAD_MODE_ID = 1;

	private Bitmap bitmap ;
	private long priority ;
    private LoadTaskManager manager;
    private int mLoadMode = LOAD_MODE_PATH;
    
    private String mUrl;
    private int mWidth;
    private int mHeight;
    
    private long mOrigId;
    private int mKind;
    private int mType;

	public AsyncImageView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public AsyncImageView(Context ctx) {
		this(ctx, null);
	}
	
	/**
	 * If drawing throws, the view reloads from mUrl, which only a path load sets.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
		} catch (Exception e) {
			if (mUrl != null) {
				load(mUrl);
			}
		}
	}

	public void load(String url, int w, int h) {
		innerLoad(url, w, h);
	}

	public void load(String url) {
		innerLoad(url, DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}
	
	public void load(Uri uri) {
		innerLoad(uri.getPath(), DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

    /**
     * The id mode does not update priority, so a queued task keeps the value from an earlier path
     * load, or zero.
     */
    public void load(long origId, int kind, int type) {
        mLoadMode = LOAD_MODE_ID;
        mOrigId = origId;
        mKind = kind;
        mType = type;
        Bitmap bm = null;
        try {
            bm = ImageUtils.getThumbnail(mOrigId, type, mKind, null, false);
        } catch (FileNotFoundException e) {
            L.e(this, "load image failed", e);
        }
        if (bm == null) {
            showBitmap(ImageUtils.getDefaultBitmap());
            LoadTaskManager.getManager().addTask(this);
        } else {
            showBitmap(bm);
        }
    }
	
	/**
	 * A width or height of zero or less falls back to 100.
	 */
	protected void innerLoad(String url, int w, int h) {
		mLoadMode = LOAD_MODE_PATH;
	    mUrl = url;
        mWidth = w <= 0 ? DEFAULT_WIDTH : w;
        mHeight = h <= 0 ? DEFAULT_HEIGHT : h;
        loadImage(mUrl);
	}

	@Override
	public void onPreExecute() {
	}

	/**
	 * The view is always made visible; a null or recycled bitmap leaves the current image as it
	 * is.
	 */
	protected void showBitmap(Bitmap bitmap) {
		setVisibility(View.VISIBLE);
		if(bitmap != null && !bitmap.isRecycled()){
			setImageBitmap(bitmap);
		}
	}

	/**
	 * On FileNotFoundException, the default bitmap is stored instead. In id mode with no context,
	 * the result stays null. setBitmap is protected, so a subclass may handle the result using
	 * mUrl as its key.
	 */
	@Override
	public void doInBackground() {
	    Bitmap bm = null;
	    try {
	        if (mLoadMode == LOAD_MODE_PATH) {
	            bm = ImageUtils.getBitmapFromUri(mUrl, mWidth, mHeight, true);
	        } else if (LOAD_MODE_ID == mLoadMode && getContext() != null) {
	            bm = ImageUtils.getThumbnail(mOrigId, mType, mKind, null, true);
	        }
        } catch (FileNotFoundException e) {
            String file = mUrl;
            if (mLoadMode != LOAD_MODE_PATH) {
                file = String.valueOf(mOrigId);
            }
            L.e(this, "load image failed : " + file, e);
            bm = ImageUtils.getDefaultBitmap();
        }
	    setBitmap(bm, mUrl);
	}
	
	protected void setBitmap(Bitmap bm, String id) {
	    this.bitmap = bm;
	}

	/**
	 * Reads mUrl, mWidth and mHeight, not its path argument, so innerLoad must set them first.
	 */
	public void loadImage(String path) {
		priority = System.currentTimeMillis();
		manager = LoadTaskManager.getManager();
		try {
			bitmap = ImageUtils.getBitmapFromUri(mUrl, mWidth, mHeight, false);
		} catch (FileNotFoundException e) {
			L.e(this, "load image failed", e);
			bitmap = null;
		}
		if(bitmap != null){
		    setImageBitmap(bitmap);
		}else{
			setImageBitmap(ImageUtils.getDefaultBitmap());
			manager.addTask(this);
		}
	}

	@Override
	public void onPostExecute() {
		showBitmap(bitmap);
	}

	/**
	 * The id comes from hashCode, so it is tied to this view instance, and queuing the same view
	 * again reuses the same id.
	 */
	@Override
	public String getTaskId() {
		return String.valueOf(hashCode());
	}

	@Override
	public long getPriority() {
		return priority;
	}

}
