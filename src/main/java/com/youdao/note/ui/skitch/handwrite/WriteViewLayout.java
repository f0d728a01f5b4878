/*
 * Hosts both a GL handwriting view and a canvas handwriting view, showing one of them, and
 * implements IWrite mostly by forwarding to the active view. setHandWriteCanvas stores the target
 * canvas, builds a HandWriteMonitor that takes this layout as its IWrite, and wires the monitor
 * into the active view. It must run before touches or the done button are handled. onStartWrite
 * stops the canvas cursor, and onFinishWrite hides this layout, redraws the canvas and restarts
 * the cursor.
 */
package com.youdao.note.ui.skitch.handwrite;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.ui.skitch.SkitchConsts;
import com.youdao.note.utils.L;

/**
 * 可以在GL写字视图和普通写字视图之间切换的类
 * 
 */
public class WriteViewLayout extends FrameLayout implements IWrite {

    private IWrite mWriteView;
    private View mDoneView;

    private HandWriteMonitor mMonitor;
    private IHandWrite mCanvas;

    private Activity mContext;

    public WriteViewLayout(Context context) {
        this(context, null);
    }

    public WriteViewLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WriteViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The context must be an Activity, because switchHandwriteMode reads display metrics
        // through its window manager.
        mContext = (Activity) context;

        LayoutInflater.from(context).inflate(
                R.layout.write_view, this, true);

        // The initial view follows the application's handwrite mode; only that view is made
        // visible here.
        if (YNoteApplication.getInstance().getHandwriteMode() == SkitchConsts.HandWrite.MODE_GL) {
            mWriteView = (IWrite) findViewById(R.id.write_view_gl);
        } else {
            mWriteView = (IWrite) findViewById(R.id.write_view_normal);
        }
        ((View)mWriteView).setVisibility(View.VISIBLE);
        mDoneView = findViewById(R.id.write_done);
        // The done button ends the current write through the same path as the IWrite finishWrite
        // call.
        mDoneView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWrite();
            }
        });
    }

    public void setIsUpsideDown(boolean isUpsideDown) {
        // Only the GL-backed view supports orientation and lifecycle calls; for the canvas view
        // these methods do nothing.
        if (mWriteView instanceof GLSurfaceView) {
            GLHandWriteView view = (GLHandWriteView) mWriteView;
            view.setIsUpsideDown(isUpsideDown);
        }
    }

    public void onResume() {
        if (mWriteView instanceof GLSurfaceView) {
            GLSurfaceView view = (GLSurfaceView) mWriteView;
            // Forwarding pause and resume lets the GL view stop and restart its rendering with the
            // host.
            view.onResume();
        }
    }

    public void onPause() {
        if (mWriteView instanceof GLSurfaceView) {
            GLSurfaceView view = (GLSurfaceView) mWriteView;
            view.onPause();
        }
    }

    @Override
    public void init(float factor, int buffer_width, int buffer_height,
            float scale) {
        mWriteView.init(factor, buffer_width, buffer_height, scale);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        L.d(this, "on Touch for writeviewlayout called.");
        mWriteView.onTouchEvent(event);
        // Every event is consumed here and handed to the active view, whatever that view returns.
        return true;
    }

    /**
     * Swaps the visible view, then re-initialises it with the display density and pixel size at
     * scale 1. The stored mCanvas is passed back through setHandWriteCanvas, so the new view gets
     * a fresh monitor; setHandWriteCanvas must already have been called once.
     */
    public void switchHandwriteMode(int mode) {
        if (mode == SkitchConsts.HandWrite.MODE_GL) {
            findViewById(R.id.write_view_gl).setVisibility(View.VISIBLE);
            findViewById(R.id.write_view_normal).setVisibility(View.INVISIBLE);
            mWriteView= (IWrite) findViewById(R.id.write_view_gl);
        } else {
            findViewById(R.id.write_view_gl).setVisibility(View.INVISIBLE);
            findViewById(R.id.write_view_normal).setVisibility(View.VISIBLE);
            mWriteView= (IWrite) findViewById(R.id.write_view_normal);
        }
        
        DisplayMetrics dm = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.init(dm.density, dm.widthPixels, dm.heightPixels, 1.0f);
        
        this.setHandWriteCanvas(mCanvas);
    }

    @Override
    public void finishWrite() {
        // mMonitor is set only by setHandWriteCanvas, so that call must come first.
        if (mMonitor.writeStarted()) {
            mMonitor.finishWrite();
        }

    }

    @Override
    public void setHandWriteCanvas(IHandWrite handWriteCanvas) {
        mCanvas = handWriteCanvas;
        // Each call replaces the monitor, and any write state held by the old one is dropped.
        mMonitor = new HandWriteMonitor(handWriteCanvas, this);
        mWriteView.setHandWriteCanvas(handWriteCanvas);
        mWriteView.setTouchMonotor(mMonitor);
    }

    @Override
    public void getCharacter(IGetBitmap getBitmapCallback) {
        L.d(this, "getCharacter() called");
        mWriteView.getCharacter(getBitmapCallback);
    }

    @Override
    public void onFinishWrite() {
        L.d(this, "onFinishWrite() called");
        mWriteView.onFinishWrite();
        
        L.d(this, "Before GONE");
        // Goes through the overridden setVisibility; hiding the layout leaves the done button's
        // own visibility unchanged.
        setVisibility(View.GONE);
        L.d(this, "After GONE");   
        mCanvas.invalidateCanvas();
        mCanvas.startCursorDrawer();
    }

    @Override
    public void onStartWrite() {
        mCanvas.stopCursorDrawer();
        mWriteView.onStartWrite();
    }

    /**
     * Forwards only; mMonitor here stays the one built in setHandWriteCanvas.
     */
    @Override
    public void setTouchMonotor(HandWriteMonitor monitor) {
        mWriteView.setTouchMonotor(monitor);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Whenever the layout is shown, the done button is forced visible too.
        if (View.VISIBLE == visibility && mDoneView.getVisibility() != View.VISIBLE) {
            mDoneView.setVisibility(View.VISIBLE);
        }
    }
}
