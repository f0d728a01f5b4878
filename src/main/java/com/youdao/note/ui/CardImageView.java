/*
 * Displays an image resource as a card thumbnail with a one-pixel grey border. load picks a local
 * file to decode right away: a stored snippet first, then the full resource. If nothing decodes,
 * it shows a default bitmap and asks the shared LoadBigSnippetManager to load the image. The view
 * listens to that manager only while attached to a window. onSucceed applies a result only when
 * its resource id matches the meta set by the latest load, and clean clears that meta so later
 * results are ignored.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteBitmapWrapper;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.IPullListener;
import com.youdao.note.task.LoadBigSnippetManager;
import com.youdao.note.utils.image.ImageUtils;

public class CardImageView extends ImageView implements IPullListener<NoteBitmapWrapper>{
	
	/**
	 * Meta of the image currently assigned; set by load, nulled by clean, and compared against
	 * incoming results in onSucceed.
	 */
	private AbstractImageResourceMeta mMeta;
    private DataSource mDataSource = YNoteApplication.getInstance().getDataSource();
	private Rect mRect = new Rect();
	private Paint mPaint = new Paint();
	private LoadBigSnippetManager mLoadManager = LoadBigSnippetManager.getInstance();
	
	public CardImageView(Context context) {
	    this(context, null);
	}

	public CardImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Opaque grey stroke paint used for the border drawn in onDraw.
        mPaint.setColor(0xFFB0B0B0);
        mPaint.setStyle(Paint.Style.STROKE);
    }
	
	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow, so only views on screen get load
        // callbacks.
        mLoadManager.registerListener(this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
	    mLoadManager.unRegisterListener(this);
	    super.onDetachedFromWindow();
	}
	
	private void setResourceMeta(AbstractImageResourceMeta meta) {
		mMeta = meta;
	}
	
	public void clean() {
		setResourceMeta(null);
		setOnClickListener(null);
	}
	
	public AbstractImageResourceMeta getResourceMeta() {
		return mMeta;
	}
	
	public String getResourceId() {
	    // Throws NullPointerException if called before load or after clean, since mMeta is then
	    // null.
	    return mMeta.getResourceId();
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        getDrawingRect(mRect);
        // The drawing rect's right and bottom are exclusive, so a 100px-wide view gives right 100;
        // stepping back to 99 keeps the stroke on the last visible column.
        mRect.right --;
        mRect.bottom --;
        canvas.drawRect(mRect, mPaint);
	}
	
	public void load(AbstractImageResourceMeta meta) {
	    setResourceMeta(meta);
	    
	    BigSnippet snippet = new BigSnippet(meta);
	    
	    // select a bitmap to show
	    int targetWidth = BigSnippet.SIZE_L_WIDTH;
	    // Decode targets default to L size and change only when an existing snippet is X size.
	    int targetHeight = BigSnippet.SIZE_L_HEIGHT;
	    String path = null;
	    
	    if (snippet.exist()) {
	        path = snippet.getAbslutePath();
	        
	        // an X-size snippet is decoded at X size
	        if (snippet.isSizeX()) {
	            targetWidth = BigSnippet.SIZE_X_WIDTH;
	            targetHeight = BigSnippet.SIZE_X_HEIGHT;
	        }
	    } else if (mDataSource.existResource(meta)){
	        path = mDataSource.getResourcePath(meta);
	    }
	    
	    Bitmap bitmap = null;
	    // Decode errors are only printed, leaving bitmap null so the placeholder-and-fetch branch
	    // runs.
	    if (path != null) {
	        try {
                bitmap = ImageUtils.getBitmapFromUri(path, targetWidth, targetHeight, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
	    }
	    
	    if (bitmap != null) {
	        setImageBitmap(bitmap);
	    } else {
	        // The placeholder stays until the manager reports a bitmap through onSucceed.
	        setImageBitmap(ImageUtils.getDefaultBitmap());
	        LoadBigSnippetManager.getInstance().load(meta);
	    }

	}
	
    /**
     * Failure and progress are ignored, so a failed fetch leaves the default bitmap showing.
     */
    @Override
    public void onFailed(NoteBitmapWrapper data, Exception e) {
    }

    @Override
    public void onProgress(NoteBitmapWrapper data, int progress) {
    }

    @Override
    public void onSucceed(NoteBitmapWrapper result) {
        // Drops results for any other resource id, e.g. one requested by an earlier load before
        // this view was reused for another card.
        if((mMeta != null) && result.resId.equals(mMeta.getResourceId())) {
            if (result.bitmap != null) {
                setImageBitmap(result.bitmap);
            }
        }
    }
}
