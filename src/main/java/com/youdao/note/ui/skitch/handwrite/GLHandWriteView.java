/*
 * Captures handwriting touches and draws them with OpenGL into an offscreen framebuffer texture,
 * which each frame then copies to the screen. The UI thread queues touch events, erase requests
 * and character requests as tasks on the renderer's concurrent task list, and onDrawFrame drains
 * them on the GL thread. When a get-character task reaches the head of the list, the rendered
 * frame is read back into a bitmap and handed, with the recorded events, through a blocking queue
 * to the background poll in getCharacter. Until the "has_checked" preference is set,
 * checkUpsideDown first draws a test stroke and reads it back to decide whether touch Y must be
 * mirrored. Touches are ignored until that check ends.
 */
package com.youdao.note.ui.skitch.handwrite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.youdao.corp.R;
import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.HandwriteCharacter;
import com.youdao.note.ui.skitch.SkitchConsts;
import com.youdao.note.ui.skitch.handwrite.character.HandWriteGLCharacter;
import com.youdao.note.ui.skitch.handwrite.task.HandWriteGLBaseTask;
import com.youdao.note.ui.skitch.handwrite.task.HandWriteGLDrawMotionEventTask;
import com.youdao.note.ui.skitch.handwrite.task.HandWriteGLEraseTask;
import com.youdao.note.ui.skitch.handwrite.task.HandWriteGLGetCharacterTask;
import com.youdao.note.ui.skitch.handwrite.task.HandWriteGLTaskType;
import com.youdao.note.ui.skitch.handwrite.util.PenUtil;
import com.youdao.note.utils.L;
import com.youdao.note.utils.ScreenUtils;
import com.youdao.note.utils.UIUtilities;

import java.nio.IntBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * Handwriting surface that draws strokes with OpenGL into an offscreen framebuffer
 * and reads the result back as a bitmap.
 */
public class GLHandWriteView extends GLSurfaceView implements IWrite, SkitchConsts.HandWrite{
	public static final boolean DEBUG_FLAG_FOR_TRACK = false;
	public static final boolean DEBUG_FLAG_FOR_TRACK_MAKE_PNG = false;
	/**
	 * Minimum total stroke length below which an UP draws a single dot instead of a curve; it is
	 * compared with mDisTotal, which sums density-independent distances.
	 */
	private static final double DIS_TOTAL_THRESHOLD_FOR_POINT = 0.1;
	/**
	 * Base pen width per unit of density; init multiplies it by density and, if positive, by the
	 * paint width ratio.
	 */
	private static final int STAND_WIDTH = 40;
	/**
	 * Time budget, in milliseconds, for draining queued draw and erase tasks in one onDrawFrame
	 * call.
	 */
	private static final long ON_DRAW_FRAME_THRESHOLD_MS = 10;
	private HandWriteRender mRenderer = null;
	private IHandWrite mHandWriteCanvas = null;
	private double mDensity;
	/**
	 * Current pen width, refreshed on every accepted touch; the renderer reads it when a stroke
	 * starts and when an UP draws a dot.
	 */
	private double mBaseSize = 10;
	/**
	 * Hands finished characters from the GL thread, which adds them in onDrawFrame, to the
	 * background poll in getCharacter.
	 */
	private BlockingQueue<HandWriteGLCharacter> characterList = new LinkedBlockingQueue<HandWriteGLCharacter>();
	private RangeTracker mRangeTracker = new RangeTracker();
	private HandWriteMonitor mMonitor;
	private double mStandWidth;
	/**
	 * When true, onTouchEvent mirrors Y before queuing the event; for example, with height 800 a
	 * touch at y 100 becomes y 700.
	 */
	private boolean mIsUpsideDown;
	/**
	 * Gates onTouchEvent; it is set only after checkUpsideDown has a result, from preferences or
	 * from a successful test readback.
	 */
	private boolean mHasCheckedOpenGl = false;
	/**
	 * Tells createFrameBufferAndTargetTexture that GL objects from an earlier call must be deleted
	 * before new ones are made.
	 */
	private boolean mIsFrameBufferAndTargetTextureAllocated = false;
	private GLHandWriteView mOtherGLHandWriteView = null;
	/**
	 * Counts getCharacter calls; once it passes 4, the handwrite-mode tips are turned off.
	 */
	private int charCount = 0;
	/**
	 * Measures intervals between frames; the GL thread writes it, and the UI thread resets and
	 * reads it.
	 */
	private PerformanceMonitor monitor = new PerformanceMonitor();

	/**
	 * Requests 8-bit RGBA with a 16-bit depth buffer. The view renders only on requestRender, and
	 * it sits above the window on a translucent surface, so transparent areas show what lies
	 * beneath.
	 */
	public GLHandWriteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		mRenderer = new HandWriteRender(this);
		setRenderer(mRenderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setZOrderOnTop(true);
	}

	/**
	 * Sets the standard width, for example density 2 and ratio 0.5 give 40*2*0.5 = 40. It clears
	 * every pending renderer task, including events and any queued erase, and then requests a
	 * frame.
	 */
	@Override
	public void init(float density, int width, int height, float paintWidthRatio){
		mDensity = density;
		mStandWidth = STAND_WIDTH * mDensity;
		if (paintWidthRatio > 0) {
			mStandWidth = mStandWidth * paintWidthRatio;
		}
		mRenderer.resetTaskList();
		this.requestRender();
	}

	@Override
	public void setHandWriteCanvas(IHandWrite canvas){
		mHandWriteCanvas = canvas;
	}

	/**
	 * Halves the standard width scaled by the canvas ratio: a standard width of 40 with ratio 1
	 * gives 20. The canvas must be set before the first accepted touch.
	 */
	private void refreshPaintWidth() {
		mBaseSize = mStandWidth * mHandWriteCanvas.getPaintWidthRatio() / 2;
	}

	@Override
	public void setTouchMonotor(HandWriteMonitor monitor) {
		mMonitor = monitor;
	}

	public HandWriteMonitor getTouchMonitor() {
		return mMonitor;
	}

	/**
	 * Range tracking and the monitor see the raw coordinates, before any upside-down mirroring.
	 * DOWN resets frame timing and queues the event without rendering. MOVE and UP also request a
	 * frame, and other actions are dropped. Every event is reported as handled, so the view keeps
	 * receiving the rest of the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (!mHasCheckedOpenGl) {
			L.d(this, "onTouchEvent ignore touch event before checking upsidedown");
			return true;
		}
		
		refreshPaintWidth();
		// A touch here makes the paired view's monitor check whether its writing should end.
		if (mOtherGLHandWriteView!=null) {
			mOtherGLHandWriteView.getTouchMonitor().checkAndFinishWrite();
		}
		
		int action = ScreenUtils.getActionMasked(event);
		mRangeTracker.trackEvent(event);
		mMonitor.touch(action, mRangeTracker);
		if(mIsUpsideDown){
			event.setLocation(event.getX(), getHeight()-event.getY());
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			monitor.reset();
			mRenderer.add(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			mRenderer.add(event);
			this.requestRender();
			break;
		default:
			break;
		}
		
		return true;
	}

	/**
	 * Queues a get-character task and requests a frame; the GL thread then fills characterList. A
	 * background task waits up to 3 seconds for the result. On the UI thread the result goes to
	 * the callback, or a failure is logged, and the character's resources are released after the
	 * callback. In both cases frame timing is reset and an erase is queued.
	 */
	@Override
	public void getCharacter(final IGetBitmap getBitmapCallback){
		L.d(this, "getCharacter() called");
		mRenderer.finishWrite();
		charCount++;
		this.requestRender();
		class GetCharacterTask extends AsyncTask<String, Integer, HandWriteGLCharacter> {
			@Override
			protected HandWriteGLCharacter doInBackground(String... params) {
				HandWriteGLCharacter handWriteGLCharacter = null;
				try {
					handWriteGLCharacter = characterList.poll(3, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					L.w(this, e.toString());
				}
				return handWriteGLCharacter;
			}
			@Override
			protected void onPostExecute(HandWriteGLCharacter handWriteGLCharacter) {

				if(handWriteGLCharacter!=null){
					Bitmap character = handWriteGLCharacter.getmCharacter();
					L.d(this, character.getHeight()+" * " +character.getWidth());
					HandwriteCharacter hc = new HandwriteCharacter();
					hc.setBitmap(character);
					hc.setStrokes(handWriteGLCharacter.getmStrokeList());
					getBitmapCallback.onBitmapObtained(hc);
					handWriteGLCharacter.releaseCharacter();
				}else{
					L.d(this, "failed to get bitmap.");
				}
				if (YNoteApplication.getInstance().isShowHandwriteModeTips()) {
					LogRecorder recorder = YNoteApplication.getInstance().getLogRecorder();
					// The tips are turned off from the fifth call onward, and the mode is recorded
					// as 1.
					if (charCount > 4 ) {
						YNoteApplication.getInstance().setShowHandwriteModeTips(false);
						recorder.setHandWriteMode(1);
					}
				}
				monitor.reset();
				mRenderer.erase();
				requestRender();
			}
		}
		new GetCharacterTask().execute();
		L.d(this, "getCharacter() out");
	}

	/**
	 * Average frame interval with the extreme values dropped; it is 0 until more than four
	 * intervals have been recorded.
	 */
	public long getCostTime(){
		if(monitor==null)
			monitor = new PerformanceMonitor();
		return monitor.getAvgCost();
	}
	
	/**
	 * Queues the same get-character task as getCharacter but never polls. The resulting character
	 * stays in characterList until a later poll takes it.
	 */
	@Override
	public void finishWrite() {
		mRenderer.finishWrite();
		this.requestRender();
	}
	
	public void setMOtherGLHandWriteView(GLHandWriteView view){
		mOtherGLHandWriteView = view;
	}

	@Override
	public void onFinishWrite() {
	}

	/**
	 * Starts range tracking afresh, covering the whole view.
	 */
	@Override
	public void onStartWrite() {
		mRangeTracker.reset();
		mRangeTracker.mRange.set(0, 0, getWidth(), getHeight());
	}

	public void setIsUpsideDown(boolean isUpsideDown) {
		mIsUpsideDown = isUpsideDown;
		L.d(this, "setIsUpsideDown isUpsideDown=" + isUpsideDown);
	}

	/**
	 * Runs the upside-down check after every surface size change, once the base class has handled
	 * the change.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		super.surfaceChanged(holder, format, w, h);
		checkUpsideDown();
	}

	/**
	 * Disables the monitor until a result is known. If the preference already holds a result, it
	 * is applied at once and the offscreen texture is erased. Otherwise, on the GL thread, the
	 * view erases and queues a synthetic stroke: DOWN at (0,0), then MOVE and UP at (100,0) with
	 * pressure and size 1. A separate thread then calls getCharacter. The flag and the monitor are
	 * set only if a bitmap comes back, so a failed test leaves touches ignored.
	 */
	private void checkUpsideDown() {
		mMonitor.setActive(false);
		final SharedPreferences mHandwritePreference = YNoteApplication.getInstance()
				.getSharedPreferences("handwrite",Context.MODE_PRIVATE);
		boolean hasCheckedOpenGl = mHandwritePreference.getBoolean("has_checked", false);
		if (!hasCheckedOpenGl) {
			queueEvent(new Runnable() {
				@Override
				public void run() {
					mRenderer.erase();
					MotionEvent event = MotionEvent.obtain(0, 0,
							MotionEvent.ACTION_DOWN, 0, 0, 0, 0, 0, 0, 0, 0, 0);
					mRenderer.add(event);

					event = MotionEvent.obtain(100, 100, MotionEvent.ACTION_MOVE,
							100, 0, 1, 1, 0, 0, 0, 0, 0);
					mRenderer.add(event);

					event = MotionEvent.obtain(100, 100, MotionEvent.ACTION_UP,
							100, 0, 1, 1, 0, 0, 0, 0, 0);
					mRenderer.add(event);
					requestRender();

					new Thread(new Runnable() {
						@Override
						public void run() {
							L.d(this, "Thread id=" + Thread.currentThread().getId());
							getCharacter(new IGetBitmap() {
								@Override
								public void onBitmapObtained(HandwriteCharacter hc) {
									L.d(this, "GLHandWriteView.checkUpsideDown GetBitmap call back");
									Bitmap bitmap = hc.getBitmap();
									if (bitmap != null) {
										// The test counts as upside down when any pixel in the
										// 100×100 block ending at the bitmap's bottom-right corner
										// is non-zero, that is, not fully transparent.
										int bottomCorner = getColor(bitmap.getWidth() - 100,
												bitmap.getHeight() - 100, bitmap);
										if (bottomCorner != 0) {
											mHandwritePreference.edit().putBoolean("is_upside_down", true).commit();
											setIsUpsideDown(true);
										}
										mHandwritePreference.edit().putBoolean("has_checked", true).commit();
										L.d(this, "GLHandWriteView.checkUpsideDown Test succeed. bottomCorner="+bottomCorner);
										mMonitor.setActive(true);
										mHasCheckedOpenGl = true;
									} else {
										L.d(this, "GLHandWriteView.checkUpsideDown Test failed.");
									}
								}

								// Sums the raw ARGB ints of up to 100×100 pixels starting at (x,
								// y), with the start clamped to 0 and the block cut off at the
								// bitmap edges.
								private int getColor(int x, final int y, Bitmap bitmap) {
									if (x < 0) {
										x = 0;
									}
									int startY = y;
									if (startY < 0) {
										startY = 0;
									}
									int ret = 0;
									for (int i = x; i < bitmap.getWidth() && i < x + 100; i++) {
										for (int j = startY; j < bitmap.getHeight() && j < startY + 100; j++) {
											ret += bitmap.getPixel(i, j);
										}
									}
									return ret;
								}
							});
						}
					}, "checkUpsideDownThread").start();
				}
			});
		} else {
			setIsUpsideDown(mHandwritePreference.getBoolean("is_upside_down", false));
			mMonitor.setActive(true);
			mHasCheckedOpenGl = true;
			mRenderer.erase();
		}
	}

	/**
	 * Runs on the GL thread. It owns the offscreen framebuffer, the target texture and the stroke
	 * state, and turns queued tasks into drawing.
	 */
	private class HandWriteRender implements GLSurfaceView.Renderer {
		/**
		 * Curve sampling spacing: a segment gets one step per 3 units of distance, plus one.
		 */
		private static final int INTERVAL = 3;

		/**
		 * Maps view pixels to GL coordinates with (0,0) at the top left and Y pointing down.
		 */
		private void setOrthOf(GL10 gl) {
			gl.glOrthof(0, mGLHandWriteView.getWidth(),
					mGLHandWriteView.getHeight(), 0, -1, 1);
		}

		/**
		 * DOWN, or any event with no stroke in progress, starts a stroke with a dot at base width.
		 * Later MOVEs add nodes to the spline, with a width from PenUtil, and draw the new part.
		 * Distances are divided by density: at density 2, a 30-pixel move is 15 units, giving
		 * 15/3+1 = 6 steps. On the first MOVE mTouchCount is 1, so the spline is initialised from
		 * the last point; after that, nodes are appended.
		 */
		private void drawPointsOnOffscreen(GL10 gl, MotionEvent event) {
			L.d(GLHandWriteView.this,
					"render.drawPointsOnOffscreen() called");
			if ((event.getActionMasked() == MotionEvent.ACTION_DOWN)
					|| (mDrawPoint == null)) {
				mLastWidth = mBaseSize;
				mLastDis = 0;
				mDisTotal = 0;
				mDrawPoint = new PointTracker();
				mDrawPoint.set(event.getX(), event.getY(), mBaseSize);
				mTouchCount = 0;
				drawPoint(gl, event.getX(), event.getY(), mBaseSize);
			} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				double x = mDrawPoint.x;
				double y = mDrawPoint.y;
				if (mDensity <= 0) {
					L.e(this, "mDensity="+mDensity+", you should call IWrite.init(density,width,height) first!");
				}
				double difX = (event.getX() - x) / mDensity;
				double difY = (event.getY() - y) / mDensity;
				double deltaDistance = Math.hypot(difX, difY);
				int steps = (int) (deltaDistance) / INTERVAL + 1;
				// Distance units per millisecond since the previous event; it only feeds the
				// running average in mLastSpeed.
				double speed = deltaDistance
						/ (event.getEventTime() - mLastEvent.getEventTime());

				double newW = PenUtil.movingWidth(mDrawPoint.x, mDrawPoint.y,
						event.getX(), event.getY(), mBaseSize, mLastWidth,
						mLastDis);

				if (mTouchCount < 2) {
					mLastSpeed = speed;
					mBezier.Init(x, y, mLastWidth, event.getX(), event.getY(),
							newW);
				} else {
					mBezier.AddNode(event.getX(), event.getY(), newW);
				}
				mLastSpeed = (mLastSpeed + speed) / 2;
				mLastWidth = newW;
				mLastDis = deltaDistance;
				mDisTotal += mLastDis;
				drawToPoint(gl, steps);
			}

			// Also runs after the DOWN branch when an UP arrives with no stroke in progress. A
			// short stroke becomes a dot at the last drawn point. A longer one adds a width-0 end
			// node so the line tapers. Here steps come from the pixel distance, not the scaled
			// one. Clearing mDrawPoint makes the next event start a new stroke.
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				double x = mDrawPoint.x;
				double y = mDrawPoint.y;

				if (mDisTotal < DIS_TOTAL_THRESHOLD_FOR_POINT) {
					drawPoint(gl, x, y, mBaseSize);
				} else {
					double endx = event.getX();
					double endy = event.getY();
					double difX = (endx - x) / mDensity;
					double difY = (endy - y) / mDensity;
					double deltaDistance = Math.hypot(difX, difY);
					int steps = (int) (deltaDistance * mDensity) / INTERVAL + 1;
					mBezier.AddNode(endx, endy, 0);
					drawToPoint(gl, steps);
					mBezier.End();
					drawToPoint(gl, steps);
				}
				mDrawPoint = null;
				mLastSpeed = 0;
			}

			mLastEvent = event;
			mTouchCount++;
			L.d(GLHandWriteView.this,
					"render.drawPointsOnOffscreen() out");
		}

		/**
		 * Samples the spline at t = 0, step, 2·step and so on below 1, then at exactly 1, drawing
		 * a line between consecutive samples. With 4 steps that is t = 0, 0.25, 0.5, 0.75, 1.
		 * getPoint writes into mDrawPoint, so afterwards it holds the curve's end, which the next
		 * MOVE uses as its start.
		 */
		private void drawToPoint(GL10 gl, int steps) {
			double step = 1.0 / steps;

			mBezier.getPoint(mDrawPoint, 0);
			double lastx = mDrawPoint.x;
			double lasty = mDrawPoint.y;
			double lastw = mDrawPoint.width;

			for (double i = step; i < 1; i += step) {
				mBezier.getPoint(mDrawPoint, i);
				drawLine(gl, lastx, lasty, lastw, mDrawPoint.x, mDrawPoint.y,
						mDrawPoint.width);
				lastx = mDrawPoint.x;
				lasty = mDrawPoint.y;
				lastw = mDrawPoint.width;
			}

			mBezier.getPoint(mDrawPoint, 1);
			drawLine(gl, lastx, lasty, lastw, mDrawPoint.x, mDrawPoint.y,
					mDrawPoint.width);
		}

		/**
		 * Stamps the line brush at 1-pixel intervals from start to end, moving width linearly from
		 * sw toward dw. A 3.5-pixel segment gets 4 stamps. A zero-length segment gets none,
		 * because the loop condition fails at once.
		 */
		private void drawLine(GL10 gl, double sx, double sy, double sw,
				double dx, double dy, double dw) {
			double dist = Math.hypot(dx - sx, dy - sy);
			float xstep = (float) ((dx - sx) / dist);
			float ystep = (float) ((dy - sy) / dist);
			float wstep = (float) ((dw - sw) / dist);

			float px = (float) sx;
			float py = (float) sy;
			float pw = (float) sw;

			for (int i = 0; i < dist; i++) {
				mBrush.draw(gl, px, py, pw, NBrush.TEXTURE_ID_LINE);
				px += xstep;
				py += ystep;
				pw += wstep;
			}
		}

		private void drawPoint(GL10 gl, double x, double y, double width) {
			L.d(this, "DrawPoint x=" + x + " y=" + y + " width="
					+ width);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			mBrush.draw(gl, (float) x, (float) y, (float) width, NBrush.TEXTURE_ID_POINT);
		}

		private static final int FRAME_BUFFER_ATTACHMENT = GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES;
		private static final int RENDER_BUFFER_ATTACHMENT = GL11ExtensionPack.GL_DEPTH_ATTACHMENT_OES;
		private static final int TEXTURE_FORMAT = GL10.GL_RGBA;
		private static final int FRAME_BUFFER = GL11ExtensionPack.GL_FRAMEBUFFER_OES;
		/**
		 * Concurrent because the UI thread adds tasks while the GL thread peeks and polls them.
		 */
		private ConcurrentLinkedQueue<HandWriteGLBaseTask> taskList = new ConcurrentLinkedQueue<HandWriteGLBaseTask>();
		/**
		 * Collects the events of the character being written; it is swapped for a new one after
		 * each readback.
		 */
		private HandWriteGLCharacter mHandWriteGLCharacter = new HandWriteGLCharacter();
		private MotionEvent mLastEvent = null;

		private QuadraticBezierSpline2 mBezier = new QuadraticBezierSpline2();
		private NBrush mBrush = null;
		private PointTracker mDrawPoint = null;
		private double mLastSpeed = 0;
		private double mLastDis = 0;
		private double mLastWidth;
		private int mTouchCount;
		private double mDisTotal = 0;
		int mFramebuffer;
		int mDepthbuffer;
		int mTargetTexture;
		private GLHandWriteView mGLHandWriteView = null;
		/**
		 * Power-of-two size of the offscreen texture, which can exceed the view size that drawing
		 * covers.
		 */
		private int mFramebufferWidth;
		private int mFramebufferHeight;

		public void erase() {
			taskList.add(HandWriteGLEraseTask.getInstance());
		}

		public void finishWrite() {
			taskList.add(HandWriteGLGetCharacterTask.getInstance());
		}

		/**
		 * Queues an independent copy of the event, so the queued task does not depend on the
		 * dispatched event object.
		 */
		public void add(MotionEvent event) {
			L.d(this,
					"add(event)");
			MotionEvent ev = MotionEvent.obtain(event);
			taskList.add(new HandWriteGLDrawMotionEventTask(ev));
		}

		public HandWriteRender(GLHandWriteView view) {
			mBrush = new NBrush();
			mGLHandWriteView = view;
			// Queues an initial erase so the first frame starts from a cleared offscreen buffer.
			erase();
		}

		public void resetTaskList() {
			L.i(this,  "clear task list");
			taskList.clear();
		}

		/**
		 * Clears the screen, then binds the offscreen framebuffer and applies tasks while the time
		 * budget lasts. A run of consecutive draw tasks is drained in one go, without checking the
		 * time. Any other task type, such as get-character, stops the loop so it can be handled
		 * after compositing. Tasks left over stay queued until the next rendered frame, which in
		 * RENDERMODE_WHEN_DIRTY needs another requestRender.
		 */
		@Override
		public void onDrawFrame(GL10 gl) {
				L.d(GLHandWriteView.this,
						"render.onDrawFrame() called");

				if (monitor == null) {
					monitor = new PerformanceMonitor();
				}
				monitor.recordTime(System.currentTimeMillis());

				gl.glClearColor(0, 0, 0, 0);
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

				GL11ExtensionPack gl11ep = (GL11ExtensionPack) gl;
				gl11ep.glBindFramebufferOES(FRAME_BUFFER, mFramebuffer);
				gl.glMatrixMode(GL10.GL_PROJECTION);
				gl.glLoadIdentity();
				setOrthOf(gl);
				gl.glMatrixMode(GL10.GL_MODELVIEW);

				// process queued tasks for at most ON_DRAW_FRAME_THRESHOLD_MS per frame
				long timeStamp = System.currentTimeMillis();
				while ((System.currentTimeMillis() - timeStamp) <= ON_DRAW_FRAME_THRESHOLD_MS) {
					HandWriteGLBaseTask task = taskList.peek();
					if (task == null) {
						break;
					}
					boolean isOtherTask = false;
					switch (task.getType()) {
					case DRAW_MOTION_EVENT_TASK:
					case ERASE_TASK:
						task = taskList.poll();
						if (task != null) {
							if(task.getType()==HandWriteGLTaskType.ERASE_TASK){
								gl.glClearColor(0, 0, 0, 0);
								gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
								// Clears the offscreen buffer and then stamps a width-1 point at
								// the origin.
								mBrush.draw(gl, 0, 0, 1, NBrush.TEXTURE_ID_POINT);
							}else {
							while (task != null) {
								MotionEvent event = ((HandWriteGLDrawMotionEventTask) task).getEvent();
								if (event != null) {
									mHandWriteGLCharacter.addEvent(event);
									drawPointsOnOffscreen(gl, event);
								}
								task = taskList.peek();
								if (task != null
										&& task.getType() == HandWriteGLTaskType.DRAW_MOTION_EVENT_TASK) {
									task = taskList.poll();
								} else {
									task = null;
								}
							}
							}
						}
						break;
					default:
						isOtherTask = true;
						break;
					}

					if (isOtherTask) {
						break;
					}
				}
				// Switches back to the window framebuffer and draws the offscreen texture to the
				// screen, passing both the view and the texture sizes.
				gl11ep.glBindFramebufferOES(FRAME_BUFFER, 0);
				gl.glMatrixMode(GL10.GL_PROJECTION);
				gl.glLoadIdentity();
				setOrthOf(gl);
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glLoadIdentity();

				mBrush.drawOnScreen(gl, mTargetTexture, mGLHandWriteView.getWidth(),
						mGLHandWriteView.getHeight(), mFramebufferWidth, mFramebufferHeight);
				HandWriteGLBaseTask task = taskList.peek();
				// The readback uses the window framebuffer just drawn. On success the bitmap
				// becomes the character and goes to characterList. On OutOfMemoryError a toast is
				// shown and the character's events are discarded. Either way a fresh character
				// starts, an erase is queued and the monitor is told the request is done.
				if (task != null && task.getType() == HandWriteGLTaskType.GET_CHARACTER_TASK) {
					task = taskList.poll();
					try {
						Bitmap bitmap = savePixels(0, 0, mGLHandWriteView.getWidth(), mGLHandWriteView.getHeight(), gl);
						mHandWriteGLCharacter.setCharacterFromBitmap(bitmap);
						if (!bitmap.isRecycled()) {
							bitmap.recycle();
						}
						characterList.add(mHandWriteGLCharacter);
						mHandWriteGLCharacter = new HandWriteGLCharacter();
					} catch (OutOfMemoryError e) {
						UIUtilities.showToast(getContext(), R.string.out_of_memory_tip);
					}
					mHandWriteGLCharacter = new HandWriteGLCharacter();
					taskList.add(HandWriteGLEraseTask.getInstance());
					mMonitor.finishGetCharacter();
				}
				L.d(GLHandWriteView.this,
						"render.onDrawFrame() out");
		}

		/**
		 * The int arrays are sized by the view while the copy uses w and h, so w*h must not exceed
		 * the view's area. With h = 4, row 0 of the read data becomes bitmap row 3.
		 */
		protected Bitmap savePixels(int x, int y, int w, int h, GL10 gl) {
			// read the OpenGL info into memory
			L.d(this,
					"In save pixcls block.");
			int b[] = new int[mGLHandWriteView.getWidth() * mGLHandWriteView.getHeight()];
			int bt[] = new int[mGLHandWriteView.getWidth() * mGLHandWriteView.getHeight()];
			IntBuffer ib = IntBuffer.wrap(b);
			ib.position(0);
			gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

			// OpenGL rows start at the bottom, Android Bitmap rows at the top,
			// so flip the rows vertically
			for (int i = 0; i < h; i++) {
				for (int j = 0; j < w; j++) {
					int pix = b[i * w + j];
					bt[(h - i - 1) * w + j] = pix;
				}
			}
			// convert into bitmap
			Bitmap sb = Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
		return sb;
		}


		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			L.d(this, "on surface changed " + width + " * " + height);
			createFrameBufferAndTargetTexture(gl, width, height);
		}

		/**
		 * Smallest power of two not below x, with a minimum of 2: resize(600) is 1024,
		 * resize(1024) is 1024, resize(1) is 2.
		 */
		private int resize(int x) {
			int i = 1;
			while ((1 << i) < x) {
				i ++;
			}
			return 1 << i;
		}

        /**
         * Builds a framebuffer with a 16-bit depth renderbuffer and the given texture as its color
         * target. It throws if the framebuffer is incomplete and unbinds before returning. The
         * depth buffer id is kept in mDepthbuffer so releaseFrameBuffer can delete it.
         */
        private int createFrameBuffer(GL10 gl, int width, int height, int targetTextureId) {
			L.d(this,
					"width is " + width + " height is " + height);
			GL11ExtensionPack gl11ep = (GL11ExtensionPack) gl;
			int[] framebuffers = new int[1];
			gl11ep.glGenFramebuffersOES(1, framebuffers, 0);
			int framebuffer = framebuffers[0];

			gl11ep.glBindFramebufferOES(FRAME_BUFFER, framebuffer);

			int[] renderbuffers = new int[1];
			gl11ep.glGenRenderbuffersOES(1, renderbuffers, 0);
			int depthbuffer = renderbuffers[0];
			mDepthbuffer = depthbuffer;

			gl11ep.glBindRenderbufferOES(GL11ExtensionPack.GL_RENDERBUFFER_OES,
					depthbuffer);
			gl11ep.glRenderbufferStorageOES(
					GL11ExtensionPack.GL_RENDERBUFFER_OES,
					GL11ExtensionPack.GL_DEPTH_COMPONENT16, width, height);
			gl11ep.glFramebufferRenderbufferOES(FRAME_BUFFER,
					RENDER_BUFFER_ATTACHMENT,
					GL11ExtensionPack.GL_RENDERBUFFER_OES, depthbuffer);

			gl11ep.glFramebufferTexture2DOES(FRAME_BUFFER,
					FRAME_BUFFER_ATTACHMENT, GL10.GL_TEXTURE_2D, targetTextureId, 0);
			int status = gl11ep.glCheckFramebufferStatusOES(FRAME_BUFFER);
			if (status != GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES) {
				throw new RuntimeException("Framebuffer is not complete: "
						+ Integer.toHexString(status));
			}
			gl11ep.glBindFramebufferOES(FRAME_BUFFER, 0);
			return framebuffer;
		}

		private void releaseFrameBuffer(GL10 gl, int framebuffer) {
			GL11ExtensionPack gl11ep = (GL11ExtensionPack) gl;
			int[] framebuffers = new int[1];
			framebuffers[0] = framebuffer;
			gl11ep.glDeleteFramebuffersOES(framebuffers.length, framebuffers, 0);
			int[] renderbuffers = new int[1];
			renderbuffers[0] = mDepthbuffer;
			gl11ep.glDeleteRenderbuffersOES(renderbuffers.length, renderbuffers, 0);
		}

        /**
         * Allocates an RGBA texture with no initial data, linear filtering and edge clamping,
         * leaving it bound.
         */
        private int createTargetTexture(GL10 gl, int width, int height) {
			L.d(this,
					"in crete texture width " + width + " height " + height);
			int[] textures = new int[1];
			gl.glGenTextures(1, textures, 0);
			int texture = textures[0];

			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, TEXTURE_FORMAT, width, height, 0,
					TEXTURE_FORMAT, GL10.GL_UNSIGNED_BYTE, null);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
					GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_CLAMP_TO_EDGE);
			return texture;
		}

		private void releaseTargetTexture(GL10 gl, int texture) {
			int[] textures = new int[1];
			textures[0] = texture;
			gl.glDeleteTextures(textures.length, textures, 0);
		}

		/**
		 * Called from both onSurfaceCreated and onSurfaceChanged, so earlier objects are deleted
		 * first. The viewport and projection use the real view size, so (0,0) is the top-left
		 * pixel. The blend function GL_ONE with GL_ONE_MINUS_SRC_ALPHA draws the brush over
		 * existing ink. A final erase clears the new texture.
		 */
		private void createFrameBufferAndTargetTexture(GL10 gl, int width, int height) {
			if (mIsFrameBufferAndTargetTextureAllocated) {
				releaseFrameBufferAndTargetTexture(gl);
			}
			mIsFrameBufferAndTargetTextureAllocated = true;
			mFramebufferWidth = resize(width);
			mFramebufferHeight = resize(height);
			mTargetTexture = createTargetTexture(gl, mFramebufferWidth, mFramebufferHeight);
			mFramebuffer = createFrameBuffer(gl, mFramebufferWidth, mFramebufferHeight, mTargetTexture);
			gl.glViewport(0, 0, width, height);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glOrthof(0, width, height, 0, -1, 1);
			// By the above two processes, (0,0) is the top left corner.

			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glDisable(GL10.GL_DITHER);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnable(GL10.GL_BLEND);
			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			erase();
		}

		private void releaseFrameBufferAndTargetTexture(GL10 gl) {
			releaseFrameBuffer(gl, mFramebuffer);
			releaseTargetTexture(gl, mTargetTexture);
			mIsFrameBufferAndTargetTextureAllocated = false;
		}

		/**
		 * Without the framebuffer-object extension, only an error is logged; brush textures and
		 * the framebuffer are not created.
		 */
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
			L.d(this,  extensions);
			if (!extensions.contains("GL_OES_framebuffer_object")) {
				L.e(this, "Framebuffer is not supported!", null);
			} else {
				mBrush.loadGLTexture(gl, getContext());
				createFrameBufferAndTargetTexture(gl, mGLHandWriteView.getWidth(), mGLHandWriteView.getHeight());
			}
		}
	}

	/**
	 * Tracks the intervals between recorded times. The first call after a reset only sets the
	 * baseline and clears the totals.
	 */
	private class PerformanceMonitor {
		private long lastTime = -1;
		private long cost;
		private long n;
		private long max = Long.MIN_VALUE;
		private long min = Long.MAX_VALUE;

		public synchronized void recordTime(long now) {
			if (lastTime == -1) {
				lastTime = now;
				cost = 0;
				n = 0;
				max = Long.MIN_VALUE;
				min = Long.MAX_VALUE;
			} else {
				long time = now - lastTime;
				if (time > max) {
					max = time;
				}
				if (time < min) {
					min = time;
				}
				cost += time;
				n++;
				lastTime = now;
			}
		}

		/**
		 * Trimmed mean: for intervals 10, 12, 11, 30 and 9, n is 5, so (72 - 30 - 9) / 3 = 11.
		 * With four or fewer intervals it returns 0.
		 */
		public synchronized long getAvgCost() {
			if (n <= 4) {
				return 0;
			}
			return (cost - max - min) / (n - 2);
		}

		/**
		 * Only clears the baseline; the next recordTime call clears the totals.
		 */
		public synchronized void reset() {
			lastTime = -1;
		}
	}
}
