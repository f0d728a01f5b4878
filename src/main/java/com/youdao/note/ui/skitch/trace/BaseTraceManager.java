/*
 * Holds strokes in insertion order and draws them all at one scale, while separately tracking the
 * leftmost and rightmost x passed to onTouch. The stroke list is created on the first addTrace and
 * dropped again by clear, so every method treats a null list as empty. copy duplicates each stroke
 * through ITrace.copy and carries the x extent over.
 */
package com.youdao.note.ui.skitch.trace;

import android.graphics.Canvas;

import java.util.LinkedList;
import java.util.List;

/**
 * 一个基本的笔迹管理类，实现了ITraceManager的基本操作
 * 
 */
public class BaseTraceManager implements ITraceManager {

    /**
     * Marks an extent edge that is not yet set; onTouch replaces it with the first x it sees.
     */
    private static final float EMPTY_X = -1f;

    /** 笔迹集合 */
    private List<ITrace> mTraces = null;
    
    private float leftMost = EMPTY_X;
    
    private float rightMost = EMPTY_X;
    

    /**
     * 默认构造函数
     */
    public BaseTraceManager() {
    }

    @Override
    public void drawTraces(final Canvas canvas, final float scale) {
        if (mTraces != null) {
            for (ITrace theTrace : mTraces) {
                theTrace.drawTrace(canvas, scale);
            }
        }
    }

    @Override
    public void addTrace(final ITrace trace) {
        if (mTraces == null) {
            mTraces = new LinkedList<ITrace>();
        }
        mTraces.add(trace);
    }

    @Override
    public void removeLastTrace() {
        if (mTraces != null && mTraces.size() > 0) {
            // Removes by index, which drops the most recently added stroke.
            mTraces.remove(mTraces.size() - 1);
        }
    }

    @Override
    public void removeTrace(final ITrace traceToBeRemoved) {
        if (mTraces != null && mTraces.size() > 0) {
            mTraces.remove(traceToBeRemoved);
        }
    }

    @Override
    public void clear() {
        mTraces = null;
        rightMost = EMPTY_X;
        leftMost = EMPTY_X;
    }

    @Override
    public boolean isEmpty() {
        // With no touches both edges stay at -1, and touches all at one x make them equal. Either
        // case counts as empty even when strokes exist.
        return mTraces == null || mTraces.size() == 0 || leftMost == rightMost;
    }

    @Override
    public BaseTraceManager copy() {
        BaseTraceManager newManager = new BaseTraceManager();
        if (mTraces != null) {
            newManager.mTraces = new LinkedList<ITrace>();
            for (ITrace theTrace : mTraces) {
                newManager.mTraces.add(theTrace.copy());
            }
        }
        newManager.leftMost = leftMost;
        newManager.rightMost = rightMost;
        return newManager;
    }

    @Override
    public float getLeftMost() {
        return leftMost;
    }
    
    @Override
    public float getRightMost() {
        return rightMost;
    }

    @Override
    public void onTouch(float x) {
        // Example: touches at x 30, 10 and 50 leave leftMost at 10 and rightMost at 50.
        if (leftMost == EMPTY_X || x < leftMost) {
            leftMost = x;
        }
        if (rightMost == EMPTY_X || x > rightMost) {
            rightMost = x;
        }
    }
}
