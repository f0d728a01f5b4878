/*
 * Shows one image from a DrawableRectProvider with dragging, pinch zoom and double-tap zoom, and
 * moves to the previous or next image when a drag carries on past the image's side. Touch events
 * go to a GestureRecognizer whose callbacks drive BoxManager, which owns the current box and a
 * second box for the neighbouring image. The current box reports edge offsets through
 * Box.IListener, and BoxManager passes them on to the second box so both move together. Swipes,
 * snap-backs and double-tap zooms run as Scroller animations stepped by a Handler every 5 ms; a
 * finished swipe moves the provider's position and swaps the boxes.
 */
package com.youdao.note.ui.scale;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

public class CanvasView extends View implements GestureRecognizer.Listener {
	
	private GestureRecognizer mGestureRecognizer;

	private interface IState {
		int normal = 0;
		int scale = 1;
		int changing = 2;
	}

	public interface DrawableRectProvider {
		interface DrawableRect {
			int getHeight();

			int getWidth();

			void draw(Canvas canvas, Rect dst, Paint paint);
		}

		DrawableRect getDrawableRect();

		void setPosition(int pos);

		int getPosition();

		DrawableRect getNextDrawableRect();

		DrawableRect getPrevDrawableRect();
	}

	public class BoxManager implements Box.IListener, Runnable {
		private DrawableRectProvider bp;
		private Rect bound;

		/**
		 * normal when idle, changing during a swipe or snap-back, scale during a double-tap zoom;
		 * run picks its step from it.
		 */
		private int state = IState.normal;
		private Box cBox;
		private Box oBox;

		private int px = 0;
		private int py = 0;

		private Scroller scroller;
		private float scale = 1.0f;
		/**
		 * Tells run whether the finished animation moves to the previous (swapLeft) or next
		 * (swapRight) image.
		 */
		private boolean swapLeft = false;
		private boolean swapRight = false;
		private Handler handler = new Handler();
		
		public void setDrawableRectProvider(DrawableRectProvider bp) {
			this.bp = bp;
			if(bp != null) {
				DrawableRectProvider.DrawableRect bm = bp.getDrawableRect();
				this.cBox.set(bound, Box.getInnerRect(bound, bm), bm);
			} else {
				this.cBox.set(bound, new Rect(), null);
			}

			invalidate();
		}

		public void resetBound(Rect rect) {
			this.bound = rect;
			if(this.bp != null) {
				DrawableRectProvider.DrawableRect bm = this.bp.getDrawableRect();
				this.cBox.set(this.bound, Box.getInnerRect(bound, bm), bm);
				this.oBox.set(bound, Box.getInnerRect(bound, bm), bm);
				init(this.cBox, this.oBox);
			}

			invalidate();
		}

		public BoxManager(Rect bound) {
			this.bound = bound;
			cBox = new Box(bound);
			oBox = new Box(bound);
			scroller = new Scroller(getContext(), new DecelerateInterpolator());
		}
		
		/**
		 * cb becomes the current box, refitted and listened to; ob becomes the hidden neighbour
		 * with an empty rect. run passes the boxes swapped after a page change.
		 */
		public void init(Box cb, Box ob) {
			cBox = cb;
			oBox = ob;
			
			if(cBox != null) {
				DrawableRectProvider.DrawableRect bm = cBox.getBitmap();
				cBox.set(this.bound, Box.getInnerRect(this.bound, bm), bm);
				cBox.setListener(this);
			}
			
			if(oBox != null) {
				DrawableRectProvider.DrawableRect bm = oBox.getBitmap();
				oBox.setListener(null);
				oBox.set(bound, new Rect(), bm);
			}
		}

		public void draw(Canvas canvas) {

			// While the previous image slides in from the left it is drawn over the shrinking
			// current one; otherwise the current image is drawn over the next one growing behind
			// it.
			if(cBox.getOffset() > 0) {
				if(cBox != null) {
					cBox.draw(canvas);
				}
				if(oBox != null) {
					oBox.draw(canvas);
				}
			} else {
				if(oBox != null) {
					oBox.draw(canvas);
				}

				if(cBox != null) {
					cBox.draw(canvas);
				}
			}
		}

		/**
		 * The target scale runs through the scroller in hundredths: a scale of 2 animates 100 to
		 * 200 over 200 ms.
		 */
		public void onDoubleTap(int x, int y) {
			this.px = x;
			this.py = y;
			float scale = cBox.getDoubleTapScale();
			scroller.startScroll(100, 0, (int)(100 * scale) - 100, 0, getDuration((int)(100 * scale) - 100));
			this.scale = 1.0f;
			this.state = IState.scale;
			handler.post(this);
		}

		private int getDuration(int offset) {
			return 200;
		}

		public void translate(int dx, int dy) {
			
			if(cBox != null) {
				cBox.translate(dx, dy);
			}
		}

		public void scale(int x, int y, float scale) {
			
			if(cBox != null) {
				cBox.scale(x, y, scale);
			}
		}

		/**
		 * After a drag ends with an edge offset, finishes the page change past one eighth of the
		 * width or animates the offset back to zero. No new animation starts while one is running.
		 */
		public void finishTranslate() {
			
			if(cBox != null && cBox.getOffset() != 0) {
				if(cBox.willLeftIn()) {
					leftin();
				} else if(cBox.willRightIn()) {
					rightin();
				} else if(scroller.isFinished()){
					int offset = -cBox.getOffset();
					swapLeft = false;
					swapRight = false;
					scroller.startScroll(cBox.getOffset(), 0, offset, 0, getDuration(offset));
					state = IState.changing;
					handler.post(this);
				}
			}
		}
		
		private void leftin() {
			// The other box's offset mirrors the current one; animating it up to the bound width
			// lands the previous image at its fitted place.
			int offset = bound.width() - oBox.getOffset();
			if(scroller.isFinished()) {
				swapLeft = true;
				swapRight = false;
				scroller.startScroll(oBox.getOffset(), 0, offset, 0, getDuration(offset));
				state = IState.changing;
				handler.post(this);
			}
		}
		
		private void rightin() {
			int offset = -bound.width() - oBox.getOffset();
			if(scroller.isFinished()) {
				swapLeft = false;
				swapRight = true;
				scroller.startScroll(oBox.getOffset(), 0, offset, 0, getDuration(offset));
				state = IState.changing;
				handler.post(this);
			}
		}
		
		public boolean onFling(float velocityX, float velocityY) {
			if(Math.abs(velocityX) > 1000) {
				if(cBox.getOffset() > 0) {
					leftin();
				} else if(cBox.getOffset() < 0) {
					rightin();
				}
			}
			return false;
		}
		
		public void run() {
			switch (state) {
				case IState.changing:
					if(scroller.computeScrollOffset()) {
		                int x = scroller.getCurrX();
		                // Each frame goes through cHandleOffset, so the current box fades or
		                // slides and onTranslate places the other box.
		                cBox.cHandleOffset(x);
		                invalidate();
		                handler.postDelayed(this, 5);
		            } else {
		            	// The image now shown becomes current without reloading, while the
		            	// provider's position moves by one.
		            	if(swapLeft) {
		            		bp.setPosition(bp.getPosition() - 1);
		            		init(oBox, cBox);
		            	} else if(swapRight) {
		            		bp.setPosition(bp.getPosition() + 1);
		            		init(oBox, cBox);
		            	}
		            	invalidate();
		            	state = IState.normal;
		            }
					break;
				case IState.scale:
		            if(scroller.computeScrollOffset()) {
		                // relative step from the scale applied so far
		                float sc = scroller.getCurrX() * 1.0f / (scale * 100);
		                // At currX 150 and then 200 the steps are 1.5 and 200/150, multiplying to
		                // the target of 2.
		                scale = scroller.getCurrX() * 1.0f / (100);
		                cBox.scale(px, py, sc);
		                invalidate();
		                handler.postDelayed(this, 5);
		            } else {
		            	state = IState.normal;
		            	// The zoomed rect becomes the start for later edge offsets.
		            	cBox.resetOrigRect();
		            }
		            break;
			}
			
		}

		@Override
		public boolean onTranslate(int dx, int dy) {
			// False when the neighbour has no image, which makes the current box cancel the edge
			// drag.
			return oBox.handleOffset(dx);
		}

		@Override
		public void onLeftIn() {
			DrawableRectProvider.DrawableRect bm = null;
			if(bp != null) {
				bm = bp.getPrevDrawableRect();
			}
			oBox.set(bound, new Rect(), bm);
		}

		@Override
		public void onRightIn() {
			DrawableRectProvider.DrawableRect bm = null;
			if(bp != null) {
				bm = bp.getNextDrawableRect();
			}

			oBox.set(bound, new Rect(), bm);
		}
	}

	public CanvasView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private DrawableRectProvider drawableRectProvider;

	public CanvasView(Context context) {
		super(context);
		init();
	}

	public CanvasView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		init();
	}
	private BoxManager bm;

	private void init() {
		mGestureRecognizer = new GestureRecognizer(getContext(), this);
		// Before layout this is 0 by 0; onSizeChanged replaces it with the view's real size.
		final Rect bound = new Rect(0, 0, getWidth(), getHeight());
		final BoxManager bm = new BoxManager(bound);
		this.bm = bm;
	}

	public void setDrawableRectProvider(DrawableRectProvider bp) {
		drawableRectProvider = bp;
		bm.setDrawableRectProvider(bp);
	}

	public DrawableRectProvider getDrawableRectProvider() {
		return this.drawableRectProvider;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		bm.resetBound(new Rect(0, 0, getWidth(), getHeight()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		bm.draw(canvas);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureRecognizer.onTouchEvent(event);
		// A copy of the down event is kept for isClick, and the last copy is recycled first.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (mLastDownEvent != null) {
					mLastDownEvent.recycle();
				}
				mLastDownEvent = MotionEvent.obtain(event);
				break;
			case MotionEvent.ACTION_UP:
				if (mOnClickListener != null && isClick(event)) {
					mOnClickListener.onClick(this);
				}
		}
		return true;
	}

	private View.OnClickListener mOnClickListener;

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		mOnClickListener = l;
	}

	/**
	 * A click is an up within 500 ms of the down and under 10 px away, tested as squared distance
	 * below 100.
	 */
	private boolean isClick(MotionEvent event) {
		boolean result = false;
		long eventInterval = event.getEventTime() - mLastDownEvent.getEventTime();
		if (eventInterval <= 500) {
			float dx = mLastDownEvent.getX() - event.getX();
			float dy = mLastDownEvent.getY() - event.getY();
			float curBias = dx * dx + dy * dy;
			if (curBias < 100) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onDown(float x, float y) {
	}

	@Override
	public void onUp() {
		// Only a release after a drag settles the swipe or snap-back.
		if(mIsScrolling) {
			bm.finishTranslate();
			invalidate();
			mIsScrolling = false;
		}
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
	public boolean onScroll(float dx, float dy, float totalX, float totalY) {
		bm.translate(-(int)dx, -(int)dy);
        invalidate();
		mIsScrolling = true;
		return true;
	}

	@Override
	public boolean onFling(float velocityX, float velocityY) {
		return false;
	}

	private float scale = 1.0f;

	@Override
	public boolean onScaleBegin(float focusX, float focusY) {
		this.scale = 1.0f;
		return true;
	}

	@Override
	public boolean onScale(float focusX, float focusY, float scale) {
		float newScale = scale;
		// The scale is taken as a total since the gesture began, so the box gets the step since
		// the last event: 1.2 then 1.5 gives 1.25.
		float sc = scale / this.scale;
		this.scale = newScale;
		this.bm.scale((int)focusX, (int)focusY, sc);
        invalidate();
		return false;
	}

	@Override
	public void onScaleEnd() {
        this.scale = 1.0f;
	}

	private boolean mIsScrolling;

	private MotionEvent mLastDownEvent;

}
