/*
 * Canvas-based handwriting pad: each touch updates a range tracker and is reported to the monitor
 * before the base view records the stroke as a trace. getCharacter renders every trace into a
 * bitmap exactly WORD_HEIGHT tall, crops it to the strokes' horizontal extent plus a 5-pixel
 * margin, and passes it to the callback. The screen is then cleared whether or not anything was
 * drawn. setHandWriteCanvas and setTouchMonotor must be called before writing, because creating a
 * pen and finishing a write both read them.
 */
package com.youdao.note.ui.skitch.handwrite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.resource.HandwriteCharacter;
import com.youdao.note.ui.skitch.AbstractCanvasView;
import com.youdao.note.ui.skitch.SkitchConsts;
import com.youdao.note.ui.skitch.trace.BaseTraceManager;
import com.youdao.note.ui.skitch.trace.ITrace;
import com.youdao.note.ui.skitch.trace.ITraceManager;
import com.youdao.note.ui.skitch.trace.PenTrace;
import com.youdao.note.utils.ScreenUtils;

/**
 * 
 * 用来显示normal和固定线条的写字
 * 
 */

public class WriteView extends AbstractCanvasView implements IWrite, SkitchConsts.HandWrite {

	public WriteView(Context context) {
		super(context);
		init(context);
	}

	public WriteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public WriteView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private ITraceManager traceManager;
	private HandWriteMonitor mMonitor;

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int action = ScreenUtils.getActionMasked(event);
		// The tracker is updated before the monitor runs, so the monitor sees the current event's
		// range.
		mTracker.trackEvent(event);
		if (null != mMonitor) {
			mMonitor.touch(action, mTracker);
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 初始化笔迹管理器
	 * 
	 */
	public void init(Context context) {
		traceManager = new BaseTraceManager();

		// The context must be a YNoteActivity; any other context makes this cast throw.
		activity = (YNoteActivity) context;
	}

	private IHandWrite mHandWriteCanvas;

	@Override
	public void setHandWriteCanvas(IHandWrite handWriteCanvas) {
		this.mHandWriteCanvas = handWriteCanvas;
	}

	private final Canvas mCanvas = new Canvas();

	@Override
	public void getCharacter(IGetBitmap getBitmapCallback) {

		if (!traceManager.isEmpty()) {
			// Scales view coordinates down to WORD_HEIGHT. Example: a view twice WORD_HEIGHT tall
			// gives factor 0.5, and the bitmap width becomes half the view width, so the aspect
			// ratio is kept.
			float factor = (float) (1.0 * WORD_HEIGHT / getHeight());

			Bitmap bitmap = Bitmap.createBitmap(
					WORD_HEIGHT * getWidth() / getHeight(), WORD_HEIGHT,
					Bitmap.Config.ARGB_8888);
			mCanvas.setBitmap(bitmap);
			traceManager.drawTraces(mCanvas, factor);

			int left = (int) (traceManager.getLeftMost() * factor) - 5;
			int right = (int) (traceManager.getRightMost() * factor) + 5;

			// The margins can push past the bitmap edges, so both bounds are clamped before
			// cropping.
			if (left < 0) {
				left = 0;
			}
			if (right > bitmap.getWidth()) {
				right = bitmap.getWidth();
			}

			Bitmap clipedBitmap = Bitmap.createBitmap(bitmap, 
					left,
					0, 
					right - left, 
					bitmap.getHeight());
			HandwriteCharacter hc = new HandwriteCharacter();
			hc.setBitmap(clipedBitmap);
			getBitmapCallback.onBitmapObtained(hc);
		}

		// Clears even when nothing was written, so each call starts the next character on an empty
		// pad.
		super.clearScreen();
	}

	@Override
	protected ITraceManager getTraceManager() {
		return traceManager;
	}

	@Override
	protected ITrace createTraceTool() {
		PenTrace tt = new PenTrace();
		// Every new stroke takes the pen width the canvas reports at that moment; mHandWriteCanvas
		// must already be set.
		tt.setWidth(mHandWriteCanvas.getPaintWidth());
		tt.setColor(Color.BLACK);
		return tt;
	}

	@Override
	public void finishWrite() {
		if (mMonitor.writeStarted()) {
			mMonitor.finishWrite();
		}

	}

	@Override
	public void onFinishWrite() {

	}

	@Override
	public void onStartWrite() {
		mTracker.reset();
		// Each write starts with the tracked range reset to the whole view.
		mTracker.mRange.set(0, 0, getWidth(), getHeight());
	}

	private IWrite.RangeTracker mTracker = new IWrite.RangeTracker();
	private YNoteActivity activity;

	@Override
	public void setTouchMonotor(HandWriteMonitor monitor) {
		mMonitor = monitor;
	}

	/**
	 * Nothing to set up for the canvas view; only the GL view uses these values.
	 */
	@Override
	public void init(float factor, int buffer_width, int buffer_height,
			float scale) {

	}

}
