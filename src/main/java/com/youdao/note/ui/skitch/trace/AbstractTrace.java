/*
 * Keeps the two most recent touch points of a stroke. Each startTrace or continueTrace call moves
 * the current point into the last point and stores the new one. Subclasses read the previous point
 * through getLastX and getLastY, and before the first call both points are (0, 0).
 */
package com.youdao.note.ui.skitch.trace;

/**
 * 抽象的笔迹
 * 
 */
public abstract class AbstractTrace implements ITrace {

    /**
     * 上一次笔迹的X坐标
     */
    private float mLastX = 0.0f;

    /**
     * 上一次笔迹的Y坐标
     */
    private float mLastY = 0.0f;

    /**
     * 当前笔迹的X坐标
     */
    private float mCurrentX = 0.0f;

    /**
     * 当前笔迹的Y坐标
     */
    private float mCurrentY = 0.0f;

    /**
     * 默认构造函数
     */
    public AbstractTrace() {
    }

    @Override
    public void startTrace(final float x, final float y) {
        innerTrace(x, y);
    }

    @Override
    public void continueTrace(final float x, final float y) {
        innerTrace(x, y);
    }

    protected float getLastX() {
        return mLastX;
    }

    protected float getLastY() {
        return mLastY;
    }

    /**
     * 真正的笔迹逻辑处理：把上一次的X/Y坐标指向成当前的X/Y坐标，把当前的X/Y指向成新的X/Y坐标
     * 
     * @param x
     *            新的X坐标
     * @param y
     *            新的Y坐标
     */
    private void innerTrace(final float x, final float y) {
        // The old current point must be saved before it is overwritten, or the previous point
        // would be lost.
        mLastX = mCurrentX;
        mLastY = mCurrentY;
        mCurrentX = x;
        mCurrentY = y;
    }
}
