/*
 * Positions and draws one image inside a bounding rect, with zooming about a point, panning kept
 * inside the bound, and edge states for a horizontal drag that goes on past an image side.
 * translate pans until a side reaches its limit, then switches to left-in or right-in and collects
 * further drag in offset. cHandleOffset turns that offset into a fade-and-shrink or a slide of
 * this image, and through IListener.onTranslate lets the listener place a neighbouring box, which
 * lays itself out with handleOffset. origRect holds the rect from when an edge state began, so
 * each offset starts from the same rect instead of building on the last one.
 */
package com.youdao.note.ui.scale;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.youdao.note.ui.scale.CanvasView.DrawableRectProvider.DrawableRect;

public class Box {
	
	/**
	 * cHandleOffset restores rect from this snapshot before each step, so shrinking and sliding
	 * don't compound across drag events.
	 */
	private Rect origRect = new Rect();
	
	public interface IListener {
		boolean onTranslate(int dx, int dy);
		void onLeftIn();
		void onRightIn();
	}
	
	/**
	 * leftin once the left side has reached its limit, rightin once the right side has, holdon
	 * while panning freely.
	 */
	public interface IState {
		int leftin = 0;
		int rightin = 1;
		int holdon = 2;
	}
	
	private int state = IState.holdon;
	private static final int SCOLL_DENSITY = 8;

	/**
	 * Drag collected past an edge: positive while pulling in from the left, negative from the
	 * right; handleOffset copies it onto the other box.
	 */
	private int offset = 0;

	private IListener listener;
	final private Rect bound; //定义边界(内外)

	private Rect rect = new Rect(); // 当前绘制区域
	boolean fade = false;
	private DrawableRect bitmap; // 当前绘制图片

	private Paint paint;

	public Box(Rect bound) {
		this.bound = bound;

		this.paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		paint.setAntiAlias(true);
	}

	public void setListener(IListener ln) {
		this.listener = ln;
	}
	
	public DrawableRect getBitmap() {
		return bitmap;
	}

	public void draw(Canvas canvas) {
		if(bitmap != null) {
			bitmap.draw(canvas, rect, paint);
		}
	}
	
	/**
	 * The bound's values are copied into this box's own Rect; paint.reset returns alpha to its
	 * default, and the edge state and origRect start over.
	 */
	public void set(Rect bound, Rect rect,  DrawableRect bmp) {
		this.bound.set(bound);
		this.rect.set(rect);
		this.bitmap = bmp;
		paint.reset();
		state = IState.holdon;
		this.origRect = new Rect(this.rect);
	}

	/**
	 * Fits the image in a rect of the bound's size anchored at 0,0, shrinking it with its aspect
	 * ratio kept when it is at least as wide or tall as the bound, never enlarging. A 1000x800
	 * bound and a 2000x800 image give scale 0.5 and the rect (0, 200, 1000, 600); a null image
	 * gives an empty rect.
	 */
	public static Rect getInnerRect(Rect bound, DrawableRect bm) {
		Rect r = null;

		if(bm == null) {
			r = new Rect();
		} else {
			int width = bound.width();
			int height = bound.height();
			int w = bm.getWidth();
			int h = bm.getHeight();
			
			if(w >= width || h >= height) {
				float scale = Math.min(width * 1f/w, height * 1f/h);
				w *= scale;
				h *= scale;
			}
			r = new Rect((width - w) / 2,
					(height - h) / 2,
					(width + w) / 2,
					(height + h) / 2);
		}

		return r;
	}
	
	private void scaleAtCenter(float scale) {
		if(bitmap != null) {
			float w = rect.width() * scale;
			float h = (bitmap.getHeight() * w / bitmap.getWidth());

			int l = (int)((bound.width() - w) / 2.0f + bound.left);
			int t = (int)((bound.height() - h) / 2.0f + bound.top);

			int r = (int)(l + w);
			int b = (int)(t + h);

			rect.set(l, t, r, b);
			rect.set(getAdjustRect(bound, rect));
		}
	}

	/**
	 * Keeps px,py over the same image point: left 0, px 500 and scale 2 give a new left of -500.
	 * The width stays at least min(bound width, image width) minus 100, and getAdjustRect then
	 * centres or clamps it.
	 */
	public void scale(int px, int py, float scale) {
		if(bitmap != null) {
			int x = (int)(px - (px - rect.left) * scale);
			int y = (int)(py - (py - rect.top) * scale);
			float w = rect.width() * scale;
			w = Math.max(w, Math.min(bound.width(), bitmap.getWidth()) - 100);
			float h = bitmap.getHeight() * w / bitmap.getWidth();
			rect.set(x, y, (int)(x + w), (int)(y + h));
			rect.set(getAdjustRect(bound, rect));
		}
	}
	
	public void translate(int dx, int dy) {
		// Vertically, a shorter image is recentred and a taller one is stopped so no gap opens at
		// the top or bottom.
		if(rect.height() < bound.height()) {
			dy = (bound.height() - rect.height()) / 2 - rect.top;
		} else if(rect.top + dy > bound.top) {
			dy = bound.top - rect.top;
		} else if(rect.bottom + dy < bound.bottom) {
			dy = bound.bottom - rect.bottom;
		}

		if(state != IState.holdon) {
			offset += dx;	
		} else {
			offset = 0;
		}
		
		int resL = rect.left + dx;
		int resR = rect.right + dx;

		if(resL >= Math.max(bound.left, bound.left + (bound.width() - rect.width()) / 2)) { // left in
			switch (state) {
				case IState.rightin:
				case IState.holdon:
					// On first reaching the left limit the image snaps to it and origRect is
					// taken; the listener then loads the previous image.
					int l = Math.max(bound.left, bound.left + (bound.width() - rect.width()) / 2);
					this.rect.set(l, rect.top + dy, l + rect.width(), rect.bottom + dy);
					this.origRect.set(this.rect);
					this.state = IState.leftin;
					if(listener != null) {
						listener.onLeftIn();
					}
					this.offset = 0;
					break;
				case IState.leftin:
					cHandleOffset(this.offset);
					break;
			}
		} else if(resR <= Math.min(bound.right, bound.right - (bound.width() - rect.width()) / 2)) { // right in
			switch (state) {
				case IState.leftin:
					// Moving back while still shrunk keeps feeding the offset so the image grows
					// back from origRect; only at full width does it switch to right-in.
					if(this.rect.width() < this.origRect.width()) {
						cHandleOffset(this.offset);
					} else {
						this.state = IState.rightin;
						if(listener != null) {
							listener.onRightIn();
						}
						this.offset = 0;
					}
					break;
				case IState.holdon:
					int r = Math.min(bound.right, bound.right - (bound.width() - rect.width()) / 2);
					this.rect.set(r - rect.width(), rect.top + dy, r, rect.bottom + dy);
					this.origRect.set(this.rect);
					this.state = IState.rightin;
					if(listener != null) {
						listener.onRightIn();
					}
					this.offset = 0;
					break;
				case IState.rightin:
					cHandleOffset(this.offset);
					break;
			}
		} else {
			switch (state) {
				case IState.rightin:
					this.state = IState.holdon;
					this.offset = 0;
					break;
				case IState.leftin:
					if(this.offset < 0) {
						state = IState.holdon;
						offset = 0;
					}
					cHandleOffset(this.offset);
					break;
				case IState.holdon:
					this.rect.set(this.rect.left + dx, this.rect.top + dy, this.rect.right + dx, this.rect.bottom + dy);
					break;
			}
		}
	}
									   
	/**
	 * The listener must accept the offset by placing the other box, or the drag falls back to
	 * holdon. A positive offset fades and shrinks origRect by sc = (W - offset) / W: W 1000 and
	 * offset 250 give sc 0.75 and alpha 191. A negative offset slides origRect left by that much.
	 */
	public void cHandleOffset(int offset) {
		if(this.listener != null && this.listener.onTranslate(offset, 0)) {
			this.offset = offset;
			
			if(offset > 0) { //left in
				float sc = (1.0f * (bound.width() - offset) / bound.width());

				int alpha = (int)(255.0f * sc);
				paint.setAlpha(Math.max(10, Math.min(255, alpha)));

				if(rect.width() < bound.width()) {
					rect.set(origRect);
					scaleAtCenter(sc);
				} else {
					rect.set(origRect);
					scale(bound.left, bound.centerY(), sc);
				}
			} else if(offset < 0){ // right in
				rect.set(origRect);
				rect.set(rect.left + offset, rect.top, rect.right + offset, rect.bottom);
			}
		} else {
			this.offset = 0;
			state = IState.holdon;
		}
	}

	public int getState() {
		return this.state;
	}

	/**
	 * On each axis a smaller rect is centred, and a larger one is shifted so its near side leaves
	 * no gap; the size stays the same.
	 */
	private static Rect getAdjustRect(Rect bound, Rect r) {
		int l = r.left;

		if(r.width() <= bound.width()) {
			l = bound.left + (bound.width() - r.width()) / 2;
		} else if(r.left > bound.left) {
			l = bound.left;
		} else if(r.left + r.width() < bound.right) {
			l = bound.right - r.width();
		}

		int t = r.top;
		if(r.height() <= bound.height()) {
			t = bound.top + (bound.height() - r.height()) / 2;
		} else if(r.top > bound.top) {
			t = bound.top;
		} else if(r.top + r.height() < bound.bottom) {
			t = bound.bottom - r.height();
		}

		return new Rect(l, t, l + r.width(), t + r.height());
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * Lays this box out as the incoming neighbour and returns false when it has no image. A
	 * positive offset puts it one bound width to the left, moved right by offset. Otherwise it
	 * grows from the centre at scale -offset / W with that fraction of alpha: W 1000 and offset
	 * -250 give a quarter-size image at alpha 63.
	 */
	public boolean handleOffset(int offset) {
		boolean result = false;
		
		if(bitmap == null) {
			result = false;
		} else {
			set(bound, Box.getInnerRect(bound, bitmap), bitmap);
			this.offset = offset;
			
			if(offset > 0) { //left in
				rect.set(rect.left - bound.width() + offset, rect.top, rect.right - bound.width() + offset, rect.bottom);
			} else if(offset <= 0){ // right in
				float sc = -offset * 1.0f / bound.width();

				int alpha = (int)(paint.getAlpha() * sc);
				paint.setAlpha(Math.max(10, Math.min(255, alpha)));
				scaleAtCenter(sc);
			}

			result = true;
		}
		

		return result;
	}
	
	/**
	 * A page change completes past one eighth of the bound width, for example 135 px when the
	 * bound is 1080 wide.
	 */
	public boolean willLeftIn() {
		return offset > bound.width() / SCOLL_DENSITY;
	}
	
	public boolean willRightIn() {
		return offset < -bound.width() / SCOLL_DENSITY;
	}
	
	/**
	 * Needs an image. Zooms to the image's own width when it is shown more than 10 px narrower,
	 * else back to the fitted width: a 500 px rect of a 2000 px image gives 4.
	 */
	public float getDoubleTapScale() {
		if(rect.width() < bitmap.getWidth() - 10) {
			return bitmap.getWidth() * 1.0f / rect.width();
		} else {
			return Math.min(bound.width(), bitmap.getWidth()) * 1.0f / rect.width();
		}
	}
	
	public void resetOrigRect() {
		origRect.set(rect);
	}
	
}
