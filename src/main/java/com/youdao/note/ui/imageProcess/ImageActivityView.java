/*
 * Base ImageView for image editing that records its own size on the first draw and gives
 * subclasses a Handler-backed message channel. Callers post commands with sendMessage. The
 * commands arrive in onHandleMessage on the handler's thread, where subclasses act on the bitmap
 * reached through the callback.
 */
package com.youdao.note.ui.imageProcess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 处理图像操作的ImageView
 */
public class ImageActivityView extends ImageView {
    protected ImageProcessCallback callback;

    public ImageActivityView(Context context) {
        super(context);
    }

    public ImageActivityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageActivityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * View width and height taken at the first draw, and used by subclasses as the rotation
     * centre; both are 0 until that draw.
     */
    protected int SCREEN_WIDTH;
    protected int SCREEN_HEIGHT;

    private boolean firstDraw = true;

    public void setCallback(ImageProcessCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap b = null;
        // The drawable must be a BitmapDrawable or null, otherwise this cast throws.
        BitmapDrawable bd = (BitmapDrawable) this.getDrawable();
        if (bd != null) {
            b = bd.getBitmap();
        }
        // A recycled bitmap cannot be drawn on a Canvas, so the drawable is cleared instead of
        // drawing.
        if (b == null || !b.isRecycled()) {
            if (firstDraw) {
                SCREEN_WIDTH = getWidth();
                SCREEN_HEIGHT = getHeight();
                firstDraw = false;
            }
            super.onDraw(canvas);
        } else {
            setImageDrawable(null);
        }

    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            ImageActivityView.this.onHandleMessage(msg);
        }
    };

    /**
     * Does nothing here; subclasses override it to handle commands.
     */
    protected void onHandleMessage(Message msg) {
    }

    public void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    public void sendMessage(int what) {
        Message msg = new Message();
        msg.what = what;
        sendMessage(msg);
    }
}
