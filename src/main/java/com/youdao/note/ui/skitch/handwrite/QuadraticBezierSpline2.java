package com.youdao.note.ui.skitch.handwrite;

/**
 * This class models a quadratic spline with position as well as parameterized
 * width.
 * 
 */
public class QuadraticBezierSpline2 {

	/**
	 * The source knot, control and destination knot define the current segment. mNextControl holds
	 * the latest raw input point.
	 */
	private PointTracker mSrcKnot = new PointTracker();
	private PointTracker mControl = new PointTracker();
	private PointTracker mDstKnot = new PointTracker();
	private PointTracker mNextControl = new PointTracker();

	/**
	 * Call this once, to initialize.
	 * 
	 * @param srcX
	 * @param srcY
	 * @param width
	 * @param dstX
	 * @param dstY
	 * @param dWidth
	 */
	public void Init(double srcX, double srcY, double width, double dstX, double dstY, double dWidth) {
		// First (virtual) node
		mSrcKnot.set(srcX, srcY, width);
		// The first segment ends at the midpoint of the two inputs. Its control lies halfway
		// along, so this segment is a straight line.
		mDstKnot.set((srcX + dstX) / 2, (srcY + dstY) / 2, (width + dWidth) / 2);
		mControl.set((srcX + mDstKnot.x) / 2, (srcY + mDstKnot.y) / 2, (width + mDstKnot.width) / 2);

		// Preparing next control point
		mNextControl.set(dstX, dstY, dWidth);
	}

	/**
	 * Call this every time you get a new node.
	 * 
	 * @param x
	 * @param y
	 * @param width
	 */
	public void AddNode(double x, double y, double width) {

		// copy over the old dst knot to the src knots
		// recomputed src, and dst knots.
		mSrcKnot.set(mDstKnot.x, mDstKnot.y, mDstKnot.width);

		// Compute the control
		// update the old knot -> dst knot;
		mControl.set(mNextControl.x, mNextControl.y, mNextControl.width);

		// update the new knot -> dst knot; and control
		// find the new node
		double nctrlx = (mNextControl.x + x) / 2;
		double nctrly = (mNextControl.y + y) / 2;
		double nctrlwidth = (mNextControl.width + width) / 2;

		mDstKnot.set(nctrlx, nctrly, nctrlwidth);

		// cache a copy of the next control point.
		mNextControl.set(x, y, width);

	}

	public void End() {
		// handle the new knot
		mSrcKnot.set(mDstKnot.x, mDstKnot.y, mDstKnot.width);
		double newdstknotx = mNextControl.x;
		double newdstknoty = mNextControl.y;
		double newdstknotwidth = mNextControl.width;


		// handle control
		double nctrlx = (newdstknotx + mSrcKnot.x) / 2;
		double nctrly = (newdstknoty + mSrcKnot.y) / 2;
		double nctrlwidth = (newdstknotwidth + mSrcKnot.width) / 2;
		mControl.set(nctrlx, nctrly, nctrlwidth);

		// at last handle the knot points
		mDstKnot.set(newdstknotx, newdstknoty, newdstknotwidth);

	}

	/**
	 * t from 0 to 1 ,point = (x,y,width)
	 * 
	 * @param t
	 * @param point
	 */
	public void getPoint(PointTracker point, double t) {
		point.set(getX(t), getY(t), getWidth(t));
	}

	private double getX(double t) {
		return get(mSrcKnot.x, mControl.x, mDstKnot.x, t);
	}

	private double getY(double t) {
		return get(mSrcKnot.y, mControl.y, mDstKnot.y, t);
	}

	private double getWidth(double t) {
		return get(mSrcKnot.width, mControl.width, mDstKnot.width, t);
	}

	/**
	 * Quadratic bezier interpolation
	 * 
	 * @param a
	 * @param b
	 * @param c
	 * @param t
	 * @return
	 */
	private double get(double a, double b, double c, double t) {
		// Expanded form of (1-t)²a + 2t(1-t)b + t²c. t=0 gives a, t=1 gives c, and t=0.5 gives
		// (a+2b+c)/4.
		return 
				(2*b - 2*a)*t + a + (a-2*b+c)*t*t;	
	}
}
