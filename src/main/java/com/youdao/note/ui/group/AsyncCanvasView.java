/*
 * Shows one drawable rect at a time from a DrawableRectProvider and lets the user pan, pinch,
 * double-tap to zoom and swipe to the previous or next item. Touch events go to a
 * GestureRecognizer, and its callbacks drive a BoxManager holding two Box objects: cBox, which is
 * shown, and oBox, the neighbour being dragged in. LoadImageTask fetches the centre, previous or
 * next item and reports start and finish to a LoadListener. Animations come from a Scroller
 * stepped by a Handler every 5 ms. When a swipe completes, the provider position moves by one and
 * the two boxes swap roles.
 */
package com.youdao.note.ui.group;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.youdao.note.task.AsyncTaskWithExecuteResult;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.scale.Box;
import com.youdao.note.ui.scale.CanvasView.DrawableRectProvider;
import com.youdao.note.ui.scale.CanvasView.DrawableRectProvider.DrawableRect;
import com.youdao.note.ui.scale.GestureRecognizer;

/* 显示一个bitmap 异步处理的canvas 可处理手势 及动画滚动过程*/
public class AsyncCanvasView extends View implements GestureRecognizer.Listener {
	private DrawableRectProvider drawableRectProvider;
	private GestureRecognizer mGestureRecognizer;
	private BoxManager bm;
	private boolean mIsScrolling;
	private MotionEvent mLastDownEvent;
	private OnClickListener mOnClickListener;
	private LoadListener loadListener;

	public interface LoadListener {
		void onLoadStart();
		void onLoadFinished();
	}

	public AsyncCanvasView(Context context) {
		super(context);
		init();
	}

	public AsyncCanvasView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		init();
	}

	public AsyncCanvasView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * The view has no size yet here, so the bound starts as 0 by 0 and is replaced in
	 * onSizeChanged.
	 */
	private void init() {
		mGestureRecognizer = new GestureRecognizer(getContext(), this);
		Rect bound = new Rect(0, 0, getWidth(), getHeight());
		bm = new BoxManager(bound);
	}

	public void setDrawableRectProvider(DrawableRectProvider bp) {
		this.drawableRectProvider = bp;
		bm.setDrawableRectProvider(bp);
	}

	public DrawableRectProvider getDrawableRectProvider() {
		return drawableRectProvider;
	}

	public void setLoadListener(LoadListener loadListener) {
		this.loadListener = loadListener;
	}

	@Override
	protected void onSizeChanged (int w, int h, int oldw,
			int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new bound makes BoxManager reload the centre item, so both boxes are re-fitted to the
		// new size.
		bm.resetBound(new Rect(0, 0, getWidth(), getHeight()));
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		bm.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event goes to the recognizer first; returning true keeps the down, move and up
		// events coming to this view.
		mGestureRecognizer.onTouchEvent(event);
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				if (mLastDownEvent != null) {
					// MotionEvent.obtain returns a pooled copy, so the previous copy is recycled
					// before it is replaced.
					mLastDownEvent.recycle();
				}
				mLastDownEvent = MotionEvent.obtain(event);
				break;
			}
			case MotionEvent.ACTION_UP: {
				if (null != mOnClickListener) {
					if (isClick(event)) {
						mOnClickListener.onClick(this);
					}
				}
				break;
			}
		}
		return true;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// The listener is kept here rather than passed to View, so clicks are decided by isClick
		// instead of by the view's own click handling.
		mOnClickListener = l;
	}
	/**
	 * A click is an up within 500 ms of the last down that moved less than 10 px; for example, a 6
	 * px by 7 px move gives 36 + 49 = 85 < 100 and counts.
	 */
	private boolean isClick(MotionEvent event) {
		boolean result = false;
		if (event.getEventTime() - mLastDownEvent.getEventTime() <= 500) {
			float diffX = mLastDownEvent.getX() - event.getX();
			float diffY = mLastDownEvent.getY() - event.getY();
			if (diffX * diffX + diffY * diffY < 100) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean onSingleTapUp(float x, float y) {
		return true;
	}

	@Override
	public boolean onDoubleTap(float x, float y) {
		bm.onDoubleTap((int)x, (int)y);
		invalidate();
		return true;
	}
	@Override
	public boolean onFling(float velocityX, float velocityY) {
			return false;
	}

	@Override
	public boolean onScroll(float dx, float dy, float totalX, float totalY) {
		bm.translate(-(int) dx, -(int) dy);
		invalidate();
		mIsScrolling = true;
		return true;
	}

	private float scale = 1.f;
	@Override
	public boolean onScale(float focusX, float focusY, float scale) {
		// scale is treated as cumulative since onScaleBegin reset it to 1, while bm.scale takes a
		// step factor; dividing by the last value gives that step, e.g. 1.5 after 1.2 yields 1.25.
		float scale2 = scale / this.scale;
		this.scale = scale;
		bm.scale((int)focusX, (int)focusY, scale2);
		invalidate();
		return false;
	}

	@Override
	public boolean onScaleBegin(float focusX, float focusY) {
		scale = 1.f;
		return true;
	}

	@Override
	public void onScaleEnd() {
		scale = 1.f;
	}

	@Override
	public void onDown(float x, float y) {
		// do nothing
	}

	@Override
	public void onUp() {
		// Only after a drag does lifting the finger settle the view; finishTranslate then chooses
		// between changing pages and snapping back.
		if (mIsScrolling) {
				bm.finishTranslate();
				invalidate();
			mIsScrolling = false;
		}
	}

	/**
	 * Loads one item selected by op code: the centre, previous or next one.
	 */
	public class LoadImageTask extends
			AsyncTaskWithExecuteResult<Void, Long, DrawableRectProvider.DrawableRect>
			implements Consts.DATA_TYPE {
		public static final int OP_CODE_CENTER = 0;
		public static final int OP_CODE_LEFT = 1;
		public static final int OP_CODE_RIGHT = 2;

		private DrawableRectProvider mProvider;
		private int mOpCode;

		public LoadImageTask(DrawableRectProvider provider, int opCode) {
			mProvider = provider;
			mOpCode = opCode;
		}

		@Override
		protected DrawableRect innerRun(Void... params) throws Exception {
			DrawableRect bm = null;
			// A null provider or an unknown op code yields null.
			if (mProvider != null) {
				switch (mOpCode) {
				case OP_CODE_CENTER: {
					bm = mProvider.getDrawableRect();
					break;
				}
				case OP_CODE_LEFT: {
					bm = mProvider.getPrevDrawableRect();
					break;
				}
				case OP_CODE_RIGHT: {
					bm = mProvider.getNextDrawableRect();
					break;
				}
				}
			}
			return bm;
		}

		@Override
		protected void onFailed(Exception e) {
		}

		@Override
		protected void onSucceed(DrawableRect result) {
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (loadListener != null) {
				loadListener.onLoadStart();
			}
		}
		@Override
		protected void onPostExecute(DrawableRect result) {
			super.onPostExecute(result);
			if (loadListener != null) {
				loadListener.onLoadFinished();
			}
		}
		@Override
		protected DrawableRect syncExecute() {
			// Runs the load and onPostExecute directly on the calling thread, so overriding
			// onPostExecute blocks still update the box and the load listener still hears of the
			// finish.
			DrawableRect ret = doInBackground();
			onPostExecute(ret);
			return ret;
		}
	}

	/**
	 * State values for BoxManager.run: idle, the double-tap zoom animation, and the horizontal
	 * page-change or snap-back animation.
	 */
	private interface IState {
		public final int normal = 0;
		public final int scale = 1;
		public final int changing = 2;
	}

	public class BoxManager implements Box.IListener, Runnable {
		private int state = IState.normal;
		/**
		 * Created without a looper argument, so posted steps run on the thread that builds the
		 * view.
		 */
		private Handler handler = new Handler();
		private Rect bound;
		private Box cBox;
		private Box oBox;
		private int px = 0;
		private int py = 0;
		private float scale = 1.f;
		private DrawableRectProvider bp;
		private Scroller scroller;
		private boolean swapLeft = false;
		private boolean swapRight = false;

		public void setDrawableRectProvider(DrawableRectProvider bp) {
			this.bp = bp;
			// A null result leaves cBox with an empty rect and no bitmap.
			LoadImageTask task = new LoadImageTask(bp, LoadImageTask.OP_CODE_CENTER) {
				@Override
				protected void onPostExecute(DrawableRect bm) {
					super.onPostExecute(bm);
					if (bm != null) {
						cBox.set(bound, Box.getInnerRect(bound,
								bm), bm);
					} else {
						cBox.set(bound, new Rect(), null);
					}
					invalidate();
				}
			};
			task.execute();
		}

		public void resetBound(Rect rect) {
			bound = rect;
			LoadImageTask task = new LoadImageTask(bp,
					LoadImageTask.OP_CODE_CENTER) {
				@Override
				protected void onPostExecute(DrawableRect bm) {
					super.onPostExecute(bm);
					if (bm != null) {
						cBox.set(bound, Box.getInnerRect(
								bound, bm), bm);
						oBox.set(bound, Box.getInnerRect(
								bound, bm), bm);
						// init re-fits cBox to the bound, gives it this manager as listener, and
						// parks oBox with an empty rect.
						init(cBox, oBox);
					}
					invalidate();
				}
			};
			task.execute();
		}

		public BoxManager(Rect bound) {
			this.bound = bound;
			cBox = new Box(bound);
			oBox = new Box(bound);
			scroller = new Scroller(getContext(), new DecelerateInterpolator());
		}

		/**
		 * cb becomes the shown box, fitted inside the bound and reporting to this manager; ob is
		 * detached and given an empty rect but keeps its bitmap. Calling init(oBox, cBox)
		 * therefore swaps the two roles.
		 */
		public void init(Box cb, Box ob) {
			cBox = cb;
			oBox = ob;
			if (cBox != null) {
				DrawableRect bm = cBox.getBitmap();
				cBox.set(bound, Box.getInnerRect(bound,
						bm), bm);
				cBox.setListener(this);
			}
			if (oBox != null) {
				DrawableRect bm = oBox.getBitmap();
				oBox.setListener(null);
				oBox.set(bound, new Rect(), bm);
			}
		}

		public void draw(Canvas canvas) {
			// The sign of cBox's offset sets the paint order: when positive, oBox is painted over
			// cBox; otherwise cBox is painted last and sits on top.
			if (cBox.getOffset() > 0) {
				if (cBox != null) {
					cBox.draw(canvas);
				}
				if (oBox != null) {
					oBox.draw(canvas);
				}
			} else {
				if (oBox != null) {
					oBox.draw(canvas);
				}
				if (cBox != null) {
					cBox.draw(canvas);
				}
			}
		}

		public void onDoubleTap(int px, int py) {
			this.px = px;
			this.py = py;
			// The zoom animates a fixed-point value from 100 to 100 × sc; with sc = 2 it runs from
			// 100 to 200 over 200 ms, and run turns each step into a scale factor.
			float sc = cBox.getDoubleTapScale();
			scroller.startScroll(100, 0, (int) (sc * 100) - 100, 0,
					getDuration((int) (100 * sc) - 100));
			// Reset so that run's first step divides by 1.
			scale = 1.f;
			state = IState.scale;
			handler.post(this);
		}

		private int getDuration(int offset) {
			return 200;
		}

		public void translate(int dx, int dy) {
			if (cBox != null) {
				cBox.translate(dx, dy);
			}
		}

		public void scale(int focusX, int focusY, float scale) {
			if (cBox != null) {
				cBox.scale(focusX, focusY, scale);
			}
		}

		public void finishTranslate() {
			if (cBox != null) {
				// A zero offset means no drag is pending, so nothing animates.
				if (cBox.getOffset() == 0) {
					return;
				}
				if (cBox.willLeftIn()) {
					leftin();
				} else if (cBox.willRightIn()) {
					rightin();
				} else {
					if (scroller.isFinished()) {
						// Neither neighbour qualifies, so the offset scrolls back to 0 without a
						// swap.
						int dx = -cBox.getOffset();
						swapLeft = false;
						swapRight = false;
						scroller.startScroll(cBox.getOffset(), 0, dx, 0,
								getDuration(dx));
						state = IState.changing;
						handler.post(this);
					}
				}
			}
		}

		private void leftin() {
			// The scroller carries oBox's offset to +bound width; when it ends, run moves the
			// provider back one position and swaps the boxes.
			int dx = bound.width() - oBox.getOffset();
			// A request arriving while an animation is still running is ignored.
			if (scroller.isFinished()) {
				swapLeft = true;
				swapRight = false;
				scroller.startScroll(oBox.getOffset(), 0, dx, 0,
						getDuration(dx));
				state = IState.changing;
				handler.post(this);
			}
		}

		private void rightin() {
			// Mirror of leftin: the target is -bound width, and the provider then moves forward
			// one position.
			int dx = -bound.width() - oBox.getOffset();
			if (scroller.isFinished()) {
				swapLeft = false;
				swapRight = true;
				scroller.startScroll(oBox.getOffset(), 0, dx, 0,
						getDuration(dx));
				state = IState.changing;
				handler.post(this);
			}
		}

		public boolean onFling(float velocityX, float velocityY) {
			if (Math.abs(velocityX) > 1000) {
				if (cBox.getOffset() > 0) {
					leftin();
				} else if (cBox.getOffset() < 0) {
					rightin();
				}
			}
			return false;
		}

		@Override
		public void run() {
			switch (state) {
			case IState.normal: {

				break;
			}
			case IState.scale: {
				if (scroller.computeScrollOffset()) {
					// Each step applies only the change since the last step: at currX 150 after
					// scale 1.2, the step is 150 / 120 = 1.25 and scale becomes 1.5, so the
					// product of all steps equals currX / 100.
					float sc = (scroller.getCurrX() * 1.f) / (scale * 100);
					scale = (scroller.getCurrX() * 1.f) / 100;
					cBox.scale(px, py, sc);
					invalidate();

					handler.postDelayed(this, 5);
				} else {
					state = IState.normal;
					cBox.resetOrigRect();
				}
				break;
			}
			case IState.changing: {
				if (scroller.computeScrollOffset()) {
					// Each frame passes the scroller's x to cBox and reposts itself 5 ms later
					// until the scroller finishes.
					cBox.cHandleOffset(scroller.getCurrX());
					invalidate();
					handler.postDelayed(this, 5);
				} else {
					if (swapLeft) {
						// swapLeft moves the provider to the previous position and swapRight to
						// the next; init(oBox, cBox) then makes the incoming box current.
						bp.setPosition(bp.getPosition() - 1);
						init(oBox, cBox);
					} else if (swapRight) {
						bp.setPosition(bp.getPosition() + 1);
						init(oBox, cBox);
					}
					invalidate();
					state = IState.normal;
				}
				break;
			}
			default:
				break;
			}
		}

		@Override
		public boolean onTranslate(int tx, int ty) {
			// A horizontal drag of cBox is mirrored onto oBox, and oBox's answer is returned to
			// the Box that reported it.
			return oBox.handleOffset(tx);
		}

		@Override
		public void onLeftIn() {
			LoadImageTask task = new LoadImageTask(bp,
					LoadImageTask.OP_CODE_LEFT) {
				@Override
				protected void onPostExecute(DrawableRect bm) {
					super.onPostExecute(bm);
					// The previous item is placed in oBox with an empty rect, ready to be dragged
					// in beside cBox.
					oBox.set(bound, new Rect(), bm);
					invalidate();
				}
			};
			task.execute();
		}

		@Override
		public void onRightIn() {
			LoadImageTask task = new LoadImageTask(bp,
					LoadImageTask.OP_CODE_RIGHT) {
				@Override
				protected void onPostExecute(DrawableRect bm) {
					super.onPostExecute(bm);
					// The next item is placed in oBox with an empty rect, just as onLeftIn does
					// for the previous one.
					oBox.set(bound, new Rect(), bm);
					invalidate();
				}
			};
			task.execute();
		}

	}

}
