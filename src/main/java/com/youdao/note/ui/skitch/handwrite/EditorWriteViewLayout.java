/*
 * Wraps one handwriting area that holds a GL view and a plain view, shows whichever matches the
 * handwrite mode, and forwards the IWrite calls to it. setHandWriteCanvas builds a fresh
 * HandWriteMonitor for the canvas and gives both to the active view; it must run before
 * finishWrite or isWriteStarted, which use that monitor. Starting to write stops the canvas cursor
 * drawer, and finishing redraws the canvas and restarts it. init records the size that setLayout
 * applies later.
 */
package com.youdao.note.ui.skitch.handwrite;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.ui.skitch.SkitchConsts;
import com.youdao.note.utils.L;

public class EditorWriteViewLayout extends FrameLayout implements IWrite {

    private IWrite mWriteView;

    private HandWriteMonitor mMonitor;

    private int mWidth;

    private int mHeight;

    private Activity mContext;

    private IHandWrite mCanvas;

    public EditorWriteViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The context must be an Activity, or this cast throws ClassCastException.
        mContext = (Activity) context;
        LayoutInflater.from(context).inflate(R.layout.editor_write_view, this, true);

        // The mode is read only here; switchHandwriteMode changes the active view later.
        if (YNoteApplication.getInstance().getHandwriteMode() == SkitchConsts.HandWrite.MODE_GL) {
            mWriteView = (IWrite) findViewById(R.id.write_view_gl);

        } else {
            mWriteView = (IWrite) findViewById(R.id.write_view_normal);
        }

        ((View) mWriteView).setVisibility(View.VISIBLE);
    }

    public GLHandWriteView checkAndReturnGLHandWriteView() {
        if (mWriteView instanceof GLHandWriteView) {
            return (GLHandWriteView) mWriteView;
        }
        return null;
    }

    public EditorWriteViewLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public EditorWriteViewLayout(Context context) {
        this(context, null);
    }

    public void setIsUpsideDown(boolean isUpsideDown) {
        // Only the GL view supports upside-down drawing, and the plain view ignores the setting.
        if (mWriteView instanceof GLSurfaceView) {
            GLHandWriteView view = (GLHandWriteView) mWriteView;
            view.setIsUpsideDown(isUpsideDown);
        }
    }

    public void onResume() {
        if (mWriteView instanceof GLSurfaceView) {
            GLSurfaceView view = (GLSurfaceView) mWriteView;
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
    public void init(float density, int width, int height, float factor) {
        mWidth = width;
        mHeight = height;
        mWriteView.init(density, width, height, factor);
    }

    /**
     * Uses the size from the last init, so init must come first; the params type assumes a
     * LinearLayout parent.
     */
    public void setLayout() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mWidth, mHeight);
        setLayoutParams(params);
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        L.d(this, "on Touch for writeviewlayout called.");
        // The inner view's result is ignored, and returning true keeps the whole gesture in this
        // layout.
        mWriteView.onTouchEvent(event);
        return true;
    }

    public void switchHandwriteMode(int newMode) {
        if (newMode == SkitchConsts.HandWrite.MODE_GL) {
            findViewById(R.id.write_view_gl).setVisibility(View.VISIBLE);
            findViewById(R.id.write_view_normal).setVisibility(View.INVISIBLE);
            mWriteView = (IWrite) findViewById(R.id.write_view_gl);
        } else {
            findViewById(R.id.write_view_gl).setVisibility(View.INVISIBLE);
            findViewById(R.id.write_view_normal).setVisibility(View.VISIBLE);
            mWriteView = (IWrite) findViewById(R.id.write_view_normal);
        }
        // Rebinding gives the newly active view the canvas and a new monitor, which replaces the
        // old monitor and its write state.
        setHandWriteCanvas(mCanvas);
    }

    @Override
    public void finishWrite() {
        // Only finishes when the monitor reports writing in progress.
        if (mMonitor.writeStarted()) {
            mMonitor.finishWrite();
        }
    }

    public boolean isWriteStarted() {
        return mMonitor.writeStarted();
    }

    @Override
    public void setHandWriteCanvas(IHandWrite canvas) {
        mCanvas = canvas;
        mMonitor = new HandWriteMonitor(canvas, this);
        mWriteView.setHandWriteCanvas(canvas);
        mWriteView.setTouchMonotor(mMonitor);
    }

    @Override
    public void getCharacter(IGetBitmap callback) {
        L.d(this, "getCharacter() called");
        mWriteView.getCharacter(callback);
    }

    @Override
    public void onFinishWrite() {
        L.d(this, "onFinishWrite() called");
        mWriteView.onFinishWrite();
        L.d(this, "Before GONE");
        L.d(this, "After GONE");
        // The canvas is redrawn after the view finishes, and the cursor drawer restarts only after
        // that.
        mCanvas.invalidateCanvas();
        // 开始画光标
        mCanvas.startCursorDrawer();
    }

    @Override
    public void onStartWrite() {
        // 停止画光标
        mCanvas.stopCursorDrawer();

        mWriteView.onStartWrite();
    }

    @Override
    public void setTouchMonotor(HandWriteMonitor monitor) {
        // Forwards only to the active view; mMonitor itself is not replaced.
        mWriteView.setTouchMonotor(monitor);
    }

    @Override
    public void setVisibility(int vis) {
        // mWriteView is null until the constructor assigns it.
        if (mWriteView != null) {
            ((View) mWriteView).setVisibility(vis);
        }
        super.setVisibility(vis);
    }
}
